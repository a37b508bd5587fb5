/*
 * Lists push-notification topics, each with a name, a tinted icon and a checkbox showing whether
 * the user is subscribed. Topics and current subscriptions both come from one
 * PushSubscriptionsContainer, which getCount and getItem read directly instead of the
 * ArrayAdapter's own storage. Toggling a checkbox starts a PushNotificationsSubscriptionTask for
 * that topic with SUBSCRIBE or UNSUBSCRIBE, handing it the context and list view.
 */
package com.galtarel.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.galtarel.android.asynctasks.PushNotificationsSubscriptionTask;
import com.galtarel.android.wrappers.PushSubscriptionsContainer;
import com.galtarel.android.wrappers.Topic;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class PushNotificationsSubscriptionsAdapter extends ArrayAdapter<Topic> {

	private PushSubscriptionsContainer mSubscriptionsAndTopics;
	private final Context mContext;
	private ListView mListView;

	public PushNotificationsSubscriptionsAdapter(Context context, int textViewResourceId, ListView listView, 
			PushSubscriptionsContainer subscriptionsAndTopics) {
		super(context, textViewResourceId, subscriptionsAndTopics.getTopics());
		this.mContext = context;
		this.mSubscriptionsAndTopics = subscriptionsAndTopics;
		this.mListView = listView;
	}

	/**
	 * Count and items are read from the container on each call, so they follow whatever its topic
	 * list holds at that moment.
	 */
	@Override
	public int getCount() {
		return mSubscriptionsAndTopics.getTopics().size();
	}

	@Override
	public Topic getItem(int position) {
		return mSubscriptionsAndTopics.getTopics().get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.push_notification_subscriptions_row, null);
		
		TextView topicName = (TextView) rowView.findViewById(R.id.topic_name);
		topicName.setText(getItem(position).getName());
		
		ImageView icon = (ImageView) rowView.findViewById(R.id.topic_icon);
		// The icon gets a fixed color filter only once loading completes. The other callbacks do
		// nothing, so an icon that fails to load stays untinted.
		ImageLoader.getInstance().displayImage(getItem(position).getImageUrl(), icon, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (((ImageView) view).getDrawable() != null) {
					((ImageView) view).getDrawable().setColorFilter(0xff8e8d8d, PorterDuff.Mode.SRC_ATOP);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		
		final CheckBox cb = (CheckBox) rowView.findViewById(R.id.checkBox);
		
		// The checked state is set before the listener is attached, so setting up the box does not
		// start a subscription task. Rows are always inflated fresh, so no listener from another
		// topic carries over.
		if (mSubscriptionsAndTopics.isTopicSubscripted(getItem(position).getTopicId())) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
		
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// Runs on every toggle and only starts the task. The container's subscription state is
			// not changed here.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					new PushNotificationsSubscriptionTask(mContext, mListView, getItem(position).getTopicId(),
							PushNotificationsSubscriptionTask.PushTopicAction.SUBSCRIBE).execute();
					
				} else {
					new PushNotificationsSubscriptionTask(mContext, mListView, getItem(position).getTopicId(),
							PushNotificationsSubscriptionTask.PushTopicAction.UNSUBSCRIBE).execute();
				}
			}
		});

		return rowView;
	}
	
	/**
	 * Exposes the same container the rows are drawn from, so callers can read the subscription
	 * state it holds.
	 */
	public PushSubscriptionsContainer getSubscriptionsAndTopics() {
		return mSubscriptionsAndTopics;
	}

}
