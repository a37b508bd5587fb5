/*
 * Feeds a list of categories to an Android list, optionally led by one featured row built from the
 * first entry of a FeaturedListWrapper. getCount decides whether that featured row exists and
 * records it in mHasFeatured. getItem and getView read that flag to shift positions by one, so
 * getCount must run before either of them. The featured row shows the first flyer's image,
 * caption, company and name, and reports analytics impressions once per adapter instance. Every
 * other row shows a category's name and image.
 */
package com.galtarel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.wrappers.CategoryWrapper;
import com.galtarel.android.wrappers.FeaturedListWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CategoriesAdapter extends ArrayAdapter<CategoryWrapper> {

	/*
	 * The total elements list
	 */
	private final List<CategoryWrapper> mCategories;
	/*
	 * Context to which it sticks
	 */
	private final Context mContext;

	/**
	 * Optional: null, a null list or an empty list all mean no featured row is shown.
	 */
	private final FeaturedListWrapper mFeatured;

	/**
	 * Set after the featured row is first bound, so rebinding it on scroll does not report the
	 * impressions again.
	 */
	private boolean mFeaturedTrackedImpression = false;

	/**
	 * Written only by getCount; getItem and getView read it to know whether position 0 is the
	 * featured row.
	 */
	private boolean mHasFeatured = false;

	public CategoriesAdapter(Context context, int resource, List<CategoryWrapper> categories, FeaturedListWrapper featured) {
		super(context, resource, categories);

		mContext = context;
		mCategories = categories;
		mFeatured = featured;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		if ((mFeatured != null) && (mFeatured.getList() != null) && (mFeatured.getList().size() > 0)) {
			mHasFeatured = true;
			// The extra slot is position 0, e.g. three categories plus a featured list give a
			// count of 4.
			return mCategories.size() + 1;
		} else
			return mCategories.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	@Override
	public CategoryWrapper getItem(int position) {
		// Shifts past the featured row: with it, position 1 returns mCategories.get(0). Position 0
		// must not reach here in that case, as it would ask for index -1.
		if (mHasFeatured)
			return mCategories.get(position - 1);
		else
			return mCategories.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is not reused; each call inflates a fresh row from one of two layouts.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row;
		// Retrieving the layout
		if (mHasFeatured && (position == 0)) {
			// It's featured
			row = inflater.inflate(R.layout.featured_flyer_row, null);

			String whichImage;
			// Only the first featured entry is shown.
			// The large preview is preferred, and preview_image is used when it is null.
			if (mFeatured.getList().get(0).getFlyer().getPreviewImageLarge() != null)
				whichImage = mFeatured.getList().get(0).getFlyer().getPreviewImageLarge();
			else
				whichImage = mFeatured.getList().get(0).getFlyer().getPreview_image();

			ImageLoader.getInstance().displayImage(whichImage, (ImageView) row.findViewById(R.id.featuredFlyerImage));
			((TextView) row.findViewById(R.id.featuredCaption)).setText(mFeatured.getTitle());
			((TextView) row.findViewById(R.id.featuredCompanyName)).setText(mFeatured.getList().get(0).getFlyer().getCompany().getName());
			((TextView) row.findViewById(R.id.featuredFlyerName)).setText(mFeatured.getList().get(0).getFlyer().getName());

			// Tracking (once)
			if (!mFeaturedTrackedImpression) {
				GAnalytics.trackFlyerImpression(mContext, mFeatured.getList().get(0).getFlyer().getExt_id());
				GAnalytics.trackFeaturedImpression(mContext, mFeatured.getList().get(0).getExt_id());
				mFeaturedTrackedImpression = true;
			}
		} else {
			row = inflater.inflate(R.layout.categories_row, null);

			// Retrieving the UI elements pointers
			final TextView categoryName = (TextView) row.findViewById(R.id.category_name);
			final ImageView categoryIcon = (ImageView) row.findViewById(R.id.category_icon);

			// Retrieving the category for the specified position
			final CategoryWrapper category = getItem(position);

			categoryName.setText(category.getName_it());

			// Loading the image
			ImageLoader.getInstance().displayImage(category.getImage(), categoryIcon);
		}

		return row;
	}
}
