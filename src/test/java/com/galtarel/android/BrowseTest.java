/*
 * Drives the app through Robolectric from its start: cleanup of expired downloads, location, the
 * Vetrina grid with its products tab and featured popups, the categories drawer, flyer lists with
 * badges, and the flyer viewer's actions. Each test starts the test server, runs the application's
 * onCreate at a chosen fix and launches MainActivity. It then waits for fragments to finish
 * loading by polling TestSupport.waitFor. Navigation is checked by popping the intents Robolectric
 * recorded as started, one per call, in the order they were started. The MILANO answers include
 * products and a featured campaign, while the NAPOLI answers have neither, and the tests assert
 * the differences in tabs, popups and drawer rows.
 */
package com.galtarel.android;

import static com.galtarel.android.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtarel.android.activities.ExternalWebView;
import com.galtarel.android.activities.FavoritesActivity;
import com.galtarel.android.activities.FlyerListActivity;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.activities.MainActivity;
import com.galtarel.android.activities.StoresMapActivity;
import com.galtarel.android.activities.UserSignupActivity;
import com.galtarel.android.adapters.FlyersListAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.fragments.CategoriesFragment;
import com.galtarel.android.fragments.PromotedFragment;
import com.galtarel.android.fragments.PromotedProductsFragment;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** The start, Vetrina, products, categories and the flyer viewer, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    /**
     * Each fix is {latitude, longitude}; the choice of fix decides whether products and the
     * featured campaign appear.
     */
    static final double[] MILANO = {45.4642, 9.19}, NAPOLI = {40.8518, 14.2681};
    private Application app;

    @Before
    public void setUp() {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** The process-wide location holder outlives a test's application: dropped so each start makes its own. */
    @After
    public void dropLocationManager() throws Exception {
        TestSupport.dropLocationManager();
    }

    /** GaltaRel's start on a device with a fix at the position. */
    static void startAppAt(Application app, double[] at) throws Exception {
        // Dropping first matters when a test starts the app twice, so the second start does not
        // reuse the holder made by the first.
        TestSupport.dropLocationManager();
        TestSupport.placeDevice(app, at[0], at[1]);
        // Robolectric has already created the application; calling onCreate again reruns the start
        // with the new fix and the current preferences.
        app.onCreate();
    }

    private static boolean loaded(Fragment f) {
        // A fragment counts as loaded once it has a view and its progress container is GONE; a
        // null or viewless fragment is not loaded, so this can be polled before the fragment
        // exists.
        return f != null && f.getView() != null && f.getView().findViewById(R.id.progressBarContainer).getVisibility() == View.GONE;
    }

    private static <T extends Fragment> T fragment(MainActivity a, Class<T> type) {
        // Returns the first attached fragment of the type, or null, so callers can poll before it
        // is added.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static DialogFragment popup(MainActivity a, String tag) {
        // A null result means no dialog was shown under that tag.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static MainActivity launch() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the activity through resume; the launch then waits until the Vetrina
        // fragment has loaded, and fails if the wait runs out.
        assertTrue(TestSupport.waitFor(() -> loaded(fragment(a, PromotedFragment.class)), 20000));
        return a;
    }

    private static ListView categories(final MainActivity a) throws Exception {
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
        assertTrue(TestSupport.waitFor(() -> loaded(fragment(a, CategoriesFragment.class)), 20000));
        return (ListView) fragment(a, CategoriesFragment.class).getView().findViewById(R.id.listView);
    }

    /** Taps the grid's row at the position, as the adapter builds it. */
    private static void tap(Fragment f, int position) {
        AdapterView<?> grid = (AdapterView<?>) f.getView().findViewById(R.id.grid_view);
        // Builds a fresh row view from the adapter and clicks it, so the row's own listener runs
        // without the grid laying out its children.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    private Intent next() {
        // Each call consumes one recorded intent, and it returns null once none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent next(Class<?> opened) {
        Intent i = next();
        assertEquals(opened.getName(), i.getComponent().getClassName());
        return i;
    }

    private static FlyerWrapper flyerOf(Intent i) {
        // The viewer gets the flyer as a JSON extra, and decoding it gives back the wrapper.
        return new Gson().fromJson(i.getStringExtra("flyer"), FlyerWrapper.class);
    }

    private static List<String> badges(Adapter adapter, ViewGroup parent) {
        List<String> badges = new ArrayList<String>();
        for (int p = 0; p < adapter.getCount(); p++) {
            // Rows without a visible badge add an empty string, so the list keeps one entry per
            // row and positions line up with the adapter.
            TextView t = (TextView) adapter.getView(p, null, parent).findViewById(R.id.new_or_expiring);
            badges.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
        }
        return badges;
    }

    private static void writeDownload(File dir, String name, String validTo) throws Exception {
        // Each download is a PDF next to a JSON file that holds only valid_to. The start's cleanup
        // judges expiry by that date, so OLD (year 2000) expires and CURRENT (year 2999) does not.
        dir.mkdirs();
        new File(dir, name + ".pdf").createNewFile();
        try (FileWriter w = new FileWriter(new File(dir, name + ".json"))) {
            w.write("{\"valid_to\":\"" + validTo + "\"}");
        }
    }

    /** AsyncTasks run one after another: when a task started now has finished, the earlier ones have too. */
    private static boolean serialTasksDone() throws Exception {
        // An empty task is enough, since only its FINISHED status is checked.
        final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute();
        // Returns false if the marker has not finished within the limit.
        return TestSupport.waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED, 10000);
    }

    @Test
    public void startRemovesExpiredDownloadsStartsLocationAndOpensVetrina() throws Exception {
        // This is the same public directory the viewer's download writes its JSON into, as the
        // viewer test checks.
        File dir = Environment.getExternalStoragePublicDirectory("/galtarel/downloaded");
        writeDownload(dir, "OLD", "2000-01-01T00:00:00");
        writeDownload(dir, "CURRENT", "2999-01-01T00:00:00");
        // With delete_old_flyers set to false, the start must keep expired files. Waiting for the
        // serial tasks first makes sure the file still being there is not just a deletion that has
        // not run yet.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delete_old_flyers", false).commit();
        startAppAt(app, MILANO);
        assertTrue(serialTasksDone());
        assertTrue(new File(dir, "OLD.pdf").exists());

        // Removing the key puts the default back, and under it the expired pair is deleted while
        // the current one stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("delete_old_flyers").commit();
        startAppAt(app, MILANO);
        // Deletion happens in the background, so the test polls for the PDF to vanish before
        // checking its JSON and the current file.
        assertTrue(TestSupport.waitFor(() -> !new File(dir, "OLD.pdf").exists(), 10000));
        assertFalse(new File(dir, "OLD.json").exists());
        assertTrue(new File(dir, "CURRENT.pdf").exists());
        // The start also sets up the image loader.
        assertTrue(ImageLoader.getInstance().isInited());

        MainActivity a = launch();
        assertEquals("Vetrina", a.getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vetrina).getVisibility());
        assertTrue(TestSupport.visibleTexts(a.findViewById(R.id.vetrina)).contains("Offerte della settimana"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A new GPS fix is simulated after the start, and the location holder must pick it up. The
        // wait with a condition that never holds only lets the update arrive before
        // getUserLocation is read, which is compared to within 1e-9.
        Location napoli = new Location(LocationManager.GPS_PROVIDER);
        napoli.setLatitude(NAPOLI[0]);
        napoli.setLongitude(NAPOLI[1]);
        shadowOf(lm).simulateLocation(napoli);
        TestSupport.waitFor(() -> false, 100);
        assertEquals(NAPOLI[0], new ApiManager().getUserLocation(app).get("lat"), 1e-9);
    }

    @Test
    public void vetrinaShowsGridProductsTabFeaturedProductAndOpensFlyers() throws Exception {
        startAppAt(app, MILANO);
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabs).getVisibility());
        // At MILANO the pager holds the Vetrina grid and the products tab.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());

        // On the first launch with products, only the product popup is shown.
        DialogFragment popup = popup(a, "featuredProduct");
        assertNull(popup(a, "featuredFlyer"));
        assertTrue(TestSupport.visibleTexts(popup.getDialog().getWindow().getDecorView()).contains("Smart TV 43 pollici 4K"));
        // The popup's open button starts the viewer on the featured flyer at page 1.
        popup.getDialog().findViewById(R.id.feature_product_open).performClick();
        Intent i = next(FlyerViewActivity.class);
        assertEquals("FLY-ELETTRO-TV", flyerOf(i).getExt_id());
        assertEquals(1, i.getIntExtra("goto_page", -1));

        // Position 4 of the Vetrina grid is FLY-VERDE-FIORI in this answer, and grid taps pass
        // campaign_source 3.
        tap(fragment(a, PromotedFragment.class), 4);
        i = next(FlyerViewActivity.class);
        assertEquals("FLY-VERDE-FIORI", flyerOf(i).getExt_id());
        assertEquals(3, i.getIntExtra("campaign_source", -1));
    }

    @Test
    public void featuredPopupsShowOncePerCampaign() throws Exception {
        startAppAt(app, MILANO);
        // Over three launches on the same app data the popups take turns: the first launch shows
        // the product popup, the second shows the flyer popup, and the third shows neither, so
        // each is shown once for the campaign.
        MainActivity first = launch();
        assertNotNull(popup(first, "featuredProduct"));
        assertNull(popup(first, "featuredFlyer"));
        MainActivity second = launch();
        assertNull(popup(second, "featuredProduct"));
        // The flyer popup's button opens the featured flyer and passes the campaign's ext id
        // along.
        popup(second, "featuredFlyer").getDialog().findViewById(R.id.featured_flyer_sfoglia).performClick();
        Intent i = next();
        assertEquals("FLY-ELETTRO-TV", flyerOf(i).getExt_id());
        assertEquals("CAMP-ELETTRO-TV", i.getStringExtra("campaign_ext_id"));
        MainActivity third = launch();
        assertNull(popup(third, "featuredProduct"));
        assertNull(popup(third, "featuredFlyer"));
    }

    @Test
    public void productsTabOpensFlyerAtPageOrExternalUrl() throws Exception {
        startAppAt(app, MILANO);
        final MainActivity a = launch();
        assertTrue(TestSupport.waitFor(() -> loaded(fragment(a, PromotedProductsFragment.class)), 20000));
        Fragment products = fragment(a, PromotedProductsFragment.class);
        // The MILANO answer has four products.
        assertEquals(4, ((AdapterView<?>) products.getView().findViewById(R.id.grid_view)).getAdapter().getCount());

        // Product 0 carries a page, so the viewer opens at page 2. Product 2 has none, so no
        // goto_page extra is put. Product 3 has an external URL and opens in ExternalWebView with
        // controls shown.
        tap(products, 0);
        Intent i = next(FlyerViewActivity.class);
        assertEquals("FLY-AURORA-SETT", flyerOf(i).getExt_id());
        assertEquals(2, i.getIntExtra("goto_page", -1));
        tap(products, 2);
        i = next(FlyerViewActivity.class);
        assertEquals("FLY-FRESCO-NUOVI", flyerOf(i).getExt_id());
        assertFalse(i.hasExtra("goto_page"));
        tap(products, 3);
        i = next(ExternalWebView.class);
        assertEquals("http://www.flyers.example/prodotti/cuffie-wireless", i.getStringExtra("url"));
        assertTrue(i.getBooleanExtra("show_controls", false));

        // The fragment is swapped in while the latch from holdBackground is still closed, then the
        // latch is released. Right after backgroundDone the grid's count must equal its adapter's,
        // and later it must reach the four products.
        CountDownLatch gate = TestSupport.holdBackground();
        Fragment again = new PromotedProductsFragment();
        a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, again).commitNow();
        gate.countDown();
        AdapterView<?> grid = (AdapterView<?>) again.getView().findViewById(R.id.grid_view);
        TestSupport.backgroundDone();
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        assertTrue(TestSupport.waitFor(() -> grid.getCount() == 4, 20000));
    }

    @Test
    public void categoriesOpenFlyerListsWithBadgesEmptyMessageAndMap() throws Exception {
        startAppAt(app, MILANO);
        ListView list = categories(launch());
        // At MILANO the seven rows begin with the featured campaign at 0, favourites at 1 and
        // category 1 at 2.
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("CAMP-ELETTRO-TV", next().getStringExtra("campaign_ext_id"));
        list.performItemClick(null, 1, 0);
        // Without a signed-in user, the favourites row leads to signup; after the seeded login the
        // same row opens FavoritesActivity.
        next(UserSignupActivity.class);
        TestSupport.loginSeededUser(app);
        list.performItemClick(null, 1, 0);
        next(FavoritesActivity.class);
        list.performItemClick(null, 2, 0);
        Intent i = next(FlyerListActivity.class);
        assertEquals(1, i.getIntExtra("category_id", 0));

        // The list activity is built from the captured intent, so it gets the same category_id
        // extra.
        FlyerListActivity flyers = Robolectric.buildActivity(FlyerListActivity.class, i).setup().get();
        final ListView rows = (ListView) flyers.findViewById(R.id.listView);
        assertTrue(TestSupport.waitFor(() -> rows.getAdapter() != null, 20000));
        assertEquals("Alimentari", flyers.getSupportActionBar().getTitle());
        // Row badges in answer order: none, NUOVO, IN SCADENZA.
        assertEquals(Arrays.asList("", "NUOVO", "IN SCADENZA"), badges(rows.getAdapter(), rows));
        rows.performItemClick(null, 1, 0);
        assertEquals("FLY-FRESCO-NUOVI", flyerOf(next()).getExt_id());
        assertNotNull(shadowOf(flyers).getOptionsMenu().findItem(R.id.category_map));
        // The category map item passes the same category on to the stores map.
        shadowOf(flyers).clickMenuItem(R.id.category_map);
        i = next(StoresMapActivity.class);
        assertEquals(1, i.getIntExtra("category_id", 0));

        // Category 5 has no flyers in the answer, so the list must end loading with the empty
        // message instead of rows.
        Intent sport = new Intent(app, FlyerListActivity.class).putExtra("category_id", 5).putExtra("category_name", "Sport");
        final FlyerListActivity none = Robolectric.buildActivity(FlyerListActivity.class, sport).setup().get();
        assertTrue(TestSupport.waitFor(() -> none.findViewById(R.id.progressBarContainer).getVisibility() == View.GONE, 20000));
        TextView empty = (TextView) none.findViewById(R.id.empty_list_item);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Al momento non ci sono volantini in questa categoria", empty.getText().toString());

        // Started with no extras at all; the only check is that setup does not throw.
        Robolectric.buildActivity(FlyerListActivity.class, new Intent(app, FlyerListActivity.class)).setup(); // no extras
    }

    @Test
    public void withoutProductsOrFeaturedTheTabIsHiddenAndRowsDoNotShift() throws Exception {
        startAppAt(app, NAPOLI);
        MainActivity a = launch();
        // At NAPOLI the answer has no products and no featured campaign, so the tabs are hidden,
        // the pager has one page and no popup is shown.
        assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertNull(popup(a, "featuredProduct"));
        assertNull(popup(a, "featuredFlyer"));

        ListView list = categories(a);
        // With no campaign row, the rows shift up by one: favourites is at 0 and category 1 is at
        // 1.
        assertEquals(6, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        next(UserSignupActivity.class);
        list.performItemClick(null, 1, 0);
        assertEquals(1, next().getIntExtra("category_id", 0));
    }

    @Test
    public void badgesMarkNewAndExpiringFlyers() {
        // h is one hour in milliseconds. The rows are: started 1h ago and ending in 240h gives
        // NUOVO; started 72h ago and ending in 24h gives IN SCADENZA; started 1h ago and ending in
        // 24h also gives IN SCADENZA, so expiring wins over new; started 72h ago and ending in
        // 120h gives no badge.
        long h = 3600000L, now = System.currentTimeMillis();
        FlyersListAdapter adapter = new FlyersListAdapter(app, R.layout.flyers_list_row, Arrays.asList(
                flyer(now - h, now + 240 * h), flyer(now - 72 * h, now + 24 * h),
                flyer(now - h, now + 24 * h), flyer(now - 72 * h, now + 120 * h)));
        assertEquals(Arrays.asList("NUOVO", "IN SCADENZA", "IN SCADENZA", ""), badges(adapter, new ListView(app)));
    }

    private static FlyerWrapper flyer(long from, long to) {
        // Dates are written in the default zone without a zone suffix.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The wrapper is built through Gson from JSON with a company name and the two dates.
        return new Gson().fromJson("{\"ext_id\":\"F" + from + "\",\"name\":\"x\",\"company\":{\"name\":\"c\"},\"valid_from\":\""
                + f.format(new Date(from)) + "\",\"valid_to\":\"" + f.format(new Date(to)) + "\"}", FlyerWrapper.class);
    }

    /** The extras PromotedProductsAdapter puts for a product of the flyer. */
    private Intent viewerIntent(int flyerId, Integer page) {
        // The flyer is fetched from the server and passed as JSON, the same way the viewer
        // receives it from the app's own screens.
        Intent i = new Intent(app, FlyerViewActivity.class)
                .putExtra("flyer", new Gson().toJson(new ApiManager().getFlyer(app, flyerId))).putExtra("campaign_source", 3);
        // A null page leaves out goto_page entirely.
        return page == null ? i : i.putExtra("goto_page", page);
    }

    private static void share(FlyerViewActivity v, int which) throws Exception {
        // The short waits let the choice dialog appear and let the chosen action start its intent;
        // the dialog must offer three choices.
        v.findViewById(R.id.flyer_share).performClick();
        TestSupport.waitFor(() -> false, 50);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, d.getListView().getAdapter().getCount());
        d.getListView().performItemClick(null, which, 0);
        TestSupport.waitFor(() -> false, 50);
    }

    @Test
    public void flyerViewerLoadsPageAndRunsItsActions() throws Exception {
        startAppAt(app, MILANO);
        FlyerViewActivity v = Robolectric.buildActivity(FlyerViewActivity.class, viewerIntent(104, 1)).setup().get();
        // Page 1 is added to the flyer's view URL as a page query.
        assertEquals("http://www.flyers.example/view/FLY-ELETTRO-TV?page=1",
                shadowOf((WebView) v.findViewById(R.id.flyer_view)).getLastLoadedUrl());
        // Flyer 104 is not ads-free, so both ad fields are set.
        assertNotNull(field(v, "mMoPubView"));
        assertNotNull(field(v, "mMopubInterstitial"));

        // The download shows a toast, queues one DownloadManager request and writes the flyer's
        // JSON right away.
        v.findViewById(R.id.flyer_download).performClick();
        assertEquals("Download del volantino avviato", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"), "FLY-ELETTRO-TV.json").exists());

        // Without a user, favourite leads to signup. After a new account signs up, the first click
        // adds the company and the second removes it, each confirmed by a toast.
        v.findViewById(R.id.flyer_favorite).performClick();
        next(UserSignupActivity.class);
        UserManager.setCurrentUser(app, new ApiManager().signupUser(app, "browse-" + UUID.randomUUID() + "@example.com", "password1"));
        v.findViewById(R.id.flyer_favorite).performClick();
        assertTrue(TestSupport.waitFor(() -> "Azienda aggiunta ai preferiti".equals(ShadowToast.getTextOfLatestToast()), 20000));
        v.findViewById(R.id.flyer_favorite).performClick();
        assertTrue(TestSupport.waitFor(() -> "Azienda rimossa dai preferiti".equals(ShadowToast.getTextOfLatestToast()), 20000));

        share(v, 0);
        // Choice 0 starts a chooser that wraps a SENDTO mail intent with the flyer's campaign in
        // the subject.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@flyerapp.example", mail.getData().getSchemeSpecificPart());
        assertEquals("FlyerApp - Speciale TV e smartphone", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        share(v, 1);
        // Choice 1 starts no activity.
        assertNull(next());
        share(v, 2);
        // Choice 2 opens a tweet URL that carries the flyer's view address.
        assertEquals("https://twitter.com/intent/tweet?text=@FlyerApp&url=http://www.flyers.example/view/FLY-ELETTRO-TV",
                next().getDataString());

        v.findViewById(R.id.flyer_stores).performClick();
        Intent i = next(StoresMapActivity.class);
        // The stores map gets the flyer's id.
        assertEquals(104, i.getIntExtra("flyer_id", 0));
        v.findViewById(R.id.gotocampaignurl).performClick();
        // The campaign button opens the same campaign URL that ApiServerTest reads for flyer 104.
        assertEquals("http://www.flyers.example/campagne/elettrocasa-tv", next().getStringExtra("url"));

        // Flyer 106 is ads-free and has no page, so its URL has no query, neither ad field is set
        // and the campaign button is hidden.
        FlyerViewActivity adsFree = Robolectric.buildActivity(FlyerViewActivity.class, viewerIntent(106, null)).setup().get();
        assertEquals("http://www.flyers.example/view/FLY-VERDE-FIORI",
                shadowOf((WebView) adsFree.findViewById(R.id.flyer_view)).getLastLoadedUrl());
        assertNull(field(adsFree, "mMoPubView"));
        assertNull(field(adsFree, "mMopubInterstitial"));
        assertEquals(View.GONE, adsFree.findViewById(R.id.gotocampaignurl).getVisibility());
    }
}
