/*
 * Shows one store in detail: it reads the store from the "store" extra as JSON, titles the screen
 * with the company name, fills the detail fragment and centres a map on the store. Once the
 * company logo has downloaded, it drawn inside a pin and the pin is added as the store's marker.
 * Choosing a menu item closes the screen.
 */
package com.galtarel.android.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.ginocapasso.galtarel.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.galtarel.android.fragments.StoreDetailFragment;
import com.galtarel.android.wrappers.StoreWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class StoreDetailActivity extends ActionBarActivity {

    private StoreWrapper mStore;
    private GoogleMap mMap;
    private StoreDetailFragment mDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_detail_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get the current store
        Bundle bundle = getIntent().getExtras();
        // Everything below runs only when the extra is present; otherwise the screen stays without
        // title, details or map position.
        if (bundle.getString("store") != null) {
            Gson gson = new Gson();
            mStore = gson.fromJson(bundle.getString("store"), StoreWrapper.class);
            setTitle(mStore.getCompany().getName());

            //add info
            mDetailFragment = (StoreDetailFragment)getSupportFragmentManager().findFragmentById(R.id.details);
            // The fragment is looked up in the layout, so it must already exist by the time
            // setContentView above returns.
            mDetailFragment.loadInfo(mStore);

            //add map
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mMap = supportMapFragment.getMap();
            // Any failure in the camera moves or in starting the logo load is only printed, so the
            // details from the fragment still show.
            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mStore.getLat(), mStore.getLng())));
                // The zoom is a separate update applied after centring, so the store stays at the
                // centre at zoom 15.
                mMap.moveCamera(CameraUpdateFactory.zoomTo(15));

                // The marker is added only when the logo loads; the failed and cancelled callbacks
                // are empty, so then the map shows no marker.
                ImageLoader.getInstance().loadImage(mStore.getCompany().getLogo(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The same pin-plus-logo drawing as the map screen: the pin is halved and
                        // the logo is laid inside it, inset by 2 px.
                        Bitmap finalMarker = StoresMapActivity.overlay(BitmapFactory.decodeResource(StoreDetailActivity.this.getResources(),  R.drawable.map_store_pin), bitmap);

                        // Map objects are changed on the UI thread, so the marker is added inside
                        // runOnUiThread whatever thread delivers the image.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String address = mStore.getAddress();
                                // For example, address "Via Roma 1" and city "Milano" give the
                                // snippet "Via Roma 1, Milano"; a null city leaves the address
                                // alone.
                                if (mStore.getCity() != null)
                                    address += ", " + mStore.getCity();

                                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(mStore.getLat(), mStore.getLng())).title(mStore.getCompany().getName()).snippet(address).icon(BitmapDescriptorFactory.fromBitmap(finalMarker));
                                Marker mkr = mMap.addMarker(markerOptions);
                                // Stores the marker id in ext_id, the same store-to-marker link
                                // the map screen relies on.
                                mStore.setExt_id(mkr.getId());

                            }
                        });

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen, which is how the up arrow returns to the previous
        // one.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
