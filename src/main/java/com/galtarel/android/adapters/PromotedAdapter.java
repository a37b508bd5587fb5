/*
 * Shows promoted flyers as rows with an image, company, title and a day/month validity range, and
 * opens the flyer viewer when a row or its image is tapped. getView builds each row and wires two
 * routes into handleClick: a normal row click, and a touch listener on the image that tints it
 * while pressed and opens on release. Each flyer's external id is reported once as both a flyer
 * impression and a promoted impression. handleClick serializes the chosen flyer to JSON for
 * FlyerViewActivity, logs the opening, then calls GAnalytics.dispatch.
 */
package com.galtarel.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.dialogs.FlyerActionDialog;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PromotedAdapter extends ArrayAdapter<FlyerWrapper> {

	private List<FlyerWrapper> mList;
	private Activity mActivity;
	private String mCampaignId;
	private SimpleDateFormat fmtOut;
	private DateFormat dateFormat;
	/**
	 * External ids already reported. Both impression calls share this list, so each flyer is
	 * counted once per adapter.
	 */
	private List<String> mTrackedFlyers = new ArrayList<String>();

	public PromotedAdapter(Activity activity, int resource, List<FlyerWrapper> objects, String campaignId) {
		super(activity, resource, objects);
		mList = objects;
		mActivity = activity;
		mCampaignId = campaignId;
		// Both formats are built once and reused for every row. Server strings must match the
		// input pattern exactly or parse throws.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		fmtOut = new SimpleDateFormat("dd/MM");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.promoted_row, null);

		final ImageView promotedImage = (ImageView) rowView.findViewById(R.id.promoted_image);

		try {
			// The range starts at the visible-from date, not valid-from, and both ends are shown
			// as day/month with no year.
			Date validFromDate = dateFormat.parse(mList.get(position).getVisible_from());
			Date validToDate = dateFormat.parse(mList.get(position).getValid_to());

			String valid = "Dal " + fmtOut.format(validFromDate) + " al "
					+ fmtOut.format(validToDate);
			String imageUrl;
			// The dedicated promoted image is preferred, and the preview image is used when it is
			// null.
			if (mList.get(position).getPromoted_image() != null) {
				imageUrl = mList.get(position).getPromoted_image();
			} else {
				imageUrl = mList.get(position).getPreview_image();
			}

			ImageLoader.getInstance().displayImage(imageUrl, promotedImage);
			((TextView) rowView.findViewById(R.id.promoted_company)).setText(mList.get(position).getCompany().getName());
			((TextView) rowView.findViewById(R.id.promoted_title)).setText(mList.get(position).getName());
			((TextView) rowView.findViewById(R.id.promoted_valid)).setText(valid);

		} catch (Exception e) {
			// A parse or data failure is printed and execution continues, so the click and touch
			// listeners below are still attached to the row.
			e.printStackTrace();
		}

		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PromotedAdapter.this.handleClick(position);
			}
		});

		// Returning true consumes every touch on the image, so the row's click listener does not
		// also fire there. ACTION_DOWN applies a translucent tint, ACTION_UP clears it and opens
		// the flyer, and ACTION_CANCEL only clears it. Each invalidate redraws the image so the
		// tint change shows.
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
						PromotedAdapter.this.handleClick(position);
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
		
		// Both impressions are sent only the first time this external id appears in the adapter.
		if (!mTrackedFlyers.contains(mList.get(position).getExt_id())) {
			GAnalytics.trackFlyerImpression(mActivity, mList.get(position).getExt_id());
			GAnalytics.trackPromotedImpression(mActivity, mList.get(position).getExt_id());
			mTrackedFlyers.add(mList.get(position).getExt_id());
		}

		return rowView;
	}
	
	/**
	 * Puts the whole flyer as Gson JSON under the flyer extra and tags the source as PROMOTED. It
	 * then logs an online opening and a promoted browse for the flyer's external id and calls
	 * GAnalytics.dispatch.
	 */
	private void handleClick(int pos) {
		Intent intent = new Intent(mActivity, FlyerViewActivity.class);
		Uri.parse(mList.get(pos).getView_url())
				.buildUpon();
		intent.putExtra("flyer", new Gson().toJson(mList.get(pos)));
		intent.putExtra("campaign_source", FlyerActionDialog.OpenedFrom.PROMOTED.getOpenedFromId());
		mActivity.startActivity(intent);
		GAnalytics.trackOnlineFlyerOpening(mActivity, mList.get(pos).getExt_id());
		GAnalytics.trackPromotedFlyerSfoglia(mActivity, mList.get(pos).getExt_id());
		GAnalytics.dispatch();
	}

}
