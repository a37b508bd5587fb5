/*
 * Lists the flyers of one category, whose id and name arrive as intent extras under category_id
 * and category_name. GetFlyersTask fetches the flyers through ApiManager off the main thread and
 * keeps them in mFlyers; onPostExecute binds them or shows an empty message. Tapping a row opens
 * FlyerViewActivity with that flyer serialised to JSON. The map menu item opens StoresMapActivity
 * for the same category.
 */
package com.galtarel.android.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Session;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.adapters.FlyersListAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.wrappers.FlyerWrapper;

import java.util.List;

public class FlyerListActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private List<FlyerWrapper> mFlyers;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.flyers_list);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		ActionBar ab = getSupportActionBar();

		// The title changes only when a category name was passed; otherwise the action bar keeps
		// its default title.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("category_name") != null) {

				ab.setTitle(getIntent().getExtras().getString("category_name"));
			}

		}

		ab.setDisplayHomeAsUpEnabled(true);

		new GetFlyersTask().execute();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent(this, FlyerViewActivity.class);
		// The position indexes mFlyers directly, since the adapter is built over that same list
		// without filtering. The flyer travels as a Gson JSON string under the flyer key.
		intent.putExtra("flyer", new Gson().toJson(mFlyers.get(position)));
		startActivity(intent);
        GAnalytics.trackOnlineFlyerOpening(FlyerListActivity.this, mFlyers.get(position).getExt_id());
        GAnalytics.dispatch();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the map item opens another screen; every other item, the up arrow included, closes
		// this one. If the map can't be started, for example with no extras, the error is only
		// printed and the screen stays.
		if (item.getItemId() == R.id.category_map) {
			try {
				Intent intent = new Intent(this, StoresMapActivity.class);
				intent.putExtra("category_id", getIntent().getExtras().getInt("category_id"));
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			finish();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.category_menu, menu);
		// SRC_ATOP paints white only over the icon's opaque pixels, so its shape stays and only
		// its colour changes.
		menu.findItem(R.id.category_map)
				.getIcon()
				.setColorFilter(
						getResources().getColor(android.R.color.white),
						PorterDuff.Mode.SRC_ATOP);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the active Facebook session, whatever the request code.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		Hockeyapp.checkForCrashes(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen name is built from the category id, for example "Category-7". getIntExtra gives 0
		// when the key or the extras are absent.
		GAnalytics.onStart(this, "Category-" + getIntent().getIntExtra("category_id", 0));

	}

	@Override
	protected void onStop() {
		super.onStop();
		GAnalytics.onStop(this);
	}

	private class GetFlyersTask extends AsyncTask<Void, Void, Void> {

		FlyersListAdapter adapter;

		@Override
		protected Void doInBackground(Void... urls) {

			try {

				// A missing category_id key yields 0 from getInt. With no extras at all b is null,
				// and the fetch fails into the catch, leaving adapter null.
				Bundle b = getIntent().getExtras();
				ApiManager am = new ApiManager();

				mFlyers = am.getCategoryFlyers(FlyerListActivity.this,
						b.getInt("category_id"));

				adapter = new FlyersListAdapter(FlyerListActivity.this,
						R.layout.flyers_list_row, mFlyers);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress indicator is hidden whether or not the fetch succeeded; a failed fetch
			// leaves the list without an adapter.
			findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
			try {
				if (adapter != null) {
					mListView.setAdapter(adapter);
				}

				// When the category has no flyers, this message appears through the list's empty
				// view.
				if (adapter.getCount() == 0) {
					TextView empty = (TextView) findViewById(R.id.empty_list_item);
					empty.setText("Al momento non ci sono volantini in questa categoria");
					mListView.setEmptyView(empty);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
