/*
 * Binds favorite flyers to a list in which some entries are company header rows and the rest are
 * flyer rows. getView picks the layout by isCompanyRow. Header rows show the company name and
 * logo. Flyer rows show the name, the visibility dates reformatted from the API timestamp and a
 * preview image, and report one analytics impression per ext_id for the life of the adapter.
 * isEnabled makes header rows unselectable.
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
import com.galtarel.android.wrappers.FlyerWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends ArrayAdapter<FlyerWrapper> {

	/**
	 * ext_ids already reported, so scrolling back to a flyer does not send its impression again.
	 */
	private List<String> mTrackedFlyers = new ArrayList<String>();
	/*
	 * The total elements list
	 */
	private final List<FlyerWrapper> mFlyers;

	private Context mContext;

	public FavoritesAdapter(Context context, int textViewResourceId, List<FlyerWrapper> objects) {
		super(context, textViewResourceId, objects);
		mFlyers = objects;

		mContext = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// On failure the last inflated row (or the recycled view) is returned
		View row = convertView;
		try {
			// Retrieving the layout
			if (mFlyers.get(position).isCompanyRow) {
				row = inflater.inflate(R.layout.favorite_company_row, null);

				final TextView companyName = (TextView) row.findViewById(R.id.flyer_company_name);
				final ImageView logo = (ImageView) row.findViewById(R.id.flyer_image);

				companyName.setText(mFlyers.get(position).getCompany().getName());

				ImageLoader.getInstance().displayImage(mFlyers.get(position).getCompany().getLogo(), logo);
			} else {
				row = inflater.inflate(R.layout.flyers_list_row, null);

				// apiDateFormat reads the API's second-precision timestamp and myDateFormat writes
				// only day, month and year. A parse failure lands in the catch below, leaving the
				// row with only the fields set so far.
				SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat myDateFormat = new SimpleDateFormat("dd-MM-yyyy");

				final TextView name = (TextView) row.findViewById(R.id.flyer_name);
				final TextView company = (TextView) row.findViewById(R.id.flyer_company_name);
				final TextView validFrom = (TextView) row.findViewById(R.id.valid_from);
				final TextView validTo = (TextView) row.findViewById(R.id.valid_to);
				final ImageView logo = (ImageView) row.findViewById(R.id.flyer_image);

				company.setVisibility(View.GONE);

				FlyerWrapper flyer = mFlyers.get(position);

				name.setText(flyer.getName());
				// Converting from dp to px
				float scale = mContext.getResources().getDisplayMetrics().density;
				// Rounds 10dp to pixels, e.g. density 1.5 gives 10 * 1.5 + 0.5 = 15.5, cast to 15
				// px.
				int dpAsPixels = (int) (10 * scale + 0.5f);
				// Adding some padding since the company name is hidden

				name.setPadding(0, 0, 0, dpAsPixels);

				validFrom.setText("Valido dal: " + myDateFormat.format(apiDateFormat.parse(flyer.getVisible_from())));
				validTo.setText("fino a: " + myDateFormat.format(apiDateFormat.parse(flyer.getValid_to())));

				ImageLoader.getInstance().displayImage(flyer.getPreview_image(), logo);
				
				if(!mTrackedFlyers.contains(flyer.getExt_id())){
					GAnalytics.trackFlyerImpression(mContext, flyer.getExt_id());
					mTrackedFlyers.add(flyer.getExt_id());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		// Company rows are headers, so the list does not let them be clicked or selected.
		if (mFlyers.get(position).isCompanyRow)
			return false;

		return super.isEnabled(position);
	}
}
