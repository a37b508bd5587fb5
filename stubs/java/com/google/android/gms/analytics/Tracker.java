/* Stand-in for the Google Analytics tracker: send() logs the hit and stores it locally. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Logs the hit and keeps it here, where the real tracker sends it to Google Analytics.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("screen", mScreenName);
        }
        hit.putAll(params);
        Log.i("GoogleAnalytics", hit.toString());
        mAnalytics.store(hit);
    }
}
