/*
 * Sends product and featured-product events through GAnalytics.sendEvent under a separate tracking
 * id, so they go to their own cached tracker; none carries a value.
 */
package com.galtarel.android.utils;

import android.content.Context;

/**
 * Product events, kept apart from the app's analytics on their own tracker.
 */
public class GAnalyticsInternal {

    /**
     * Differs from the id in GAnalytics, so getTracker creates a second, separate tracker for it.
     */
    private static final String TRACKING_ID = "galtarel-products";

    public static void trackProductImpression(Context context, String productExtId) {
        GAnalytics.sendEvent(context, TRACKING_ID, "Product", "Impression", productExtId, null);
    }

    public static void trackProductOpen(Context context, String productExtId) {
        GAnalytics.sendEvent(context, TRACKING_ID, "Product", "Open", productExtId, null);
    }

    public static void trackFeaturedProductImpressions(Context context, String featuredExtId) {
        GAnalytics.sendEvent(context, TRACKING_ID, "FeaturedProduct", "Impression", featuredExtId, null);
    }

    public static void trackFeaturedProductOpen(Context context, String featuredExtId) {
        GAnalytics.sendEvent(context, TRACKING_ID, "FeaturedProduct", "Open", featuredExtId, null);
    }
}
