/*
 * Robolectric tests that drive the app's activities and helpers against the server that
 * TestSupport.server() provides. They cover flyer downloads and their json sidecars in the public
 * download directory, the location-disabled dialog on launch and both of its exits, push topic
 * subscriptions, the actions on search results, the about-us dialog, removal of expired downloads
 * at application start, and the comuni search. Each test sets the device position through
 * position(), builds activities with start() and polls background work with await() before
 * asserting. The download helpers read and write the same PDF plus .json pair under dir that the
 * app itself uses.
 */
package com.galtarel.android;

import static com.galtarel.android.TestSupport.await;
import static com.galtarel.android.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtarel.android.activities.ComuniSelectionActivity;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.activities.MainActivity;
import com.galtarel.android.activities.PushNotificationsActivity;
import com.galtarel.android.activities.SearchResultsActivity;
import com.galtarel.android.activities.SettingsActivity;
import com.galtarel.android.activities.UserSignupActivity;
import com.galtarel.android.adapters.PushNotificationsSubscriptionsAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.api.PushNotifications;
import com.galtarel.android.asynctasks.PushNotificationsSubscriptionTask;
import com.galtarel.android.asynctasks.PushNotificationsSubscriptionTask.PushTopicAction;
import com.galtarel.android.dialogs.AboutUsDialog;
import com.galtarel.android.dialogs.FlyerActionDialog;
import com.galtarel.android.utils.DBComuniManager;
import com.galtarel.android.utils.FlyerDownloadManager;
import com.galtarel.android.utils.MyLocationManager;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.PushSubscriptionsContainer;
import com.galtarel.android.wrappers.UserWrapper;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Downloads, city, location-disabled dialog, push topics, search and about us. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsCityPushSearchTest {

    /**
     * The application under test; every helper that needs a Context, a system service or the
     * default preferences goes through it.
     */
    private Application app;
    /**
     * Public download directory, created in setUp; downloaded files and their .json sidecars live
     * here, named by the flyer's ext_id.
     */
    private File dir;
    /**
     * Random per test, so the server's device record that a test looks up through device(deviceId)
     * can only come from that test.
     */
    private String deviceId;

    /**
     * Runs before every test; the same server object is queried later through
     * TestSupport.server().device(...).
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        deviceId = "test-" + UUID.randomUUID();
        // The app reports ANDROID_ID as its device id, so the server records this test's device
        // under deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // The name starts with "/" yet must still land under external storage, as on a device; the
        // assertion below fails if it resolved to the machine's root instead.
        dir = Environment.getExternalStoragePublicDirectory("/galtarel/downloaded");
        dir.mkdirs();
        assertTrue(dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    /**
     * Downloading from the viewer must create a DownloadManager request and a sidecar at once;
     * Scaricati then lists the pending and the finished download, opens a finished PDF on tap and
     * deletes both of its files through the action mode.
     */
    @Test
    public void downloadsPendingAndDownloadedOpenDelete() throws Exception {
        position(true);
        FlyerWrapper tv = new ApiManager().getFlyer(app, 104);
        Intent view = new Intent(app, FlyerViewActivity.class).putExtra("flyer", new Gson().toJson(tv));
        FlyerViewActivity viewer = start(FlyerViewActivity.class, view);
        viewer.findViewById(R.id.flyer_download).performClick();
        // request() finds the request through the sidecar's download_id, so the sidecar has to
        // exist as soon as the button is clicked, before any download completes.
        DownloadManager.Request request = request("FLY-ELETTRO-TV");
        assertEquals(tv.getDownload_url(), shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(new File(dir, "FLY-ELETTRO-TV.pdf")), shadowOf(request).getDestination());
        Map<String, String> sidecar = sidecar("FLY-ELETTRO-TV");
        assertEquals("ElettroCasa", sidecar.get("company_name"));
        assertEquals(tv.getValid_to(), sidecar.get("valid_to"));
        // A finished download written directly to disk, still valid for three more days, so
        // startup cleanup would not touch it.
        File pdf = downloaded("FLY-AURORA-SETT", "Offerte della settimana", 3);

        MainActivity main = start(MainActivity.class, null);
        // Drawer index 2 is Scaricati, in the order that LauncherTest checks.
        drawer(main, 2);
        ListView list = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listView);
        // Two rows: the pending download (sidecar only) followed by the finished one, which has
        // both its PDF and its sidecar.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Speciale TV e smartphone", rowText(list, 0, R.id.flyer_name));
        assertEquals("Offerte della settimana", rowText(list, 1, R.id.flyer_name));

        // Row 1 is the finished download; it must open as an ACTION_VIEW of the local PDF file
        // with the application/pdf type.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(Uri.fromFile(pdf), open.getData());

        // The long click is invoked on the listener directly with a freshly built row view; it
        // starts the fragment's action mode, which is read from its private mMode field.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        ActionMode mode = (ActionMode) field(main.getSupportFragmentManager().findFragmentById(R.id.content_frame), "mMode");
        assertEquals("Elimina", mode.getMenu().getItem(0).getTitle());
        // Triggering the first item ("Elimina") has to delete the PDF and the sidecar and drop the
        // row from the adapter right away.
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        assertFalse(pdf.exists());
        assertFalse(new File(dir, "FLY-AURORA-SETT.json").exists());
        assertEquals(1, list.getAdapter().getCount());

        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // The drawer click only queues a fragment transaction; running it now puts the new
        // fragment in place before its list is looked up.
        main.getSupportFragmentManager().executePendingTransactions();
        ListView again = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listView);
        // After background loading, the ListView's own count must match its adapter's count, so
        // the list saw the adapter's change; the deleted download must not come back.
        TestSupport.backgroundDone();
        assertEquals(again.getCount(), again.getAdapter().getCount());
        await(() -> again.getCount() == 1);
    }

    /**
     * Both buttons of the dialog shown at launch without a position must end, after the launcher
     * is restarted, on a Vetrina that matches the new position; a launcher created afterwards
     * shows no dialog.
     */
    @Test
    public void eachWayOutOfTheLocationDialogEndsOnTheVetrinaOfTheNewPosition() throws Exception {
        position(false);
        ActivityController<MainActivity> launcher = launcherWithoutPosition();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's click handler posts its work to the main looper, so the started intent
        // exists only after idling.
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launcher.get()).getNextStartedActivity().getAction());
        // Pausing and stopping, then restarting, imitates the user returning from the system
        // location settings; the launcher has to pick up the new position on restart.
        launcher.pause().stop();
        // The new position's Vetrina lists "Offerte della settimana", which the launcher without a
        // position does not show.
        TestSupport.placeDevice(app, 45.4642, 9.19);
        launcher.restart().start().resume();
        await(() -> vetrina(launcher.get()).contains("Offerte della settimana"));
        assertFalse(vetrina(launcher.get()).contains("Sport a Roma"));
        launcher.pause().stop().destroy(); // the new launcher takes its place
        // With a position now known, a fresh launcher must not add the LocationDisabledDialog
        // fragment.
        assertNull(start(MainActivity.class, null).getSupportFragmentManager().findFragmentByTag("LocationDisabledDialog"));

        // Resets to no position so that the second part starts from the same dialog.
        position(false);
        ActivityController<MainActivity> manual = launcherWithoutPosition();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(manual.get()).getNextStartedActivity();
        assertEquals(ComuniSelectionActivity.class.getName(), pick.getComponent().getClassName());
        manual.pause().stop();
        ComuniSelectionActivity comuni = start(ComuniSelectionActivity.class, pick);
        ListView list = (ListView) comuni.findViewById(R.id.listView);
        // 112 is every comune in the bundled database, the same count that searchComune("")
        // returns in comuniSearchedByPrefixAndPickedByName.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 112);
        ((EditText) comuni.findViewById(R.id.searchText)).setText(" rom ");
        await(() -> list.getAdapter().getCount() == 1);
        // Spaces around a lower-case fragment still narrow the list to exactly one comune, Roma,
        // so the search trims and ignores case; tapping that row saves it.
        list.performItemClick(null, 0, 0);

        assertEquals("Roma", savedComune().getString("name"));
        assertEquals("Comune salvato Roma", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(comuni).getResultCode());
        // Picking a comune also reports its position to the server for this device; the test waits
        // until the stored lng equals the saved comune's longitude.
        await(() -> TestSupport.server().device(deviceId) != null && "12.4964".equals(TestSupport.server().device(deviceId).get("lng")));
        // Restarting after the pick must switch Vetrina to the Roma flyer and drop the flyer from
        // the other position.
        manual.restart().start().resume();
        await(() -> vetrina(manual.get()).contains("Sport a Roma"));
        assertFalse(vetrina(manual.get()).contains("Offerte della settimana"));
        manual.pause().stop().destroy(); // the new launcher takes its place
        assertNull(start(MainActivity.class, null).getSupportFragmentManager().findFragmentByTag("LocationDisabledDialog"));
    }

    /**
     * Checking a topic subscribes the device and registers its push token with the server;
     * unchecking it on a reopened list unsubscribes it, on the server as well.
     */
    @Test
    public void pushTopicsSubscribeAndUnsubscribe() throws Exception {
        position(true);
        MainActivity main = start(MainActivity.class, null);
        SettingsActivity settings = settings(main);
        // The push_topics preference starts an activity; its intent is reused below to open the
        // topics screen twice.
        clickPreference(settings, "push_topics");
        Intent topics = shadowOf(settings).getNextStartedActivity();

        ListView list = topicsList(topics);
        assertEquals("Offerte alimentari", rowText(list, 0, R.id.topic_name));
        assertFalse(checkBox(list, 0).isChecked());
        // Setting the check fires the row's listener, which runs the subscription in the
        // background; await waits on the container that the adapter shows.
        checkBox(list, 0).setChecked(true);
        PushSubscriptionsContainer shown = ((PushNotificationsSubscriptionsAdapter) list.getAdapter()).getSubscriptionsAndTopics();
        await(() -> shown.isTopicSubscripted(1));
        // The registration token saved in preferences has to be the one that the server recorded
        // for this device.
        String token = SharedPrefManager.getString(app, "gcm_registration_id");
        assertNotNull(token);
        assertEquals(token, TestSupport.server().device(deviceId).get("token"));

        // A new activity reloads the topics from the server, so this checked state proves that the
        // subscription was stored there and not only in memory.
        list = topicsList(topics);
        assertTrue(checkBox(list, 0).isChecked());
        assertFalse(checkBox(list, 1).isChecked());
        checkBox(list, 0).setChecked(false);
        PushSubscriptionsContainer again = ((PushNotificationsSubscriptionsAdapter) list.getAdapter()).getSubscriptionsAndTopics();
        await(() -> !again.isTopicSubscripted(1));
        // A fresh request for the subscriptions confirms the unsubscribe on the server side.
        assertFalse(new PushNotifications().getSubscriptions(app).isTopicSubscripted(1));
    }

    /**
     * Submitting a query from the toolbar opens the search results; on a result, dialog rows 0 to
     * 3 open the viewer at the hit page, start a download, add the company to favourites (after a
     * signup prompt when nobody is logged in) and share by mail.
     */
    @Test
    public void searchResultsAndTheirActions() throws Exception {
        position(true);
        MainActivity main = start(MainActivity.class, null);
        Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
        main.findViewById(R.id.search).performClick();
        // The SearchView has no id to look up, so the toolbar's children are scanned for it; the
        // query is submitted with the second argument set to true.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof SearchView) ((SearchView) bar.getChildAt(i)).setQuery("caffè", true);
        Intent query = shadowOf(main).getNextStartedActivity();
        assertEquals("caffè", query.getStringExtra("query"));
        // After the submit the action view has to collapse, leaving only the title and the search
        // icon visible in the toolbar.
        assertFalse(bar.hasExpandedActionView());
        assertEquals(Arrays.asList("Vetrina"), TestSupport.visibleTexts(bar));
        assertTrue(main.findViewById(R.id.search).isShown());

        SearchResultsActivity search = start(SearchResultsActivity.class, query);
        ListView list = (ListView) search.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Offerte della settimana", rowText(list, 0, R.id.flyer_name));
        // The first result is on page 2 of its flyer; the same page number must reach the viewer's
        // URL below as page=2.
        assertEquals("Risultato a pagina: 2", rowText(list, 0, R.id.results_pages));

        action(search, list, 0, 0);
        Intent sfoglia = shadowOf(search).getNextStartedActivity();
        FlyerViewActivity viewer = start(FlyerViewActivity.class, sfoglia);
        assertEquals("http://www.flyers.example/view/FLY-AURORA-SETT?page=2",
                shadowOf((android.webkit.WebView) viewer.findViewById(R.id.flyer_view)).getLastLoadedUrl());

        action(search, list, 0, 1);
        // The download started from a search result follows the same layout as one started from
        // the viewer: the destination is ext_id.pdf in dir, and a sidecar carries the company
        // name.
        assertEquals(Uri.fromFile(new File(dir, "FLY-AURORA-SETT.pdf")), shadowOf(request("FLY-AURORA-SETT")).getDestination());
        assertEquals("Supermercati Aurora", sidecar("FLY-AURORA-SETT").get("company_name"));

        action(search, list, 0, 2);
        // Without a logged-in user, the favourite action opens the signup screen instead of
        // calling the server.
        assertEquals(UserSignupActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // A fresh email built from deviceId keeps the signup from colliding with users created by
        // other tests.
        UserWrapper user = new ApiManager().signupUser(app, "ricerca-" + deviceId + "@example.com", "password9");
        UserManager.setCurrentUser(app, user);
        action(search, list, 0, 2);
        // With a current user, the same row adds the company and confirms with a toast, then the
        // server's favourites list must hold that company.
        await(() -> "Azienda aggiunta ai preferiti".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Supermercati Aurora", new ApiManager().getFavoritesCompanies(search, user.getExt_id()).get(0).getCompany().getName());

        action(search, list, 0, 3);
        // The share row starts a chooser; the mail intent itself travels in the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("FlyerApp - Offerte della settimana", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.flyers.example/view/FLY-AURORA-SETT", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The about-us preference shows its dialog; "write us" starts a chooser around a SENDTO mail
     * intent to the support address, and the close button dismisses the dialog.
     */
    @Test
    public void aboutUsAndWriteUs() throws Exception {
        position(false);
        MainActivity main = start(MainActivity.class, null);
        SettingsActivity settings = settings(main);
        clickPreference(settings, "about_us");
        AboutUsDialog about = (AboutUsDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.write_us).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto: URI the scheme-specific part is the bare address.
        assertEquals("support@flyerapp.example", mail.getData().getSchemeSpecificPart());
        about.findViewById(R.id.close_about_us).performClick();
        assertFalse(about.isShowing());
    }

    /**
     * At application start, a PDF whose sidecar's valid_to has passed is deleted together with the
     * sidecar, and so is a PDF with no sidecar; a valid pair stays, as does a sidecar without a
     * PDF, which marks a download still in progress even with an old valid_to.
     */
    @Test
    public void expiredDownloadsAreRemovedAtStartWithTheirSidecars() throws Exception {
        File expired = downloaded("FLY-SCADUTO", "Scaduto", -1);
        File valid = downloaded("FLY-VALIDO", "Valido", 2);
        File noSidecar = new File(dir, "FLY-SENZA.pdf");
        write(noSidecar, "%PDF-1.4\n");
        File pendingSidecar = new File(dir, "FLY-IN-CORSO.json");
        write(pendingSidecar, "{\"download_id\":\"5\",\"valid_to\":\"2000-01-01T00:00:00\"}");

        // Calling onCreate again runs the startup cleanup, which works in an AsyncTask, so
        // drainAsyncTasks must run before any file is checked.
        app.onCreate();
        drainAsyncTasks();
        assertFalse(expired.exists());
        assertFalse(new File(dir, "FLY-SCADUTO.json").exists());
        assertTrue(valid.exists());
        assertTrue(new File(dir, "FLY-VALIDO.json").exists());
        assertFalse(noSidecar.exists());
        assertTrue(pendingSidecar.exists());

        // With delete_old_flyers set to false, the cleanup keeps even a download that expired
        // three days ago.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delete_old_flyers", false).commit();
        File kept = downloaded("FLY-TENUTO", "Tenuto", -3);
        app.onCreate();
        drainAsyncTasks();
        assertTrue(kept.exists());
    }

    /**
     * searchComune matches by name prefix: an empty prefix returns all 112 rows, "Reggio" returns
     * two in name order and a prefix holding an apostrophe still works; picking a row saves that
     * comune and makes it the user location.
     */
    @Test
    public void comuniSearchedByPrefixAndPickedByName() throws Exception {
        DBComuniManager db = new DBComuniManager(app);
        db.createDatabase();
        db.openDatabase();
        assertEquals(112, names(db.searchComune("")).size());
        assertEquals(Arrays.asList("Reggio di Calabria", "Reggio nell'Emilia"), names(db.searchComune("Reggio")));
        assertEquals(Arrays.asList("L'Aquila"), names(db.searchComune("L'")));
        db.closeDataBase();

        position(false);
        ComuniSelectionActivity comuni = start(ComuniSelectionActivity.class, null);
        ListView list = (ListView) comuni.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 112);
        ((EditText) comuni.findViewById(R.id.searchText)).setText("reggio");
        await(() -> list.getAdapter().getCount() == 2);
        // Position 1 is the second match, "Reggio nell'Emilia"; the saved comune's latitude then
        // comes back from getUserLocation.
        list.performItemClick(null, 1, 1);
        assertEquals("Reggio nell'Emilia", savedComune().getString("name"));
        assertEquals(44.6989, new ApiManager().getUserLocation(app).get("lat"), 1e-6);
    }

    /**
     * The adapter shows a container parsed from json with topics 1 and 2 and a subscription to 2;
     * each task's server answer decides whether the container and the rows change.
     */
    @Test
    public void subscriptionListFollowsTheServerAnswers() throws Exception {
        Activity activity = start(Activity.class, null);
        PushSubscriptionsContainer shown = new Gson().fromJson("{\"topics\":[{\"topic_id\":1,\"name\":\"A\"},"
                + "{\"topic_id\":2,\"name\":\"B\"}],\"subscriptions\":[{\"topic_id\":2}]}", PushSubscriptionsContainer.class);
        ListView list = new ListView(activity);
        list.setAdapter(new PushNotificationsSubscriptionsAdapter(activity, R.layout.push_notification_subscriptions_row, list, shown));

        // The server has no subscription of this device to topic 2: its answer (code 1) changes nothing.
        topicTask(activity, list, 2, PushTopicAction.UNSUBSCRIBE);
        assertTrue(shown.isTopicSubscripted(2));
        topicTask(activity, list, 1, PushTopicAction.SUBSCRIBE);
        // A successful subscribe updates both the shared container and the checkbox of the row
        // built afterwards.
        assertTrue(shown.isTopicSubscripted(1));
        assertTrue(checkBox(list, 0).isChecked());
        topicTask(activity, list, 1, PushTopicAction.UNSUBSCRIBE);
        assertFalse(shown.isTopicSubscripted(1));
        // Unsubscribing from topic 1 leaves the earlier subscription to topic 2 in place.
        assertTrue(shown.isTopicSubscripted(2));
    }

    /**
     * With its third argument true, FlyerActionDialog lists only the share actions, so row 0 is
     * email and row 2 opens the tweet intent URL with the app's account mention.
     */
    @Test
    public void shareOnlyDialogOffsetsItsRowsToTheShareActions() throws Exception {
        position(true);
        Activity activity = start(Activity.class, null);
        new FlyerActionDialog(activity, new ApiManager().getFlyer(app, 105), true).show();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Invia via email", dialog.getAdapter().getItem(0));
        dialog.clickOnItem(2);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getData().toString().startsWith("https://twitter.com/intent/tweet?text=@FlyerApp&url="));
    }

    /** A device in Milano or without a position; MyLocationManager (one per process) restarted for this application. */
    private void position(boolean milano) throws Exception {
        // deviceInMilano returns at once; only the no-position branch below has to reset the
        // location manager.
        if (milano) {
            TestSupport.deviceInMilano(app);
            return;
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers disabled leaves the location manager nothing to report, which is what
        // makes the launcher show its LocationDisabledDialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // MyLocationManager is one instance per process, so it is dropped and recreated here;
        // otherwise it would keep the providers and the position of an earlier test.
        TestSupport.dropLocationManager();
        MyLocationManager.getInstance(app).updateLocation();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the window visible, so views
        // and click listeners are ready on return; intent may be null.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A launcher started without a position: its dialog is shown and its Vetrina lists only the national flyer. */
    private static ActivityController<MainActivity> launcherWithoutPosition() throws Exception {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // Without a position, Vetrina lists only the national flyer; the wait covers its
        // background load.
        await(() -> vetrina(launcher.get()).contains("Tecnologia in tutta Italia"));
        assertFalse(vetrina(launcher.get()).contains("Offerte della settimana"));
        assertNotNull(launcher.get().getSupportFragmentManager().findFragmentByTag("LocationDisabledDialog"));
        return launcher;
    }

    private static List<String> vetrina(MainActivity main) {
        // Visible texts under the vetrina view, as TestSupport.visibleTexts collects them.
        return TestSupport.visibleTexts(main.findViewById(R.id.vetrina));
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as dialog callbacks and posted fragment
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject savedComune() throws Exception {
        // Defaults to "{}" so that an unsaved comune gives an empty object; getString("name") on
        // it then throws JSONException.
        return new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("selected_comune", "{}"));
    }

    private static void drawer(MainActivity main, int section) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, section, section);
        idle();
    }

    /** Impostazioni, the launcher's fifth drawer section. */
    private static SettingsActivity settings(MainActivity main) {
        // Index 4 is the fifth section, which starts SettingsActivity instead of switching the
        // content fragment.
        drawer(main, 4);
        // The settings screen is built from the exact intent the launcher started, so its extras
        // are kept.
        return start(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static void clickPreference(SettingsActivity settings, String key) {
        // Settings uses the framework PreferenceFragment, so it is found through
        // getFragmentManager(), not the support one, under android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        // Invoking the click listener directly does without a view for the preference; idle() then
        // runs what the listener posted.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so the text reflects the
        // adapter's data at this moment.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static CheckBox checkBox(ListView list, int position) {
        // Each call builds a new row; setChecked on the checkbox it returns fires that row's
        // listener.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox);
    }

    private ListView topicsList(Intent intent) throws Exception {
        PushNotificationsActivity activity = start(PushNotificationsActivity.class, intent);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The topics screen has to load exactly three topics from the server before the list is
        // used.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    private static void topicTask(Activity activity, ListView list, int topic,
                                  PushTopicAction action) throws Exception {
        // final so the lambda can read it; execute() runs doInBackground on the default executor.
        final PushNotificationsSubscriptionTask task = new PushNotificationsSubscriptionTask(activity, list, topic, action);
        task.execute();
        // AsyncTask becomes FINISHED only after onPostExecute has run, so the container and the
        // list are already updated when this returns.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Opens the action dialog of a search result and taps one of its rows. */
    private static void action(SearchResultsActivity search, ListView list, int position, int row) {
        // Tapping the result opens its action dialog; row picks the action, and idle() lets the
        // chosen action finish its posted work.
        list.performItemClick(null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        idle();
    }

    /** The DownloadManager request that a flyer's sidecar names by its download_id. */
    private DownloadManager.Request request(String extId) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // download_id is stored as a string; parseLong throws NumberFormatException if the sidecar
        // lacks it.
        return shadowOf(dm).getRequest(Long.parseLong(sidecar(extId).get("download_id")));
    }

    private Map<String, String> sidecar(String extId) {
        @SuppressWarnings("unchecked")
        Map<String, String> data = new Gson().fromJson(FlyerDownloadManager.getFlyerJsonData(dir + "/" + extId + ".json"), Map.class);
        // Every sidecar must carry its own ext_id, the same as its file name.
        assertEquals(extId, data.get("ext_id"));
        return data;
    }

    /** A finished download as FlyerDownloadManager lays it out: the PDF and its json sidecar. */
    private File downloaded(String extId, String name, int validToDays) throws Exception {
        // The offset is computed as a long: days * 86400000 ms, e.g. -1 gives this moment
        // yesterday, which is already expired, and 3 gives three days ahead; the pattern has no
        // time zone, so the default one applies.
        String validTo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + validToDays * 86400000L));
        // Every fabricated sidecar uses download_id 42, a value that request() is never called
        // with.
        write(new File(dir, extId + ".json"), "{\"download_id\":\"42\",\"ext_id\":\"" + extId + "\",\"flyer_name\":\"" + name
                + "\",\"company_name\":\"Supermercati Aurora\",\"valid_from\":\"2020-01-01T00:00:00\",\"valid_to\":\"" + validTo + "\"}");
        File pdf = new File(dir, extId + ".pdf");
        write(pdf, "%PDF-1.4\n");
        return pdf;
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The text is written as UTF-8 bytes, and the stream closes even if the write fails.
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** AsyncTask.execute runs tasks one after another: once a later task is done, the earlier ones are too. */
    private static void drainAsyncTasks() throws Exception {
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        // Waits only on the marker's own status; it returns once the marker has run.
        await(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            // Column index 3 holds the comune's name in the rows returned by searchComune.
            names.add(c.getString(3));
        }
        // The cursor is closed here, so it must not be used after names() returns.
        c.close();
        return names;
    }
}
