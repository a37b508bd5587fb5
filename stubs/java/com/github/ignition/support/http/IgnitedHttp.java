// Stand-in for the Ignition HTTP library: requests on HttpURLConnection with default headers, gzip and a shared response cache.
package com.github.ignition.support.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class IgnitedHttp {

    static final Map<String, Object[]> cache = new HashMap<String, Object[]>();
    static long cacheMinutes;
    static boolean cacheEnabled;

    final Map<String, String> headers = new HashMap<String, String>();
    boolean gzip;

    public IgnitedHttp(Context context) {
    }

    public void setGzipEncodingEnabled(boolean enabled) {
        gzip = enabled;
    }

    public void setDefaultHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Only the expiry is kept: capacity, thread count and storage device are ignored and nothing
     * goes to disk, unlike Ignition's cache, which can also store on disk.
     */
    public void enableResponseCache(Context context, int initialCapacity, long expirationInMinutes, int maxConcurrentThreads, int diskCacheStorageDevice) {
        cacheMinutes = expirationInMinutes;
        cacheEnabled = true;
    }

    public void disableResponseCache(boolean wipe) {
        cacheEnabled = false;
        if (wipe) {
            synchronized (cache) {
                cache.clear();
            }
        }
    }

    public IgnitedHttpRequest get(String url, boolean cached) {
        return new IgnitedHttpRequest(this, "GET", url, null, cached && cacheEnabled);
    }

    public IgnitedHttpRequest post(String url, HttpEntity entity) {
        return new IgnitedHttpRequest(this, "POST", url, entity, false);
    }

    public IgnitedHttpRequest delete(String url) {
        return new IgnitedHttpRequest(this, "DELETE", url, null, false);
    }
}
