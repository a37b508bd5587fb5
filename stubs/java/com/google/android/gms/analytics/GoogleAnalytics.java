/* Stand-in for the Google Analytics service: trackers log their hits with android.util.Log and
 * keep them until dispatch; nothing leaves the machine. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mLocalHits = new ArrayList<Map<String, String>>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void store(Map<String, String> hit) {
        mLocalHits.add(hit);
    }

    public synchronized void dispatchLocalHits() {
        Log.d("GoogleAnalytics", "dispatching " + mLocalHits.size() + " hits");
        mLocalHits.clear();
    }
}
