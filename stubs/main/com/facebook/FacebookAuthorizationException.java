/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
