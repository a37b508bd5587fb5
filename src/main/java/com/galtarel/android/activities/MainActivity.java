/*
 * Runs the main screen: a drawer picks a section, and showSection either shows the Vetrina pager,
 * which is always in the layout, or swaps a section fragment into a separate content frame, hiding
 * the other view. The chosen section lives in mSection, is saved across recreation and is restored
 * before the first showSection call. Submitted searches go to SearchResultsActivity. While no user
 * position is known, each resume retries a location update and recreates the screen once a
 * position appears. Login and signup callbacks from the signup fragment switch to the loyalty
 * cards on the UI thread.
 */
package com.galtarel.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.Session;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.adapters.NavDrawerListAdapter;
import com.galtarel.android.adapters.VetrinaFragmentPagerAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.dialogs.LocationDisabledDialog;
import com.galtarel.android.fragments.CategoriesFragment;
import com.galtarel.android.fragments.DownloadsFragment;
import com.galtarel.android.fragments.LoyaltyCardsFragment;
import com.galtarel.android.fragments.UserSignupFragment;
import com.galtarel.android.utils.DeactivatableViewPager;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.MyLocationManager;
import com.galtarel.android.utils.NavDrawerBouncer;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.UserWrapper;

/**
 * The start screen: a drawer with the sections (in NavDrawerListAdapter's icon order), the Vetrina
 * pager and a frame for the other sections' fragments. The "go_to_products" extra opens the
 * products tab when products exist.
 */
public class MainActivity extends ActionBarActivity implements UserSignupFragment.OnLoggedIn,
        AdapterView.OnItemClickListener {

    /**
     * Drawer row indexes; showSection compares drawer positions against them and also indexes
     * mSections with them, so they follow the order of the nav_drawer_sections array.
     */
    private static final int VETRINA = 0, CATEGORIE = 1, SCARICATI = 2, CARTE_FEDELTA = 3, IMPOSTAZIONI = 4;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mSections;
    /**
     * Section on screen; it never holds IMPOSTAZIONI, because settings opens its own activity and
     * leaves this value unchanged.
     */
    private int mSection = VETRINA;
    /**
     * True while no user location was known; onResume reads it to decide whether to keep looking
     * for one.
     */
    private boolean mWithoutPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mSections = getResources().getStringArray(R.array.nav_drawer_sections);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new NavDrawerListAdapter(this, R.layout.drawer_list_item, mSections, mDrawerList));
        mDrawerList.setOnItemClickListener(this);
        // The toggle stays in step with the drawer only because onPostCreate syncs it and
        // configuration changes and menu taps are forwarded to it below.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // PromotedFragment raises the static count to 2 when products exist; a new pager starts at 1.
        VetrinaFragmentPagerAdapter.count = 1;
        DeactivatableViewPager viewPager = (DeactivatableViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new VetrinaFragmentPagerAdapter(getSupportFragmentManager(),
                getIntent().getBooleanExtra("go_to_products", false)));
        ((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(viewPager);

        // After a rotation or restart the saved section comes back, so the user stays on the same
        // screen instead of returning to Vetrina.
        if (savedInstanceState != null)
            mSection = savedInstanceState.getInt("section", VETRINA);
        showSection(mSection);

        if (NavDrawerBouncer.getInstance().isFirstLaunch(this))
            NavDrawerBouncer.getInstance().startBoucing(mDrawerLayout);

        // An empty location string means no position is known; the dialog appears only on a fresh
        // start, so a rotation does not show it a second time.
        mWithoutPosition = new ApiManager().getUserLocation(this).isEmpty();
        if (savedInstanceState == null && mWithoutPosition)
            new LocationDisabledDialog().show(getSupportFragmentManager(), "LocationDisabledDialog");
    }

    // Back from the location settings or the city choice: a position found now reloads the content once.
    @Override
    protected void onResume() {
        super.onResume();
        // Once a position is known, resume does nothing more, so the recreate below runs at most
        // once.
        if (!mWithoutPosition)
            return;
        // An update starts only when system location is on and MyLocationManager is not already
        // running one, so repeated resumes do not stack requests.
        if (MyLocationManager.isLocationEnabled(this) && !MyLocationManager.isLocationManagerActive(this))
            MyLocationManager.getInstance(this).updateLocation();
        if (!new ApiManager().getUserLocation(this).isEmpty()) {
            mWithoutPosition = false;
            // The new instance runs onCreate again, finds the position and reloads every section
            // with it.
            recreate();
        }
    }

    private void showSection(int position) {
        // Settings is launched as its own activity and position falls back to the current section,
        // so the drawer keeps marking the section still visible underneath.
        if (position == IMPOSTAZIONI) {
            startActivity(new Intent(this, SettingsActivity.class));
            position = mSection;
        } else {
            mSection = position;
            // A null fragment means Vetrina. For example, position 0 leaves it null, removes any
            // section fragment from the frame, shows R.id.vetrina and hides the frame.
            Fragment fragment = null;
            if (position == CATEGORIE) {
                fragment = new CategoriesFragment();
            } else if (position == SCARICATI) {
                fragment = new DownloadsFragment();
            } else if (position == CARTE_FEDELTA) {
                // Without a logged-in user the signup form takes the place of the cards, told
                // through signup_reason why it opened; a later login or signup returns through
                // showLoyaltyCards.
                if (UserManager.isLoggedIn(this)) {
                    fragment = new LoyaltyCardsFragment();
                } else {
                    fragment = new UserSignupFragment();
                    Bundle b = new Bundle();
                    b.putInt("signup_reason", UserSignupFragment.SignupReasons.SIGNUP_FOR_LOYALTY_CARDS.toInt());
                    fragment.setArguments(b);
                }
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (fragment != null)
                ft.replace(R.id.content_frame, fragment);
            else if (fm.findFragmentById(R.id.content_frame) != null)
                ft.remove(fm.findFragmentById(R.id.content_frame));
            // The commit runs later on the main thread; showLoyaltyCards runs pending transactions
            // before checking the frame, so it sees such a commit.
            ft.commit();
            findViewById(R.id.vetrina).setVisibility(fragment == null ? View.VISIBLE : View.GONE);
            findViewById(R.id.content_frame).setVisibility(fragment == null ? View.GONE : View.VISIBLE);
            // The title comes from the same array that fills the drawer, indexed by the section
            // position.
            setTitle(mSections[position]);
        }
        // The adapter reads the checked position while drawing, so the rows are redrawn.
        mDrawerList.setItemChecked(position, true);
        ((NavDrawerListAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showSection(position);
        // The drawer closes after every choice, settings included.
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                intent.putExtra("query", query);
                startActivity(intent);
                // Collapsing the search field after starting the results means it is closed again
                // when the user comes back.
                MenuItemCompat.collapseActionView(item);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home taps open or close the drawer through the toggle; other items get the default
        // handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("section", mSection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login result of the signup fragment's session
        if (requestCode == 64206)
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    // The OnLoggedIn calls come from the tasks' worker threads.
    @Override
    public void onUserLogin(UserWrapper user) {
        showLoyaltyCards();
    }

    @Override
    public void onUserSignup(UserWrapper user) {
        showLoyaltyCards();
        // Both Runnables are posted from the same worker thread, so the section switch runs before
        // the profile check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserManager.checkIfUserProfileCompleted(MainActivity.this);
            }
        });
    }

    // The fragment and the login dialog show their own messages.
    @Override
    public void onError(MessageWrapper error) {
        // Written only when DebugUtility.isDebugEnable is true.
        DebugUtility.showLog("Signup error " + new Gson().toJson(error));
    }

    // A second login leaves the shown cards in place.
    private void showLoyaltyCards() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A section commit still queued is carried out first, so the instanceof check sees
                // the fragment that is really in the frame.
                getSupportFragmentManager().executePendingTransactions();
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoyaltyCardsFragment))
                    showSection(CARTE_FEDELTA);
            }
        });
    }
}
