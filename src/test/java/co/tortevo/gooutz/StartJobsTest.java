/*
 * Starts the launch screens one at a time with start and follows the intents each one fires, with
 * started checking the target class. The tests cover the language choice and the splash: its
 * cached category names, its location request, its sign-in routing and its failure notices. A
 * profile stored under AppConfig.defaultUserName decides whether the splash signs in to Main or
 * sends the user to Login, and a shop id from an app link is carried along either way. setUp saves
 * the default Locale, and reset restores it and clears LoginActivity's static fields, since both
 * would otherwise carry over into later tests.
 */
package co.tortevo.gooutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.Locale;

import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

/** The language screen and the splash's routing, then the launch branches they rest on. */
public class StartJobsTest extends AppTest {
    /**
     * Both location permissions, in the order the splash asks for them; used for grants, denials
     * and the request check alike.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The action of the intent Android starts for a permission request, used to see that the
     * splash asked for location.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
    private Application app;
    private Locale locale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved before each test because choosing a language changes the JVM's default Locale.
        locale = Locale.getDefault();
    }

    @After
    public void reset() {
        Locale.setDefault(locale);
        // These statics outlive the activity, so an app-link shop id or the current login screen
        // would carry into the next test.
        LoginActivity.shopId = null;
        LoginActivity.currentActivity = null;
    }

    @Test
    public void choosingMyanmarStoresItAndShowsTheAppInMyanmar() {
        shadowOf(app).grantPermissions(LOCATION);
        Activity lang = start(LangActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Choosing Myanmar both stores MM under PREFER_LANG and switches the default locale to my
        // at once.
        lang.findViewById(R.id.ll_mm).performClick();
        assertEquals("MM", PrefsHelper.getString(app, "PREFER_LANG", ""));
        assertEquals("my", Locale.getDefault().getLanguage());
        Activity splash = start(SplashActivity.class, started(lang, SplashActivity.class));
        Activity login = start(LoginActivity.class, started(splash, LoginActivity.class));
        // The title in Myanmar script shows that resources now resolve in the chosen locale.
        assertEquals("ဒီည အပြင်ထွက်ကြမယ်", ((TextView) login.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void splashAsksForLocationThenSignsTheStoredUserInToMain() {
        // A stored profile makes the splash sign in instead of going to Login; only its email is
        // set.
        PrefsHelper.putObject(app, AppConfig.defaultUserName, profile("aye@example.com"));
        SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
        // Starting the splash has already cached the category names under their ids.
        assertEquals("Café • High-Tea", PrefsHelper.getString(app, AppConfig.cafesCategoryId, ""));
        assertEquals("Western Restaurant", PrefsHelper.getString(app, AppConfig.westernCategoryId, ""));
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // 101 is the splash's request code, and the result below must be delivered with the same
        // code.
        assertEquals(101, asked.requestCode);
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(asked.requestedPermissions));
        // Without a grant, the first thing the splash fires is the permission request, not Main.
        assertEquals(ASK, next(splash).getAction());
        shadowOf(app).grantPermissions(LOCATION);
        // 0 is PERMISSION_GRANTED; Robolectric does not call this back itself, so the test
        // delivers the result.
        splash.onRequestPermissionsResult(101, LOCATION, new int[] {0, 0});
        Intent main = started(splash, MainActivity.class);
        // A normal login is flagged 1 and the stored profile rides along; with no app link there
        // is no shop id.
        assertEquals(1, main.getIntExtra("INTENT_PARA_NORMAL_LOGIN", 0));
        assertEquals("aye@example.com", ((Profile) main.getSerializableExtra("INTENT_PARA_USER_OBJ")).getEmail());
        assertFalse(main.hasExtra("INTENT_PARA_SHOP_ID"));
        assertTrue(splash.isFinishing());
    }

    /** Stored language, refused profile, denied location, and an app link's shop id through login. */
    @Test
    public void launchBranches() {
        // With a language already stored, the language screen finishes and goes straight to
        // splash, applying EN.
        PrefsHelper.putString(app, "PREFER_LANG", "EN");
        Activity lang = start(LangActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(lang.isFinishing());
        started(lang, SplashActivity.class);
        assertEquals("en", Locale.getDefault().getLanguage());

        shadowOf(app).grantPermissions(LOCATION);
        PrefsHelper.putObject(app, AppConfig.defaultUserName, profile("gone@example.com"));
        Activity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
        // This profile is refused, and the cannot_login notice must be dismissed before the splash
        // routes to Login with no shop id.
        answer(app.getString(R.string.cannot_login));
        assertFalse(started(splash, LoginActivity.class).hasExtra(ShopsDetailActivity.shopIdExtraKey));

        PrefsHelper.putObject(app, AppConfig.defaultUserName, profile("min@example.com"));
        // The goto query parameter of a view link is carried as the shop id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gooutz.example.com/shop?goto=561"));
        splash = start(SplashActivity.class, link);
        assertEquals("561", started(splash, MainActivity.class).getStringExtra("INTENT_PARA_SHOP_ID"));

        // Location is denied and no profile is stored, so the shop id must survive the denial
        // notice, the Login screen and email sign-in to reach Main.
        shadowOf(app).denyPermissions(LOCATION);
        PrefsHelper.putObject(app, AppConfig.defaultUserName, null);
        splash = start(SplashActivity.class, link);
        assertEquals(ASK, next(splash).getAction());
        // -1 is PERMISSION_DENIED for both permissions.
        splash.onRequestPermissionsResult(101, LOCATION, new int[] {-1, -1});
        answer(app.getString(R.string.permission_denied));
        Intent toLogin = started(splash, LoginActivity.class);
        assertEquals("561", toLogin.getStringExtra(ShopsDetailActivity.shopIdExtraKey));
        Activity login = start(LoginActivity.class, toLogin);
        login.findViewById(R.id.ll_login_acc).performClick();
        Activity email = start(EmailLoginActivity.class, started(login, EmailLoginActivity.class));
        ((EditText) email.findViewById(R.id.edt_email)).setText("min@example.com");
        ((EditText) email.findViewById(R.id.edt_pwd)).setText("secret2");
        email.findViewById(R.id.ll_login).performClick();
        assertEquals("561", started(email, MainActivity.class).getStringExtra("INTENT_PARA_SHOP_ID"));
    }

    /** A failed or malformed sign-in and a start offline each say so, and OK tries again; leaving opens nothing. */
    @Test
    public void splashFailuresAreToldAndRetried() {
        shadowOf(app).grantPermissions(LOCATION);
        PrefsHelper.putObject(app, AppConfig.defaultUserName, profile("aye@example.com"));
        // setup runs create, start and resume; destroying the splash and then waiting two seconds
        // shows that a splash the user left starts nothing later.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        left.pause().stop().destroy();
        settle(2000);
        assertNull(next(left.get()));

        failRequests();
        Activity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
        // The notice's neutral button retries: the first retry meets malformed replies and shows
        // the same notice again, and the second reaches the server and goes on to Main.
        AlertDialog notice = awaitDialog(app.getString(R.string.connection_error));
        malformedReplies();
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        notice = awaitDialog(app.getString(R.string.connection_error));
        AppConfig.apiBaseUrl = server.baseUrl() + "/api";
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        started(splash, MainActivity.class);

        // Starting offline is checked on its own and gives the same connection_error notice.
        offline();
        start(SplashActivity.class, new Intent(app, SplashActivity.class));
        awaitDialog(app.getString(R.string.connection_error));
    }

    private static Profile profile(String email) {
        // Only the email is filled in; the tests tell profiles apart by it.
        Profile profile = new Profile();
        profile.setEmail(email);
        return profile;
    }

    /** Waits for the notice with this message and presses its button. */
    private static void answer(String message) {
        // Waits for the notice with this message, then clicks its neutral button.
        awaitDialog(message).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }
}
