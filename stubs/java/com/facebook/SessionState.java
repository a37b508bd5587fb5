// Stand-in for the Facebook SDK (sign-in service): states of a session.
package com.facebook;

public enum SessionState {
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
