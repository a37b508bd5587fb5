package com.galtarel.android.asynctasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.galtarel.android.api.ApiManager;

/**
 * Sends the given position of this device to the server. The result is true when the server
 * answered "ok".
 */
public class DeviceLocationUpdateTask extends AsyncTask<Location, Void, Boolean> {

	private Context mContext;

	public DeviceLocationUpdateTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Location... params) {
		return new ApiManager().registerDeviceLocation(mContext, params[0].getLatitude(), params[0].getLongitude());
	}
}
