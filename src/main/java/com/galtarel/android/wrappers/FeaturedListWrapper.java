/*
 * A titled list of featured campaigns, read-only; getList hands out the held list itself.
 */
package com.galtarel.android.wrappers;

import java.util.List;

public class FeaturedListWrapper {

    String title;
    List<FeaturedCampaignWrapper> list;

    public String getTitle() {
        return title;
    }

    public List<FeaturedCampaignWrapper> getList() {
        return list;
    }
}
