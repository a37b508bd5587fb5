/*
 * A category list, with an optional featured-campaign row on top, is loaded once and each tapped
 * row opens the matching screen. onCreate starts GetCategoriesTask, which fetches categories and
 * featured campaigns in one call, puts a made-up favorites entry at index 0 and builds a
 * CategoriesAdapter. onPostExecute, on the UI thread, hides the progress container, installs the
 * adapter and may pop up FeaturedFlyerDialog for the first campaign. onItemClick maps rows to
 * data: the featured row comes first when present, then favorites, then the server categories.
 * onPostExecute reads mView and mListView, which onCreateView sets. Exceptions there are saved and
 * uploaded through the HockeyApp crash manager.
 */
package com.galtarel.android.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.activities.FavoritesActivity;
import com.galtarel.android.activities.FlyerListActivity;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.activities.UserSignupActivity;
import com.galtarel.android.adapters.CategoriesAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.dialogs.FeaturedFlyerDialog;
import com.galtarel.android.dialogs.FlyerActionDialog;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.wrappers.CategoriesAndFeaturedWrapper;
import com.galtarel.android.wrappers.CategoryWrapper;
import com.galtarel.android.wrappers.FeaturedListWrapper;

import java.lang.ref.WeakReference;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public class CategoriesFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View mView;
    private ListView mListView;
    /**
     * Server categories with the favorites entry inserted at index 0, so list positions after the
     * featured offset index it directly.
     */
    private List<CategoryWrapper> mCategories;
    /**
     * May be null; when its list is non-empty, the first campaign is both the top row and the
     * subject of the pop-up dialog.
     */
    private FeaturedListWrapper mFeatured;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.flyers_list, container, false);
        mListView = (ListView) mView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        // Sets an indeterminate spinner as the list's empty view.
        setupListView();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started in onCreate, so the data loads once per fragment instance, not each time the
        // view is recreated.
        new GetCategoriesTask().execute();
    }

    private class GetCategoriesTask extends AsyncTask<Void, Void, Void> {
        CategoriesAdapter adapter;

        @Override
        protected Void doInBackground(Void... urls) {
            try {

                ApiManager am = new ApiManager();
                CategoriesAndFeaturedWrapper categoriesAndFeatured = am.getCategoriesAndFeatured(CategoriesFragment.this.getActivity());

                // The favorites entry is added only when categories came back, and is inserted
                // into the returned list itself, which must therefore accept add.
                if(categoriesAndFeatured.getCategories()!=null) {
                    mCategories = categoriesAndFeatured.getCategories();
                    CategoryWrapper favorites = new CategoryWrapper();
                    favorites.setName_it("Aziende Preferite");
                    favorites.setImage("https://static.flyerhub.example/categories/v2015-q2/preferiti.png");
                    mCategories.add(0, favorites);
                }

                if(categoriesAndFeatured.getFeatured()!=null) {
                    mFeatured = categoriesAndFeatured.getFeatured();
                }

                // With no categories no adapter is built, and onPostExecute leaves the list
                // without an adapter.
                if (mCategories != null)
                    adapter = new CategoriesAdapter(CategoriesFragment.this.getActivity(),
                            R.layout.categories_row, mCategories, mFeatured);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Void result) {

            // Hidden whatever the outcome, including when loading failed.
            mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);

            try {
                if(adapter!=null)
                    mListView.setAdapter(adapter);

                // Runs after the adapter is set, so the pop-up appears over a filled list.
                checkFeaturedFlyerPresence();
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler.saveException(e, null);
                // The saved exception is then uploaded without asking, since
                // shouldAutoUploadCrashes returns true.
                CrashManager.submitStackTraces(new WeakReference<>(CategoriesFragment.this.getActivity()), new CrashManagerListener() {
                    @Override
                    public boolean shouldAutoUploadCrashes() {
                        return true;
                    }
                });

            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        // When a featured campaign exists it occupies the first row
        if(mFeatured!=null && mFeatured.getList().size()>0) {
            if(position==0) {
                Intent in = new Intent(getActivity(), FlyerViewActivity.class);
                in.putExtra("flyer", new Gson().toJson(mFeatured.getList().get(0).getFlyer()));
                in.putExtra("campaign_ext_id", mFeatured.getList().get(0).getExt_id());
                in.putExtra("campaign_source", FlyerActionDialog.OpenedFrom.FEATURED.getOpenedFromId());
                getActivity().startActivity(in);
                GAnalytics.trackOnlineFlyerOpening(getActivity(), mFeatured.getList().get(0).getFlyer().getExt_id());
                GAnalytics.trackFeaturedFlyerSfoglia(getActivity(), mFeatured.getList().get(0).getExt_id());
                return;
            } else {
                // After the shift, positions count from favorites: with a featured row, tapping
                // row 1 becomes 0 (favorites) and row 3 becomes mCategories.get(2).
                position--;
            }
        }

        if(position == 0) {
            // A stored "logged_user" value opens favorites; without one the user is sent to sign
            // up first.
            if(SharedPrefManager.getString(getActivity(), "logged_user") != null) {
                Intent in = new Intent(getActivity(), FavoritesActivity.class);
                startActivity(in);
            } else {
                Intent in = new Intent(getActivity(), UserSignupActivity.class);
                startActivity(in);
            }
        } else {
            Intent in = new Intent(getActivity(), FlyerListActivity.class);
            // Index 0 is the favorites entry, so server categories start at position 1 and need no
            // further offset.
            in.putExtra("category_id", mCategories.get(position).getId());
            in.putExtra("category_name", mCategories.get(position).getName_it());
            startActivity(in);
        }
    }

    private void setupListView() {
        mProgressBar = new ProgressBar(getActivity());
        mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mProgressBar.setIndeterminate(true);
        mListView.setEmptyView(mProgressBar);
    }

    private void checkFeaturedFlyerPresence() {
        if(mFeatured!=null && mFeatured.getList()!=null && mFeatured.getList().size()>0) {
            // Checked by the first campaign's ext id, and recorded right after showing, so the
            // same campaign does not pop up again while that record says it was shown.
            if(!FeaturedFlyerDialog.hasAlreadyShow(getActivity(), mFeatured.getList().get(0).getExt_id())) {
                FeaturedFlyerDialog ffd = new FeaturedFlyerDialog();
                Bundle b = new Bundle();
                // The whole featured wrapper goes to the dialog as JSON in its arguments.
                b.putString("featured", new Gson().toJson(mFeatured));
                ffd.setArguments(b);
                ffd.show(getActivity().getSupportFragmentManager(), "featuredFlyer");
                FeaturedFlyerDialog.addShownCampaign(getActivity(), mFeatured.getList().get(0).getExt_id());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAnalytics.onStart(getActivity(), "CategoryList");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with GAnalytics.onStart in onStart, so each visible period is opened and closed.
        GAnalytics.onStop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Crash reports are checked on every resume, not only on first display.
        Hockeyapp.checkForCrashes(getActivity());
    }
}
