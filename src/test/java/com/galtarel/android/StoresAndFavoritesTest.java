/*
 * Robolectric tests of the stores map, list and detail screens and of favourite companies, started
 * from the intents that the app's own activities build. start() fills in the component of a bare
 * intent and otherwise asserts that the intent targets the expected activity. Map state is read
 * through the GoogleMap of the activity's map fragment, whose private fields (markers,
 * infoWindowAdapter, infoWindowClickListener) and the activity's mMenuListItem are reached with
 * TestSupport.field. Favourites tests sign up a fresh user with chosen companies so that each
 * starts from a known list, and waitFor with a 20000 ms limit covers every background load.
 */
package com.galtarel.android;

import static com.galtarel.android.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtarel.android.activities.FavoritesActivity;
import com.galtarel.android.activities.FlyerListActivity;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.activities.MainActivity;
import com.galtarel.android.activities.StoreDetailActivity;
import com.galtarel.android.activities.StoresListActivity;
import com.galtarel.android.activities.StoresMapActivity;
import com.galtarel.android.activities.UserSignupActivity;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.UserWrapper;
import com.ginocapasso.galtarel.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The stores map, list and detail, and favourite companies, from the intents the app builds. */
@RunWith(RobolectricTestRunner.class)
public class StoresAndFavoritesTest {

    @Before
    public void setUp() throws Exception {
        // Every test here runs against the server with the device placed in Milano.
        TestSupport.server();
        TestSupport.deviceInMilano(RuntimeEnvironment.getApplication());
    }

    /**
     * From the flyer viewer, the stores map shows two stores plus the user's own marker, both on a
     * first load and on a reopening; info windows, the list, the detail screen and its address and
     * phone actions follow.
     */
    @Test
    public void flyerStoresMapListAndDetail() throws Exception {
        final FlyerListActivity flyers = start(FlyerListActivity.class, new Intent().putExtra("category_id", 1));
        final ListView flyerList = (ListView) flyers.findViewById(R.id.listView);
        assertTrue(TestSupport.waitFor(() -> flyerList.getAdapter() != null, 20000));
        int pos = 0;
        while (!"Offerte della settimana".equals(((FlyerWrapper) flyerList.getAdapter().getItem(pos)).getName())) pos++;
        flyerList.performItemClick(null, pos, pos);
        FlyerViewActivity viewer = start(FlyerViewActivity.class, shadowOf(flyers).getNextStartedActivity());
        viewer.findViewById(R.id.flyer_stores).performClick();

        StoresMapActivity map = null;
        // Each opening asserts the same three titles, so a reply from the cache has to produce the
        // same markers as the network reply.
        for (int opening = 0; opening < 2; opening++) { // the second answer comes from the response cache at once
            if (map != null) {
                map.finish();
                viewer.findViewById(R.id.flyer_stores).performClick();
            }
            // shown is final so the lambda can read it; map keeps the activity for the next round
            // and for after the loop.
            final StoresMapActivity shown = map = openMap(shadowOf(viewer).getNextStartedActivity());
            assertTrue(TestSupport.waitFor(() -> listItem(shown).isVisible(), 20000));
            // Store markers come first and the own-position marker is last; the tests below rely
            // on index 0 being a store.
            assertEquals(Arrays.asList("Supermercati Aurora", "Supermercati Aurora", "La tua posizione"), titles(shown));
        }
        GoogleMap googleMap = map(map);
        Marker nearest = markers(map).get(0);
        // The info window's contents list the store's company and address, read from the adapter
        // that the activity registered on the map.
        View window = ((GoogleMap.InfoWindowAdapter) field(googleMap, "infoWindowAdapter")).getInfoContents(nearest);
        assertEquals(Arrays.asList("Supermercati Aurora", "Via Torino 21, Milano"), TestSupport.visibleTexts(window));
        ((GoogleMap.OnInfoWindowClickListener) field(googleMap, "infoWindowClickListener")).onInfoWindowClick(nearest);
        // Clicking a store's info window starts the detail screen with the store serialised as
        // json in the "store" extra.
        assertTrue(shadowOf(map).getNextStartedActivity().getStringExtra("store").contains("Via Torino 21"));

        shadowOf(map).clickMenuItem(listItem(map).getItemId());
        StoresListActivity list = start(StoresListActivity.class, shadowOf(map).getNextStartedActivity());
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Row 1 of the list is the store on Corso Buenos Aires, which the detail asserts check.
        rows.performItemClick(null, 1, 1);

        StoreDetailActivity detail = start(StoreDetailActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Corso Buenos Aires 40, Milano", text(detail, R.id.address));
        assertEquals("02 2045678", text(detail, R.id.phone));
        detail.findViewById(R.id.address_container).performClick();
        // Both the address and the phone tap ask for confirmation first; only the positive button
        // starts the maps intent or copies the number.
        confirm("Vuoi aprire l'indirizzo nelle mappe?");
        Intent maps = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo URI puts the store's coordinates and a label in q, after a 0,0 centre.
        assertEquals("geo:0,0?q=45.479,9.211 (Corso Buenos Aires 40)", maps.getDataString());
        detail.findViewById(R.id.phone_container).performClick();
        confirm("Vuoi copiare il numero di telefono?");
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("02 2045678", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Numero di telefono copiato", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A category without nearby stores ends its load with a toast, a hidden list item and only the
     * own marker; for category 2 a small pan keeps the markers, while a long move reloads them and
     * adds the store found there in front.
     */
    @Test
    public void categoryMapReloadsAfterFarMoveAndTellsWhenNoStores() throws Exception {
        final StoresMapActivity sport = categoryMap(5);
        assertTrue(TestSupport.waitFor(() -> sport.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
        assertEquals("Nessun punto vendita trovato nelle vicinanze", ShadowToast.getTextOfLatestToast());
        assertFalse(listItem(sport).isVisible());
        assertEquals(Arrays.asList("La tua posizione"), titles(sport));

        final StoresMapActivity map = categoryMap(2);
        assertTrue(TestSupport.waitFor(() -> listItem(map).isVisible(), 20000));
        assertEquals(Arrays.asList("ElettroCasa", "La tua posizione"), titles(map));
        GoogleMap googleMap = map(map);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.47, 9.20)));
        // A 1.5 s pause with no reload expected; the titles must be unchanged afterwards.
        TestSupport.waitFor(() -> false, 1500);
        assertEquals(Arrays.asList("ElettroCasa", "La tua posizione"), titles(map));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.9028, 12.4964)));
        // The move to the distant point triggers a new request; its store is listed before the
        // existing ones.
        assertTrue(TestSupport.waitFor(() -> titles(map).size() == 3, 20000));
        assertEquals(Arrays.asList("TuttoTech", "ElettroCasa", "La tua posizione"), titles(map));
    }

    /**
     * A pan made while the first request is blocked must not replace or clear its stores, so no
     * "no stores" toast appears; when a flyer's stores fail to load, the own-position marker is
     * still there, and its info window starts nothing.
     */
    @Test
    public void aPanBeforeTheFirstAnswerKeepsItsStoresAndAFailedLoadLeavesOwnPositionTappable() throws Exception {
        // Background work is held until countDown, so the pan below happens before the first
        // answer.
        CountDownLatch gate = TestSupport.holdBackground();
        StoresMapActivity map = openMap(new Intent().putExtra("category_id", 2));
        map(map).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.85, 14.27))); // Napoli: no stores
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        // backgroundDone waits for the released work, and the idle that follows delivers its
        // results on the main thread.
        TestSupport.backgroundDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // Flyer 999 has no stores on the server, so its load fails.
        final StoresMapActivity gone = openMap(new Intent().putExtra("flyer_id", 999));
        assertTrue(TestSupport.waitFor(() -> gone.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
        Marker own = markers(gone).get(0);
        assertEquals("La tua posizione", own.getTitle());
        ((GoogleMap.OnInfoWindowClickListener) field(map(gone), "infoWindowClickListener")).onInfoWindowClick(own);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    /**
     * The list orders stores nearest first whatever order they arrive in, shows distances in km
     * with two decimals, and the detail lists the week's hours, with "Chiuso" for a closed day.
     */
    @Test
    public void storesListIsNearestFirstWithKmAndHoursShowClosedDays() throws Exception {
        final StoresMapActivity map = categoryMap(1);
        assertTrue(TestSupport.waitFor(() -> listItem(map).isVisible(), 20000));
        shadowOf(map).clickMenuItem(listItem(map).getItemId());
        Intent intent = shadowOf(map).getNextStartedActivity();
        JsonArray stores = JsonParser.parseString(intent.getStringExtra("stores")).getAsJsonArray();
        // The stores extra is reversed by hand, so the expected order can only come from sorting
        // by distance in the list.
        JsonArray reversed = new JsonArray();
        for (int i = stores.size() - 1; i >= 0; i--) reversed.add(stores.get(i));
        intent.putExtra("stores", reversed.toString());

        StoresListActivity list = start(StoresListActivity.class, intent);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            texts.addAll(TestSupport.visibleTexts(rows.getAdapter().getView(i, null, rows)));
        }
        assertEquals(Arrays.asList("Supermercati Aurora", "Via Torino 21, Milano", "0.53 km",
                "Mercato Fresco", "Via Solferino 12, Milano", "1.33 km",
                "Supermercati Aurora", "Corso Buenos Aires 40, Milano", "2.32 km"), texts);

        rows.performItemClick(null, 0, 0);
        StoreDetailActivity detail = start(StoreDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // Days and hours sit in two parallel texts, one line per day from Monday, each line ending
        // with a newline.
        assertEquals("Lunedì\nMartedì\nMercoledì\nGiovedì\nVenerdì\nSabato\nDomenica\n", text(detail, R.id.opening_hours_days));
        assertEquals("08:30 / 20:00\n08:30 / 20:00\n08:30 / 20:00\n08:30 / 20:00\n08:30 / 21:00\n08:30 / 21:00\n09:00 / 13:00\n",
                text(detail, R.id.opening_hours_hours));
        rows.performItemClick(null, 1, 1);
        detail = start(StoreDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // The second store closes on Sunday, so its last line reads "Chiuso" instead of a time
        // range.
        assertTrue(text(detail, R.id.opening_hours_hours).endsWith("\n08:00 / 13:00\nChiuso\n"));
    }

    /**
     * Favourites opened from a category group the flyers under each company header, two flyers per
     * row, with NUOVO or IN SCADENZA shown before a flyer's name where it applies.
     */
    @Test
    public void favouritesFromCategoriesGroupCompaniesInPairsWithFlags() throws Exception {
        signup(3, 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer index 1 is Categorie; its list loads in the background before row 1 can be
        // tapped.
        drawer.performItemClick(null, 1, 1);
        assertTrue(TestSupport.waitFor(() -> categories(main) != null && categories(main).getAdapter() != null, 20000));
        ListView categories = categories(main);
        categories.performItemClick(null, 1, 1);

        final FavoritesActivity fav = start(FavoritesActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(TestSupport.waitFor(() -> rowTexts(fav).size() > 0, 20000));
        assertEquals(Arrays.asList(
                "ElettroCasa",
                "NUOVO", "Speciale TV e smartphone", "Piccoli elettrodomestici",
                "Supermercati Aurora",
                "Offerte della settimana", "IN SCADENZA", "Ultimi giorni di sconti"),
                names(rowTexts(fav)));
    }

    /**
     * A company with one flyer gets a row whose second slot is INVISIBLE; removing that company
     * from favourites in the viewer and returning the result reloads the list without it.
     */
    @Test
    public void oddFavouriteSitsAloneAndAChangeInTheViewerReloads() throws Exception {
        signup(3, 2);
        final FavoritesActivity fav = start(FavoritesActivity.class, new Intent());
        assertTrue(TestSupport.waitFor(() -> rowTexts(fav).size() > 0, 20000));
        assertEquals(Arrays.asList("ElettroCasa", "NUOVO", "Speciale TV e smartphone", "Piccoli elettrodomestici",
                "Mercato Fresco", "NUOVO", "Nuovi arrivi freschi"), names(rowTexts(fav)));
        ListView list = (ListView) fav.findViewById(R.id.listView);
        // Row 3 is the single-flyer row of the second company, after ElettroCasa's header and
        // flyer rows.
        View single = list.getAdapter().getView(3, null, list);
        assertEquals(View.INVISIBLE, single.findViewById(R.id.flyer2_container).getVisibility());

        single.findViewById(R.id.flyer1_container).performClick();
        // The flyer is opened for a result, so that the viewer's result code can be delivered back
        // to the favourites screen.
        Intent open = shadowOf(fav).getNextStartedActivityForResult().intent;
        FlyerViewActivity viewer = start(FlyerViewActivity.class, open);
        viewer.findViewById(R.id.flyer_favorite).performClick();
        assertTrue(TestSupport.waitFor(() -> "Azienda rimossa dai preferiti".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Passing the viewer's result code back is what makes the favourites screen reload its
        // list.
        shadowOf(fav).receiveResult(open, shadowOf(viewer).getResultCode(), null);
        assertTrue(TestSupport.waitFor(() -> names(rowTexts(fav)).size() == 4, 20000));
        assertEquals(Arrays.asList("ElettroCasa", "NUOVO", "Speciale TV e smartphone", "Piccoli elettrodomestici"), names(rowTexts(fav)));
    }

    /**
     * After a signup, favourites open with post_signup set, show the UpdateUserProfile dialog and,
     * with no favourites yet, the empty-list view.
     */
    @Test
    public void afterASignupTheFavouritesAskForTheProfile() throws Exception {
        UserSignupActivity host = Robolectric.buildActivity(UserSignupActivity.class).setup().get();
        host.onUserSignup(signup());
        shadowOf(Looper.getMainLooper()).idle();
        final FavoritesActivity fav = start(FavoritesActivity.class, shadowOf(host).getNextStartedActivity());
        assertTrue(fav.getIntent().getBooleanExtra("post_signup", false));
        assertNotNull(fav.getSupportFragmentManager().findFragmentByTag("UpdateUserProfile"));
        assertTrue(TestSupport.waitFor(() -> fav.findViewById(R.id.progressBarContainer).getVisibility() == View.GONE, 20000));
        assertEquals(View.VISIBLE, fav.findViewById(R.id.empty_list_item).getVisibility());
    }

    /** A new user, logged in, with the given favourite companies (the shared seeded user stays untouched). */
    private static UserWrapper signup(Integer... companies) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserWrapper user = new ApiManager().signupUser(context, "nuovo" + System.nanoTime() + "@example.com", "password9");
        UserManager.setCurrentUser(context, user);
        for (Integer c : companies) new ApiManager().addCompanyToFavorites(context, user.getExt_id(), c);
        return user;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A bare intent gets its component from type; an intent built by the app must already
        // target type, or the assertion fails.
        if (intent.getComponent() == null) intent.setClass(RuntimeEnvironment.getApplication(), type);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static StoresMapActivity categoryMap(int category) {
        FlyerListActivity flyers = start(FlyerListActivity.class, new Intent().putExtra("category_id", category));
        // The category map menu item starts the stores map for that category.
        shadowOf(flyers).clickMenuItem(R.id.category_map);
        return openMap(shadowOf(flyers).getNextStartedActivity());
    }

    private static StoresMapActivity openMap(Intent intent) {
        return start(StoresMapActivity.class, intent);
    }

    private static void confirm(String message) {
        // The dialog appears only after the tap's posted work runs; the second idle delivers what
        // the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView categories(MainActivity main) {
        return (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.listView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rowTexts(FavoritesActivity fav) {
        ListView list = (ListView) fav.findViewById(R.id.listView);
        List<String> texts = new ArrayList<String>();
        // Yields an empty list while the adapter is null, so it can serve as a waitFor condition
        // before the first load.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.addAll(TestSupport.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Drops the validity dates, keeping company headers, flyer names and flags. */
    private static List<String> names(List<String> texts) {
        List<String> out = new ArrayList<String>();
        // Drops the "dal: " and "al: " validity lines, whose dates depend on the data.
        for (String t : texts) if (!t.startsWith("dal: ") && !t.startsWith("al: ")) out.add(t);
        return out;
    }

    private static MenuItem listItem(StoresMapActivity map) throws Exception {
        // The activity's list menu item is private, so it is read by reflection.
        return (MenuItem) field(map, "mMenuListItem");
    }

    private static GoogleMap map(FragmentActivity activity) {
        // The map comes from the SupportMapFragment placed under R.id.map.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(FragmentActivity activity) throws Exception {
        // The map's private markers list, in the order the markers were added.
        return (List<Marker>) field(map(activity), "markers");
    }

    private static List<String> titles(FragmentActivity activity) throws Exception {
        List<String> titles = new ArrayList<String>();
        // Titles in marker order, so the asserts check the order as well as the names.
        for (Marker m : markers(activity)) titles.add(m.getTitle());
        return titles;
    }
}
