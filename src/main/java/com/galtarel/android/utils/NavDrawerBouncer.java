/*
 * Bounces the left drawer of a DrawerLayout open and shut twice, and keeps a flag through
 * SharedPrefManager so callers can detect the first launch. One lazily built instance holds the
 * layout, which the delayed runnables read only when they fire.
 */
package com.galtarel.android.utils;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

public class NavDrawerBouncer {

    private DrawerLayout mDrawerLayout;
    private static NavDrawerBouncer instance;

    public static NavDrawerBouncer getInstance(){
        if(instance == null)
            instance = new NavDrawerBouncer();
        return instance;
    }

    public void startBoucing(DrawerLayout drawerLayout){
        mDrawerLayout = drawerLayout;
        // Steps run at 1000 ms open, 1500 close, 1800 open and 2300 close, counted from this call;
        // each new Handler posts to the calling thread's Looper, which must exist.
        new Handler().postDelayed(openDrawerRunnable(), 1000);
        new Handler().postDelayed(closeDrawerRunnable(), 1500);
        new Handler().postDelayed(openDrawerRunnable(), 1800);
        new Handler().postDelayed(closeDrawerRunnable(), 2300);
    }

    private Runnable openDrawerRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        };
    }

    private Runnable closeDrawerRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        };
    }

    public Boolean isFirstLaunch(Context context){
        Boolean isFirstLaunch = false;
        // The flag is written at once, so only the first call returns true.
        if(!SharedPrefManager.getBoolean(context, "already_launched_nav_drawer")) {
            SharedPrefManager.putBoolean(context, "already_launched_nav_drawer", true);
           isFirstLaunch = true;
        }
        return isFirstLaunch;
    }
}
