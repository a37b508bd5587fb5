package com.galtarel.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.galtarel.android.asynctasks.DeviceLocationUpdateTask;

/**
 * Process-wide holder of the device position. updateLocation asks the enabled network and GPS
 * providers for one fix each; every fix received is kept and sent to the server.
 */
public class MyLocationManager implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    private static MyLocationManager sInstance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private Location mLocation;
    private boolean mActive = false;

    private MyLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized MyLocationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyLocationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** True when the network or the GPS provider is switched on in the system settings. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            if (lm.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** True once updateLocation has asked at least one provider for a fix. */
    public static boolean isLocationManagerActive(Context context) {
        return getInstance(context).mActive;
    }

    public void updateLocation() {
        for (String provider : PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                mActive = true;
            }
        }
    }

    /** The latest fix received, else the newest one the enabled providers remember, else null. */
    public Location getLastKnowLocation() {
        if (mLocation != null) {
            return mLocation;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        DebugUtility.showLog("new location " + location);
        mLocation = location;
        new DeviceLocationUpdateTask(mContext).execute(location);
    }
}
