package com.galtarel.android.utils;

import android.util.Log;

public class DebugUtility {

    /** Debug builds log every call and skip the HTTP response cache. */
    public static boolean isDebugEnable = false;

    private static final String TAG = "GaltaRel";

    public static void showLog(String message) {
        if (isDebugEnable) {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
