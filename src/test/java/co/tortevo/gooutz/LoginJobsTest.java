/*
 * Drives LoginActivity and the screens it opens, checking the intents each step starts, the
 * dialogs and toasts it shows, and the profile left in preferences. openLogin gives every test a
 * fresh Login screen with no current Facebook access token, and some tests replace that screen
 * with one built from a different intent. The Facebook and Google sign-ins are acted out by
 * answering, with a made-up result intent, the request intent Login launched. Failure paths run
 * first, after failRequests or malformedReplies. AppConfig.apiBaseUrl is then pointed back at the
 * test server's /api, so the same screen can reach its success path.
 */
package co.tortevo.gooutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.goka.kenburnsview.KenBurnsView;
import com.goka.kenburnsview.a_2;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import co.tortevo.gooutz.model.ImageResources;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

/** E-mail login, register, forgot password, Facebook, Google, welcome slideshow. */
public class LoginJobsTest extends AppTest {
    private Application app;
    /**
     * Reassigned by registerRefusesATakenEmailThenOpensMain, so helpers such as facebook(),
     * google() and emailLogin() always act on the Login that is current for the test.
     */
    private LoginActivity login;

    @Before
    public void openLogin() {
        // Clears any token a previous test left behind, so each Login starts signed out of
        // Facebook.
        AccessToken.setCurrentAccessToken(null);
        app = RuntimeEnvironment.getApplication();
        login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
    }

    @Test
    public void emailLoginRefusesAWrongPasswordThenOpensMain() {
        EmailLoginActivity email = emailLogin();
        fill(email, R.id.edt_email, "aye@example.com");
        fill(email, R.id.edt_pwd, "secret9");
        email.findViewById(R.id.ll_login).performClick();
        // The first password is refused with the username_check dialog. Pressing its OK button
        // clears the way for the second attempt.
        awaitDialog(app.getString(R.string.username_check)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fill(email, R.id.edt_pwd, "secret1");
        email.findViewById(R.id.ll_login).performClick();
        // The email screen itself must start Main; the extras mark a normal login and carry the
        // profile.
        Intent main = started(email, MainActivity.class);
        assertEquals(1, main.getIntExtra("INTENT_PARA_NORMAL_LOGIN", 0));
        assertEquals("Aye Aye", ((Profile) main.getSerializableExtra("INTENT_PARA_USER_OBJ")).getName());
        // The user must also be persisted, read back by stored() from AppConfig.defaultUserName.
        Profile saved = stored();
        assertEquals("aye@example.com", saved.getEmail());
        assertEquals("1", saved.getUserId());
        // Login underneath must finish as well, not only the email screen.
        assertTrue(email.isFinishing() && login.isFinishing());
    }

    /** An invalid e-mail, an empty or short password are marked on the field and nothing is sent. */
    @Test
    public void emailLoginChecksItsFields() {
        EmailLoginActivity email = emailLogin();
        // Each row holds the e-mail, the password, which field must carry the error, and the
        // expected error text; the five-character password is the short case.
        String[][] cases = {
                {"aye@example", "secret1", "edt_email", app.getString(R.string.invalid_email)},
                {"", "secret1", "edt_email", app.getString(R.string.invalid_email)},
                {"aye@example.com", "", "edt_pwd", app.getString(R.string.required)},
                {"aye@example.com", "12345", "edt_pwd", app.getString(R.string.noti_pwd)}};
        for (String[] c : cases) {
            // fill clears the old error first, so an error left by the previous row cannot pass
            // this row's check.
            EditText mail = fill(email, R.id.edt_email, c[0]), pwd = fill(email, R.id.edt_pwd, c[1]);
            email.findViewById(R.id.ll_login).performClick();
            EditText marked = c[2].equals("edt_email") ? mail : pwd;
            assertEquals(c[0] + "/" + c[1], c[3], String.valueOf(marked.getError()));
            // Gives any request time to answer before asserting that no dialog and no new screen
            // appeared.
            settle(300);
            assertNull(c[0] + "/" + c[1], ShadowAlertDialog.getLatestAlertDialog());
            assertNull(next(email));
        }
    }

    /** Opened with a link's shop id, as Splash opens Login, so Main gets that shop. */
    @Test
    public void registerRefusesATakenEmailThenOpensMain() {
        // Replaces the Login from openLogin with one carrying shop id 561, which Main must receive
        // as INTENT_PARA_SHOP_ID.
        login = start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra(ShopsDetailActivity.shopIdExtraKey, "561"));
        login.findViewById(R.id.ll_create_acc).performClick();
        // Register is started from the exact intent Login launched.
        Activity register = start(RegisterActivity.class, started(login, RegisterActivity.class));
        fill(register, R.id.edt_name, "Su Su");
        fill(register, R.id.edt_email, "min@example.com");
        fill(register, R.id.edt_pwd, "sesame7");
        register.findViewById(R.id.ll_register).performClick();
        // This message is a literal string here, not a resource.
        awaitDialog("This e-mail is already registered.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the e-mail changes; name and password stay as filled before.
        fill(register, R.id.edt_email, "susu@example.com");
        register.findViewById(R.id.ll_register).performClick();
        Intent main = started(register, MainActivity.class);
        assertEquals(1, main.getIntExtra("INTENT_PARA_NORMAL_LOGIN", 0));
        assertEquals("561", main.getStringExtra("INTENT_PARA_SHOP_ID"));
        assertEquals("Su Su", stored().getName());
        assertEquals("susu@example.com", stored().getEmail());
        // The new user id is not a fixed value, so only its presence is checked.
        assertNotNull(stored().getUserId());
        assertTrue(register.isFinishing() && login.isFinishing());
    }

    @Test
    public void forgotPasswordTellsUnknownFromRegisteredEmail() {
        EmailLoginActivity email = emailLogin();
        email.findViewById(R.id.tv_forgotPwd).performClick();
        Activity forgot = start(ForgotPwdActivity.class, started(email, ForgotPwdActivity.class));
        // An unregistered address is used for all three sends below.
        fill(forgot, R.id.edt_sub, "nobody@example.com");
        // The same send must show connection_error both after failRequests and after
        // malformedReplies.
        failRequests();
        forgot.findViewById(R.id.ll_send).performClick();
        told(app.getString(R.string.connection_error));
        malformedReplies();
        forgot.findViewById(R.id.ll_send).performClick();
        told(app.getString(R.string.connection_error));
        // Back on the test server, the unknown address now gets the not_register dialog.
        AppConfig.apiBaseUrl = server.baseUrl() + "/api";
        forgot.findViewById(R.id.ll_send).performClick();
        awaitDialog(app.getString(R.string.not_register)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        fill(forgot, R.id.edt_sub, "min@example.com");
        forgot.findViewById(R.id.ll_send).performClick();
        awaitDialog(app.getString(R.string.thank_you_forgot)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Pressing the thank-you dialog's button must finish the forgot screen.
        assertTrue(waitFor(forgot::isFinishing));
    }

    @Test
    public void facebookLoginOpensMainWithThePhoto() {
        facebook();
        Intent main = started(login, MainActivity.class);
        // A Facebook login is marked with INTENT_PARA_FB_LOGIN instead of the normal-login extra.
        assertEquals(1, main.getIntExtra("INTENT_PARA_FB_LOGIN", 0));
        Profile user = (Profile) main.getSerializableExtra("INTENT_PARA_USER_OBJ");
        assertEquals("Thida Win", user.getName());
        assertEquals("https://graph.example.com/fb777.jpg", user.getPhotoUrl());
        // The Facebook user id passed by facebook() is stored as fbId.
        assertEquals("fb777", stored().getFbId());
        assertEquals("thida@example.com", stored().getEmail());
        assertNotNull(stored().getUserId());
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLoginOpensMain() {
        google("g-id-token");
        Intent main = started(login, MainActivity.class);
        // Google sign-in uses the same INTENT_PARA_FB_LOGIN extra, and its account id is also
        // stored as fbId.
        assertEquals(1, main.getIntExtra("INTENT_PARA_FB_LOGIN", 0));
        Profile user = (Profile) main.getSerializableExtra("INTENT_PARA_USER_OBJ");
        assertEquals("Mya Mya", user.getName());
        assertEquals("https://photos.example.com/g42.jpg", user.getPhotoUrl());
        assertEquals("g42", stored().getFbId());
        assertNotNull(stored().getUserId());
    }

    /** Failed or malformed answers and a refused Google credential close the loading dialog and say so. */
    @Test
    public void failedSignInsAreToldAndReleaseTheScreen() {
        String cannot = app.getString(R.string.cannot_login);
        // Both providers are tried once per failure mode; told() also checks that no loading
        // dialog is left.
        failRequests();
        facebook();
        told(cannot);
        google("g-id-token");
        told(cannot);
        malformedReplies();
        facebook();
        told(cannot);
        google("g-id-token");
        told(cannot);
        AppConfig.apiBaseUrl = server.baseUrl() + "/api";
        facebook();
        AccessToken.setCurrentAccessToken(null); // the Graph request for the picture then gets no answer
        told(cannot);
        // A null id token stands for the refused credential: the test expects a toast, not a
        // dialog.
        google(null);
        assertTrue(waitFor(() -> "Authentication failed.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(loading());
    }

    /** Once destroyed, Login is no longer held for the screens that finish it. */
    @Test
    public void destroyedLoginIsLetGo() {
        // Built with its own controller instead of start() so the test can pause, stop and destroy
        // it.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
        c.get().findViewById(R.id.ll_login_acc).performClick();
        // Opening the e-mail screen publishes this Login in the static currentActivity.
        assertSame(c.get(), LoginActivity.currentActivity);
        c.pause().stop().destroy();
        // Destroy must clear that static reference.
        assertNull(LoginActivity.currentActivity);
    }

    /** Finger swipes left to pages 1 and 2, right back to 1 and 0, then right again wrapping to 3. */
    @Test
    public void welcomePagesChangeTextAndBackground() {
        TextView title = login.findViewById(R.id.tv_title), quote = login.findViewById(R.id.tv_quote);
        KenBurnsView background = login.findViewById(R.id.ken_burns_view);
        // The first child of view_pager_frame is driven through its fake-drag calls.
        a_2 pager = (a_2) ((FrameLayout) login.findViewById(R.id.view_pager_frame)).getChildAt(0);
        // A pager with no width would make every drag step zero, so the test waits for layout.
        assertTrue(waitFor(() -> pager.getChildCount() > 0 && pager.getWidth() > 0));
        int[] titles = {R.string.title0, R.string.title1, R.string.title2, R.string.title3};
        int[] quotes = {R.string.quote0, R.string.quote1, R.string.quote2, R.string.quote3};
        // Expected page after each swipe. For 0 then 3, (0+1)%4 is 1, not 3, so the step is +0.1
        // of the width, a rightward drag that wraps to the last page.
        int[] pages = {0, 1, 2, 1, 0, 3};
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) {
                // The finger moves left to reach the next page, right to reach the one before.
                float step = (pages[i] == (pages[i - 1] + 1) % 4 ? -0.1f : 0.1f) * pager.getWidth();
                pager.beginFakeDrag();
                // Six moves of a tenth of the width each drag 0.6 of a page, with 20 ms of looper
                // time between moves.
                for (int move = 0; move < 6; move++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    pager.fakeDragBy(step);
                }
                pager.endFakeDrag();
                // Robolectric draws no frames, so the scroll is stepped to rest as each frame's draw would.
                for (int frame = 0; frame < 60; frame++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    pager.computeScroll();
                }
                // Lets the page-change callbacks update the texts and background before checking.
                settle(100);
            }
            String page = "page " + pages[i];
            assertEquals(page, app.getString(titles[pages[i]]), title.getText().toString());
            assertEquals(page, app.getString(quotes[pages[i]]), quote.getText().toString());
            // welcomeBackgrounds is indexed by the same page number, compared with the resource
            // the drawable was created from.
            assertEquals(page, (int) ImageResources.welcomeBackgrounds[pages[i]],
                    shadowOf(background.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Clicks the Facebook button and checks that it launched the login action. It then answers
     * that request with RESULT_OK, a token, user id, e-mail, first and last name and picture URL.
     */
    private void facebook() {
        login.findViewById(R.id.login_button).performClick();
        Intent request = next(login);
        assertEquals(LoginButton.ACTION_LOGIN, request.getAction());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(CallbackManager.EXTRA_TOKEN, "fb-token").putExtra(CallbackManager.EXTRA_USER_ID, "fb777")
                .putExtra(CallbackManager.EXTRA_EMAIL, "thida@example.com").putExtra(CallbackManager.EXTRA_FIRST_NAME, "Thida")
                .putExtra(CallbackManager.EXTRA_LAST_NAME, "Win").putExtra(CallbackManager.EXTRA_PICTURE_URL, "https://graph.example.com/fb777.jpg"));
    }

    /**
     * idToken may be null, which failedSignInsAreToldAndReleaseTheScreen uses for the refused
     * credential.
     */
    private void google(String idToken) {
        login.findViewById(R.id.google_sign_in_button).performClick();
        Intent request = next(login);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.getAction());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, "g42").putExtra(GoogleSignInAccount.EXTRA_EMAIL, "mya@example.com")
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Mya Mya").putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, idToken)
                .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, "https://photos.example.com/g42.jpg"));
    }

    /** Waits for the notice with this message, with no loading dialog left, and presses OK. */
    private static void told(String message) {
        AlertDialog notice = awaitDialog(message);
        assertFalse(message, loading());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the e-mail login from Login and starts it from the intent Login launched.
     */
    private EmailLoginActivity emailLogin() {
        login.findViewById(R.id.ll_login_acc).performClick();
        return start(EmailLoginActivity.class, started(login, EmailLoginActivity.class));
    }

    /**
     * Whatever profile is stored under AppConfig.defaultUserName, read back as a Profile.
     */
    private Profile stored() {
        return (Profile) PrefsHelper.getObject(app, AppConfig.defaultUserName, Profile.class);
    }

    /**
     * Clears the field's error before setting text, so a leftover error is not mistaken for a new
     * one. Returns the field so callers can check getError.
     */
    private static EditText fill(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setError(null);
        field.setText(text);
        return field;
    }
}
