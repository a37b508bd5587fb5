package com.galtarel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a store marker: its title (the company name) and snippet (the address).
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context mContext;

    public MapInfoWindowAdapter(Context context) {
        mContext = context;
    }

    // Null keeps the default window frame; the content comes from getInfoContents.
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.map_info_window, null);
        ((TextView) v.findViewById(R.id.info_title)).setText(marker.getTitle());
        TextView snippet = (TextView) v.findViewById(R.id.info_snippet);
        if (marker.getSnippet() != null)
            snippet.setText(marker.getSnippet());
        else
            snippet.setVisibility(View.GONE);
        return v;
    }
}
