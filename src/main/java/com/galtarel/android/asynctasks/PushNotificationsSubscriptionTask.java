/*
 * Subscribes or unsubscribes the device to one push-notification topic on a background thread,
 * then mirrors the change in the adapter already attached to the ListView. Subscribing also sends
 * the GCM registration id. The type of the result tells onPostExecute what happened: a
 * TopicSubscription is appended to the adapter's subscription list, and a MessageWrapper with code
 * 200 removes the subscription for that topic. A progress dialog is shown from onPreExecute until
 * onPostExecute ends.
 */
package com.galtarel.android.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import com.ginocapasso.galtarel.GCMUtils;
import com.galtarel.android.adapters.PushNotificationsSubscriptionsAdapter;
import com.galtarel.android.api.PushNotifications;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.TopicSubscription;

import java.util.Iterator;

public class PushNotificationsSubscriptionTask extends AsyncTask<Void, Void, Object> {

    public enum PushTopicAction {
        SUBSCRIBE,
        UNSUBSCRIBE
    }

    private Context mContext;
    private Integer mTopicId;
    private PushTopicAction mAction;
    private ListView mListView;
    final ProgressDialog mProgressDialog;

    public PushNotificationsSubscriptionTask(Context context, ListView listView, Integer topicId, PushTopicAction action) {
        mContext = context;
        mTopicId = topicId;
        mAction = action;
        mListView = listView;

        mProgressDialog = new ProgressDialog(context);
    }

    @Override
    protected Object doInBackground(Void... params) {

        PushNotifications pn = new PushNotifications();

        try {

            if (this.mAction == PushTopicAction.SUBSCRIBE)
                return pn.subscribeTopic(mContext, GCMUtils.getInstance(mContext).getRegistrationId(mContext), mTopicId);
            else if (this.mAction == PushTopicAction.UNSUBSCRIBE)
                return pn.unsubscribeTopic(mContext, mTopicId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the call throws or the action is null; onPostExecute then leaves the list
        // unchanged but still dismisses the dialog.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog.setMessage("Aggiornamento...");
        mProgressDialog.show();

    }

    @Override
    protected void onPostExecute(Object resp) {
        super.onPostExecute(resp);

        try {

            // The ListView must hold a PushNotificationsSubscriptionsAdapter, because any other
            // adapter throws here, the exception is caught and the list stays as it was.
            PushNotificationsSubscriptionsAdapter adapter = (PushNotificationsSubscriptionsAdapter)mListView.getAdapter();

            if (resp instanceof TopicSubscription) {

                if (adapter != null) {
                    adapter.getSubscriptionsAndTopics().getSubscriptions().add((TopicSubscription) resp);
                    adapter.notifyDataSetChanged();
                }

            } else if (resp instanceof MessageWrapper) {

                if (((MessageWrapper) resp).getCode() == 200) {

                    // Only the first subscription with this topic id is removed.
                    Iterator<TopicSubscription> iterator = adapter.getSubscriptionsAndTopics().getSubscriptions().iterator();
                    while(iterator.hasNext()){
                        if(iterator.next().getTopicId() == mTopicId){
                            iterator.remove();
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This sits outside the try, so the dialog closes even when updating the list fails.
        mProgressDialog.dismiss();
    }
}
