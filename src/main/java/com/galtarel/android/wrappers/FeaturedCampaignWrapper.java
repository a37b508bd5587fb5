/*
 * Pairs a campaign ext_id with the flyer it features; both are read-only here.
 */
package com.galtarel.android.wrappers;

public class FeaturedCampaignWrapper {

    String ext_id;
    FlyerWrapper flyer;

    public String getExt_id() {
        return ext_id;
    }

    public FlyerWrapper getFlyer() {
        return flyer;
    }
}
