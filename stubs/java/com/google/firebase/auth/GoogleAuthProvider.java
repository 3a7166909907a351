// Stand-in for Firebase Auth's GoogleAuthProvider: wraps the Google id token in a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /** The access token is not used by the stand-in's sign-in. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
