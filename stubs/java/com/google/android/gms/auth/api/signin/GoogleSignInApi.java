// Stand-in for Google Play services' GoogleSignInApi: the sign-in intent goes out for a result, and
// the account is read back from that result's extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        // The client is ignored here, while Play services builds this intent from the client's
        // sign-in options.
        return new Intent(ACTION_SIGN_IN);
    }

    /** Fails (status 12501, sign-in cancelled) on null data or a result without an account id. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInAccount.EXTRA_ID) == null) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        String photo = data.getStringExtra(GoogleSignInAccount.EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(GoogleSignInAccount.EXTRA_ID),
                data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME),
                data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN),
                photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(account, new Status(0));
    }
}
