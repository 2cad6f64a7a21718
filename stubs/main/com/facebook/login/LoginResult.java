/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mToken;

    public LoginResult(AccessToken token) {
        mToken = token;
    }

    public AccessToken getAccessToken() {
        return mToken;
    }
}
