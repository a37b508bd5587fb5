/*
 * Fetches products for the user's current location without user auth headers. getProducts reads
 * the location map from the inherited getUserLocation, adds each present value both to the signed
 * list and to the query string, signs with ApiUtils.generateAuthKey and parses a 200 body into a
 * ProductsContainerWrapper. Any other status, including 401, yields null.
 */
package com.galtarel.android.api;

import android.content.Context;
import android.net.Uri;

import com.github.ignition.support.http.IgnitedHttp;
import com.google.gson.Gson;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.wrappers.ProductsContainerWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductsApi extends ApiManager {

    public ProductsApi() {

    }// constructor

    /**
     * Unlike the loyalty client, this client sets no user headers; the response cache is enabled
     * only outside debug mode.
     */
    public IgnitedHttp initHttpClient(Context context) {
        http = new IgnitedHttp(context);
        http.setGzipEncodingEnabled(true);
        if (!DebugUtility.isDebugEnable) {
            http.enableResponseCache(context, 3, 360L, 1, 0);
        }
        return http;
    }

    public ProductsContainerWrapper getProducts(Context context) throws IOException {
        http = initHttpClient(context);
        ProductsContainerWrapper products = null;
        String jsonResponse = null;
        Uri.Builder b = Uri.parse(ApiUtils.PRODUCTIONENDPOINT + "/products").buildUpon();

        List<String> paramToAuth = new ArrayList<String>();

        //get location
        Map<String, Double> userLocation = getUserLocation(context);
        // Signed values are added in the order lat, lng, acc, skipping missing keys; the block
        // below must add query parameters under the same rule and order, or the server's digest
        // will not match.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                paramToAuth.add("" + userLocation.get("lat").toString());
            }
            if (userLocation.get("lng") != null) {
                paramToAuth.add("" + userLocation.get("lng").toString());
            }
            if (userLocation.get("acc") != null) {
                // Accuracy is truncated to an integer here and in the query, e.g. 25.7 becomes
                // "25", so both the signature and the query carry the same text.
                paramToAuth.add("" + userLocation.get("acc").intValue());
            }
        }

        // With an empty map no location is sent, and the digest covers only the prefix and salt.
        if (userLocation.size() > 0) {
            if (userLocation.get("lat") != null) {
                b.appendQueryParameter("lat", "" + userLocation.get("lat").toString());
            }
            if (userLocation.get("lng") != null) {
                b.appendQueryParameter("lng", "" + userLocation.get("lng").toString());
            }
            if (userLocation.get("acc") != null) {
                b.appendQueryParameter("acc", "" + userLocation.get("acc").intValue());
            }
        }

        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));

        String queryUrl = b.build().toString();
        // A 401 is listed as expected but, unlike in the loyalty calls, is not turned into an
        // exception; it falls through to the null return.
        response = http.get(queryUrl, true).retries(3).expecting(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_UNAUTHORIZED).send();
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            jsonResponse = response.getResponseBodyAsString();
            if (logEnabled) {
                DebugUtility.showLog("CALLING " + queryUrl + " resp: " + jsonResponse);
            }
            Gson gson = new Gson();
            products = gson.fromJson(jsonResponse, ProductsContainerWrapper.class);
        }// if resp code = 200
        return products;
    }// getProducts
}
