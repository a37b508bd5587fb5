package com.ginocapasso.galtarel;

import android.content.Context;

import com.galtarel.android.api.ApiManager;
import com.galtarel.android.utils.SharedPrefManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Push registration of this device. The token is made once, sent to the server and kept in the
 * preferences; later calls return the kept one.
 */
public class GCMUtils {

    private static final String SENDER_ID = "galtarel-push";
    private static final String PROPERTY_REG_ID = "gcm_registration_id";

    private static GCMUtils sInstance;

    public static synchronized GCMUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GCMUtils();
        }
        return sInstance;
    }

    /** Blocks on the network the first time: call it off the UI thread. */
    public synchronized String getRegistrationId(Context context) {
        String regId = SharedPrefManager.getString(context, PROPERTY_REG_ID);
        if (regId == null) {
            regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
            new ApiManager().registerDeviceAndToken(context, regId);
            SharedPrefManager.putString(context, PROPERTY_REG_ID, regId);
        }
        return regId;
    }
}
