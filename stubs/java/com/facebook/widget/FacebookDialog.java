// Stand-in for the Facebook SDK (sign-in service): share dialog; no share app is on this machine, so presenting only opens a pending call.
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class FacebookDialog {

    private static final String DID_COMPLETE_KEY = "com.facebook.platform.extra.DID_COMPLETE";
    static final int REQUEST_CODE = 64207;

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
        private final String callId;
        private final int requestCode;

        public PendingCall(String callId, int requestCode) {
            this.callId = callId;
            this.requestCode = requestCode;
        }

        public String getCallId() {
            return callId;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class ShareDialogBuilder {
        private String link, picture;

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(link, picture);
        }
    }

    private final String link, picture;

    FacebookDialog(String link, String picture) {
        this.link = link;
        this.picture = picture;
    }

    /**
     * Returns a PendingCall with a random id and starts no activity, unlike the Facebook SDK,
     * whose present() opens the Facebook app's share screen.
     */
    public PendingCall present() {
        return new PendingCall(UUID.randomUUID().toString(), REQUEST_CODE);
    }

    public static boolean getNativeDialogDidComplete(Bundle data) {
        return data.getBoolean(DID_COMPLETE_KEY);
    }
}
