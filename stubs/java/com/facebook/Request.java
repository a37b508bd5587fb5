// Stand-in for the Facebook SDK (sign-in service): graph requests answered on this machine ("/me" gives the user, a feed post gives an id).
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final AtomicLong postCount = new AtomicLong();

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    final Callback callback;

    /**
     * The parameters bundle is dropped in this stub, unlike the SDK, which sends it with the
     * request.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject o = response.getGraphObject();
                callback.onCompleted(o == null ? null : new GraphUser(o.getInnerJSONObject()), response);
            }
        });
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
        return task;
    }

    Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("Session is not open"));
        }
        // Any request that is not a POST gets this made-up user, with an id from the token's hash,
        // whatever graphPath says; the SDK returns what the graph path names.
        String userId = String.valueOf(Math.abs((long) session.getAccessToken().hashCode()));
        JSONObject json = new JSONObject();
        try {
            if (httpMethod == HttpMethod.POST) {
                json.put("id", userId + "_" + postCount.incrementAndGet());
            } else {
                json.put("id", userId);
                json.put("name", "Utente " + userId);
                json.put("email", "utente" + userId + "@example.com");
            }
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
        return new Response(new GraphObject(json), null);
    }

    @Override
    public String toString() {
        return "Request{" + httpMethod + " " + graphPath + "}";
    }
}
