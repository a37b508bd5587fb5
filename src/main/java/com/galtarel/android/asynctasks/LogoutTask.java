/*
 * Logs the user out through ApiManager off the UI thread while a modal progress dialog is shown,
 * then reports the outcome to an optional callback. onPreExecute creates the dialog and
 * onPostExecute dismisses it, so the dialog field is set only between those two calls.
 */
package com.galtarel.android.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galtarel.android.api.ApiManager;
import com.galtarel.android.api.TokenNotValidException;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

	private LogoutCallback mCallback;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	
	public interface LogoutCallback {
		public void onLogout();
		public void onError();
	}
	
	public LogoutTask(Context context, LogoutCallback callback) {
		mCallback = callback;
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			
			ApiManager am = new ApiManager();
			am.logoutUser(mContext);
			return true;
			
		} catch (TokenNotValidException e) {
			return false;
		} catch (Exception e){
			return false;
		}

	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = ProgressDialog.show(mContext, "", "Logout in corso...");
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		// Without a callback the result is dropped, but the dialog is still dismissed.
		if (mCallback != null) {
			if (aBoolean) {
				mCallback.onLogout();
			} else {
				mCallback.onError();
			}
		}
		mProgressDialog.dismiss();
	}
}
