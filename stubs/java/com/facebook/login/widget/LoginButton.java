// Stand-in for the Facebook SDK's LoginButton: a plain button reading "Log in with Facebook";
// a click starts the login intent (action ACTION_LOGIN, read permissions in EXTRA_PERMISSIONS) for
// a result from its activity, which hands the result to the CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "facebook.permissions";

    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    /** Runs the app's own click listener, if any, then starts the login. */
    @Override
    public boolean performClick() {
        super.performClick();
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Intent intent = new Intent(ACTION_LOGIN).putExtra(EXTRA_PERMISSIONS, readPermissions);
        ((Activity) context).startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
        return true;
    }
}
