// Stand-in for the Facebook SDK (sign-in service): signs in at once with a generated token, grants permission requests; nothing leaves the machine.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static Session activeSession;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * The activity and allowLoginUI are ignored in this stub, unlike the SDK, which uses them to
     * decide whether to show its login screen.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        activeSession = session;
        session.addCallback(callback);
        session.accessToken = UUID.randomUUID().toString().replace("-", "");
        session.setState(SessionState.OPENED);
        return session;
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public synchronized List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /**
     * Read and publish requests are granted here without any dialog, unlike the SDK, which asks
     * the user first; the token stays the same.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    private void grant(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session is not open");
        }
        synchronized (this) {
            for (String p : request.permissions) {
                if (!permissions.contains(p)) {
                    permissions.add(p);
                }
            }
        }
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        synchronized (this) {
            accessToken = null;
            permissions.clear();
        }
        setState(SessionState.CLOSED);
    }

    // Sign-in completes at once, so no login activity result is ever pending.
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void setState(final SessionState newState) {
        final List<StatusCallback> toCall;
        synchronized (this) {
            state = newState;
            toCall = new ArrayList<StatusCallback>(callbacks);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback c : toCall) {
                    c.call(Session.this, newState, null);
                }
            }
        });
    }
}
