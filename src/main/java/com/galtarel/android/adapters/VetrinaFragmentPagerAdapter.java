/*
 * Supplies the pages of a swipeable showcase: position 0 is the promoted flyers fragment, which is
 * told whether to go to products, and position 1 is the promoted products fragment. How many pages
 * exist comes from the static count, so with its initial value of 1 only the first page is shown.
 */
package com.galtarel.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galtarel.android.fragments.PromotedFragment;
import com.galtarel.android.fragments.PromotedProductsFragment;

public class VetrinaFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Static and public, so a change applies to every instance; values above 2 reach positions
     * where getItem returns null.
     */
    public static Integer count = 1;
    private boolean mGoToProducts;

    public VetrinaFragmentPagerAdapter(FragmentManager fm, boolean goToProducts) {
        super(fm);
        mGoToProducts = goToProducts;
    }// constructor

    @Override
    public Fragment getItem(int position) {

        // Positions other than 0 and 1 return null.
        Fragment fragment = null;
        switch (position) {

            case 0:  // promoted flyers
                fragment = new PromotedFragment();
                ((PromotedFragment) fragment).setGoToProducts(mGoToProducts);
                break;
            case 1:  // promoted products
                fragment = new PromotedProductsFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 and 1 get an empty title.
        String title = "";
        switch (position) {

            case 0:  // promoted flyers
                title = "Vetrina";
                break;
            case 1:  // promoted products
                title = "Prodotti in offerta";
                break;
        }
        return title;
    }
}
