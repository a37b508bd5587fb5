/*
 * A numeric code with its message text, both only readable.
 */
package com.galtarel.android.wrappers;

public class MessageWrapper {

    int code;
    String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
