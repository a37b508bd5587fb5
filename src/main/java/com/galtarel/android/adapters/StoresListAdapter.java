/*
 * Builds one list row per store, showing the company name, the address with the city appended, the
 * company logo loaded asynchronously and the distance in kilometers. getView inflates a fresh row,
 * reads the StoreWrapper at the position and fills the views in that order, so an exception at any
 * step, caught below, leaves the later views unset. The distance arrives in meters and is divided
 * by 1000 and printed with two decimals in the default locale, so 1534 shows as 1.53 km.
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
import com.galtarel.android.wrappers.StoreWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class StoresListAdapter extends ArrayAdapter<StoreWrapper> {

    private final List<StoreWrapper> mStores;
    private Context mContext;

    public StoresListAdapter(Context context, int textViewResourceId, List<StoreWrapper> objects) {
        super(context, textViewResourceId, objects);
        this.mStores = objects;
        this.mContext = context;
    }// constructor

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a new row view is inflated on every call
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.store_list_row, null);

        try {
            TextView companyName = (TextView) view.findViewById(R.id.company);
            TextView address = (TextView) view.findViewById(R.id.address);
            TextView distance = (TextView) view.findViewById(R.id.distance);
            ImageView companyLogo = (ImageView) view.findViewById(R.id.imageView);

            StoreWrapper store = mStores.get(position);

            // A store without a company throws here, before anything is set, so the row stays
            // empty.
            companyName.setText(store.getCompany().getName());
            address.setText(store.getAddress());
            if (store.getCity() != null) {
                // Reads back the text just set, so the row shows "street, city"; with a null city
                // only the street appears.
                address.setText(address.getText() + ", " + store.getCity());
            }
            ImageLoader.getInstance().displayImage(store.getCompany().getLogo(), companyLogo);
            // distance is in meters, shown in km
            distance.setText(String.format("%.2f", Float.valueOf(store.getDistance().floatValue() / 1000.0F)) + " km");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }// getView
}// class
