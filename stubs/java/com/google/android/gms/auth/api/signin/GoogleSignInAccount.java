// Stand-in for Google Play services' GoogleSignInAccount: the signed-in account's values, as the
// sign-in result intent carried them under the EXTRA_ keys below.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Holds only five values and is not Parcelable, unlike the Play services class.
 */
public class GoogleSignInAccount {
    public static final String EXTRA_ID = "googleSignIn.id";
    public static final String EXTRA_EMAIL = "googleSignIn.email";
    public static final String EXTRA_DISPLAY_NAME = "googleSignIn.displayName";
    public static final String EXTRA_ID_TOKEN = "googleSignIn.idToken";
    public static final String EXTRA_PHOTO_URL = "googleSignIn.photoUrl";

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, String idToken, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
