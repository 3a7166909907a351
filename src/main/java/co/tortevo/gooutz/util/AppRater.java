/*
 * Keeps a launch count and a stop flag in the private "app_rater" preferences, and each call
 * counts one launch unless the flag is set. From the fifth counted launch on, every call shows the
 * dialog until the user answers. Rating now or declining sets the flag for good. Choosing later
 * resets the count, so the prompt returns five launches on.
 */
package co.tortevo.gooutz.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import co.tortevo.gooutz.R;

/**
 * Counts launches and, after enough of them, asks once for a store rating.
 */
public class AppRater {

    private static final String PREFS_NAME = "app_rater";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_DONT_SHOW = "dont_show_again";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void showRateDialogIfNeeded(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        // The count is written before the threshold check, so launches below five are still
        // recorded.
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
        if (launches < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                        try {
                            // Opens the store page through a market: URI built from this app's
                            // package name. If the device has no app that can open it, the
                            // exception is logged and the flag stays set.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Logger.logError("AppRater", e.getMessage());
                        }
                    }
                })
                .setNeutralButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a reset to 0 the next call counts 1, so the dialog shows again on
                        // the fifth call after this one.
                        prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }
}
