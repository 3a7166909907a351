/*
 * Small helpers used across screens: switching the app-wide language, showing simple dialogs and a
 * shop quick view, validating email, converting dp to pixels, and formatting counts and elapsed
 * times as text. None keeps state of its own, but setLocale changes both the JVM default locale
 * and the shared application resources.
 */
package co.tortevo.gooutz.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Patterns;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import co.tortevo.gooutz.AppController;
import co.tortevo.gooutz.R;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Shop;

public class Utils {

    /** Switches the app's language ("en" or "my") for the strings read from now on. */
    public static void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = AppController.getInstance().getResources();
        // Copies the current configuration so that only the locale changes and density,
        // orientation and the rest are kept.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and rounds, e.g. 3 dp at density 1.5 is 4.5, which
        // rounds to 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Groups the digits of a number, e.g. "12345" gives "12,345"; anything else is returned as given. */
    public static String formatCount(String count) {
        try {
            // US symbols fix the grouping comma and decimal point whatever the default locale is;
            // at most two decimals are kept, so "12345.678" gives "12,345.68".
            return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US))
                    .format(new BigDecimal(count.trim()));
        } catch (RuntimeException e) {
            // Covers a null count (NullPointerException) and non-numeric text
            // (NumberFormatException), which both come back unchanged.
            return count;
        }
    }

    /** Shows the shop's photo, name and address; the caller dismisses the returned dialog. */
    public static Dialog showQuickView(Activity activity, Shop shop) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quick_view);
        NetworkImageView photo = (NetworkImageView) dialog.findViewById(R.id.quick_view_photo);
        // The photo loads asynchronously through the shared Volley image loader, so it may appear
        // after the dialog shows.
        photo.setImageUrl(shop.getPhotoUrl(), VolleyManager.getInstance(activity).getImageLoader());
        ((TextView) dialog.findViewById(R.id.quick_view_name)).setText(shop.getName());
        ((TextView) dialog.findViewById(R.id.quick_view_address)).setText(shop.getAddress());
        dialog.show();
        return dialog;
    }

    /** "just now", "5 minutes ago", "3 hours ago", "2 days ago"; null for a time in the future. */
    public static String timeAgo(long millis) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < 0) {
            return null;
        }
        // Whole minutes, truncated: 59 seconds is still "just now"; 90 minutes gives hours 1 and
        // "1 hour ago"; 25 hours gives "1 day ago".
        long minutes = diff / 60000;
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return plural(minutes, "minute");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return plural(hours, "hour");
        }
        return plural(hours / 24, "day");
    }

    private static String plural(long n, String unit) {
        // Only exactly one drops the "s": "1 day ago" but "2 days ago".
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }
}
