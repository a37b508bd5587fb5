/*
 * Robolectric tests that drive the real activities and fragments through clicks, then check
 * toasts, visible views, fragments found by tag, and what ApiManager and LoyaltyCardsApi read back
 * from the server. setUp calls TestSupport.server and TestSupport.deviceInMilano before every
 * test. Tests that need an account mostly create a fresh one through newUser or uniqueEmail, so a
 * sign-up never meets an email the server already knows. Background work is waited on through
 * TestSupport.await on a condition. The helpers at the end open the loyalty cards screen from the
 * drawer and fill the sign-up, login and profile forms.
 */
package com.galtarel.android;

import static com.galtarel.android.TestSupport.await;
import static com.galtarel.android.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtarel.android.activities.FavoritesActivity;
import com.galtarel.android.activities.LoyaltyCardAddActivity;
import com.galtarel.android.activities.MainActivity;
import com.galtarel.android.activities.SettingsActivity;
import com.galtarel.android.activities.UserSignupActivity;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.api.LoyaltyCardsApi;
import com.galtarel.android.api.TokenNotValidException;
import com.galtarel.android.fragments.LoyaltyCardsFragment;
import com.galtarel.android.fragments.UserSignupFragment;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.LoyaltyCard;
import com.galtarel.android.wrappers.UserWrapper;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** The account (sign-up, login, profile, Facebook connect, logout) and the loyalty cards, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndLoyaltyTest {

    /**
     * Drawer position of the loyalty cards entry; launcherAtLoyaltyCards passes it as both
     * position and id.
     */
    private static final int CARTE_FEDELTA = 3;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the same server and device setup.
        TestSupport.server();
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.deviceInMilano(ctx);
    }

    // ---- account

    @Test
    public void signupFromLauncherShowsLoyaltyCardsAndAsksProfile() throws Exception {
        MainActivity main = launcherAtLoyaltyCards();
        assertEquals("Registrati per salvare le tue carte fedeltà", text(main, R.id.info));
        String email = uniqueEmail();
        signup(main, email, "segreta1");
        // The fragment in content_frame is replaced only after the server replies, so the test
        // waits instead of asserting at once.
        await(() -> content(main) instanceof LoyaltyCardsFragment);
        assertEquals(email, UserManager.getCurrentUser(ctx).getEmail());
        // After a new sign-up, the profile dialog is added under the tag UpdateUserProfile.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("UpdateUserProfile"));
    }

    @Test
    public void signupRefusesBadEmailShortPasswordAndKnownEmail() throws Exception {
        // Each bad form is rejected locally with an immediate toast. Only the third case reaches
        // the server, so it alone needs await.
        UserSignupActivity activity = Robolectric.buildActivity(UserSignupActivity.class).setup().get();
        signup(activity, "mario.rossi@", "segreta1");
        assertEquals("Email non valida", ShadowToast.getTextOfLatestToast());
        signup(activity, uniqueEmail(), "abcd");
        assertEquals("La password deve essere lunga almeno 5 caratteri", ShadowToast.getTextOfLatestToast());
        // An email the server already has, so the server refuses it.
        signup(activity, "mario.rossi@example.com", "segreta1");
        await(() -> "Utente già registrato, vai alla login".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-up leaves no current user and keeps the activity open.
        assertFalse(UserManager.isLoggedIn(ctx));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginFromLauncherWrongPasswordThenRight() throws Exception {
        MainActivity main = launcherAtLoyaltyCards();
        login(main, "mario.rossi@example.com", "sbagliata");
        // Waits until the error toast has appeared and the login dialog is gone.
        await(() -> ShadowToast.shownToastCount() > 0 && loginDialog(main) == null);
        // The condition is never true, so waitFor runs to its 300 limit; this gives a late second
        // toast time to show before the count is checked.
        TestSupport.waitFor(() -> false, 300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Email o password errate", ShadowToast.getTextOfLatestToast());
        // After a failed login, the content stays on the sign-up fragment.
        assertTrue(content(main) instanceof UserSignupFragment);
        login(main, "mario.rossi@example.com", "password1");
        await(() -> content(main) instanceof LoyaltyCardsFragment);
        assertEquals("mario.rossi@example.com", UserManager.getCurrentUser(ctx).getEmail());
        // The successful login adds no toast, so the count is still 1.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void facebookConnectFromTheLauncherShowsTheCardsAndFromSignupCloses() throws Exception {
        MainActivity main = launcherAtLoyaltyCards();
        main.findViewById(R.id.facebookConnect).performClick();
        // The flow counts as done only when the latest dialog is closed, the cards fragment is in
        // place and the progress bar container is gone.
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && content(main) instanceof LoyaltyCardsFragment
                && main.findViewById(R.id.progressBarContainer).getVisibility() == View.GONE);
        assertTrue(UserManager.getCurrentUser(ctx).getEmail().endsWith("@facebook.example"));
        assertEquals("Carte fedeltà", main.getTitle().toString());
        // Exactly one ProgressDialog was shown during the whole connect flow.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());

        // Started from UserSignupActivity instead, the same button finishes that activity with
        // RESULT_OK rather than swapping fragments.
        UserSignupActivity activity = Robolectric.buildActivity(UserSignupActivity.class,
                new Intent(ctx, UserSignupActivity.class)).setup().get();
        activity.findViewById(R.id.facebookConnect).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UserWrapper user = UserManager.getCurrentUser(ctx);
        assertTrue(user.getEmail().endsWith("@facebook.example"));
        assertNotNull(user.getAuthToken());
    }

    @Test
    public void signupGoesToFavoritesWhichSendsTheProfile() throws Exception {
        UserSignupActivity signup = Robolectric.buildActivity(UserSignupActivity.class).setup().get();
        String email = uniqueEmail();
        signup(signup, email, "segreta1");
        await(signup::isFinishing);
        // Sign-up from UserSignupActivity finishes it and starts FavoritesActivity, which the test
        // builds from the started intent.
        Intent next = shadowOf(signup).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, next).setup().get();
        // The profile dialog is awaited on the favorites activity.
        Dialog dialog = profileDialog(favorites);
        ((TextView) dialog.findViewById(R.id.female)).performClick();
        // Twenty years back from today, well above the thirteen-year limit tested in
        // profileNeedsSexAndThirteenYears.
        setBirthday(dialog, -20, 0);
        dialog.findViewById(R.id.save).performClick();
        await(() -> !dialog.isShowing());
        // Logs in again through the API to read what the server stored.
        UserWrapper again = new ApiManager().loginUser(ctx, email, "segreta1");
        // Choosing female is stored as gender "2".
        assertEquals("2", again.getGender());
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -20);
        // The server returns the birth date as day/month/year with two-digit day and month.
        // Calendar months start at 0, hence the +1: day 5, Calendar month 2 and year Y give
        // 05/03/Y.
        assertEquals(String.format("%02d/%02d/%d", born.get(Calendar.DAY_OF_MONTH), born.get(Calendar.MONTH) + 1,
                born.get(Calendar.YEAR)), again.getBirthdate());
    }

    @Test
    public void profileNeedsSexAndThirteenYears() throws Exception {
        newUser();
        ActionBarActivity activity = Robolectric.buildActivity(UserSignupActivity.class).setup().get();
        // Called directly to open the profile dialog for a user whose profile is not yet filled
        // in.
        UserManager.checkIfUserProfileCompleted(activity);
        Dialog dialog = profileDialog(activity);
        dialog.findViewById(R.id.save).performClick();
        // Saving with no sex chosen gives the first toast.
        assertEquals("Per favore seleziona il tuo sesso", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.male)).performClick();
        dialog.findViewById(R.id.save).performClick();
        // With sex chosen but the date picker left at its initial date, the birth date is refused.
        assertEquals("Data di nascita non valida", ShadowToast.getTextOfLatestToast());
        // Thirteen years back, then one day forward, is one day short of thirteen, so it is
        // refused. A count of 3 shows a new third toast was raised, not the earlier one still
        // showing.
        setBirthday(dialog, -13, 1);
        dialog.findViewById(R.id.save).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Data di nascita non valida", ShadowToast.getTextOfLatestToast());
        // Thirteen years and one day back passes: the dialog closes and no fourth toast appears.
        setBirthday(dialog, -13, -1);
        dialog.findViewById(R.id.save).performClick();
        await(() -> !dialog.isShowing());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void logoutFromSettingsClearsUserAndServerToken() throws Exception {
        UserWrapper user = newUser();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Calls the preference's click listener directly instead of clicking its list row.
        clickLogout(settings);
        await(() -> !UserManager.isLoggedIn(ctx));
        assertEquals("Logout effettuato", ShadowToast.getTextOfLatestToast());
        // After logout, the settings no longer contain the logout preference.
        assertNull(settingsFragment(settings).findPreference("logout"));
        // Restores the old user locally to check the server side: its token must now be refused
        // with TokenNotValidException.
        UserManager.setCurrentUser(ctx, user);
        try {
            new LoyaltyCardsApi().getLoyaltyCards(ctx);
            fail("token still valid");
        } catch (TokenNotValidException expected) {
        }
    }

    @Test
    public void refusedTokenLogsTheUserOut() throws Exception {
        UserWrapper user = newUser();
        // Invalidates the token on the server while the app still holds the user locally.
        new ApiManager().logoutUser(ctx);
        MainActivity main = launcherAtLoyaltyCards();
        // Still logged in locally, so the cards fragment opens; its load is then refused and the
        // user is logged out.
        assertTrue(content(main) instanceof LoyaltyCardsFragment);
        await(() -> !UserManager.isLoggedIn(ctx));
        await(() -> main.findViewById(R.id.progressBarContainer).getVisibility() == View.GONE);
        // After the refused load, the list is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.listView).getVisibility());

        // Logout from settings still succeeds and shows the same toast when the server token is
        // already gone.
        UserManager.setCurrentUser(ctx, user);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickLogout(settings);
        await(() -> !UserManager.isLoggedIn(ctx));
        assertEquals("Logout effettuato", ShadowToast.getTextOfLatestToast());
    }

    // ---- loyalty cards

    @Test
    public void loyaltyCardsListBarcodeAndDelete() throws Exception {
        newUser();
        // Two cards for companies 1 and 3; the second is stored with a null format.
        new LoyaltyCardsApi().addLoyaltyCard(ctx, 1, "2000123456789", "CODE_128");
        new LoyaltyCardsApi().addLoyaltyCard(ctx, 3, "77001234", null);
        MainActivity main = launcherAtLoyaltyCards();
        ListView list = (ListView) main.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Tapping a card that has a format opens the barcode overlay with its number and company
        // name.
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.barcode_container).getVisibility());
        assertEquals("2000123456789", text(main, R.id.selected_card_number));
        assertEquals("Supermercati Aurora", text(main, R.id.selected_company_name));
        Bitmap code = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        // The middle row of the drawn barcode holds both pure black and pure white pixels.
        assertEquals(2, countColours(code));
        main.findViewById(R.id.close_barcode).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.barcode_container).getVisibility());

        // A long press starts action mode. The mode is read from the fragment's private
        // mActionMode field, because the test needs its menu.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ActionMode mode = (ActionMode) field(content(main), "mActionMode");
        // In action mode, a tap selects the row. The first action item then removes it from the
        // list at once.
        list.performItemClick(null, 0, 0);
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        assertEquals(1, list.getAdapter().getCount());
        List<LoyaltyCard>[] left = new List[1];
        // The server delete finishes in the background, so the test reloads until one card is
        // left. The one-element array lets the lambda keep the last list it fetched.
        await(() -> (left[0] = new LoyaltyCardsApi().getLoyaltyCards(ctx)).size() == 1);
        assertEquals("77001234", left[0].get(0).getCardNumber());

        // A number containing a space is added directly on the server. Detaching and re-attaching
        // the fragment makes it load the list again.
        new LoyaltyCardsApi().addLoyaltyCard(ctx, 1, "2000 1234", "CODE_128");
        Fragment cards = content(main);
        main.getSupportFragmentManager().beginTransaction().detach(cards).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(cards).commitNow();
        // The view is rebuilt on attach, so the list is looked up again through the fragment.
        ListView again = (ListView) cards.getView().findViewById(R.id.listView);
        await(() -> again.getAdapter() != null && again.getCount() == 2);
        // The new card is second in the list.
        again.performItemClick(null, 1, 0);
        Bitmap b = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Decodes the drawn bitmap with ZXing to check that the space survives in the encoded
        // text.
        assertEquals("2000 1234", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
    }

    @Test
    public void barcodeOfUnknownFormatLeavesOverlayHidden() throws Exception {
        newUser();
        new LoyaltyCardsApi().addLoyaltyCard(ctx, 1, "12345", "NO_SUCH_FORMAT");
        MainActivity main = launcherAtLoyaltyCards();
        ListView list = (ListView) main.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // An unknown format name draws no barcode: the overlay stays GONE and the list stays
        // enabled.
        list.performItemClick(null, 0, 0);
        assertEquals(View.GONE, main.findViewById(R.id.barcode_container).getVisibility());
        assertTrue(list.isEnabled());
    }

    @Test
    public void addCardByHandShowsNoFormatAndByScan() throws Exception {
        newUser();
        MainActivity main = launcherAtLoyaltyCards();
        ListView list = (ListView) main.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        // The menu item starts LoyaltyCardAddActivity for a result, and the test builds that
        // activity from the recorded intent.
        shadowOf(main).clickMenuItem(R.id.add_card);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LoyaltyCardAddActivity add = Robolectric.buildActivity(LoyaltyCardAddActivity.class, request.intent).setup().get();
        Spinner spinner = (Spinner) add.findViewById(R.id.spinner);
        await(() -> spinner.getAdapter() != null);
        TextView number = (TextView) add.findViewById(R.id.card_number);

        // Three digits are refused as too short. Four pass the number check, and the missing
        // company is reported next.
        number.setText("123");
        add.findViewById(R.id.add_card).performClick();
        assertEquals(add.getString(R.string.loyalty_cards_no_number), ShadowToast.getTextOfLatestToast());
        number.setText("1234");
        add.findViewById(R.id.add_card).performClick();
        assertEquals(add.getString(R.string.loyalty_cards_no_company), ShadowToast.getTextOfLatestToast());
        // Picking a company lets the card be saved; a typed card is stored without a format.
        spinner.setSelection(2);
        add.findViewById(R.id.add_card).performClick();
        await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Feeds RESULT_OK back to the main activity, which reloads the list.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        await(() -> list.getAdapter().getCount() == 1);
        LoyaltyCard card = (LoyaltyCard) list.getAdapter().getItem(0);
        assertEquals("ModaVia", card.getLoyaltyCompany().getName());
        // Tapping a card with no format opens InfoDialog with the no-format message and leaves the
        // barcode overlay hidden.
        list.performItemClick(null, 0, 0);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("InfoDialog") != null);
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("InfoDialog");
        assertEquals(main.getString(R.string.loyalty_cards_no_format), info.getArguments().getString("message"));
        assertEquals(View.GONE, main.findViewById(R.id.barcode_container).getVisibility());
        info.dismiss();

        // Registers an activity that answers the SCAN intent with the default category, so the
        // auto-scan button has a target to start for a result.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        LoyaltyCardAddActivity scan = Robolectric.buildActivity(LoyaltyCardAddActivity.class).setup().get();
        Spinner spinner2 = (Spinner) scan.findViewById(R.id.spinner);
        await(() -> spinner2.getAdapter() != null);
        scan.findViewById(R.id.add_card_auto).performClick();
        ShadowActivity.IntentForResult scanRequest = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanRequest.intent.getAction());
        // The scan result fills the card number field, and its format is kept for the saved card.
        shadowOf(scan).receiveResult(scanRequest.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "8001234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("8001234567890", text(scan, R.id.card_number));
        spinner2.setSelection(3);
        scan.findViewById(R.id.add_card).performClick();
        await(scan::isFinishing);
        // Read back from the server, the scanned card comes second and carries the scanned format.
        List<LoyaltyCard> cards = new LoyaltyCardsApi().getLoyaltyCards(ctx);
        assertEquals(2, cards.size());
        assertEquals("Mercato Fresco", cards.get(1).getLoyaltyCompany().getName());
        assertEquals("EAN_13", cards.get(1).getCardNumberFormat());
    }

    @Test
    public void cardsAndFlyersAreEqualByIdAloneAndNeverToNullOrAnotherType() {
        Gson gson = new Gson();
        // Built from JSON with only id set.
        LoyaltyCard card = gson.fromJson("{\"id\":7}", LoyaltyCard.class);
        assertFalse(card.equals(null));
        assertFalse(card.equals("7"));
        // Two cards with the same id collapse into one set entry, so equals and hashCode agree on
        // id alone.
        assertEquals(1, new HashSet<LoyaltyCard>(Arrays.asList(card, gson.fromJson("{\"id\":7}", LoyaltyCard.class))).size());
        // A flyer with no ext_id equals neither a flyer that has one nor a card.
        FlyerWrapper noExtId = gson.fromJson("{}", FlyerWrapper.class);
        assertFalse(noExtId.equals(gson.fromJson("{\"ext_id\":\"FLY-1\"}", FlyerWrapper.class)));
        assertFalse(noExtId.equals(card));
    }

    // ---- helpers

    private MainActivity launcherAtLoyaltyCards() {
        // Selects the drawer entry, then idles the main looper so that the fragment change has run
        // before callers inspect content_frame.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, CARTE_FEDELTA, CARTE_FEDELTA);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Whichever fragment currently fills content_frame.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Signs up a fresh account through the API and stores it as the current user, bypassing the
     * UI.
     */
    private UserWrapper newUser() throws Exception {
        UserWrapper user = new ApiManager().signupUser(ctx, uniqueEmail(), "segreta1");
        UserManager.setCurrentUser(ctx, user);
        return user;
    }

    private static String uniqueEmail() {
        // Eight characters from a random UUID make the local part new on every call: utente
        // followed by eight hex characters.
        return "utente" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Relies on the same view ids existing in whichever activity is passed, so it serves both
     * UserSignupActivity and the sign-up screen in MainActivity.
     */
    private static void signup(Activity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.signup).performClick();
    }

    /**
     * Returns null while no UserLogin dialog fragment is attached.
     */
    private static Dialog loginDialog(MainActivity main) {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UserLogin");
        return f == null ? null : f.getDialog();
    }

    /**
     * Waits until the login dialog is showing before filling it. Its fields are looked up on the
     * dialog, not on the activity.
     */
    private static void login(MainActivity main, String email, String password) throws Exception {
        main.findViewById(R.id.login).performClick();
        await(() -> loginDialog(main) != null && loginDialog(main).isShowing());
        Dialog dialog = loginDialog(main);
        ((TextView) dialog.findViewById(R.id.email)).setText(email);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.login).performClick();
    }

    /**
     * Waits for the UpdateUserProfile fragment to exist, then returns its dialog.
     */
    private static Dialog profileDialog(ActionBarActivity activity) throws Exception {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("UpdateUserProfile") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UpdateUserProfile")).getDialog();
    }

    /**
     * Shifts today by the years first, then the days: (-13, 1) gives a date one day less than
     * thirteen years back. DatePicker takes the 0-based Calendar month unchanged.
     */
    private static void setBirthday(Dialog dialog, int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        c.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(R.id.birthday)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Settings use the platform fragment manager, not the support one.
     */
    private static PreferenceFragment settingsFragment(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Fails with a NullPointerException when the logout preference is absent, as it is after
     * logout.
     */
    private static void clickLogout(SettingsActivity settings) {
        Preference logout = settingsFragment(settings).findPreference("logout");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Looks only at the middle row and reports whether pure black and pure white appear there, as
     * 0, 1 or 2. Grey pixels count for neither.
     */
    private static int countColours(Bitmap bitmap) {
        boolean black = false, white = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int c = bitmap.getPixel(x, bitmap.getHeight() / 2);
            black |= c == Color.BLACK;
            white |= c == Color.WHITE;
        }
        return (black ? 1 : 0) + (white ? 1 : 0);
    }
}
