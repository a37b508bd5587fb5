// Stand-in for the Facebook SDK (sign-in service): runs a graph request off the main thread and calls back on it.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return request.execute();
    }

    @Override
    protected void onPostExecute(Response response) {
        if (request.callback != null) {
            request.callback.onCompleted(response);
        }
    }
}
