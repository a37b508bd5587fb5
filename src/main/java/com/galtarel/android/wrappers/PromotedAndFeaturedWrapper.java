/*
 * Groups a featured list, a list of promoted flyers and a featured product block in one object,
 * and toString renders all three as JSON through Gson, recursing into each flyer's and product's
 * fields.
 */
package com.galtarel.android.wrappers;

import com.google.gson.Gson;

import java.util.List;

public class PromotedAndFeaturedWrapper {

    private FeaturedListWrapper featured;
    private List<FlyerWrapper> promoted;
    private FeaturedProductWrapper products;

    public FeaturedListWrapper getFeatured() {
        return featured;
    }

    public void setFeatured(FeaturedListWrapper featured) {
        this.featured = featured;
    }

    public List<FlyerWrapper> getPromoted() {
        return promoted;
    }

    public void setPromoted(List<FlyerWrapper> promoted) {
        this.promoted = promoted;
    }

    public FeaturedProductWrapper getProducts() {
        return products;
    }

    public void setProducts(FeaturedProductWrapper products) {
        this.products = products;
    }

    @Override
    public String toString(){
        Gson gson = new Gson();
        // Null fields are left out, as Gson skips nulls by default.
        return gson.toJson(this);
    }
}
