/*
 * Runs a flyer search for the intent's query on a background task and lists the results; a tap
 * opens that flyer's action dialog. The task stores the list in mResults and builds the adapter
 * from the same list, so a tap position indexes mResults directly. Until the task finishes the
 * list has no adapter, so no tap can arrive before mResults is set.
 */
package com.galtarel.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.Session;
import com.ginocapasso.galtarel.R;
import com.galtarel.android.adapters.SearchListAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.dialogs.FlyerActionDialog;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.SearchWrapper;

import java.util.List;

/**
 * Lists the flyers whose pages match the "query" extra. A tap opens the flyer's action dialog at
 * its first matching page.
 */
public class SearchResultsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private List<SearchWrapper> mResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_results_activity);
        String query = getIntent().getStringExtra("query");
        // The query is put into the search_results_title string, so the title names what was
        // searched.
        setTitle(getString(R.string.search_results_title, query));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        new SearchTask().execute(query);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchWrapper result = mResults.get(position);
        FlyerWrapper flyer = result.getFlyer();
        // A null or empty page list falls back to the dialog constructor that takes no start page.
        if (result.getResults() != null && result.getResults().size() > 0)
            new FlyerActionDialog(this, flyer, FlyerActionDialog.OpenedFrom.CATEGORIES, result.getResults().get(0)).show();
        else
            new FlyerActionDialog(this, flyer, FlyerActionDialog.OpenedFrom.CATEGORIES).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the home arrow included, finishes the activity and returns to the
        // screen that started the search.
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login result of the action dialog's share
        if (requestCode == 64206)
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    private class SearchTask extends AsyncTask<String, Void, List<SearchWrapper>> {

        @Override
        protected List<SearchWrapper> doInBackground(String... params) {
            try {
                // Any exception from the API call becomes null, which onPostExecute treats like an
                // empty result.
                return new ApiManager().searchFlyers(SearchResultsActivity.this, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SearchWrapper> results) {
            // The spinner hides in both outcomes; with no results the empty message shows, no
            // adapter is set and mResults stays null.
            findViewById(R.id.search_progress).setVisibility(View.GONE);
            if (results == null || results.isEmpty()) {
                findViewById(R.id.empty_list_item).setVisibility(View.VISIBLE);
                return;
            }
            mResults = results;
            mListView.setAdapter(new SearchListAdapter(SearchResultsActivity.this, R.layout.flyers_list_row, results));
        }
    }
}
