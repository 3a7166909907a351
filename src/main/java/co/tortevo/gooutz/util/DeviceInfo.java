/*
 * Static helpers that read the app's version name, the OS release and the device's maker and
 * model, and that check or request the camera permission.
 */
package co.tortevo.gooutz.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import co.tortevo.gooutz.AppController;

public class DeviceInfo {

    /**
     * Request code that the activity's permission-result callback receives after the camera
     * request.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    /** The app's versionName, or "" when it cannot be read. */
    public static String getAppVersion() {
        AppController app = AppController.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        // Maker and model are joined by one space; for example, manufacturer "M" and model "N"
        // give "M N".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Asks for the camera when it is not granted yet; true when everything is granted. */
    public static boolean checkAndRequestPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous. A false return means the caller must wait for the result
        // callback before using the camera.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS);
        return false;
    }
}
