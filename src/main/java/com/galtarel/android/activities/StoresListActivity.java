/*
 * Lists stores passed as a JSON array in the "stores" extra, nearest first. onCreate parses the
 * list, stamps each store with its distance from the user's location, sorts by that distance and
 * hands the same list to the adapter. A tap looks up the store at the tapped position in that list
 * and opens its detail screen with the store as JSON.
 */
package com.galtarel.android.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.galtarel.android.adapters.StoresListAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.wrappers.StoreWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class StoresListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener{

    /**
     * Both the adapter and onItemClick use this list, so list positions and row positions match.
     */
    private ArrayList<StoreWrapper> mStores;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stores_list_activity);
        setTitle(getString(R.string.store_list_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("stores") != null) {
            try {
                Gson gson = new Gson();
                // The Guava TypeToken keeps the generic element type, so Gson builds StoreWrapper
                // objects instead of plain maps.
                Type storeListType = new TypeToken<List<StoreWrapper>>() {}.getType();
                mStores = gson.fromJson(bundle.getString("stores"), storeListType);

                //set distance for every store
                ApiManager apiManager = new ApiManager();
                // The map holds the coordinates under the keys "lat" and "lng".
                Map<String, Double> userMapLocation = apiManager.getUserLocation(this);

                // The provider name is only a label; distanceTo uses nothing but the coordinates.
                Location userLocation =  new Location("gps");
                userLocation.setLatitude(userMapLocation.get("lat"));
                userLocation.setLongitude(userMapLocation.get("lng"));

                for (StoreWrapper s : mStores) {
                    Location storeLocation = new Location("gps");
                    storeLocation.setLatitude(s.getLat());
                    storeLocation.setLongitude(s.getLng());
                    // distanceTo gives metres, so the stored distance is in metres from the user.
                    s.setDistance(storeLocation.distanceTo(userLocation));
                }

                //sort by distance
                Collections.sort(mStores, new DistanceComparator());

            } catch (Exception e) {
                // If parsing succeeds but the location step throws, mStores keeps the parsed list,
                // unsorted and possibly without distances; if parsing fails it stays null.
                e.printStackTrace();
            }

        }

        //open the store detail on item click
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);

        //create the list
        try {
            StoresListAdapter adapter = new StoresListAdapter(this, R.layout.store_list_row, mStores);
            // The "no stores" text becomes the list's empty view only when the list has zero
            // entries.
            if (adapter != null && adapter.getCount() == 0) {
                TextView emptyView = (TextView) findViewById(R.id.empty_list_item);
                emptyView.setText(getString(R.string.store_map_no_stores));
                mListView.setEmptyView(emptyView);
            }
            mListView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent storeIntent = new Intent(this, StoreDetailActivity.class);
        Gson gson = new Gson();
        // i indexes mStores directly, which holds because the adapter was built on this same
        // sorted list.
        storeIntent.putExtra("store", gson.toJson(mStores.get(i)));
        startActivity(storeIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    public class DistanceComparator implements Comparator<StoreWrapper> {
        @Override
        public int compare(StoreWrapper s1, StoreWrapper s2) {
            // Sorts in ascending order: for stores at 300 m and 1200 m the result is negative, so
            // the 300 m store comes first.
            return s1.getDistance().compareTo(s2.getDistance());
        }
    }

}
