/*
 * Renders each flyer as a list row showing its company, name, day/month/year validity dates and a
 * preview image loaded through the shared ImageLoader. A row can get a label when the flyer
 * started recently or ends tomorrow, and a download notice while the flyer is downloading. Each
 * flyer's external id is sent to GAnalytics as an impression once, and the adapter's tracked-id
 * list stops repeats for as long as the adapter lives.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FlyersListAdapter extends ArrayAdapter<FlyerWrapper> {

	/**
	 * The list passed to the constructor; getView indexes it directly by position.
	 */
	private final List<FlyerWrapper> mFlyers;
	private Context mContext;
	/**
	 * External ids already reported as impressions. It grows by one for each distinct flyer shown
	 * and nothing here clears it, so scrolling back to a row does not report it again.
	 */
	private List<String> mTrackedFlyers = new ArrayList<String>();
	/**
	 * Captured once, when the adapter is created. The label checks compare against this moment,
	 * not the time each row is drawn.
	 */
	private Calendar now = GregorianCalendar.getInstance();
	

	public FlyersListAdapter(Context context, int textViewResourceId,
			List<FlyerWrapper> objects) {
		super(context, textViewResourceId, objects);
		this.mFlyers = objects;
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated on every call and convertView is not reused, so the label and
		// download views always start from their layout defaults.
		View rowView = inflater.inflate(R.layout.flyers_list_row, null);
		
		try {
			// An input string that does not match this pattern makes parse throw. The catch below
			// swallows it, and the row keeps only the fields set before the failure.
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat fmtOut = new SimpleDateFormat("dd/MM/yyyy");

			TextView flyerName = (TextView) rowView.findViewById(R.id.flyer_name);
			TextView companyName = (TextView) rowView.findViewById(R.id.flyer_company_name);
			TextView validFrom = (TextView) rowView.findViewById(R.id.valid_from);
			TextView validTo = (TextView) rowView.findViewById(R.id.valid_to);
			ImageView flyerImage = (ImageView) rowView.findViewById(R.id.flyer_image);
			TextView newOrExpiring = (TextView) rowView.findViewById(R.id.new_or_expiring);

			FlyerWrapper flyer = mFlyers.get(position);

			Date validFromDate = dateFormat.parse(flyer.getValid_from());
			Date validToDate = dateFormat.parse(flyer.getValid_to());
			
			GregorianCalendar.getInstance().add(Calendar.DAY_OF_MONTH, 2);
			
			// Start date plus two days. If that is still after now, the flyer began less than two
			// days ago and gets the NUOVO label. For example, a start one day before now plus two
			// lands one day ahead, so it is new; a start three days back lands one day behind, so
			// it is not.
			Calendar calendarFrom = GregorianCalendar.getInstance();
			calendarFrom.setTime(validFromDate);
			calendarFrom.add(Calendar.DAY_OF_MONTH, 2);
			
			// End date minus one day. When it falls on the same year and day of year as now, the
			// flyer ends tomorrow. The IN SCADENZA label set below then overwrites any NUOVO
			// label, and the time of day is ignored.
			Calendar calendarExpiring = GregorianCalendar.getInstance();
			calendarExpiring.setTime(validToDate);
			calendarExpiring.add(Calendar.DAY_OF_MONTH, -1);
			
			if (calendarFrom.after(now)) {
				newOrExpiring.setText("NUOVO");
				newOrExpiring.setVisibility(View.VISIBLE);
			}
			
			boolean endsToday = calendarExpiring.get(Calendar.YEAR) == now.get(Calendar.YEAR)
					&& calendarExpiring.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
			if (endsToday) {
				newOrExpiring.setText("IN SCADENZA");
				newOrExpiring.setVisibility(View.VISIBLE);
			}
			

			companyName.setText(flyer.getCompany().getName());
			flyerName.setText(flyer.getName());
			validFrom.setText("Valido dal: " + fmtOut.format(validFromDate));
			validTo.setText("fino a: " + fmtOut.format(validToDate));

			ImageLoader.getInstance().displayImage(flyer.getPreview_image(), flyerImage);

			// The download notice is made visible only here; otherwise it keeps its layout
			// default.
			if (flyer.isDownloading()) {
				TextView downloading = (TextView) rowView.findViewById(R.id.results_pages);
				downloading.setText("Download in corso");
				downloading.setVisibility(android.view.View.VISIBLE);
			}
			
			// Reports an impression only for an external id not yet in the tracked list, then
			// records it.
			if (!mTrackedFlyers.contains(flyer.getExt_id())) {
				GAnalytics.trackFlyerImpression(mContext, flyer.getExt_id());
				mTrackedFlyers.add(flyer.getExt_id());
			}

		} catch (Exception e) {
			// Any failure, such as an unparseable date or a null company, is printed, and the row
			// is still returned with whatever fields were set before it.
			e.printStackTrace();
		}

		return rowView;
	}

}
