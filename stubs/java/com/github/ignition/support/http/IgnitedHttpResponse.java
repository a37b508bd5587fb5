// Stand-in for the Ignition HTTP library's response: status code and body read in full.
package com.github.ignition.support.http;

import java.io.IOException;

public class IgnitedHttpResponse {

    private final int status;
    private final byte[] body;

    IgnitedHttpResponse(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    public int getStatusCode() {
        return status;
    }

    public String getResponseBodyAsString() throws IOException {
        return new String(body, "UTF-8");
    }
}
