// Stand-in for the Ignition HTTP library's request: sends on HttpURLConnection with retries and expected status codes.
package com.github.ignition.support.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;

public class IgnitedHttpRequest {

    private final IgnitedHttp http;
    private final String method, url;
    private final HttpEntity entity;
    private final boolean cached;
    private int retries = 1;
    private int[] expected;

    IgnitedHttpRequest(IgnitedHttp http, String method, String url, HttpEntity entity, boolean cached) {
        this.http = http;
        this.method = method;
        this.url = url;
        this.entity = entity;
        this.cached = cached;
    }

    public IgnitedHttpRequest retries(int retries) {
        this.retries = retries;
        return this;
    }

    public IgnitedHttpRequest expecting(int... codes) {
        expected = codes;
        return this;
    }

    public IgnitedHttpResponse send() throws ConnectException {
        if (cached) {
            synchronized (IgnitedHttp.cache) {
                Object[] hit = IgnitedHttp.cache.get(url);
                if (hit != null && (Long) hit[0] > System.currentTimeMillis()) {
                    return (IgnitedHttpResponse) hit[1];
                }
            }
        }
        IgnitedHttpResponse resp = null;
        IOException last = null;
        for (int i = 0; i < Math.max(1, retries) && resp == null; i++) {
            try {
                resp = execute();
            } catch (IOException e) {
                last = e;
            }
        }
        if (resp == null) {
            ConnectException ce = new ConnectException(last.toString());
            ce.initCause(last);
            throw ce;
        }
        if (expected != null && !isExpected(resp.getStatusCode())) {
            throw new ConnectException("Unexpected status " + resp.getStatusCode() + " for " + url);
        }
        if (cached && resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
            synchronized (IgnitedHttp.cache) {
                IgnitedHttp.cache.put(url, new Object[] { System.currentTimeMillis() + IgnitedHttp.cacheMinutes * 60000L, resp });
            }
        }
        return resp;
    }

    private boolean isExpected(int status) {
        for (int code : expected) {
            if (code == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each attempt opens a fresh HttpURLConnection, unlike Ignition, which sends its requests
     * through an Apache HttpClient.
     */
    private IgnitedHttpResponse execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            for (Map.Entry<String, String> h : http.headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (http.gzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (entity != null) {
                conn.setDoOutput(true);
                if (entity.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1;) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            return new IgnitedHttpResponse(status, body.toByteArray());
        } finally {
            conn.disconnect();
        }
    }
}
