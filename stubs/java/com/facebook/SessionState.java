// Stand-in for the Facebook SDK's SessionState: only the states a never-opened session passes through.
package com.facebook;

public enum SessionState {
    CREATED, OPENING, CLOSED_LOGIN_FAILED, CLOSED
}
