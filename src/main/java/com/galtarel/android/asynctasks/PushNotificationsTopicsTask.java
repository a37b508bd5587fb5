/*
 * Loads the user's push-notification subscriptions and topics in the background and, on success,
 * gives the ListView a new PushNotificationsSubscriptionsAdapter. The view passed in must contain
 * progressBarContainer, which is hidden when loading ends, whether or not it succeeded.
 */
package com.galtarel.android.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.adapters.PushNotificationsSubscriptionsAdapter;
import com.galtarel.android.api.PushNotifications;
import com.galtarel.android.wrappers.PushSubscriptionsContainer;

public class PushNotificationsTopicsTask extends AsyncTask<Void, Void, PushSubscriptionsContainer> {

    private Context mContext;
    private View mView;
    private ListView mListView;

    public PushNotificationsTopicsTask(Context context, View view, ListView listView) {
        mContext = context;
        mListView = listView;
        mView = view;
    }

    @Override
    protected PushSubscriptionsContainer doInBackground(Void... params) {

        // Stays null if the request throws, and onPostExecute reads null as failure.
        PushSubscriptionsContainer subscriptions = null;

        try {

            PushNotifications pn = new PushNotifications();
            subscriptions = pn.getSubscriptions(mContext);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriptions;
    }

    @Override
    protected void onPostExecute(PushSubscriptionsContainer subs) {
        super.onPostExecute(subs);

        // hide progress spinner
        mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);

        // On failure the spinner is still hidden and the list keeps whatever adapter it had.
        if (subs != null) {

            // PushNotificationsSubscriptionTask later casts the list's adapter to this type, so
            // this adapter has to be in place before subscriptions are changed.
            PushNotificationsSubscriptionsAdapter adapter = new PushNotificationsSubscriptionsAdapter(
                    mContext,
                    R.layout.push_notification_subscriptions_row,
                    mListView,
                    subs);

            mListView.setAdapter(adapter);

        }

    }
}
