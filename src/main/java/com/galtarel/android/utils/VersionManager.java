package com.galtarel.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionManager {

    /**
     * Example: versionName 1.2 with versionCode 15 gives "galtaRelAndroid 1.2-15". Returns null
     * when the package lookup throws.
     */
    public static String getAppVersion(Context context){
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = "galtaRelAndroid " + packageInfo.versionName + "-" + packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
