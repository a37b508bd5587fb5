/*
 * Lets the user pick their town from a list read out of a local database, narrowing the list as
 * they type. onCreate prepares the database and starts LoadComuniTask, which reads the rows into
 * the shared names and mComuni lists off the main thread. Its onPostExecute binds names to an
 * ArrayAdapter whose filter is driven by the search box. Tapping a row maps the shown name back to
 * its ComuneWrapper and stores that town as JSON under the selected_comune preference. It then
 * passes the coordinates to DeviceLocationUpdateTask and closes with RESULT_OK.
 */
package com.galtarel.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.asynctasks.DeviceLocationUpdateTask;
import com.galtarel.android.utils.DBComuniManager;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.wrappers.ComuneWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ComuniSelectionActivity extends ActionBarActivity
        implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private ArrayAdapter<String> mArrayAdapter;
    private DBComuniManager dbHelper;
    /**
     * Full records for the loaded rows; onItemClick resolves a tapped name against this list.
     */
    private List<ComuneWrapper> mComuni = new ArrayList<ComuneWrapper>();
    /**
     * Display names backing mArrayAdapter; the adapter reads this same list, so LoadComuniTask
     * refills it and then only notifies.
     */
    List<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comuni_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        setTitle("Imposta la tua città");
        // Opens the keyboard together with the screen so the user can start typing a town straight
        // away.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);

        dbHelper = new DBComuniManager(this);

        // A failure to prepare the database is only printed; the screen still opens and starts the
        // load.
        try {
            dbHelper.createDatabase();
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

        final EditText searchText = (EditText) findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // Until the first load finishes there is no adapter, so typing has no effect until
                // then. The query is trimmed, so leading or trailing spaces don't change the
                // match.
                if (mArrayAdapter != null)
                    mArrayAdapter.getFilter().filter(cs.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        searchText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press hides the keyboard and drops focus
                // once rather than twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                            v.clearFocus();
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view still applies its
                // normal key handling.
                return false;
            }
        });

        // hiding this button permanently
        findViewById(R.id.search).setVisibility(View.GONE);

        // here we will search
        new LoadComuniTask().execute("");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The position refers to the adapter's current filtered view, not to names, so the item is
        // read back from the adapter and matched by name. With duplicate names, the first match in
        // mComuni wins.
        ComuneWrapper comune = findOnArray((String)parent.getAdapter().getItem(position));
        if (comune != null) {
            JSONObject json = new JSONObject();
            // The Location carries only the town's coordinates and a provider string, for the
            // background update task.
            Location location = new Location("network");
            try {
                json.put("id", comune.getId());
                json.put("name", comune.getName());
                json.put("lat", comune.getLat());
                json.put("lng", comune.getLng());
                location.setLatitude(comune.getLat());
                location.setLongitude(comune.getLng());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Saves JSON shaped like {"id":…,"name":…,"lat":…,"lng":…}; commit writes
            // synchronously before the screen closes.
            sharedPrefs.edit().putString("selected_comune", json.toString()).commit();
            GAnalytics.trackEvent(this, "SavedManualComune");
            new DeviceLocationUpdateTask(this).execute(location);
            Toast.makeText(this, "Comune salvato " + comune.getName(), Toast.LENGTH_SHORT).show();
            // RESULT_OK tells the caller a town was saved. When the tapped name has no match,
            // nothing is saved and the screen stays open.
            setResult(RESULT_OK);
            finish();

        }
    }

    /**
     * Linear search by exact, case-sensitive name; returns null when no record matches.
     */
    private ComuneWrapper findOnArray(String comune) {
        for (ComuneWrapper elem: mComuni) {
            if (elem.getName().equals(comune)) {
                return elem;
            }
        }
        return null;
    }

    /**
     * Loads from the local database the comuni matching the given query
     */
    private class LoadComuniTask extends AsyncTask<String, Void, Void> {

        /**
         * Runs off the main thread and queries with params[0]; onCreate passes an empty string.
         * Columns are read by position: 0 id, 1 latitude, 2 longitude, 3 name. names is cleared
         * first, so a repeat run replaces the shown names.
         */
        @Override
        protected Void doInBackground(String... params) {

            Cursor c;
            try {
                dbHelper.openDatabase();
                c = dbHelper.searchComune(params[0]);
                // On an empty cursor moveToFirst leaves it after the last row, so the loop below
                // adds nothing.
                c.moveToFirst();
                names.clear();
                while (!c.isAfterLast()) {
                    ComuneWrapper comune = new ComuneWrapper();
                    comune.setId(c.getInt(0));
                    comune.setLat(c.getDouble(1));
                    comune.setLng(c.getDouble(2));
                    comune.setName(c.getString(3));
                    names.add(comune.getName());
                    mComuni.add(comune);

                    c.moveToNext();
                }
                c.close();
                dbHelper.closeDataBase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progressBarContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.listView).setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The first run binds the adapter to names; later runs only notify, since the adapter
            // already reads that list.
            if (mArrayAdapter == null) {
                mArrayAdapter = new ArrayAdapter<String>(
                        ComuniSelectionActivity.this, R.layout.comuni_row,
                        R.id.comune_name, names);
                mListView.setAdapter(mArrayAdapter);
            } else {
                mArrayAdapter.notifyDataSetChanged();
            }
            findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every menu item, the action-bar up arrow included, closes the screen and leaves the result
     * at its cancelled default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAnalytics.onStart(this, "ComuniSelectionActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GAnalytics.onStop(this);
    }
}
