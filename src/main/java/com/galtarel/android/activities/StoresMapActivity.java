/*
 * Shows stores on a Google map around the user and reloads them when the camera moves far enough.
 * onCreate centres the camera on the user's location and sets the info-window and camera
 * listeners. It reads an optional flyer or category filter and starts a first GetStoresTask at the
 * user's location. Each GetStoresTask clears the map, fetches stores in the background and adds a
 * plain marker per store on the UI thread. It then publishes the stores and markers, swaps in logo
 * icons as they download and re-adds the user's dot. Marker ids saved in each store's ext_id link
 * taps and icons back to their store. The list menu item passes the current stores to the list
 * screen as JSON.
 */
package com.galtarel.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.galtarel.android.adapters.MapInfoWindowAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.wrappers.StoreWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoresMapActivity extends ActionBarActivity {


    /**
     * The reload radii are in kilometres and are multiplied by 1000 before comparing them with
     * metre distances.
     */
    private final int CATEGORY_RADIUS = 5;
    private final int COMPANY_RADIUS = 15;

    private List<StoreWrapper> mStores;
    private GoogleMap mMap;
    private Map<String, Double> userLocation;
    private Map<String, Marker> mapMarkers;
    private ApiManager mApiManager;
    /**
     * Stays true until the first load has finished, with or without stores, so the fit-to-bounds
     * and the "no stores" toast happen at most once.
     */
    private boolean mIsFirstLoading = true;
    private MenuItem mMenuListItem;
    /**
     * The point around which stores were last requested; camera moves are measured from here.
     */
    private LatLng mLastLocation;
    /**
     * At most one of these is set from the intent, with flyer_id taking precedence; both stay null
     * when neither extra is given.
     */
    private Integer mFlyerId, mCategoryId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A window feature has to be requested before setContentView, hence this order.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        setSupportProgressBarIndeterminate(true);
        setContentView(R.layout.stores_map_activity);
        setTitle(getString(R.string.map_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMap = supportMapFragment.getMap();
        mApiManager = new ApiManager();

        //get user position
        try {
            userLocation = mApiManager.getUserLocation(this);
            // If getting the location throws, the listeners below are never set and mLastLocation
            // stays null, so the first load further down throws inside its own try and is only
            // printed.
            mLastLocation = new LatLng(userLocation.get("lat"), userLocation.get("lng"));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(mLastLocation));
            mMap.moveCamera(CameraUpdateFactory.zoomTo(13));

            mMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Markers link back to stores through ext_id, which GetStoresTask sets when it
                    // adds each marker. There are no stores before a load ends, or after one fails.
                    if (mStores != null)
                    for (StoreWrapper s : mStores) {
                        // Stores get their ext_id from GetStoresTask as it adds their markers, so
                        // this match finds the store behind the tapped marker.
                        if (s.getExt_id().equals(marker.getId())) {
                            Intent storeIntent = new Intent(StoresMapActivity.this, StoreDetailActivity.class);
                            Gson gson = new Gson();
                            storeIntent.putExtra("store", gson.toJson(s));
                            startActivity(storeIntent);
                            break;
                        }
                    }

                }
            });

            // The listener reads mFlyerId each time it fires, so it sees the value assigned from
            // the intent further down.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    Location oldLocation = new Location("network");
                    oldLocation.setLatitude(mLastLocation.latitude);
                    oldLocation.setLongitude(mLastLocation.longitude);

                    Location currentLocation = new Location("network");
                    currentLocation.setLatitude(cameraPosition.target.latitude);
                    currentLocation.setLongitude(cameraPosition.target.longitude);

                    // With a flyer filter the reload threshold is 15 km, otherwise 5 km.
                    int radius = mFlyerId != null ? COMPANY_RADIUS : CATEGORY_RADIUS;

                    // For example, with the 5 km radius, a camera target 6 km from mLastLocation
                    // gives 6000 > 5000 and reloads; a 4 km move does nothing.
                    if (currentLocation.distanceTo(oldLocation) > radius*1000) {
                        new GetStoresTask().execute(currentLocation);
                        mLastLocation = cameraPosition.target;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get bundle information
        Bundle bundle = getIntent().getExtras();
        // getInt defaults to -1 when an extra is missing, so -1 means absent. This runs before the
        // first GetStoresTask below, which reads both filters.
        if (bundle.getInt("flyer_id", -1) != -1)
            mFlyerId = bundle.getInt("flyer_id");
        else if (bundle.getInt("category_id", -1) != -1)
            mCategoryId = bundle.getInt("category_id");


        //attach zoom in user location button
        StoresMapActivity.this.findViewById(R.id.zoomToUserLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoresMapActivity.this.moveMapToUserLocation();
            }
        });

        //load stores
        try {
            // The first load is centred on the user's location, held in mLastLocation.
            Location location = new Location("network");
            location.setLatitude(mLastLocation.latitude);
            location.setLongitude(mLastLocation.longitude);

            new GetStoresTask().execute(location);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //add a blue dot to user Location
    public void addUserLocationOnMap() {

        Bitmap dot = BitmapFactory.decodeResource(this.getResources(), R.drawable.new_blue_dot);
        // Shrinks the dot to a third of its size, e.g. 90x90 becomes 30x30. It is called after
        // every load because mMap.clear() removes it.
        Bitmap smallDot = getResizedBitmap(dot, dot.getWidth() / 3, dot.getHeight() / 3);
        MarkerOptions userLocationMarker = new MarkerOptions().position(new LatLng(userLocation.get("lat"), userLocation.get("lng"))).title("La tua posizione").icon(BitmapDescriptorFactory.fromBitmap(smallDot));
        mMap.addMarker(userLocationMarker);

    }

    //method used to overlay image to the marker background
    public static Bitmap overlay(Bitmap pin, Bitmap logo) {
        // Halves the pin, e.g. 100x140 to 50x70. The logo is squared to the pin width minus 4
        // (46x46) and drawn at (2,2), leaving a 2 px margin at the top and sides with the rest of
        // the pin visible below.
        Bitmap bitmap = Bitmap.createScaledBitmap(pin, pin.getWidth()/2, pin.getHeight()/2, false);

        logo = getResizedBitmap(logo, bitmap.getWidth() - 4, bitmap.getWidth() - 4);

        // A blank bitmap the size of the scaled pin; the pin is drawn first with an identity
        // matrix, then the logo on top.
        Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);

        Matrix move = new Matrix();
        move.postTranslate (2, 2);

        canvas.drawBitmap(bitmap, new Matrix(), null);
        canvas.drawBitmap(logo, move, null);

        return bmOverlay;
    }

    //scale the bitmap to the given size
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    //move the map to user Location
    private void moveMapToUserLocation() {
        // Uses the location read in onCreate instead of asking for a fresh one, and animates to
        // zoom 15.
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.get("lat"), userLocation.get("lng")), 15);
        mMap.animateCamera(zoom);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; any other item opens the list screen with the current
        // stores.
        if (item.getItemId() == android.R.id.home)
            finish();
        else {
            Intent intent = new Intent(this, StoresListActivity.class);
            Gson gson = new Gson();
            intent.putExtra("stores", gson.toJson(mStores));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenuListItem = menu.add(getString(R.string.store_list));
        mMenuListItem.setIcon(R.drawable.ic_stores_list);
        MenuItemCompat.setShowAsAction(mMenuListItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        mMenuListItem.getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        // Visibility is set here from mStores and again in onPostExecute, so it matches the loaded
        // stores whichever of the two runs first.
        mMenuListItem.setVisible(mStores != null && mStores.size() > 0);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * One instance per load. The UI thread clears the map, doInBackground fetches the stores and
     * posts one marker per store to the UI thread, and onPostExecute hands the results to the
     * activity.
     */
    private class GetStoresTask extends AsyncTask<Location, Void, Void> {

        /**
         * Collects each new marker's position for the first-load camera fit; it is built only when
         * at least one store was loaded.
         */
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        /**
         * This load's stores and markers, handed to the activity in onPostExecute on the UI thread.
         */
        List<StoreWrapper> stores;
        /**
         * Keyed by marker id, the same value saved in each store's ext_id.
         */
        Map<String, Marker> markers;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //clear the map
            StoresMapActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This removes every marker, including the user's dot, which onPostExecute
                    // adds back.
                    mMap.clear();
                }
            });
        }

        @Override
        protected Void doInBackground(Location... locations) {

            // Either filter may be null; the fetch is centred on the location handed to execute.
            stores = mApiManager.getFlyerStores(StoresMapActivity.this, mFlyerId, mCategoryId, locations[0].getLatitude(), locations[0].getLongitude());

            //add markers
            markers = new HashMap<String, Marker>();
            if (stores != null && stores.size() > 0) {
                for (final StoreWrapper s : stores) {
                    // These runnables are posted to the UI thread before doInBackground returns,
                    // so they run before onPostExecute is delivered there, and markers and builder
                    // are filled in time.
                    StoresMapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String address = s.getAddress();
                            if (s.getCity() != null)
                                address += ", " + s.getCity();

                            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(s.getLat(), s.getLng())).title(s.getCompany().getName()).snippet(address);
                            Marker mkr = mMap.addMarker(markerOptions);
                            // Links the store to its marker, for the info-window click and the
                            // later icon swap.
                            s.setExt_id(mkr.getId());
                            markers.put(mkr.getId(), mkr);
                            builder.include(mkr.getPosition());
                        }
                    });

                }
            }



            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Replaces the previous load's data; mStores becomes null if the fetch returned null.
            mStores = stores;
            mapMarkers = markers;
            if (mStores != null && mStores.size() > 0) {
                if (mMenuListItem != null)
                    StoresMapActivity.this.mMenuListItem.setVisible(true);

                // Only the first load fits the camera to all markers with 100 px padding; later
                // loads, triggered by camera moves, leave the camera where it is.
                if (StoresMapActivity.this.mIsFirstLoading) {
                    int padding = 100;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                    mMap.animateCamera(cu);
                    StoresMapActivity.this.mIsFirstLoading = false;
                }


                for (final StoreWrapper s : mStores) {

                    try {
                        // Each marker keeps the default icon until its logo arrives; failed or
                        // cancelled logos leave it unchanged.
                        ImageLoader.getInstance().loadImage(s.getCompany().getLogo(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String string, View view, Bitmap bitmap) {
                                try {
                                    Bitmap finalMarker = overlay(BitmapFactory.decodeResource(getResources(), R.drawable.map_store_pin), bitmap);

                                    // The lookup uses mapMarkers at the moment the logo arrives.
                                    // If a later load has replaced it, no marker may be found, and
                                    // the resulting exception is caught below.
                                    Marker mkr = mapMarkers.get(s.getExt_id());
                                    mkr.setIcon(BitmapDescriptorFactory.fromBitmap(finalMarker));


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The empty-result toast shows only on the first load; later empty loads just hide
                // the list menu item.
                if (mIsFirstLoading) {
                    Toast.makeText(StoresMapActivity.this, R.string.store_map_no_stores, Toast.LENGTH_LONG).show();
                    mIsFirstLoading = false;
                }

                if (mMenuListItem != null)
                    mMenuListItem.setVisible(false);
            }

            // Re-adds the user's dot that onPreExecute cleared.
            addUserLocationOnMap();

            //hide progressbar
            StoresMapActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);

        }
    }

}
