/*
 * Shows the preference screen in a PreferenceFragment and turns clicks on its entries into
 * navigation or actions. Clicks on city, push topics, about and logout open the matching activity
 * or dialog or run a LogoutTask, and both of that task's callbacks end in the same local logout.
 * The logout entry is removed whenever no user is logged in, either at creation or right after
 * logging out. Each resume refreshes the city summary from the stored preferences, so a city
 * picked on another screen shows on return.
 */
package com.galtarel.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.asynctasks.LogoutTask;
import com.galtarel.android.dialogs.AboutUsDialog;
import com.galtarel.android.utils.UserManager;

import org.json.JSONObject;

/**
 * Settings from res/xml/preferences.xml. delete_old_flyers is stored by the CheckBoxPreference
 * itself; the other entries open screens or run actions.
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the framework restores the fragment itself; adding another here would
        // stack a second copy.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener, LogoutTask.LogoutCallback {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Each listed key has to exist in the preference XML, since the found preference is
            // used without a null check.
            for (String key : new String[]{"city", "push_topics", "about_us", "logout"})
                findPreference(key).setOnPreferenceClickListener(this);
            // With no user logged in there is nothing to log out of, so the entry is taken off the
            // screen.
            if (!UserManager.isLoggedIn(getActivity()))
                removeLogout();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The city chosen in ComuniSelectionActivity is saved as JSON under "selected_comune".
            String json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("selected_comune", null);
            if (json != null) {
                // Malformed JSON or a missing name field is caught and leaves the summary
                // unchanged.
                try {
                    findPreference("city").setSummary(new JSONObject(json).getString("name"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if (key.equals("city")) {
                startActivity(new Intent(getActivity(), ComuniSelectionActivity.class));
            } else if (key.equals("push_topics")) {
                startActivity(new Intent(getActivity(), PushNotificationsActivity.class));
            } else if (key.equals("about_us")) {
                new AboutUsDialog(getActivity()).show();
            } else if (key.equals("logout")) {
                new LogoutTask(getActivity(), this).execute();
            }
            // Returning true marks every click as handled.
            return true;
        }

        // LogoutTask reports any failure, a refused token included, as onError; the local user
        // is cleared either way.
        @Override
        public void onLogout() {
            logoutLocally();
        }

        @Override
        public void onError() {
            logoutLocally();
        }

        private void logoutLocally() {
            UserManager.logoutCurrentUser(getActivity());
            removeLogout();
            Toast.makeText(getActivity(), R.string.logout_done, Toast.LENGTH_SHORT).show();
        }

        private void removeLogout() {
            getPreferenceScreen().removePreference(findPreference("logout"));
        }
    }
}
