/*
 * Holds a category list together with the featured block; both are returned as held and stay null
 * unless set.
 */
package com.galtarel.android.wrappers;

import java.util.List;

public class CategoriesAndFeaturedWrapper {

    private List<CategoryWrapper> categories;
    private FeaturedListWrapper featured;

    public List<CategoryWrapper> getCategories() {
        return categories;
    }

    public FeaturedListWrapper getFeatured() {
        return featured;
    }
}
