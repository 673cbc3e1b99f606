// Stand-in for the Facebook SDK's FacebookRequestError: an error code and message; code -1 (no server reply) is a CLIENT error.
package com.facebook;

public class FacebookRequestError {

    public enum Category {
        AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, PERMISSION, SERVER, THROTTLING, OTHER, BAD_REQUEST, CLIENT
    }

    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        mErrorCode = errorCode;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    public Category getCategory() {
        return mErrorCode == -1 ? Category.CLIENT : Category.OTHER;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean shouldNotifyUser() {
        return false;
    }

    // Only AUTHENTICATION_RETRY errors carry a message for the user; none are made here.
    public int getUserActionMessageId() {
        return 0;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: code: " + mErrorCode + ", type: " + mErrorType + ", message: " + mErrorMessage + "}";
    }
}
