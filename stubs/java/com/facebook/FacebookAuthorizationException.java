// Stand-in for the Facebook SDK's FacebookAuthorizationException: reported when sign-in fails (here, always).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
