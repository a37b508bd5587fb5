/*
 * Builds analytics hits as string maps and sends them through trackers cached per tracking id.
 * Every public method reaches getTracker, so the first call for an id creates and stores that id's
 * tracker and sets sAnalytics. Events go through sendEvent, which adds label and value only when
 * they are non-null. Screen views are sent two ways: onStart stores the name on the tracker, while
 * trackView puts it in the hit itself. onStop clears the stored name and flushes queued hits
 * through dispatch, which does nothing until some tracker has been created.
 */
package com.galtarel.android.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen views and events of the app, sent through the analytics service. Flyer events carry the
 * flyer's ext_id as label, promoted and featured ones the campaign's.
 */
public class GAnalytics {

    /**
     * Id of the main app tracker. GAnalyticsInternal passes its own id, so the two get separate
     * entries in sTrackers.
     */
    private static final String TRACKING_ID = "galtarel-app";

    /**
     * Filled lazily by getTracker and read only there. Access happens under the class lock because
     * getTracker is static synchronized.
     */
    private static final Map<String, Tracker> sTrackers = new HashMap<String, Tracker>();
    /**
     * Assigned whenever a new tracker is created and null until then, which is the case dispatch
     * checks for.
     */
    private static GoogleAnalytics sAnalytics;

    /**
     * Package-private so that GAnalyticsInternal can reuse it. It is synchronized on the class,
     * the same lock dispatch holds, so two threads asking for a new id cannot both create and
     * store a tracker for it.
     */
    static synchronized Tracker getTracker(Context context, String trackingId) {
        Tracker tracker = sTrackers.get(trackingId);
        if (tracker == null) {
            sAnalytics = GoogleAnalytics.getInstance(context.getApplicationContext());
            tracker = sAnalytics.newTracker(trackingId);
            sTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /**
     * Shared entry point for GAnalytics and GAnalyticsInternal. A null label or value leaves that
     * key out of the hit instead of storing null. The value travels as decimal text: 1L becomes
     * "1".
     */
    static void sendEvent(Context context, String trackingId, String category, String action, String label, Long value) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "event");
        hit.put("category", category);
        hit.put("action", action);
        if (label != null) {
            hit.put("label", label);
        }
        if (value != null) {
            hit.put("value", value.toString());
        }
        getTracker(context, trackingId).send(hit);
    }

    /**
     * Every app event except trackLoyaltyCardAdded passes here, always with the app tracker and no
     * value.
     */
    private static void event(Context context, String category, String action, String label) {
        sendEvent(context, TRACKING_ID, category, action, label, null);
    }

    /**
     * The screen name is set on the tracker, not in the hit. It therefore stays set after this
     * send until onStop sets it back to null.
     */
    public static void onStart(Context context, String screenName) {
        Tracker tracker = getTracker(context, TRACKING_ID);
        tracker.setScreenName(screenName);
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "screenview");
        tracker.send(hit);
    }

    /**
     * Counterpart of onStart; it also flushes queued hits, so it belongs where the screen goes
     * away.
     */
    public static void onStop(Context context) {
        getTracker(context, TRACKING_ID).setScreenName(null);
        dispatch();
    }

    /** Sends the stored hits now. */
    public static synchronized void dispatch() {
        // Null before the first getTracker call, when there is nothing to flush.
        if (sAnalytics != null) {
            sAnalytics.dispatchLocalHits();
        }
    }

    /**
     * Unlike onStart, this names the screen only in this hit and leaves the tracker's stored
     * screen name unchanged.
     */
    public static void trackView(Context context, String viewName) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "screenview");
        hit.put("screen", viewName);
        getTracker(context, TRACKING_ID).send(hit);
    }

    /**
     * One-argument form, with the category fixed to UserAction.
     */
    public static void trackEvent(Context context, String action) {
        event(context, "UserAction", action, null);
    }

    public static void trackEvent(Context context, String category, String action) {
        event(context, category, action, null);
    }

    /**
     * All flyer events use category Flyer and the flyer ext_id as label; only the action string
     * differs between them.
     */
    public static void trackFlyerImpression(Context context, String flyerExtId) {
        event(context, "Flyer", "Impression", flyerExtId);
    }

    public static void trackOnlineFlyerOpening(Context context, String flyerExtId) {
        event(context, "Flyer", "OnlineOpening", flyerExtId);
    }

    public static void trackDownloadedFlyerOpening(Context context, String flyerExtId) {
        event(context, "Flyer", "DownloadedOpening", flyerExtId);
    }

    public static void trackFlyerDownload(Context context, String flyerExtId) {
        event(context, "Flyer", "Download", flyerExtId);
    }

    public static void trackFlyerSent(Context context, String flyerExtId) {
        event(context, "Flyer", "EmailShare", flyerExtId);
    }

    public static void trackFlyerFacebookShare(Context context, String flyerExtId) {
        event(context, "Flyer", "FacebookShare", flyerExtId);
    }

    public static void trackFlyerTwitterShare(Context context, String flyerExtId) {
        event(context, "Flyer", "TwitterShare", flyerExtId);
    }

    public static void trackExternalCampaingUrlClick(Context context, String flyerExtId) {
        event(context, "Flyer", "ExternalCampaignUrlClick", flyerExtId);
    }

    /**
     * Promoted events mirror the flyer ones under their own category, and the extId is passed
     * through as label.
     */
    public static void trackPromotedImpression(Context context, String extId) {
        event(context, "Promoted", "Impression", extId);
    }

    public static void trackPromotedFlyerSfoglia(Context context, String extId) {
        event(context, "Promoted", "Sfoglia", extId);
    }

    public static void trackPromotedFlyerDownload(Context context, String extId) {
        event(context, "Promoted", "Download", extId);
    }

    /**
     * Featured events label with the campaign ext_id, not with the ext_id of the flyer it
     * features.
     */
    public static void trackFeaturedImpression(Context context, String campaignExtId) {
        event(context, "Featured", "Impression", campaignExtId);
    }

    public static void trackFeaturedFlyerPopup(Context context, String campaignExtId) {
        event(context, "Featured", "Popup", campaignExtId);
    }

    public static void trackFeaturedFlyerSfoglia(Context context, String campaignExtId) {
        event(context, "Featured", "Sfoglia", campaignExtId);
    }

    public static void trackFeaturedFlyerDownload(Context context, String campaignExtId) {
        event(context, "Featured", "Download", campaignExtId);
    }

    /** The value is 1 when the card number was scanned, 0 when typed. */
    public static void trackLoyaltyCardAdded(Context context, String companyExtId, String companyName, boolean autoScan) {
        // Calls sendEvent directly because this event carries a value. The label joins id and name
        // with one space, so ("C-12", "Aurora") gives "C-12 Aurora", and a null part shows as the
        // text null.
        sendEvent(context, TRACKING_ID, "LoyaltyCard", "Added", companyExtId + " " + companyName, autoScan ? 1L : 0L);
    }

    /**
     * Same label format as trackLoyaltyCardAdded, but sent without a value.
     */
    public static void trackLoyaltyCardShow(Context context, String companyExtId, String companyName) {
        event(context, "LoyaltyCard", "Show", companyExtId + " " + companyName);
    }

    public static void trackLoyaltyCardDeleted(Context context, String companyExtId, String companyName) {
        event(context, "LoyaltyCard", "Deleted", companyExtId + " " + companyName);
    }
}
