/*
 * Fills one list row per search result with the flyer's company, name, validity range, preview
 * image and the pages where the search matched, plus a label when a flyer has just started or ends
 * soon. getView reads the SearchWrapper at the given position, parses the flyer's two validity
 * timestamps and compares them with a moment fixed when the adapter was built, then sets the texts
 * and starts the image load. The adapter also remembers which flyer ids it has already reported,
 * so each flyer is sent to analytics as an impression once per adapter instance. Any failure while
 * filling a row is caught, and the row is returned with whatever was set before it.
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
import com.galtarel.android.wrappers.SearchWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SearchListAdapter extends ArrayAdapter<SearchWrapper> {

    /**
     * The list passed to the constructor; getView indexes it directly by position, so a position
     * must be below its size.
     */
    private final List<SearchWrapper> mResults;
    private Context mContext;
    /**
     * Ext ids of flyers already reported as impressions; it grows by one per distinct flyer and
     * nothing here clears it, so a flyer scrolled back into view is not counted again.
     */
    private List<String> mTrackedFlyers = new ArrayList<String>();
    /**
     * Captured once when the adapter is created; the new and expiring checks compare against this
     * moment, not the time each row is drawn.
     */
    private Calendar now = GregorianCalendar.getInstance();

    public SearchListAdapter(Context context, int textViewResourceId, List<SearchWrapper> objects) {
        super(context, textViewResourceId, objects);
        this.mResults = objects;
        this.mContext = context;
    }// constructor

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a new row view is inflated on every call
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.flyers_list_row, null);

        try {

            // Incoming timestamps must match this pattern exactly; a ParseException is caught
            // below before any text is set, so the row shows only what the layout provides.
            SimpleDateFormat fmtIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MM-yyyy");

            TextView flyerName = (TextView) view.findViewById(R.id.flyer_name);
            TextView companyName = (TextView) view.findViewById(R.id.flyer_company_name);
            TextView validFrom = (TextView) view.findViewById(R.id.valid_from);
            TextView validTo = (TextView) view.findViewById(R.id.valid_to);
            ImageView flyerImage = (ImageView) view.findViewById(R.id.flyer_image);
            TextView newOrExpiring = (TextView) view.findViewById(R.id.new_or_expiring);
            // get flyer wrapper in position
            FlyerWrapper flyer = mResults.get(position).getFlyer();
            // Page numbers inside this flyer where the search matched, formatted further down.
            List<Integer> resultsPages = mResults.get(position).getResults();

            Date validFromDate = fmtIn.parse(flyer.getValid_from());
            Date validToDate = fmtIn.parse(flyer.getValid_to());

            // set new or expiring
            GregorianCalendar gc = new GregorianCalendar();
            gc.add(Calendar.DATE, 2);
            // two days after validFrom
            Calendar validFromCal = GregorianCalendar.getInstance();
            // A flyer counts as new until two days after its start: one starting at 09:00 on day D
            // keeps the label until 09:00 on day D+2.
            validFromCal.setTime(validFromDate);
            validFromCal.add(Calendar.DATE, 2);
            // get day before validTo
            Calendar validToCal = GregorianCalendar.getInstance();
            validToCal.setTime(validToDate);
            // Moving the end back one day makes the expiring label appear on the calendar day
            // before valid_to, not on valid_to itself.
            validToCal.add(Calendar.DAY_OF_MONTH, -1);

            if (validFromCal.after(now)) {
                newOrExpiring.setText("NUOVO");
                newOrExpiring.setVisibility(View.VISIBLE);
            }

            // Compares year and day-of-year rather than instants, so any time on that date
            // matches; e.g. valid_to at 00:00 on day D+1 gives day D, and the label shows for all
            // of day D.
            boolean inScadenza = (validToCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                            && validToCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));

            // Checked after the new label, so a flyer that is both new and expiring ends up
            // showing the expiring text.
            if (inScadenza) {
                newOrExpiring.setText("IN SCADENZA");
                newOrExpiring.setVisibility(View.VISIBLE);
            }

            // set data
            companyName.setText(flyer.getCompany().getName());
            flyerName.setText(flyer.getName());
            // Shown as day-month-year; the time part of the timestamp is dropped.
            validFrom.setText("Valido dal: " + fmtOut.format(validFromDate));
            validTo.setText("fino a: " + fmtOut.format(validToDate));

            // launch async load of the image
            ImageLoader.getInstance().displayImage(flyer.getPreview_image(), flyerImage);
            TextView result = (TextView) view.findViewById(R.id.results_pages);

            // Several pages are joined with commas, so [3, 7, 12] becomes "3, 7, 12"; the
            // pre-incremented index detects the last item, which gets no separator.
            if (resultsPages.size() > 1) {
                String pages = "";
                int index = 0;
                for (Integer item : resultsPages) {
                    pages = pages + item.toString();
                    if (++index != resultsPages.size()) {
                        pages = pages + ", ";
                    }
                }// for
                result.setText("Risultati nelle pagine: " + pages);
            } else if (resultsPages.size() == 1) {
                result.setText("Risultato a pagina: " + String.valueOf(resultsPages.get(0)));
            }
            // Made visible even for an empty page list, in which case the view keeps the text the
            // layout gives it.
            result.setVisibility(View.VISIBLE);
            // impression tracking
            if (!mTrackedFlyers.contains(flyer.getExt_id())) {
                // Only ext ids not yet in the list are reported, then recorded so repeated getView
                // calls for the same flyer do not report it again.
                GAnalytics.trackFlyerImpression(mContext, flyer.getExt_id());
                mTrackedFlyers.add(flyer.getExt_id());
            }
        } catch (Exception e) {
            // Any exception, such as a parse error or a null flyer, company or page list, stops
            // filling here; the partly filled row is still returned.
            e.printStackTrace();
        }

        return view;
    }// getView
}// class
