// Stand-in for Firebase's FirebaseInstanceId: the token is a random UUID made on first use and kept
// in the app's default SharedPreferences, so it stays the same for the install.
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.tortevo.gooutz.AppController;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String KEY = "firebase_instance_id_token";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * This is never null, where the real getToken gives null until a token has been made.
     */
    public String getToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
        String token = prefs.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, token).apply();
        }
        return token;
    }
}
