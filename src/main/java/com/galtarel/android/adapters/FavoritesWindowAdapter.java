/*
 * Lays out favorite flyers two per row, with company header rows between groups, and wires each
 * flyer cell to open its flyer. For a flyer row, getView fills the first cell from getFlyer1 and,
 * when present, the second from getFlyer2. Each cell is marked new or expiring against the time
 * held in now, gets a click listener that launches FlyerViewActivity for a result, and records one
 * impression per ext_id. isEnabled returns false for every position, so the row itself never
 * reacts to clicks; only the cell listeners do.
 */
package com.galtarel.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.activities.FavoritesActivity;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.wrappers.FavoriteFlyersRow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FavoritesWindowAdapter extends ArrayAdapter<FavoriteFlyersRow> {

	/**
	 * ext_ids already reported as impressions, shared by both cells of every row so each flyer is
	 * counted once per adapter instance.
	 */
	private List<String> mTrackedFlyers = new ArrayList<String>();

	/*
	 * The total elements list
	 */
	private final List<FavoriteFlyersRow> mFlyers;

	private Context mContext;
	private Activity mActivity;

	private int mRowCount = 0;
	private int mCompanyId = -1;

	/**
	 * Captured once when the adapter is built; every new and expiring flag compares against this
	 * moment, not the time a row is bound.
	 */
	private Calendar now = Calendar.getInstance();

	public FavoritesWindowAdapter(Activity activity, Context context, int textViewResourceId, List<FavoriteFlyersRow> objects) {
		super(context, textViewResourceId, objects);

		mFlyers = objects;
		mContext = context;
		mActivity = activity;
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
			row = inflater.inflate(R.layout.favorite_flyer_window_row, null);

			// Final so the click listeners created below can read this row's flyers.
			final FavoriteFlyersRow cr = mFlyers.get(position);

			if (mFlyers.get(position).isCompanyRow) {
				row = inflater.inflate(R.layout.favorite_company_row, null);

				final TextView companyName = (TextView) row.findViewById(R.id.flyer_company_name);
				final ImageView logo = (ImageView) row.findViewById(R.id.flyer_image);

				companyName.setText(mFlyers.get(position).company.getName());
				ImageLoader.getInstance().displayImage(mFlyers.get(position).company.getLogo(), logo);
			} else {

				SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat myDateFormat = new SimpleDateFormat("dd-MM-yyyy");

				TextView name = (TextView) row.findViewById(R.id.flyer_name1);
				TextView validFrom = (TextView) row.findViewById(R.id.valid_from1);
				TextView validTo = (TextView) row.findViewById(R.id.valid_to1);
				ImageView logo = (ImageView) row.findViewById(R.id.flyer_image1);
				TextView flag = (TextView) row.findViewById(R.id.flyer_flag1);

				name.setText(cr.getFlyer1().getName());

				// Converting from dp to px
				float scale = mContext.getResources().getDisplayMetrics().density;
				// 10dp rounded to pixels, e.g. density 2 gives 10 * 2 + 0.5 = 20.5, cast to 20 px;
				// the value is reused for the second cell.
				int dpAsPixels = (int) (10 * scale + 0.5f);
				// Adding some padding since the company name is not shown
				name.setPadding(0, 0, 0, dpAsPixels);

				
				// Both dates are parsed in the API's second-precision form. A failure jumps to the
				// catch and returns the row as filled so far, which can leave the second cell
				// unset.
				Date dateStart = apiDateFormat.parse(cr.getFlyer1().getVisible_from());
				Date dateEnd = apiDateFormat.parse(cr.getFlyer1().getValid_to());

				// Mock new flag
				Calendar cToday = GregorianCalendar.getInstance();
				cToday.add(Calendar.DAY_OF_MONTH, 2);

				// New flag
				Calendar csDate = GregorianCalendar.getInstance();
				csDate.setTime(dateStart);
				csDate.add(Calendar.DAY_OF_MONTH, 2);

				// Expiring flag
				Calendar ceDate = GregorianCalendar.getInstance();
				ceDate.setTime(dateEnd);
				ceDate.add(Calendar.DAY_OF_MONTH, -1);

				// A flyer counts as new while its visible_from plus two days is still after now,
				// i.e. it became visible less than two days before the adapter was built, or is
				// not visible yet.
				if (csDate.after(now)) {
					flag.setText(mContext.getResources().getText(R.string.new_flyer));
					flag.setVisibility(View.VISIBLE);
				}

				// Expiring means valid_to minus one day falls on the same calendar day as now, so
				// the last valid date is the next day. It is checked after the new flag, so its
				// text wins when both apply.
				boolean sameDay = ceDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) && ceDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);

				if (sameDay) {
					flag.setText(mContext.getResources().getText(R.string.expiring_flyer));
					flag.setVisibility(View.VISIBLE);
				}

				validFrom.setText("dal: " + myDateFormat.format(dateStart));
				validTo.setText("al: " + myDateFormat.format(dateEnd));

				ImageLoader.getInstance().displayImage(cr.getFlyer1().getPreview_image(), logo);
				
				// Opens the flyer with its JSON and already_favorite set; the result comes back
				// under RELOAD_REQUEST_CODE. The opening is tracked and dispatched right after the
				// launch.
				row.findViewById(R.id.flyer1_container).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mContext, FlyerViewActivity.class);
						i.putExtra("already_favorite", true);
						i.putExtra("flyer", new Gson().toJson(cr.getFlyer1()));
						mActivity.startActivityForResult(i, FavoritesActivity.RELOAD_REQUEST_CODE);

						// Track flyer opening on G Analytics
						GAnalytics.trackOnlineFlyerOpening(mActivity, cr.getFlyer1().getExt_id());
						GAnalytics.dispatch();
					}
				});
				
				// Tracking impression
				if (!mTrackedFlyers.contains(cr.getFlyer1().getExt_id())) {
					GAnalytics.trackFlyerImpression(mContext, cr.getFlyer1().getExt_id());
					mTrackedFlyers.add(cr.getFlyer1().getExt_id());
				}

				// The second cell mirrors the first with its own views and flags and reuses the
				// padding computed above. With no second flyer, its container is made INVISIBLE
				// rather than GONE, so it still takes up its space in the layout.
				if (cr.getFlyer2() != null) {
					name = (TextView) row.findViewById(R.id.flyer_name2);
					validFrom = (TextView) row.findViewById(R.id.valid_from2);
					validTo = (TextView) row.findViewById(R.id.valid_to2);
					logo = (ImageView) row.findViewById(R.id.flyer_image2);
					flag = (TextView) row.findViewById(R.id.flyer_flag2);

					dateStart = apiDateFormat.parse(cr.getFlyer2().getVisible_from());
					dateEnd = apiDateFormat.parse(cr.getFlyer2().getValid_to());

					// Mock new flag
					cToday = GregorianCalendar.getInstance();
					cToday.add(Calendar.DAY_OF_MONTH, 2);

					// New flag
					csDate = GregorianCalendar.getInstance();
					csDate.setTime(dateStart);
					csDate.add(Calendar.DAY_OF_MONTH, 2);

					// Expiring flag
					ceDate = GregorianCalendar.getInstance();
					ceDate.setTime(dateEnd);
					ceDate.add(Calendar.DAY_OF_MONTH, -1);

					if (csDate.after(now)) {
						flag.setText(mContext.getResources().getText(R.string.new_flyer));
						flag.setVisibility(View.VISIBLE);
					}

					sameDay = ceDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) && ceDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);

					if (sameDay) {
						flag.setText(mContext.getResources().getText(R.string.expiring_flyer));
						flag.setVisibility(View.VISIBLE);
					}

					name.setText(cr.getFlyer2().getName());
					name.setPadding(0, 0, 0, dpAsPixels);

					validFrom.setText("dal: " + myDateFormat.format(dateStart));
					validTo.setText("al: " + myDateFormat.format(dateEnd));

					ImageLoader.getInstance().displayImage(cr.getFlyer2().getPreview_image(), logo);

					row.findViewById(R.id.flyer2_container).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(mContext, FlyerViewActivity.class);
							i.putExtra("flyer", new Gson().toJson(cr.getFlyer2()));
							i.putExtra("already_favorite", true);
							mActivity.startActivityForResult(i, FavoritesActivity.RELOAD_REQUEST_CODE);

							// Track flyer opening on G Analytics
							GAnalytics.trackOnlineFlyerOpening(mActivity, cr.getFlyer2().getExt_id());
							GAnalytics.dispatch();
						}
					});
					// Tracking impression
					if (!mTrackedFlyers.contains(cr.getFlyer2().getExt_id())) {
						GAnalytics.trackFlyerImpression(mContext, cr.getFlyer2().getExt_id());
						mTrackedFlyers.add(cr.getFlyer2().getExt_id());
					}

				} else
					row.findViewById(R.id.flyer2_container).setVisibility(View.INVISIBLE);

				mRowCount++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

}
