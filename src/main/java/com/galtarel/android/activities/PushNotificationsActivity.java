/*
 * Lists the push-notification topics the user can follow. onCreate sets up the list and hands it,
 * along with the activity's root content view, to PushNotificationsTopicsTask, which fills it. Any
 * menu item, including home, closes the screen.
 */
package com.galtarel.android.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.asynctasks.PushNotificationsTopicsTask;

public class PushNotificationsActivity extends ActionBarActivity {

    ListView mListView;
    ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notifications_activity);

        setTitle(getString(R.string.push_notifications_activity_title));
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView)findViewById(R.id.listView);
        setupListView();

        new PushNotificationsTopicsTask(this, findViewById(android.R.id.content), mListView).execute();
    }

    private void setupListView(){
        // This indeterminate ProgressBar is created in code and registered as the list's empty
        // view, standing in for the topics until the list has items.
        mProgressBar = new ProgressBar(this);
        mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mProgressBar.setIndeterminate(true);
        mListView.setEmptyView(mProgressBar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Finishes on every item, then still lets the superclass handle it.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
