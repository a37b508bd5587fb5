/*
 * Shows flyers from the companies the logged-in user has marked as favourite, with a header per
 * company and up to two flyers per row. GetFlyersTask reads the user saved as JSON under
 * logged_user and fetches the flyers through ApiManager with the user's external id. It sorts them
 * by company name and flattens them into FavoriteFlyersRow items for FavoritesWindowAdapter;
 * onPostExecute then binds the list or shows an empty message. The same task runs again from
 * reload() and when a RELOAD_REQUEST_CODE result comes back OK.
 */
package com.galtarel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Session;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.adapters.FavoritesWindowAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.FavoriteFlyersRow;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.UserWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesActivity extends ActionBarActivity {

    private ListView mListView;
    private List<FavoriteFlyersRow> mFlyers;
    private ProgressBar mProgressBar;
    /**
     * Request code whose RESULT_OK reply makes onActivityResult fetch the list again.
     */
    public static int RELOAD_REQUEST_CODE = 100;
    private Context mContext;



    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.flyers_list);

        mListView = (ListView) findViewById(R.id.listView);
        mContext = this;

        ActionBar ab = getSupportActionBar();
        ab.setTitle("Aziende preferite");
        Bundle bundle = getIntent().getExtras();
        // With the post_signup extra set, the user's profile completeness is checked as soon as
        // the screen opens.
        if (bundle != null) {
            if (bundle.getBoolean("post_signup")) {
                UserManager.checkIfUserProfileCompleted(this);
            }
        }
        ab.setDisplayHomeAsUpEnabled(true);
        new GetFlyersTask().execute();
    }

    /**
     * Starts a fresh fetch in a new task instance, the same way onCreate does.
     */
    public void reload() {
        new GetFlyersTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RELOAD_REQUEST_CODE result that is not RESULT_OK is ignored, as is any request code
        // other than the Facebook one.
        if (requestCode == RELOAD_REQUEST_CODE && resultCode == RESULT_OK)
            new GetFlyersTask().execute();
        else if (requestCode == 64206) {
            // Facebook login result
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Hockeyapp.checkForCrashes(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAnalytics.onStart(this, "FavoritesCompanies");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GAnalytics.onStop(this);
    }

    private class GetFlyersTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each run uses a new task instance, so this starts out null and a new adapter is built
         * every time.
         */
        FavoritesWindowAdapter adapter;

        @Override
        protected Void doInBackground(Void... urls) {

            try {

                ApiManager am = new ApiManager();
                // The logged user is stored as a JSON string; if it is absent or can't be parsed,
                // the fetch fails into the catch below and no adapter is created.
                String jsonUser = SharedPrefManager.getString(mContext, "logged_user");
                Gson gson = new Gson();
                UserWrapper user = gson.fromJson(jsonUser, UserWrapper.class);

                List<FlyerWrapper> flyers = am.getFavoritesCompanies(FavoritesActivity.this, user.getExt_id());
                // Sorting puts each company's flyers next to each other, which the grouping loop
                // below relies on.
                Collections.sort(flyers, new CompanyNameComparator());
                mFlyers = new ArrayList<FavoriteFlyersRow>();

                // companyId starts at -1, so the first flyer opens a header unless its company id
                // is -1.
                int companyId = -1;
                int flyerCount = 0;

                // Example: sorted flyers a1, a2, a3 of company A and b1 of company B give [A
                // header, (a1, a2), (a3), B header, (b1)]. At index 0 a header and the pair a1+a2
                // are added, and index skips to 2. a3 stands alone because its next flyer belongs
                // to B. b1 gets its own header and, with no next flyer, a single row.
                for(int index = 0; index < flyers.size(); index++) {

                    FlyerWrapper f = flyers.get(index);
                    FlyerWrapper nextFlyer = null;
                    if (index+1 < flyers.size()) {
                        nextFlyer = flyers.get(index+1);
                    }

                    if (f.getCompany().getId() != companyId) {
                        FavoriteFlyersRow companyHeader = new FavoriteFlyersRow();
                        companyHeader.isCompanyRow = true;
                        companyHeader.company = f.getCompany();
                        mFlyers.add(companyHeader);

                        companyId = f.getCompany().getId();
                        flyerCount = 0;
                    }

                    // A pair consumes the next flyer by advancing index here, so the loop's own
                    // increment moves past both.
                    if (flyerCount < 2 && nextFlyer != null && nextFlyer.getCompany().getId() == companyId) {
                        FavoriteFlyersRow row = new FavoriteFlyersRow();
                        row.flyer1 = f;
                        row.flyer2 = nextFlyer;
                        mFlyers.add(row);
                        index++;
                        flyerCount++;
                    } else {
                        FavoriteFlyersRow row = new FavoriteFlyersRow();
                        row.flyer1 = f;
                        mFlyers.add(row);
                        flyerCount = 0;
                    }

                    // After a pair flyerCount is set back to 0 here, and the else branch also
                    // resets it, so every iteration starts at 0 and the flyerCount < 2 test always
                    // passes.
                    if (flyerCount == 1) {
                        flyerCount = 0;
                    }

                }

                DebugUtility.showLog("-----> " + new Gson().toJson(mFlyers));

                if (adapter == null) {
                    adapter = new FavoritesWindowAdapter(FavoritesActivity.this,
                            FavoritesActivity.this,
                            R.layout.flyers_list_row, mFlyers);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress indicator is hidden whether or not the fetch succeeded.
            findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
            try {
                if (adapter != null) {
                    mListView.setAdapter(adapter);
                }

                // When the fetch produced no rows, the list shows this message through its empty
                // view.
                if (adapter.getCount() == 0) {
                    TextView empty = (TextView) findViewById(R.id.empty_list_item);
                    empty.setText("Al momento non ci sono volantini di aziende preferite o non hai aggiunto alcuna azienda ai preferiti");
                    mListView.setEmptyView(empty);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Orders flyers by their company's name with case-sensitive String.compareTo, so "Zeta" sorts
     * before "alfa". Ties keep their fetched order because Collections.sort is stable.
     */
    public class CompanyNameComparator implements Comparator<FlyerWrapper> {
        @Override
        public int compare(FlyerWrapper object1, FlyerWrapper object2) {
            return object1.getCompany().getName().compareTo(object2.getCompany().getName());
        }
    }

}
