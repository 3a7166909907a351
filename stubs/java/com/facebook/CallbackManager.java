// Stand-in for the Facebook SDK's CallbackManager: turns the result of the login intent that
// LoginButton starts (request code LOGIN_REQUEST_CODE) into the registered callback's answer.
// RESULT_OK with the account under the EXTRA_ keys below becomes the current AccessToken and
// onSuccess; RESULT_CANCELED becomes onCancel; RESULT_OK without a token becomes onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String EXTRA_TOKEN = "facebook.token";
    public static final String EXTRA_USER_ID = "facebook.userId";
    public static final String EXTRA_EMAIL = "facebook.email";
    public static final String EXTRA_FIRST_NAME = "facebook.firstName";
    public static final String EXTRA_LAST_NAME = "facebook.lastName";
    public static final String EXTRA_PICTURE_URL = "facebook.pictureUrl";

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by LoginButton.registerCallback. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            loginCallback.onError(new FacebookException("Login failed."));
        } else {
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                    data.getStringExtra(EXTRA_USER_ID), me(data));
            AccessToken.setCurrentAccessToken(token);
            loginCallback.onSuccess(new LoginResult(token));
        }
        return true;
    }

    /** The Graph "me" object of the account in the result; absent extras leave their field out. */
    private static JSONObject me(Intent data) {
        try {
            String first = data.getStringExtra(EXTRA_FIRST_NAME);
            String last = data.getStringExtra(EXTRA_LAST_NAME);
            JSONObject me = new JSONObject()
                    .put("id", data.getStringExtra(EXTRA_USER_ID))
                    .put("email", data.getStringExtra(EXTRA_EMAIL))
                    .put("first_name", first)
                    .put("last_name", last)
                    .put("name", first == null ? last : last == null ? first : first + " " + last);
            String picture = data.getStringExtra(EXTRA_PICTURE_URL);
            if (picture != null) {
                me.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
            }
            return me;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
