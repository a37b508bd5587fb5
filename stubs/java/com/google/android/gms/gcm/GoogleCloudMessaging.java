/* Stand-in for Google Cloud Messaging (push service): register() makes the registration token on
 * the device; nothing leaves the machine. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public String register(String... senderIds) {
        return senderIds[0] + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
