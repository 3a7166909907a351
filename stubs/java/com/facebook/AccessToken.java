// Stand-in for the Facebook SDK's AccessToken: the token and user id of a stand-in login, with the
// account that Graph "me" answers from. The current token is kept in memory only.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;
    final JSONObject me;

    AccessToken(String token, String userId, JSONObject me) {
        this.token = token;
        this.userId = userId;
        this.me = me;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
