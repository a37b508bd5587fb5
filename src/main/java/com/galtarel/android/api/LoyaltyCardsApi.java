/*
 * Calls the loyalty card endpoints for the signed-in user: listing card-issuing companies, listing
 * the user's cards, adding a card and removing one. Each method first rebuilds the inherited http
 * client through initHttpClientWithAuth, which attaches the user's token and id as default
 * headers, then signs its parameter values with ApiUtils.generateAuthKey, sends with up to three
 * retries and parses a 200 body with Gson. A 401 becomes TokenNotValidException so callers can
 * react to a rejected session, while other statuses give null. Because http and response are
 * instance fields replaced by every call, one instance should not serve concurrent requests.
 */
package com.galtarel.android.api;

import android.content.Context;
import android.net.Uri;

import com.github.ignition.support.http.IgnitedHttp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.LoyaltyCard;
import com.galtarel.android.wrappers.LoyaltyCompany;
import com.galtarel.android.wrappers.MessageWrapper;
import com.galtarel.android.wrappers.UserWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyCardsApi extends ApiManager {

    public LoyaltyCardsApi() {
    }// constructor

    /**
     * Builds a fresh client on each call, enabling the response cache only outside debug mode.
     * Needs a current user with a token and a non-null id, otherwise getId().toString() throws a
     * NullPointerException.
     */
    public IgnitedHttp initHttpClientWithAuth(Context context) {
        http = new IgnitedHttp(context);
        http.setGzipEncodingEnabled(true);
        if (!DebugUtility.isDebugEnable) {
            http.enableResponseCache(context, 3, 360L, 1, 0);
        }
        UserWrapper user = UserManager.getCurrentUser(context);
        // Sent on every request made with this client, alongside the per-request auth digest.
        http.setDefaultHeader("MYV-Auth-Token", user.getAuthToken());
        http.setDefaultHeader("MYV-Auth-User", user.getId().toString());
        return http;
    }

    public List<LoyaltyCompany> getLoyaltyCompanies(Context context) throws IOException {
        http = initHttpClientWithAuth(context);
        List<LoyaltyCompany> companies = null;
        String jsonResponse = null;
        Uri.Builder b = Uri.parse(ApiUtils.PRODUCTIONENDPOINT + "/user/loyalty_companies").buildUpon();
        // auth
        List<String> paramToAuth = new ArrayList<String>();
        // No parameters are signed, so the digest covers only the fixed prefix and salt and is the
        // same on every call.
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        String queryUrl = b.build().toString();
        response = http.get(queryUrl, true).retries(3).expecting(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_UNAUTHORIZED).send();
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            jsonResponse = response.getResponseBodyAsString();
            if (logEnabled)
                DebugUtility.showLog("CALLING " + queryUrl + " resp: " + jsonResponse);
            // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
            // build a list of LoyaltyCompany objects rather than untyped maps.
            Type companiesListType = new TypeToken<List<LoyaltyCompany>>() {
                private static final long serialVersionUID = 1L;
            }.getType();
            Gson gson = new Gson();
            companies = gson.fromJson(jsonResponse, companiesListType);
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // jsonResponse has not been read at this point, so the exception message is null and
            // callers can rely only on the exception type.
            throw new TokenNotValidException(jsonResponse);
        }
        // Null for any status other than 200 and 401.
        return companies;
    }// getLoyaltyCompanies

    public List<LoyaltyCard> getLoyaltyCards(Context context) throws IOException {
        http = initHttpClientWithAuth(context);
        List<LoyaltyCard> cards = null;
        String jsonResponse = null;
        Uri.Builder b = Uri.parse(ApiUtils.PRODUCTIONENDPOINT + "/user/loyalty_cards").buildUpon();
        // auth
        List<String> paramToAuth = new ArrayList<String>();
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));
        String queryUrl = b.build().toString();
        response = http.get(queryUrl, false).retries(3).expecting(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_UNAUTHORIZED).send();
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            jsonResponse = response.getResponseBodyAsString();
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The 401 body is only logged; the thrown exception still gets jsonResponse, which is
            // null here.
            DebugUtility.showLog("401 resp" + response.getResponseBodyAsString());
            throw new TokenNotValidException(jsonResponse);
        }
        // Unlike the other calls, logging and parsing run after the branches; for a status other
        // than 200 or 401 jsonResponse is still null, and Gson returns null for a null string, so
        // the method returns null.
        if (logEnabled)
            DebugUtility.showLog("CALLING " + queryUrl + " resp: " + jsonResponse);
        Type cardsListType = new TypeToken<List<LoyaltyCard>>() {
            private static final long serialVersionUID = 1L;
        }.getType();
        Gson gson = new Gson();
        cards = gson.fromJson(jsonResponse, cardsListType);
        return cards;
    }// getLoyaltyCards

    public LoyaltyCard addLoyaltyCard(Context context, Integer loyaltyCompanyId, String cardNumber, String cardNumberFormat) throws IOException {
        http = initHttpClientWithAuth(context);
        HttpEntity entity = null;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // loyaltyCompanyId must be non-null; toString() on null throws before any request is made.
        nameValuePairs.add(new BasicNameValuePair("loyalty_company", loyaltyCompanyId.toString()));
        nameValuePairs.add(new BasicNameValuePair("card_number", cardNumber));
        // When null, the optional format is left out of the form entirely rather than sent empty.
        if (cardNumberFormat != null) {
            nameValuePairs.add(new BasicNameValuePair("card_number_format", cardNumberFormat));
        }
        // auth
        List<String> paramToAuth = new ArrayList<String>();
        // Signed values follow the form fields' order: company id, card number, then format when
        // present. The server must rebuild the same digest, so changing one list without the other
        // breaks authentication.
        paramToAuth.add(loyaltyCompanyId.toString());
        paramToAuth.add(cardNumber);
        if (cardNumberFormat != null) {
            paramToAuth.add(cardNumberFormat);
        }
        // auth is appended last, so it is not part of its own digest.
        nameValuePairs.add(new BasicNameValuePair("auth", ApiUtils.generateAuthKey(paramToAuth)));

        LoyaltyCard card = null;
        String jsonResponse = null;
        // Encoding can throw UnsupportedEncodingException, an IOException, which propagates to the
        // caller.
        entity = new UrlEncodedFormEntity(nameValuePairs);
        String endpoint = ApiUtils.PRODUCTIONENDPOINT + "/user/loyalty_cards";
        response = http.post(endpoint, entity).retries(3).expecting(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_UNAUTHORIZED).send();
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            jsonResponse = response.getResponseBodyAsString();
            if (logEnabled)
                DebugUtility.showLog("CALLING " + endpoint + " resp: " + jsonResponse);
            Gson gson = new Gson();
            card = gson.fromJson(jsonResponse, LoyaltyCard.class);
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new TokenNotValidException(jsonResponse);
        }
        return card;

    }// addLoyaltyCard

    public MessageWrapper removeLoyaltyCard(Context context, Integer cardId, String cardExtId) throws IOException {
        http = initHttpClientWithAuth(context);
        List<String> paramToAuth = new ArrayList<String>();
        // Signs card id then ext id, the same order as the query parameters below.
        paramToAuth.add(cardId.toString());
        paramToAuth.add(cardExtId);

        MessageWrapper message = null;
        String jsonResponse = null;
        // Used only in the log message; the request goes to queryUrl, which carries the
        // parameters.
        String endpoint = ApiUtils.PRODUCTIONENDPOINT + "/user/loyalty_cards";

        Uri.Builder b = Uri.parse(ApiUtils.PRODUCTIONENDPOINT + "/user/loyalty_cards").buildUpon();
        b.appendQueryParameter("card_id", cardId.toString());
        b.appendQueryParameter("card_ext_id", cardExtId);
        b.appendQueryParameter("auth", ApiUtils.generateAuthKey(paramToAuth));

        String queryUrl = b.build().toString();
        // Identification travels in the query string of the DELETE, since no body is sent.
        response = http.delete(queryUrl).retries(3).expecting(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_UNAUTHORIZED).send();

        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            jsonResponse = response.getResponseBodyAsString();
            if (logEnabled)
                DebugUtility.showLog("CALLING " + endpoint + " resp: " + jsonResponse);
            Gson gson = new Gson();
            message = gson.fromJson(jsonResponse, MessageWrapper.class);
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new TokenNotValidException(jsonResponse);
        }
        return message;
    }// removeLoyaltyCard
}
