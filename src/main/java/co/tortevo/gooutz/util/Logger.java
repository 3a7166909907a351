package co.tortevo.gooutz.util;

import android.util.Log;

/**
 * Log wrapper; a null message is logged as "null".
 */
public class Logger {

    /**
     * An exception's getMessage() can be null, and AppRater passes it in as is.
     */
    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
