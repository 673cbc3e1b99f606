// Stand-in for the Facebook SDK's Response: carries the error of a request that could not be sent; it has no data.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public GraphObject getGraphObject() {
        return null;
    }

    @Override
    public String toString() {
        return "{Response: error: " + mError + "}";
    }
}
