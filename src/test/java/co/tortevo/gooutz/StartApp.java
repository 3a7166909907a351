package co.tortevo.gooutz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the manifest's launcher activity against the API stand-in,
 * prints each screen it reaches with its visible texts, chooses English on the language screen and
 * follows the app to the next screens.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the splash goes on past the location request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(LangActivity.class, launch);
        print(screen);
        screen.findViewById(R.id.ll_eng).performClick();
        // At most three screens after the language screen.
        for (int i = 0; i < 3; i++) {
            final Activity current = screen;
            final Intent[] started = new Intent[1];
            // A one-slot array carries the intent out of the lambda; no new screen within the wait
            // ends the walk.
            if (!waitFor(() -> (started[0] = next(current)) != null)) {
                break;
            }
            try {
                // The next screen's class comes from the started intent.
                screen = start(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            settle(1500);
            print(screen);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
