/*
 * Shows promoted products as rows with an image, company, product name, a day/month validity
 * range, and an optional old price, new price and discount percentage. Taps on the row or its
 * image go to handleClick. That opens the product's flyer in FlyerViewActivity, optionally at a
 * given page, or else the product's external URL in ExternalWebView. Each product's external id is
 * reported once as an impression through GAnalyticsInternal. Every click records a product open
 * and dispatches analytics, even when the product has neither a flyer nor a URL.
 */
package com.galtarel.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.activities.ExternalWebView;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.dialogs.FlyerActionDialog;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.GAnalyticsInternal;
import com.galtarel.android.wrappers.ProductWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PromotedProductsAdapter extends ArrayAdapter<ProductWrapper> {

	private List<ProductWrapper> mList;
	private Activity mActivity;
	private String mCampaignId;
	private SimpleDateFormat fmtOut;
	private DateFormat dateFormat;
	/**
	 * Product external ids already reported as impressions, so each product is counted once per
	 * adapter.
	 */
	private List<String> mTrackedProducts = new ArrayList<String>();

	public PromotedProductsAdapter(Activity activity, int resource, List<ProductWrapper> objects, String campaignId) {
		super(activity, resource, objects);
		mList = objects;
		mActivity = activity;
		mCampaignId = campaignId;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		fmtOut = new SimpleDateFormat("dd/MM");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.promoted_product_row, null);

		final ImageView promotedImage = (ImageView) rowView.findViewById(R.id.promoted_image);

		try {
			// If parsing fails, it throws before the image or any text is set, leaving the row
			// with only the listeners attached below.
			ProductWrapper product = getItem(position);
			Date validFromDate = dateFormat.parse(product.getValidFrom());
			Date validToDate = dateFormat.parse(product.getValidTo());

			String valid = "Dal " + fmtOut.format(validFromDate) + " al "
					+ fmtOut.format(validToDate);
			// Stays null when the product has no image URL, and that null is passed on to
			// displayImage.
			String imageUrl = null;
			if (mList.get(position).getImageUrl() != null) {
				imageUrl = product.getImageUrl();
			}

			ImageLoader.getInstance().displayImage(imageUrl, promotedImage);
			((TextView) rowView.findViewById(R.id.promoted_company)).setText(product.getCompany().getName());
			((TextView) rowView.findViewById(R.id.promoted_title)).setText(product.getProductName());
			((TextView) rowView.findViewById(R.id.promoted_valid)).setText(valid);
			
			// The ##.## pattern prints at most two decimals and drops trailing zeros. For example,
			// 33.333 shows as 33.33 and 25.0 as 25. It applies only to the discount; the prices
			// are appended as they are.
			NumberFormat formatter = new DecimalFormat("##.##");
			// Each of the three price fields is set to GONE when its value is null, so a missing
			// value takes no space in the row.
			if (product.getOldPrice() != null) {
				(((TextView) rowView.findViewById(R.id.promoted_product_discount))).setText(product.getOldPrice() + "€");
			} else {
				rowView.findViewById(R.id.promoted_product_discount).setVisibility(View.GONE);
			}
			
			if (product.getPriceNew() != null) {
				((TextView) rowView.findViewById(R.id.promoted_new_price)).setText(product.getPriceNew() + "€");
			} else {
				rowView.findViewById(R.id.promoted_new_price).setVisibility(View.GONE);
			}
			
			if (product.getDiscountPercentage() != null) {
				((TextView) rowView.findViewById(R.id.discount_percentage)).setText("-" + formatter.format(
						product.getDiscountPercentage()) + "%");
			} else {
				rowView.findViewById(R.id.discount_percentage).setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PromotedProductsAdapter.this.handleClick(position);
			}
		});

		// Consumes every touch on the image: ACTION_DOWN tints it, ACTION_UP clears the tint and
		// calls handleClick, and ACTION_CANCEL only clears the tint. This keeps the row's click
		// listener from firing a second open for the same tap.
		promotedImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (promotedImage.getDrawable() != null) {
							promotedImage.getDrawable().setColorFilter(0x77ffffff, PorterDuff.Mode.SRC_ATOP);
						}
						promotedImage.invalidate();
						break;
						
					case MotionEvent.ACTION_UP:
						if (promotedImage.getDrawable() != null) {
							promotedImage.getDrawable().clearColorFilter();						
						}
						promotedImage.invalidate();
						PromotedProductsAdapter.this.handleClick(position);
						break;
						
					case MotionEvent.ACTION_CANCEL:
						if (promotedImage.getDrawable() != null) {
							promotedImage.getDrawable().clearColorFilter();
						}
						promotedImage.invalidate();
						break;
						
				}
				return true;
			}
		});
		
		// The impression is sent only the first time this external id is seen by the adapter.
		if (!mTrackedProducts.contains(getItem(position).getExtId())) {
			GAnalyticsInternal.trackProductImpression(mActivity, getItem(position).getExtId());
			mTrackedProducts.add(getItem(position).getExtId());
		}

		return rowView;
	}
	
	@Override
	public ProductWrapper getItem(int position) {
		return super.getItem(position);
	}
	
	private void handleClick(int pos) {
		ProductWrapper product = getItem(pos);
		
		// A flyer takes priority over an external URL. The flyer is passed as Gson JSON, and
		// goto_page is added only when a page is set.
		if (product.getFlyer() != null) {
			Intent intent = new Intent(mActivity, FlyerViewActivity.class);
			intent.putExtra("flyer", new Gson().toJson(product.getFlyer()));
			intent.putExtra("campaign_source", FlyerActionDialog.OpenedFrom.PROMOTED.getOpenedFromId());
			if (product.getFlyerPage() != null) {
				intent.putExtra("goto_page", product.getFlyerPage());
			}
			mActivity.startActivity(intent);
			// The flyer-opening event is logged only on this branch.
			GAnalytics.trackOnlineFlyerOpening(mActivity, product.getFlyer().getExt_id());
		} else if (product.getExternalUrl() != null) {
			// Opens the external URL in ExternalWebView with show_controls set to true.
			Intent intent = new Intent(mActivity, ExternalWebView.class);
			intent.putExtra("url", product.getExternalUrl());
			intent.putExtra("show_controls", true);
			mActivity.startActivity(intent);
		}
		
		// Logged after either branch, and also when the product has neither a flyer nor a URL and
		// nothing opens.
		GAnalyticsInternal.trackProductOpen(mActivity, product.getExtId());
		GAnalytics.dispatch();
	}

}
