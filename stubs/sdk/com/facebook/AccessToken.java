// Stand-in for the Facebook SDK's AccessToken (sign-in service, not rebuilt): the profile typed
// on the stand-in's sign-in screen; the current one is forgotten on log-out.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
