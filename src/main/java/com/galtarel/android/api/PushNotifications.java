/*
 * Registers and unregisters this device for push notification topics on the API server, and reads
 * back the device's subscriptions and the list of topics. Each method creates its own client in
 * the http field and identifies the device by its ANDROID_ID. All methods except getTopics sign
 * the sent values with ApiUtils.generateAuthKey. The class does not extend ApiManager and adds no
 * user headers, so these calls need no signed-in user. Failures are caught and printed, and
 * callers see null instead of an exception.
 */
package com.galtarel.android.api;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.PushSubscriptionsContainer;
import com.galtarel.android.wrappers.Topic;
import com.galtarel.android.wrappers.TopicSubscription;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PushNotifications {

    public static final String apiBaseUrl = ApiUtils.PRODUCTIONENDPOINT;
    /**
     * Replaced by every call, so one instance should not run requests concurrently.
     */
    private IgnitedHttp http;
    /**
     * Only getSubscriptions and getTopics assign this field; subscribeTopic and unsubscribeTopic
     * use a local response.
     */
    private IgnitedHttpResponse response;

    public TopicSubscription subscribeTopic(Context context, String regId, Integer topicId) {
        //register the device to the pushNotifications server
        http = new IgnitedHttp(context);
        // Response caching is turned off for this call, which changes the subscription.
        http.disableResponseCache(true);
        String jsonResp;
        //share regId on my 3rd party server
        String serverUrl = apiBaseUrl + "/pushnotifications/subscribe";
        //build params
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        nameValuePairs.add(new BasicNameValuePair("token", regId));
        nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
        nameValuePairs.add(new BasicNameValuePair("topic", topicId.toString()));
        TopicSubscription topicSubscription = null;

        //gen Auth key
        List<String> paramToAuth = new ArrayList<String>();
        // Every value added so far is signed in insertion order (device id, token, device type,
        // topic), and the auth pair is added afterwards so it is not hashed into itself. Adding a
        // field above changes the digest the server expects.
        for (NameValuePair nameValuePair : nameValuePairs) {
            paramToAuth.add(nameValuePair.getValue());
        }
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));

        //post request
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            DebugUtility.showLog("CALLING " + serverUrl + " with params " + nameValuePairs.toString());
            // No expected statuses are listed here; the code below checks for 200 itself.
            IgnitedHttpResponse resp = http.post(serverUrl, entity).retries(3).send();
            jsonResp = resp.getResponseBodyAsString();
            DebugUtility.showLog("response " + jsonResp);
            // Any other status leaves topicSubscription null, the same result as an exception.
            if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                topicSubscription = new Gson().fromJson(jsonResp, TopicSubscription.class);
            }//if resp code = 200
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topicSubscription;
    }// subscribeTopic

    //unregister the device from the pushNotifications server
    public MessageWrapper unsubscribeTopic(Context context, Integer topicId) {
        http = new IgnitedHttp(context);
        http.disableResponseCache(true);
        MessageWrapper mw = null;
        String jsonResp;
        String serverUrl = apiBaseUrl + "/pushnotifications/unsubscribe";
        //build params
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Same fields as subscribe without the token, so the signed values are device id, device
        // type and topic.
        nameValuePairs.add(new BasicNameValuePair("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
        nameValuePairs.add(new BasicNameValuePair("topic", topicId.toString()));

        //gen Auth key
        List<String> paramToAuth = new ArrayList<String>();
        for (NameValuePair nameValuePair : nameValuePairs) {
            paramToAuth.add(nameValuePair.getValue());
        }
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));

        //post request
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            DebugUtility.showLog("CALLING " + serverUrl + " with params " + nameValuePairs.toString());
            IgnitedHttpResponse resp = http.post(serverUrl, entity).retries(3).send();
            jsonResp = resp.getResponseBodyAsString();
            DebugUtility.showLog("response " + jsonResp);
            if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                mw = new Gson().fromJson(jsonResp, MessageWrapper.class);
            }//if resp code = 200
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on a non-200 status or any caught exception.
        return mw;
    }// unsubscribeTopic

    public PushSubscriptionsContainer getSubscriptions(Context context) {
        http = new IgnitedHttp(context);
        http.setGzipEncodingEnabled(true);
        Uri.Builder b = Uri.parse(apiBaseUrl + "/pushnotifications/subscriptions").buildUpon();
        // auth
        List<String> paramToAuth = new ArrayList<String>();
        // The device id is both the only query parameter and the only signed value.
        b.appendQueryParameter("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        paramToAuth.add(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));

        String jsonResponse = null;
        String queryUrl = b.build().toString();
        try {
            response = http.get(queryUrl, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            DebugUtility.showLog("CALLING " + queryUrl + " resp: " + jsonResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If sending failed, jsonResponse stays null, and Gson returns null for a null string, so
        // the result is null either way.
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return new Gson().fromJson(jsonResponse, PushSubscriptionsContainer.class);
        }// if resp code = 200
        return null;
    }// getSubscriptions

    public List<Topic> getTopics(Context context) {
        http = new IgnitedHttp(context);
        http.setGzipEncodingEnabled(true);
        if (!DebugUtility.isDebugEnable) {
            // The only push call that enables the response cache, and only outside debug mode.
            http.enableResponseCache(context, 3, 60L, 1, 0);
        }
        // No auth parameter: the topic list is requested unsigned.
        Uri.Builder b = Uri.parse(apiBaseUrl + "/pushnotifications/topics").buildUpon();
        String jsonResponse = null;
        String queryUrl = b.build().toString();
        try {
            response = http.get(queryUrl, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            DebugUtility.showLog("CALLING " + queryUrl + " resp: " + jsonResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Type topicsListType = new TypeToken<List<Topic>>() {
            private static final long serialVersionUID = 1L;
        }.getType();

        // The status is not checked here; when the request throws, jsonResponse is null and Gson
        // returns null.
        return new Gson().fromJson(jsonResponse, topicsListType);
    }

}
