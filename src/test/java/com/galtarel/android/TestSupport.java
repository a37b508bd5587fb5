package com.galtarel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtarel.android.api.ApiManager;
import com.galtarel.android.utils.MyLocationManager;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.UserWrapper;
import com.galtarel.stubserver.StubApiServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared by the tests and the start runner: the stand-in server, a device position, waiting for loads. */
public final class TestSupport {

    private static StubApiServer server;

    private TestSupport() {
    }

    /** Starts the stand-in API server once and points the JVM's HTTP proxy setting at it. */
    public static synchronized StubApiServer server() {
        if (server == null) {
            server = StubApiServer.start();
            StubApiServer.useAsProxy(server);
        }
        return server;
    }

    /** The device's GPS stand-in: a fix in Milano, from enabled providers, seen by a restarted MyLocationManager. */
    public static void deviceInMilano(Context context) throws Exception {
        placeDevice(context, 45.4642, 9.19);
        dropLocationManager();
        MyLocationManager.getInstance(context).updateLocation();
    }

    /** The device's GPS stand-in: enables both providers and gives them a fix at lat/lng. */
    public static void placeDevice(Context context, double lat, double lng) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
    }

    /** Logs the catalogue's seeded user in through the app's own ApiManager and UserManager. */
    public static UserWrapper loginSeededUser(Context context) throws Exception {
        server();
        UserWrapper user = new ApiManager().loginUser(context, "mario.rossi@example.com", "password1");
        UserManager.setCurrentUser(context, user);
        return user;
    }

    /** Waits for the condition as waitFor does and fails when it never holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(waitFor(condition, 20000));
    }

    /** A private field of the app's object, for state that no view shows. */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** MyLocationManager is one per process and outlives a test's application: dropped so the next start makes its own. */
    public static void dropLocationManager() throws Exception {
        Field instance = MyLocationManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** AsyncTasks run one after another: those started after this wait (ten seconds at most) for the latch. */
    public static CountDownLatch holdBackground() {
        CountDownLatch gate = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        return gate;
    }

    /** Blocks until the AsyncTasks started so far have run doInBackground; their onPostExecute waits on the main looper. */
    public static void backgroundDone() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute().get();
    }

    /** Runs the main looper until the condition holds; false when the deadline passes first. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
