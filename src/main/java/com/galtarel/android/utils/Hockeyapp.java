package com.galtarel.android.utils;

import android.content.Context;

import net.hockeyapp.android.CrashManager;

public class Hockeyapp {

    /** The HockeyApp app id (32 hex characters, as the SDK requires); the sources carry no real one. */
    public static final String APP_ID = "6a17e1a0c0de4b7f9d2e5a3b8c4f0d21";

    /** Registers the crash handler and offers to send the crashes saved by earlier runs. */
    public static void checkForCrashes(Context context) {
        CrashManager.register(context, APP_ID);
    }
}
