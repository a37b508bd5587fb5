// Stand-in for the Facebook SDK (sign-in service): keeps a pending share call across the screen's lifecycle and matches its result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private static final String CALL_ID = "com.facebook.UiLifecycleHelper.pendingCallId";
    private static final String CALL_CODE = "com.facebook.UiLifecycleHelper.pendingCallCode";

    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString(CALL_ID) != null) {
            pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getString(CALL_ID), savedInstanceState.getInt(CALL_CODE));
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.addCallback(callback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (pendingCall != null) {
            outState.putString(CALL_ID, pendingCall.getCallId());
            outState.putInt(CALL_CODE, pendingCall.getRequestCode());
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    public void onDestroy() {
        pendingCall = null;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    /**
     * Only the request code is matched here, unlike the SDK, which also checks the call id and
     * passes login results on to the active Session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        FacebookDialog.PendingCall call = pendingCall;
        if (call == null || call.getRequestCode() != requestCode) {
            return;
        }
        pendingCall = null;
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        if (resultCode == Activity.RESULT_OK) {
            dialogCallback.onComplete(call, extras);
        } else {
            dialogCallback.onError(call, new Exception("Share dialog canceled"), extras);
        }
    }
}
