/*
 * Wraps the flyer service's HTTP API for the Android app. Each public method rebuilds the shared
 * IgnitedHttp client, builds either a GET query or a form-encoded POST or DELETE, sends it with
 * three retries, and maps the JSON body onto wrapper types with Gson. Location-aware reads call
 * getUserLocation, which uses the device's last known fix or a place saved in preferences, and
 * append lat, lng and acc to the query. Most requests also carry an auth value that
 * ApiUtils.generateAuthKey computes from a list of the same parameter strings, so the order and
 * text of that list follow the query or form. The list reads and device registration calls catch
 * failures and fall back to null or false. Signup, login, logout, Facebook connect, profile update
 * and the favourite add/remove calls declare Exception and pass failures to the caller.
 */
package com.galtarel.android.api;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.MyLocationManager;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.utils.VersionManager;
import com.galtarel.android.wrappers.CategoriesAndFeaturedWrapper;
import com.galtarel.android.wrappers.CategoryWrapper;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.PromotedAndFeaturedWrapper;
import com.galtarel.android.wrappers.SearchWrapper;
import com.galtarel.android.wrappers.StoreWrapper;
import com.galtarel.android.wrappers.UserWrapper;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Keeps no per-user data of its own. The http and response fields are reassigned by the calls
 * below, so each call on an instance replaces the client or response that an earlier call left
 * there.
 */
public class ApiManager {
    
    /**
     * Replaced with a new IgnitedHttp at the start of every public method. Cache settings, and the
     * auth headers that logoutUser adds, are therefore applied to that fresh object only.
     */
    protected IgnitedHttp http;
    /**
     * Holds the last response from the GET-based methods. The POST and DELETE methods keep their
     * response in a local resp and leave this field as it was.
     */
    protected IgnitedHttpResponse response;
    /**
     * Controls the CALLING and RESPONSE debug lines. When it is on, these lines include full URLs
     * with the user's coordinates, response bodies, and, for the device calls, the form
     * parameters.
     */
    protected boolean logEnabled = true;
    
    /**
     * Every endpoint path is appended to this base; for example, getCategories appends /categories
     * and getFlyer appends /flyer/ before its query string.
     */
    public static final String apiBaseUrl = "https://api.flyers.example/api";
    
    /**
     * Sent as the signup_source form field and also added, as its decimal text "2", to the auth
     * list by signupUser and facebookConnect.
     */
    private static final int SIGNUP_SOURCE = 2;
    
    public ApiManager() {
    
        // When apiBaseUrl equals either of the two listed hosts, a banner is written to both the
        // debug log and standard output each time an ApiManager is constructed.
        if (apiBaseUrl.equals("https://sandbox.flyers.example/api") || apiBaseUrl.equals("http://192.168.0.101:3000/api")) {
            DebugUtility.showLog("*************!!!!!!! USING SANDBOX !!!!!!!**************");
            System.out.println("*************!!!!!!! USING SANDBOX !!!!!!!**************");
        }
    }
    
    /**
     * Must run before any cache or header call in a method, because it replaces http and discards
     * any earlier settings. Gzip is requested, and the User-Agent is set to the app version string
     * from VersionManager.
     */
    private void initHttpClient(Context activity) {
        
        http = new IgnitedHttp(activity);
        http.setGzipEncodingEnabled(true);
        http.setDefaultHeader("User-Agent", VersionManager.getAppVersion(activity));
    }
    
    /**
     * Fetches the full category list with no location or auth parameter. When the request fails,
     * jsonResponse stays null and the method returns null, because Gson maps a null string to
     * null.
     */
    public List<CategoryWrapper> getCategories(Activity activity) {
    
        // initialize http client
        initHttpClient(activity);
        
        // When DebugUtility.isDebugEnable is true, no cache is enabled and every call goes to the
        // network. Otherwise the 360-minute window noted below applies.
        if (!DebugUtility.isDebugEnable) {
        
            // enable response cache for 6 hours
            http.enableResponseCache(activity, 3, 360L, 1, 0);
        }
        
        // Starts as null so that any failure in the try leaves a value that Gson turns into a null
        // result.
        String jsonResponse = null;
        
        try {
            // Any exception from sending, including one raised for a status outside
            // expecting(HTTP_OK), is caught below, and the method then returns null.
            response = http.get(apiBaseUrl + "/categories", true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
        } catch (Exception e) {
        
            e.printStackTrace();
        }
        
        // The anonymous TypeToken subclass keeps the generic List<CategoryWrapper> type at
        // runtime, so Gson builds CategoryWrapper elements instead of generic maps.
        Type type = new TypeToken<List<CategoryWrapper>>() {
        
            private static final long serialVersionUID = 1L;
        
        }.getType();
        
        // Gson returns null for a null body. A body that is not a JSON array of categories makes
        // Gson throw JsonSyntaxException, and because that call sits outside the try, the
        // exception reaches the caller.
        return new Gson().fromJson(jsonResponse, type);
        
    }
    
    /**
     * Fetches categories together with featured items for the user's position. The query carries
     * lat, lng and acc when they are known, followed by an auth value computed over those same
     * strings in the same order.
     */
    public CategoriesAndFeaturedWrapper getCategoriesAndFeatured(Activity activity) {
    
        // initialize http client
        initHttpClient(activity);
        
        if (!DebugUtility.isDebugEnable) {
        
            // enable response cache for 15 minutes
            http.enableResponseCache(activity, 3, 15L, 1, 0);
        }
        
        //build uri
        Uri.Builder b = Uri.parse(apiBaseUrl + "/categoriesandfeatured").buildUpon();
        // Values fed to the auth key, added in the order lat, lng, acc. Each uses exactly the text
        // the query below uses, so every value sent also reaches the auth computation.
        List<String> paramToAuth = new ArrayList<String>();
        
        //get User Location
        Map<String, Double> userLocation = getUserLocation(activity);
        // An empty map, such as when location is on but no fix is cached, adds no location values.
        // The auth key is then computed over an empty list, and the query holds only auth.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                
                // Concatenating with "" leaves String.valueOf's text unchanged; for example, a
                // latitude of 45.4642 becomes "45.4642" both here and in the query.
                paramToAuth.add("" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                
                // intValue truncates toward zero, so an accuracy of 12.7 or 12.2 becomes "12"; acc
                // is the only location value sent as a whole number here.
                paramToAuth.add("" + userLocation.get("acc").intValue());
                
            }
        }
        
        // This second pass over the same map appends the query parameters. Its null checks and
        // formatting mirror the block above, so each value that reaches the query also reached the
        // auth list.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                b.appendQueryParameter("lat", "" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                b.appendQueryParameter("lng", "" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                b.appendQueryParameter("acc", "" + userLocation.get("acc").intValue());
                
            }
        }
        
        //GENERATE AUTH
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        
        String jsonResponse = null;
        // Built once, so the URL that is logged is exactly the one requested.
        String apiUrl = b.build().toString();
        
        try {
            response = http.get(apiUrl, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
            if (logEnabled) {
                
                // Runs only after a successful send, so a failed call logs its stack trace and not
                // this line.
                DebugUtility.showLog("CALLING " + apiUrl + " resp: " + jsonResponse);
                
            }
            
        } catch (Exception e) {
        
            e.printStackTrace();
        }
        
        // Returns null on any failure caught above. A malformed body makes Gson throw outside the
        // try.
        return new Gson().fromJson(jsonResponse, CategoriesAndFeaturedWrapper.class);
        
    }
    
    /**
     * Returns a map with up to three keys: lat, lng, and acc stored as a double. The live fix is
     * used only when MyLocationManager reports location both enabled and active. Otherwise the
     * "selected_comune" JSON saved in the default preferences supplies lat and lng, with acc fixed
     * at 1.
     */
    public Map<String, Double> getUserLocation(Context context) {
    
        //get User Location
        
        Double lat = null;
        Double lng = null;
        Float acc = null;
        
        boolean isLocationEnabled = MyLocationManager.isLocationEnabled(context);
        
        // If either check is false, the device's location is not read at all, and only the saved
        // place can supply coordinates.
        if ((isLocationEnabled) && MyLocationManager.isLocationManagerActive(context)) {
        
            // A null result leaves lat, lng and acc null, so the returned map is empty and callers
            // send no location parameters.
            Location location = MyLocationManager.getInstance(context).getLastKnowLocation();
            
            DebugUtility.showLog("last " + location);
            
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                
                // The float accuracy is widened to double when stored below, so 12.7f becomes
                // 12.699999809265137; the float cannot hold 12.7 exactly, and intValue later turns
                // it into 12.
                acc = location.getAccuracy();
                
            }
            
        } else {
            //use Preference
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString("selected_comune", null);
            if (json != null) {
                try {
                
                    // If parsing fails part way, fields already read stay set. A saved value with
                    // lat but no lng leaves lat filled and lng and acc null, so the map holds lat
                    // alone.
                    JSONObject comune = new JSONObject(json);
                    
                    lat = comune.getDouble("lat");
                    
                    lng = comune.getDouble("lng");
                    
                    // A fixed accuracy for a saved place; it reaches most requests as "1" after
                    // intValue, and reaches getFavoritesCompanies as "1.0".
                    acc = 1f;
                    
                } catch (Exception e) {
                
                    e.printStackTrace();
                }
            }
        }
        
        // Only non-null values become keys, so callers test each key instead of assuming all three
        // are present.
        Map<String, Double> userLocation = new HashMap<String, Double>();
        
        if (lat != null) {
        
            userLocation.put("lat", lat);
            
        }
        
        if (lng != null) {
        
            userLocation.put("lng", lng);
        }
        
        if (acc != null) {
        
            userLocation.put("acc", (double) acc);
            
        }
        return userLocation;
    }
    
    /**
     * Fetches flyers for one category near the user. The category id is the first auth value,
     * followed by lat, lng and acc, matching the query order cat, lat, lng, acc. A null category
     * throws NullPointerException at toString before any request, because that call is outside the
     * try.
     */
    public List<FlyerWrapper> getCategoryFlyers(Activity activity, Integer category) {
    
        // initialize http client
        initHttpClient(activity);
        
        if (!DebugUtility.isDebugEnable) {
        
            // enable response cache for 30 minutes
            http.enableResponseCache(activity, 3, 30L, 1, 0);
            
        }
        
        //build uri
        Uri.Builder b = Uri.parse(apiBaseUrl + "/bycategory").buildUpon();
        
        //create param to auth
        List<String> paramToAuth = new ArrayList<String>();
        
        //add category to paramToAuth
        paramToAuth.add(category.toString());
        
        //get User Location
        Map<String, Double> userLocation = getUserLocation(activity);
        // Same collection as in getCategoriesAndFeatured, but placed after the category id, so the
        // auth list for category 7 with a live fix reads "7", lat, lng, acc.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                
                paramToAuth.add("" + userLocation.get("acc").intValue());
                
            }
        }
        
        //add param to builder
        b.appendQueryParameter("cat", category.toString());
        
        // Mirrors the auth block above value for value, placed after cat so that query order and
        // auth order match.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                b.appendQueryParameter("lat", "" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                b.appendQueryParameter("lng", "" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                b.appendQueryParameter("acc", "" + userLocation.get("acc").intValue());
                
            }
        }
        
        // The auth value is appended last and is not itself part of paramToAuth.
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        String jsonResponse = null;
        
        try {
        
            String url = b.build().toString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("CALLING " + url);
                
            }
            
            // A failure here, including a status other than 200, is caught below and produces a
            // null list.
            response = http.get(url, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
        } catch (Exception e) {
        
            e.printStackTrace();
        }
        
        // Resolves to List<FlyerWrapper> for Gson; a null body gives a null list, not an empty
        // one.
        Type type = new TypeToken<List<FlyerWrapper>>() {
        
            private static final long serialVersionUID = 2L;
        
        }.getType();
        
        return new Gson().fromJson(jsonResponse, type);
        
    }
    
    /**
     * Fetches promoted and featured flyers using the same location and auth pattern as
     * getCategoriesAndFeatured, but against /promoted. When logging is on, it logs both the URL
     * and the response body.
     */
    public PromotedAndFeaturedWrapper getPromotedFlyers(Activity activity) {
    
        // initialize http client
        initHttpClient(activity);
        
        if (!DebugUtility.isDebugEnable) {
        
            // enable response cache for 30 minutes
            http.enableResponseCache(activity, 3, 30L, 1, 0);
        }
        
        //build uri
        Uri.Builder b = Uri.parse(apiBaseUrl + "/promoted").buildUpon();
        
        //create param to auth
        List<String> paramToAuth = new ArrayList<String>();
        
        //get User Location
        Map<String, Double> userLocation = getUserLocation(activity);
        // Location values are the only auth inputs here, so with no location available the key is
        // computed over an empty list.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                
                paramToAuth.add("" + userLocation.get("acc").intValue());
                
            }
        }
        
        // Query parameters follow the same lat, lng, acc order and formatting as the auth list
        // above.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                b.appendQueryParameter("lat", "" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                b.appendQueryParameter("lng", "" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                b.appendQueryParameter("acc", "" + userLocation.get("acc").intValue());
                
            }
        }
        
        //GENERATE AUTH
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        
        String jsonResponse = null;
        
        try {
        
            String url = b.build().toString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("CALLING " + url);
                
            }
            
            // Any exception, including one for an unexpected status, goes to the catch, and the
            // method returns null.
            response = http.get(url, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("RESPONSE " + jsonResponse);
                
            }
            
        } catch (Exception e) {
        
            e.printStackTrace();
        }
        
        // Maps the whole body onto one PromotedAndFeaturedWrapper; a null body gives null.
        return new Gson().fromJson(jsonResponse, PromotedAndFeaturedWrapper.class);
        
    }
    
    /**
     * Loads one flyer by id. The id comes first in both the query and the auth list, ahead of the
     * location values. It accepts any Context because it uses the context only for the client, the
     * cache and getUserLocation.
     */
    public FlyerWrapper getFlyer(Context activity, Integer flyerId) {
    
        // initialize http client
        initHttpClient(activity);
        
        if (!DebugUtility.isDebugEnable) {
        
            // enable response cache for 30 minutes
            http.enableResponseCache(activity, 3, 30L, 1, 0);
        }
        
        //build uri
        Uri.Builder b = Uri.parse(apiBaseUrl + "/flyer/").buildUpon();
        
        //create param to auth
        List<String> paramToAuth = new ArrayList<String>();
        
        // A null flyerId throws NullPointerException here, before the try, so the caller sees the
        // exception instead of a null result.
        b.appendQueryParameter("id", flyerId.toString());
        paramToAuth.add(flyerId.toString());
        
        //get User Location
        Map<String, Double> userLocation = getUserLocation(activity);
        // Location values follow the id in the auth list, in the order lat, lng, acc.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                
                paramToAuth.add("" + userLocation.get("acc").intValue());
                
            }
        }
        
        // Appended after id, so the query order id, lat, lng, acc matches the auth list.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                b.appendQueryParameter("lat", "" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
                b.appendQueryParameter("lng", "" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
                b.appendQueryParameter("acc", "" + userLocation.get("acc").intValue());
                
            }
        }
        
        //GENERATE AUTH
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        
        String jsonResponse = null;
        
        try {
        
            String url = b.build().toString();
            
            // Without braces only the log call is conditional; the send below always runs.
            if (logEnabled)
            DebugUtility.showLog("CALLING " + url);
            
            response = http.get(url, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
            if (logEnabled)
            DebugUtility.showLog("RESPONSE " + jsonResponse);
            
        } catch (Exception e) {
        
            e.printStackTrace();
        }
        
        // Returns null when the send failed and jsonResponse stayed null.
        return new Gson().fromJson(jsonResponse, FlyerWrapper.class);
    }
    
    /**
     * Posts the device's ANDROID_ID, the push token and device_type "2" to /device/register, with
     * no auth value. It returns the parsed MessageWrapper only for status 200; any other status,
     * or any exception, returns null.
     */
    public MessageWrapper registerDeviceAndToken(Context context, String token) {
    
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The same ANDROID_ID is sent as device_id by the three device calls and by signup, login
        // and Facebook connect.
        nameValuePairs.add(new BasicNameValuePair("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        nameValuePairs.add(new BasicNameValuePair("token", token));
        nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
        
        MessageWrapper mw = null;
        
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            String apiUrl = apiBaseUrl + "/device/register";
            if (logEnabled) {
                
                DebugUtility.showLog("CALLING " + apiUrl + " with params " + nameValuePairs.toString());
                
            }
            
            // No expecting(...) is set on this POST; the status is instead checked by hand below.
            IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
            String jsonResp = resp.getResponseBodyAsString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("response " + jsonResp);
                
            }
            
            // A non-200 reply is logged but not parsed, so mw stays null.
            if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
            
                mw = new Gson().fromJson(jsonResp, MessageWrapper.class);
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mw;
    }
    
    /**
     * Posts the device id and the given coordinates to the same /device/register endpoint as the
     * token call, with no token. It returns true only when the reply parses and its message equals
     * "ok". A failed request, an unparseable body, a null wrapper or a null message all end in the
     * catch and return false.
     */
    public Boolean registerDeviceLocation(Context context, Double lat, Double lng) {
    
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
        // lat and lng are converted before the try, so a null coordinate throws
        // NullPointerException to the caller instead of returning false.
        nameValuePairs.add(new BasicNameValuePair("lat", lat.toString()));
        nameValuePairs.add(new BasicNameValuePair("lng", lng.toString()));
        
        Boolean isOk;
        
        try {
        
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            String apiUrl = apiBaseUrl + "/device/register";
            if (logEnabled) {
                
                DebugUtility.showLog("CALLING " + apiUrl + " with params " + nameValuePairs.toString());
                
            }
            
            IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
            String jsonResp = resp.getResponseBodyAsString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("response " + jsonResp);
                
            }
            
            MessageWrapper mw = new Gson().fromJson(jsonResp, MessageWrapper.class);
            
            // The comparison is case-sensitive, so "OK" gives false. A null wrapper or a null
            // message throws here and is caught as false.
            isOk = mw.getMessage().equals("ok");
            
        } catch (Exception e) {
        
            e.printStackTrace();
            isOk = false;
        }
        
        return isOk;
        
    }
    
    /**
     * Posts only device_id to /device/push/unregister and returns whatever MessageWrapper the body
     * parses to, whatever the status. It returns null when an exception occurs.
     */
    public MessageWrapper unregisterDeviceToken(Context context, String token) {
    
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        
        MessageWrapper mw = null;
        
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            String apiUrl = apiBaseUrl + "/device/push/unregister";
            if (logEnabled) {
                
                DebugUtility.showLog("CALLING " + apiUrl);
                
            }
            
            IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
            String jsonResp = resp.getResponseBodyAsString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("response " + jsonResp);
                
            }
            
            // Parsed without a status check, so an error body that is valid JSON still comes back
            // as a MessageWrapper.
            mw = new Gson().fromJson(jsonResp, MessageWrapper.class);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mw;
    }
    
    /**
     * Creates an account and returns the user parsed from a 200 reply. Auth values run device id,
     * email, password, "2", signup source, matching the form fields in the same order before auth
     * is added. Any other status throws an Exception whose message is the raw response body.
     * Network errors propagate, since nothing here catches them.
     */
    public UserWrapper signupUser(Context context, String email, String password) throws Exception {
    
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        List<String> paramToAuth = new ArrayList<String>();
        paramToAuth.add(deviceID);
        paramToAuth.add(email);
        paramToAuth.add(password);
        paramToAuth.add("2");
        paramToAuth.add(String.valueOf(SIGNUP_SOURCE));
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("device_id", deviceID));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
        nameValuePairs.add(new BasicNameValuePair("signup_source", String.valueOf(SIGNUP_SOURCE)));
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));
        
        // The UrlEncodedFormEntity constructor declares UnsupportedEncodingException, which this
        // method passes on through its throws Exception clause.
        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
        String apiUrl = apiBaseUrl + "/user/create";
        if (logEnabled) {
            
            DebugUtility.showLog("CALLING " + apiUrl);
            
        }
        
        IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
        String jsonResp = resp.getResponseBodyAsString();
        
        if (logEnabled) {
            
            DebugUtility.showLog("response " + jsonResp);
            
        }
        
        UserWrapper user = null;
        
        // Only a 200 reply is mapped to a user. The else branch always throws, so null is never
        // returned.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
        
            user = new Gson().fromJson(jsonResp, UserWrapper.class);
            
        }
        
        else {
            //manage error here
            throw new Exception(jsonResp);
        }
        
        return user;
    }
    
    /**
     * Follows the signupUser flow against /user/login, but without signup_source in either the
     * form or the auth list. The auth list therefore has four entries: device id, email, password,
     * "2".
     */
    public UserWrapper loginUser(Context context, String email, String password) throws Exception {
    
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        List<String> paramToAuth = new ArrayList<String>();
        paramToAuth.add(deviceID);
        paramToAuth.add(email);
        paramToAuth.add(password);
        paramToAuth.add("2");
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("device_id", deviceID));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));
        
        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
        String apiUrl = apiBaseUrl + "/user/login";
        if (logEnabled) {
            
            DebugUtility.showLog("CALLING " + apiUrl);
            
        }
        
        IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
        String jsonResp = resp.getResponseBodyAsString();
        
        if (logEnabled) {
            
            DebugUtility.showLog("response " + jsonResp);
            
        }
        
        UserWrapper user = null;
        
        // Any status other than 200 becomes an Exception carrying the response body, which callers
        // can show or parse.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
        
            user = new Gson().fromJson(jsonResp, UserWrapper.class);
            
        }
        
        else {
            //manage error here
            throw new Exception(jsonResp);
            
        }
        
        return user;
    }
    
    /**
     * Signs the current user out with an HTTP DELETE. The stored user's token and id travel as the
     * MYV-Auth-Token and MYV-Auth-User headers, not in the query, and the auth value is computed
     * over an empty list.
     */
    public MessageWrapper logoutUser(Context context) throws Exception {
        
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        // The user comes from UserManager. Its id is converted with toString below, so a user
        // whose id is null fails before any request is made.
        UserWrapper user = UserManager.getCurrentUser(context);
        
        // Headers are set on the client that initHttpClient just created, so they apply to this
        // request only.
        http.setDefaultHeader("MYV-Auth-Token", user.getAuthToken());
        http.setDefaultHeader("MYV-Auth-User", user.getId().toString());
        
        List<String> paramToAuth = new ArrayList<String>();
        
        //build uri
        Uri.Builder b = Uri.parse(apiBaseUrl + "/user/logout").buildUpon();
        
        //GENERATE AUTH
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        
        String apiUrl = b.build().toString();
        
        if (logEnabled) {
        
            DebugUtility.showLog("CALLING " + apiUrl);
        }
        
        // Both 200 and 401 are listed as expected so the branches below can inspect a 401 reply
        // instead of receiving an exception from send.
        IgnitedHttpResponse resp = http.delete(apiUrl).retries(3).expecting(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_UNAUTHORIZED).send();
        String jsonResp = resp.getResponseBodyAsString();
        
        if (logEnabled) {
        
            DebugUtility.showLog("response " + jsonResp);
        }
        
        // 200 is the only status that returns normally, and every path after it throws.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
            
            return new Gson().fromJson(jsonResp, MessageWrapper.class);
            
        }
        
        else if (resp.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            
            // A 401 becomes TokenNotValidException carrying the body, so callers can separate a
            // rejected token from other failures.
            throw new TokenNotValidException(jsonResp);
            
        }
        
        //manage other error here
        else throw new Exception(jsonResp);
    }
    
    /**
     * Exchanges a Facebook access token for a user account. The auth order is device id, access
     * token, "2", signup source, matching the position of fb_token in the form. A non-200 status
     * throws with the body as the message.
     */
    public UserWrapper facebookConnect(Context context, String accessToken) throws Exception {
    
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        List<String> paramToAuth = new ArrayList<String>();
        paramToAuth.add(deviceID);
        paramToAuth.add(accessToken);
        paramToAuth.add("2");
        paramToAuth.add(String.valueOf(SIGNUP_SOURCE));
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("device_id", deviceID));
        nameValuePairs.add(new BasicNameValuePair("fb_token", accessToken));
        nameValuePairs.add(new BasicNameValuePair("device_type", "2"));
        nameValuePairs.add(new BasicNameValuePair("signup_source", String.valueOf(SIGNUP_SOURCE)));
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));
        
        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
        String apiUrl = apiBaseUrl + "/user/facebookconnect";
        if (logEnabled) {
            
            DebugUtility.showLog("CALLING " + apiUrl);
            
        }
        
        IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
        String jsonResp = resp.getResponseBodyAsString();
        
        if (logEnabled) {
            
            DebugUtility.showLog("response " + jsonResp);
            
        }
        
        UserWrapper user = null;
        
        // Follows the same rule as signup and login: only 200 returns a user, and anything else
        // throws.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
        
            user = new Gson().fromJson(jsonResp, UserWrapper.class);
            
        }
        
        else {
            //manage error here
            throw new Exception(jsonResp);
            
        }
        
        return user;
        
    }
    
    /**
     * Updates profile fields for userExtId. gender and birthday are optional: a null value is left
     * out of both the auth list and the form, so with only birthday present the auth list is ext
     * id, email, birthday. The reply is parsed whatever its status, and only send or encoding
     * failures throw.
     */
    public MessageWrapper updateUser(Activity activity, String userExtId, String userEmail, String gender, String birthday) throws Exception {
    
        // initialize http client
        initHttpClient(activity);
        
        // disable response cache
        http.disableResponseCache(true);
        
        List<String> paramToAuth = new ArrayList<String>();
        paramToAuth.add(userExtId);
        paramToAuth.add(userEmail);
        // Optional values are added in the order gender then birthday, the same order used in the
        // form below.
        if (gender != null) {
        
            paramToAuth.add(gender);
        }
        
        if (birthday != null) {
            
            paramToAuth.add(birthday);
        }
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user_ext", userExtId));
        nameValuePairs.add(new BasicNameValuePair("email", userEmail));
        if (gender != null) {
        
            nameValuePairs.add(new BasicNameValuePair("gender", gender));
        }
        if (birthday != null) {
        
            nameValuePairs.add(new BasicNameValuePair("birthday", birthday));
        }
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));
        
        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
        String apiUrl = apiBaseUrl + "/user/update";
            if (logEnabled) {
        
            DebugUtility.showLog("CALLING " + apiUrl);
        }
        
        IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
        String jsonResp = resp.getResponseBodyAsString();
        
            if (logEnabled) {
            
            DebugUtility.showLog("response " + jsonResp);
        }
        
        // A non-200 reply is still parsed as a MessageWrapper, so callers must read its message to
        // tell success from failure.
        return new Gson().fromJson(jsonResp, MessageWrapper.class);
    }
    
    /**
     * Loads the user's favourite companies as FlyerWrapper items. Location values come first in
     * the auth list and user_ext_id comes last, and the query follows the same order, with auth
     * appended after it. All request building sits inside the try, and no cache setting is
     * applied, so any failure returns null.
     */
    public List<FlyerWrapper> getFavoritesCompanies(Activity activity, String userExtId) {
    
        // initialize http client
        initHttpClient(activity);
        
        String jsonResponse = null;
        
        try {
            
            //build uri
            Uri.Builder b = Uri.parse(apiBaseUrl + "/user/company/favorites").buildUpon();
            
            List<String> paramToAuth = new ArrayList<String>();
            
            //get User Location
            Map<String, Double> userLocation = getUserLocation(activity);
            if (userLocation.size() > 0) {
                if (userLocation.get("lat") != null) {
                    
                    paramToAuth.add("" + String.valueOf(userLocation.get("lat")));
                    
                }
                if (userLocation.get("lng") != null) {
                    
                    paramToAuth.add("" + String.valueOf(userLocation.get("lng")));
                    
                }
                
                if (userLocation.get("acc") != null) {
                    
                    // acc is added here with String.valueOf on the double, not intValue. An
                    // accuracy of 12.7f is therefore sent as "12.699999809265137", and a saved
                    // place as "1.0", in both the auth list and the query.
                    paramToAuth.add("" + String.valueOf(userLocation.get("acc")));
                    
                }
            }
            
            // Added after the location values, so user_ext_id is the final auth input even when no
            // location is known.
            paramToAuth.add(userExtId);
            
            if (userLocation.size() > 0) {
                if (userLocation.get("lat") != null) {
                    b.appendQueryParameter("lat", "" + String.valueOf(userLocation.get("lat")));
                    
                }
                if (userLocation.get("lng") != null) {
                    b.appendQueryParameter("lng", "" + String.valueOf(userLocation.get("lng")));
                    
                }
                
                if (userLocation.get("acc") != null) {
                    b.appendQueryParameter("acc", "" + String.valueOf(userLocation.get("acc")));
                    
                }
            }
            
            b.appendQueryParameter("user_ext_id", userExtId);
            b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
            
            response = http.get(b.toString(), true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("RESPONSE " + jsonResponse);
                
            }
            
        } catch (Exception e) {
            
            e.printStackTrace();
            
        }
        
        Type type = new TypeToken<List<FlyerWrapper>>() {
            
            private static final long serialVersionUID = 1L;
            
        }.getType();
        
        // A null jsonResponse from a caught failure gives a null list.
        return new Gson().fromJson(jsonResponse, type);
        
    }
    
    /**
     * Posts company_id and user_ext_id with an auth value over those two values, in that order. It
     * returns the parsed reply without checking the status. A null companyId throws at toString
     * before any request.
     */
    public MessageWrapper addCompanyToFavorites(Context context, String userExtId, Integer companyId) throws Exception {
        
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        List<String> paramToAuth = new ArrayList<String>();
        paramToAuth.add(companyId.toString());
        paramToAuth.add(userExtId);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("company_id", companyId.toString()));
        nameValuePairs.add(new BasicNameValuePair("user_ext_id", userExtId));
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));
        
        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
        String apiUrl = apiBaseUrl + "/user/company/addtofavorites";
        
        if (logEnabled) {
            
            DebugUtility.showLog("CALLING " + apiUrl);
            
        }
        
        IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
        String jsonResp = resp.getResponseBodyAsString();
        
        if (logEnabled) {
            
            DebugUtility.showLog("response " + jsonResp);
            
        }
        
        // Parsed whatever the status; an empty body gives null.
        return new Gson().fromJson(jsonResp, MessageWrapper.class);
        
    }
    
    /**
     * Matches addCompanyToFavorites except that it posts to /user/company/removefromfavorites.
     */
    public MessageWrapper removeCompanyFromFavorites(Context context, String userExtId, Integer companyId) throws Exception {
        
        // initialize http client
        initHttpClient(context);
        
        // disable response cache
        http.disableResponseCache(true);
        
        List<String> paramToAuth = new ArrayList<String>();
        paramToAuth.add(companyId.toString());
        paramToAuth.add(userExtId);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("company_id", companyId.toString()));
        nameValuePairs.add(new BasicNameValuePair("user_ext_id", userExtId));
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));
        
        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
        String apiUrl = apiBaseUrl + "/user/company/removefromfavorites";
        
        if (logEnabled) {
            
            DebugUtility.showLog("CALLING " + apiUrl);
            
        }
        
        IgnitedHttpResponse resp = http.post(apiUrl, entity).retries(3).send();
        String jsonResp = resp.getResponseBodyAsString();
        
        if (logEnabled) {
            
            DebugUtility.showLog("response " + jsonResp);
            
        }
        
        return new Gson().fromJson(jsonResp, MessageWrapper.class);
        
    }
    
    /**
     * Searches flyers by free text. The 30-minute cache is enabled even when debugging is on. The
     * raw query is the first auth value and is passed to appendQueryParameter, which
     * percent-encodes it in the URL while the auth list keeps the unencoded text.
     */
    public List<SearchWrapper> searchFlyers(Activity activity, String query) {
    
        // initialize http client
        initHttpClient(activity);
        
        // enable response cache for 30 minutes
        http.enableResponseCache(activity, 3, 30L, 1, 0);
        
        //build uri
        Uri.Builder b = Uri.parse(apiBaseUrl + "/search").buildUpon();
        
        //create param to auth
        List<String> paramToAuth = new ArrayList<String>();
        
        //add query to paramToAuth
        paramToAuth.add(query);
        
        //get User Location
        Map<String, Double> userLocation = getUserLocation(activity);
        // Location values follow the query text in the auth list, in the order lat, lng, acc, with
        // acc truncated by intValue.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                
                paramToAuth.add("" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
            
                paramToAuth.add("" + String.valueOf(userLocation.get("lng")));
                
            }
            
            if (userLocation.get("acc") != null) {
            
                paramToAuth.add("" + userLocation.get("acc").intValue());
                
            }
        }
        
        //add param to builder
        b.appendQueryParameter("q", query);
        
        // Appended after q, so the query order q, lat, lng, acc matches the auth list.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                b.appendQueryParameter("lat", "" + String.valueOf(userLocation.get("lat")));
                
            }
            if (userLocation.get("lng") != null) {
            
                b.appendQueryParameter("lng", "" + String.valueOf(userLocation.get("lng")));
            
            }
            
            if (userLocation.get("acc") != null) {
            
                b.appendQueryParameter("acc", "" + userLocation.get("acc").intValue());
            
            }
        }
        
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        String jsonResponse = null;
        
        try {
        
            String url = b.build().toString();
            
            if (logEnabled) {
            
                DebugUtility.showLog("CALLING " + url);
            }
            
            response = http.get(url, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
            if (logEnabled) {
            
                DebugUtility.showLog("RESPONSE " + jsonResponse);
            }
            
        } catch (Exception e) {
        
            e.printStackTrace();
        }
        
        Type type = new TypeToken<List<SearchWrapper>>() {
        
            private static final long serialVersionUID = 2L;
        
        }.getType();
        
        // Returns null on any caught failure; Gson errors on a malformed body reach the caller.
        return new Gson().fromJson(jsonResponse, type);
        
    }
    
    /**
     * Lists stores for a flyer or, when flyerId is null, for a category, around lat and lng
     * supplied by the caller instead of getUserLocation. flyerId wins when both ids are given.
     * When both are null, the request carries only the coordinates and auth.
     */
    public List<StoreWrapper> getFlyerStores(Activity activity, Integer flyerId, Integer categoryId, Double lat, Double lng) {
    
        // initialize http client
        initHttpClient(activity);
        
        if (!DebugUtility.isDebugEnable) {
        
            // enable response cache for 30 minutes
            
            http.enableResponseCache(activity, 3, 30L, 1, 0);
        }
        
        //build uri
        Uri.Builder b = Uri.parse(apiBaseUrl + "/getflyerstores").buildUpon();
        
        //create param to auth
        List<String> paramToAuth = new ArrayList<String>();
        
        // Only one id is sent. The chosen id comes first in both the auth list and the query,
        // ahead of the coordinates.
        if (flyerId != null) {
        
            //add flyer to paramToAuth
            paramToAuth.add(flyerId.toString());
            //add param to builder
            b.appendQueryParameter("flyer_id", flyerId.toString());
            
        } else if (categoryId != null) {
        
            //add category to paramToAuth
            paramToAuth.add(categoryId.toString());
            //add param to builder
            b.appendQueryParameter("category_id", categoryId.toString());
        }
        
        // lat and lng are required. They are converted outside the try, so a null value throws
        // NullPointerException to the caller. Their Double text, for example 45.4642, goes
        // unchanged into both the auth list and the query.
        paramToAuth.add(lat.toString());
        paramToAuth.add(lng.toString());
        //add param to builder
        b.appendQueryParameter("lat", lat.toString());
        b.appendQueryParameter("lng", lng.toString());
        
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        
        String jsonResponse = null;
        
        try {
            
            String url = b.build().toString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("CALLING " + url);
                
            }
            
            // Any send failure or unexpected status is caught below and yields a null list.
            response = http.get(url, true).retries(3).expecting(HttpURLConnection.HTTP_OK).send();
            jsonResponse = response.getResponseBodyAsString();
            
            if (logEnabled) {
                
                DebugUtility.showLog("RESPONSE " + jsonResponse);
                
            }
            
        } catch (Exception e) {
            
            e.printStackTrace();
        }
        
        Type type = new TypeToken<List<StoreWrapper>>() {
            
            private static final long serialVersionUID = 2L;
            
        }.getType();
        // Gson builds StoreWrapper elements from a JSON array; a null body gives null.
        return new Gson().fromJson(jsonResponse, type);
        
    }
}
