/*
 * A flyer paired with a list of integer results, both exposed only through getters.
 */
package com.galtarel.android.wrappers;

import java.util.List;

public class SearchWrapper {

    FlyerWrapper flyer;
    List<Integer> results;

    public FlyerWrapper getFlyer() {
        return flyer;
    }

    public List<Integer> getResults() {
        return results;
    }
}
