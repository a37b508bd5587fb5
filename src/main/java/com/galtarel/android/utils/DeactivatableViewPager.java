/*
 * While the flag is false, both touch hooks return false before reaching ViewPager, so drags never
 * move pages.
 */
package com.galtarel.android.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose touch paging can be switched off; setCurrentItem still works.
 */
public class DeactivatableViewPager extends ViewPager {

    /**
     * Starts true, so the pager acts as a plain ViewPager until setSwipingEnabled(false) is
     * called.
     */
    private boolean mSwipingEnabled = true;

    public DeactivatableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipingEnabled && super.onTouchEvent(ev);
    }
}
