/*
 * Tests the account area against the in-process test server: purchase history leading back to a
 * receipt, the links and logout on the account screen, the language toggle that restarts the app
 * from the splash screen, and sending the contact and suggestion forms, including a failed send.
 * Before each test a profile is stored under the signed-in user key, so every screen opens as a
 * signed-in user. Robolectric does not start launched activities by itself, so tests read the
 * recorded intent with next and start it themselves.
 */
package co.tortevo.gooutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

/** Purchase history, the account screen, and contact and suggestion. */
public class AccountJobsTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        Profile p = new Profile();
        p.setName("Aye Aye");
        p.setEmail("aye@example.com");
        p.setUserId("1");
        // Stored under the same key that the logout test later expects to be cleared.
        PrefsHelper.putObject(app, AppConfig.defaultUserName, p);
    }

    private AccountActivity account() {
        return start(AccountActivity.class, new Intent(app, AccountActivity.class));
    }

    /** Clicks the view and starts the activity that the click opened. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> cls) {
        from.findViewById(viewId).performClick();
        Intent i = next(from);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }


    /** Waits for the latest dialog that is not a progress dialog. */
    private static AlertDialog dialog() {
        // Sending shows a loading dialog, which is itself an AlertDialog subclass and would
        // otherwise be returned as the latest alert.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Without idling, the button's handler would not yet have run when the next assertion
        // checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseHistoryRowOpensItsReceipt() {
        server.setPaymentsPaid(true);
        PurchaseActivity buy = start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class)
                .putExtra(PurchaseActivity.SHOP_ID_EXTRA, "104").putExtra(PurchaseActivity.SHOP_NAME_EXTRA, "Riverside Grill")
                .putExtra(PurchaseActivity.SHOP_PRICE_EXTRA, "12000").putExtra(PurchaseActivity.SHOP_AMOUNT_EXTRA, "2"));
        buy.findViewById(R.id.ll_make_payment).performClick();
        Intent[] receipt = new Intent[1];
        // The receipt opens only after the payment request answers, so the test waits for the
        // started intent instead of reading it at once.
        assertTrue(waitFor(() -> (receipt[0] = next(buy)) != null));
        String token = receipt[0].getStringExtra(ReceiptActivity.TOKEN_EXTRA);

        PurchasedListActivity list = open(account(), R.id.rl_purchase_history, PurchasedListActivity.class);
        ListView lv = list.findViewById(R.id.listView);
        // Both counts are checked because the adapter may hold the row before the list has laid
        // out a child view to read texts from.
        assertTrue(waitFor(() -> lv.getCount() == 1 && lv.getChildCount() == 1));
        String row = texts(lv.getChildAt(0)).toString();
        // Price 12000 times amount 2 gives 24000, shown grouped as 24,000.
        assertTrue(row, row.contains("Riverside Grill") && row.contains("PURCHASED") && row.contains("24,000"));

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent i = next(list);
        assertEquals(ReceiptActivity.class.getName(), i.getComponent().getClassName());
        ReceiptActivity r = start(ReceiptActivity.class, i);
        // The receipt opened from history must show the same token as the one issued at purchase.
        assertEquals(token, text(r, R.id.tv_token));
        assertEquals("Riverside Grill", text(r, R.id.title));
        assertEquals("3 Strand Rd, Kyauktada, Yangon", text(r, R.id.address));
        assertEquals("18:00 - 20:00", text(r, R.id.tv_collection_time));
        assertTrue(text(r, R.id.total_amount).contains("24,000"));
    }

    @Test
    public void accountScreenLinksAndLogout() {
        AccountActivity a = account();
        assertEquals("Logged in as aye@example.com", text(a, R.id.login_as));
        assertTrue(text(open(a, R.id.rl_about, AboutActivity.class), R.id.tv_version).matches("Version \\S+"));
        for (int id : new int[]{R.id.rl_contact, R.id.rl_suggestion}) {
            a.findViewById(id).performClick();
            Intent i = next(a);
            assertEquals(id == R.id.rl_contact ? ContactActivity.class.getName() : SuggestActivity.class.getName(),
                    i.getComponent().getClassName());
            // CLEAR_TOP is expected on both form intents, so an instance already in the task is
            // brought back by closing the screens above it.
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        a.findViewById(R.id.rl_post_shop).performClick();
        Intent mail = next(a);
        // Adding a shop goes through the device's mail app with a prefilled address, not through a
        // screen of this app.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:shops@gooutz.example.com", mail.getDataString());

        a.findViewById(R.id.rl_logout).performClick();
        // Logout asks for confirmation first; the positive button signs out.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(PrefsHelper.getObject(app, AppConfig.defaultUserName, Profile.class));
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void changeLanguageTogglesAndRestartsFromSplash() {
        // Nothing stored (or "MM" from the language screen): English; English: Myanmar.
        for (String[] c : new String[][]{{"", "EN", "en"}, {"EN", "MY", "my"}, {"MM", "EN", "en"}}) {
            PrefsHelper.putString(app, "PREFER_LANG", c[0]);
            AccountActivity a = account();
            a.findViewById(R.id.rl_change_lang).performClick();
            assertEquals(c[1], PrefsHelper.getString(app, "PREFER_LANG", ""));
            assertEquals(c[2], app.getResources().getConfiguration().getLocales().get(0).getLanguage());
            // The new language is expected to take effect through a restart from the splash
            // screen, with the account screen finishing.
            assertEquals(SplashActivity.class.getName(), next(a).getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
        // Resets the JVM default locale, which the switch can change, so it does not carry into
        // later tests.
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void contactAndSuggestionAreSentAndThanked() {
        AccountActivity a = account();
        String[][] forms = {{"Contact us", "Thank you! We will get back to you soon."},
                {"Suggestion", "Thank you for your suggestion!"}};
        for (int n = 0; n < 2; n++) {
            Activity form = n == 0 ? open(a, R.id.rl_contact, ContactActivity.class)
                    : open(a, R.id.rl_suggestion, SuggestActivity.class);
            // Both forms are filled and sent the same way and differ only in title and thank-you
            // text, so one loop checks both.
            assertEquals(forms[n][0], text(form, R.id.tv_title));
            ((EditText) form.findViewById(R.id.edt_sub)).setText("Opening hours");
            ((EditText) form.findViewById(R.id.edt_msg)).setText("Please show the opening hours.");
            if (n == 0) {
                // Points the API at a path the server answers with 404, so the first contact send
                // fails.
                failRequests();
                form.findViewById(R.id.ll_send).performClick();
                AlertDialog failed = dialog();
                assertEquals(app.getString(R.string.connection_error), shadowOf(failed).getMessage().toString());
                // The loading dialog must be gone once the error shows.
                assertFalse(loading());
                press(failed, DialogInterface.BUTTON_POSITIVE);
                // Restores the base URL that pointAtServer set, so the retry reaches the working
                // API.
                AppConfig.apiBaseUrl = server.baseUrl() + "/api";
            }
            form.findViewById(R.id.ll_send).performClick();
            AlertDialog thanks = dialog();
            assertEquals(forms[n][1], shadowOf(thanks).getMessage().toString());
            // Dismissing the thank-you dialog closes the form.
            press(thanks, DialogInterface.BUTTON_NEUTRAL);
            assertTrue(form.isFinishing());
        }
    }
}
