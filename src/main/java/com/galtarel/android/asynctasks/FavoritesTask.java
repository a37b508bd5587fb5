/*
 * Adds or removes the flyer's company from the logged-in user's favorites on a background thread,
 * then shows a confirmation toast. doInBackground stores the action string and the server's
 * MessageWrapper in fields, and onPostExecute reads both on the UI thread, so execute must be
 * given "add" or "remove" as its first argument. The user is rebuilt from the JSON saved under
 * "logged_user" in shared preferences. Any failure in the call is only printed, which leaves
 * message null, so no toast appears.
 */
package com.galtarel.android.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.UserWrapper;

public class FavoritesTask extends AsyncTask<String, Void, Void> {
	
	/**
	 * The three-argument constructor stores this callback, but none of the shown code invokes it.
	 */
	public interface FavoriteCompleteCallback {
		public void onComplete();
	}
	
	private Activity mActivity;
	private FlyerWrapper mFlyer;
	private FavoriteCompleteCallback callback;
	String mAction;
	
	MessageWrapper message;
	
	public FavoritesTask(FlyerWrapper flyer, Activity activity) {
		this.mActivity = activity;
		this.mFlyer = flyer;
	}
	
	public FavoritesTask(FlyerWrapper flyer, Activity activity, FavoriteCompleteCallback callback) {
		this.mActivity = activity;
		this.mFlyer = flyer;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... action) {
		try {
			
			// Any string other than "add" or "remove" makes no API call and shows no toast.
			mAction = action[0];
			
			ApiManager am = new ApiManager();
			Gson gson = new Gson();
			UserWrapper user = gson.fromJson( SharedPrefManager.getString( mActivity, "logged_user" ), UserWrapper.class );
			
			if (mAction.equals("add")) {
				message = am.addCompanyToFavorites(mActivity, user.getExt_id(), mFlyer.getCompany().getId() );
				GAnalytics.trackEvent(mActivity, "AddedCompanyToFavorites");
			} else if (mAction.equals("remove")) {
				message = am.removeCompanyFromFavorites(mActivity, user.getExt_id(), mFlyer.getCompany().getId());
				GAnalytics.trackEvent(mActivity, "RemovedCompanyFromFavorites");
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mAction.equals("add")) {
			// For adding, code 200 or 1 both count as success, while removal accepts only 200.
			if (message != null && (message.getCode() == 200 || message.getCode() == 1)) {
				Toast.makeText(mActivity, "Azienda aggiunta ai preferiti", Toast.LENGTH_LONG).show();
			}
		} else if (mAction.equals("remove")) {
			if (message != null && message.getCode() == 200) {
				Toast.makeText(mActivity, "Azienda rimossa dai preferiti", Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
