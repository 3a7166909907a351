package co.tortevo.gooutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.standin.ApiServer;
import co.tortevo.gooutz.util.AppConfig;

/**
 * Base of the app's tests: the API stand-in runs in-process on a free loopback port and AppConfig
 * points at it; helpers let the main looper and Volley's threads run until a screen shows a result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port, and baseUrl() reports the one taken. Each test
        // class gets one server.
        server = ApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() throws Exception {
        // The app's image loader is a process-wide singleton bound to an earlier test's looper.
        java.lang.reflect.Field loader = VolleyManager.class.getDeclaredField("instance");
        loader.setAccessible(true);
        // This relies on the field being named "instance". Renaming it breaks every test at this
        // line.
        loader.set(null, null);
        String base = server.baseUrl();
        // The URLs are reset before each test because failRequests and malformedReplies change
        // these static fields, and statics outlive a test.
        AppConfig.apiBaseUrl = base + "/api";
        AppConfig.GEOCODE_URL = base + "/geocode?address=[ADDRESS]";
        AppConfig.qrCodeUrl = base + "/qr?size=150x150&data=";
    }

    /** Makes the app's API calls fail as a server error does: the stand-in answers 404, with no message. */
    protected static void failRequests() {
        AppConfig.apiBaseUrl = server.baseUrl() + "/down";
    }

    /** Makes the app's API calls get an answer that is no JSON: the stand-in sends a picture. */
    protected static void malformedReplies() {
        AppConfig.apiBaseUrl = server.baseUrl() + "/images/reply.png";
    }

    /** Whether a loading (progress) dialog still shows. */
    protected static boolean loading() {
        // The shown dialogs include closed ones, so only one still showing counts.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Waits until the loading dialog that shows now has closed. */
    protected static void loaded() {
        // Call this right after the action that opens the loading dialog. If another dialog is
        // latest, this waits the full ten seconds and fails.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !loading.isShowing()));
    }

    /** Takes the device's network away, as flight mode does. */
    protected static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most ten seconds. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper's clock 100 ms, so posted delays and timeouts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The real sleep lets Volley's background threads finish and post back.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // If interrupted, stop waiting and report the condition as not met.
                return false;
            }
        }
        // One last check after the deadline.
        return condition.getAsBoolean();
    }

    /** Lets the main looper and Volley's threads run for about the given time. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition ignores the UI, so only time passes while the looper runs.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // setup() runs create, start and resume and makes the window visible, as a real launch
        // does.
        return controller.setup().get();
    }

    /** The next activity that the given one started, or null. */
    protected static Intent next(Activity activity) {
        // This removes the intent it returns, so each call sees the next one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens a shop's details by id, as a notification does, and waits until they show. */
    protected static ShopsDetailActivity open(String id) {
        ShopsDetailActivity a = start(ShopsDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShopsDetailActivity.class).putExtra(ShopsDetailActivity.shopIdExtraKey, id));
        // A non-empty title means the shop's details have arrived.
        assertTrue(waitFor(() -> text(a, R.id.tv_title).length() > 0));
        return a;
    }

    /** Waits for the activity that the given one starts next and checks its class. */
    protected static Intent started(Activity from, Class<?> cls) {
        Intent[] intent = new Intent[1];
        // The intent is assigned inside the condition so the one taken off the list is kept.
        assertTrue("nothing started from " + from, waitFor(() -> (intent[0] = next(from)) != null));
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Waits for a showing dialog with this message. */
    protected static AlertDialog awaitDialog(String message) {
        assertTrue(message, waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the intent it started, if any. */
    protected static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return next(a);
    }

    /** Every visible text under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Hidden and gone views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
