// Stand-in for the Facebook SDK's FacebookServiceException: an error the service returned, with its request error.
package com.facebook;

public class FacebookServiceException extends FacebookException {

    private final FacebookRequestError mError;

    public FacebookServiceException(FacebookRequestError error, String message) {
        super(message);
        mError = error;
    }

    public FacebookRequestError getRequestError() {
        return mError;
    }
}
