/*
 * Checks the four QR mask penalty rules and the mask-bit conditions of c.d.i.o.c.MaskUtil by
 * calling its package-private static methods through reflection on small hand-built matrices. It
 * then checks the rules behind several screens: Utils' number and age formatting, the comment age
 * in CommentsAdapter, PrefsHelper round trips, paged purchase history, and the required fields of
 * the contact and suggest forms. Matrices are written as strings of digits so each expected
 * penalty can be counted by eye.
 */
package co.tortevo.gooutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import c.d.i.o.c.ByteMatrix;
import co.tortevo.gooutz.adapter.CommentsAdapter;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.model.Venue;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

/** The QR mask rules of c.d.i.o.c.MaskUtil, and the rules that the list, account and contact screens rest on. */
public class RulesTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Calls the package-private MaskUtil method of that name and parameter types. */
    private static Object qr(String name, Class<?>[] types, Object... args) throws Exception {
        // Looks the method up by exact name and parameter types on the class loaded by name, since
        // it cannot be called from this package directly.
        Method m = Class.forName("c.d.i.o.c.MaskUtil").getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so tests can catch ArithmeticException or
            // IllegalArgumentException as the method threw them.
            throw (Exception) e.getCause();
        }
    }

    private static int penalty(String rule, ByteMatrix m) throws Exception {
        // Each rule takes one matrix and returns its score as an Integer, unboxed here.
        return (Integer) qr(rule, new Class<?>[]{ByteMatrix.class}, m);
    }

    /** A matrix from rows of '0'/'1' characters (any other digit stored as is). */
    private static ByteMatrix matrix(String... rows) {
        // The width comes from the first row and the height from the row count, so every row
        // should be as long as the first.
        ByteMatrix m = new ByteMatrix(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // Subtracting '0' turns each character into its digit, so "1" stores 1 and "2"
                // stores 2.
                m.set(x, y, rows[y].charAt(x) - '0');
            }
        }
        return m;
    }

    @Test
    public void qrRule1RunsOfFiveOrMore() throws Exception {
        // Rows and columns of a non-square matrix: a row run of 7 costs 5, a run of 4 nothing.
        assertEquals(5, penalty("applyMaskPenaltyRule1", matrix("1111111", "0101010")));
        // The break leaves runs of 4, 1 and 2, none long enough to score.
        assertEquals(0, penalty("applyMaskPenaltyRule1", matrix("1111011", "0101010")));
        // A run of 5 at the end of a line is scored too; columns are scanned as well.
        assertEquals(3, penalty("applyMaskPenaltyRule1", matrix("01", "10", "10", "10", "10", "11")));
        // Two runs in one row (5 and 6) and every column of a 6-tall block of one colour.
        assertEquals(3 + 4, penalty("applyMaskPenaltyRule1", matrix("00000111111")));
        // A run of n cells, with n at least 5, costs 3 + (n - 5). Each six-tall column costs 4,
        // and the two-long rows cost nothing, so the total is 2 * 4.
        assertEquals(2 * 4, penalty("applyMaskPenaltyRule1", matrix("00", "00", "00", "00", "00", "00")));
    }

    @Test
    public void qrRule2BlocksOfTwoByTwo() throws Exception {
        // A 3x3 block of one colour holds four overlapping 2x2 squares, each costing 3.
        assertEquals(4 * 3, penalty("applyMaskPenaltyRule2", matrix("000", "000", "000")));
        assertEquals(0, penalty("applyMaskPenaltyRule2", matrix("010", "101", "010")));
        // Blocks are found anywhere in a wide matrix, not only where row and column indexes match.
        assertEquals(3, penalty("applyMaskPenaltyRule2", matrix("01011", "10111")));
    }

    @Test
    public void qrRule3FinderLikePatterns() throws Exception {
        // 1:1:3:1:1 with four light cells before it, in a row and in a column: 40 each.
        assertEquals(40, penalty("applyMaskPenaltyRule3", matrix("00001011101")));
        // The same pattern read down a one-wide column.
        assertEquals(40, penalty("applyMaskPenaltyRule3", matrix("0", "0", "0", "0", "1", "0", "1", "1", "1", "0", "1")));
        // Dark cells on both sides: no penalty; light after it is enough.
        assertEquals(0, penalty("applyMaskPenaltyRule3", matrix("111110111011111")));
        // Four light cells follow the pattern, so it scores even with dark cells before it.
        assertEquals(40, penalty("applyMaskPenaltyRule3", matrix("111110111010000")));
        // At the row start the window before is empty and counts as light; only 1 counts as dark.
        assertEquals(40, penalty("applyMaskPenaltyRule3", matrix("1011101")));
        // Cells holding 2 are not 1, so they count as light before the pattern.
        assertEquals(40, penalty("applyMaskPenaltyRule3", matrix("22221011101")));
        // Too short for the probe.
        assertEquals(0, penalty("applyMaskPenaltyRule3", matrix("101110")));
    }

    @Test
    public void qrRule4DarkBalance() throws Exception {
        // 250 dark cells out of 441.
        ByteMatrix m = new ByteMatrix(21, 21);
        for (int i = 0; i < 250; i++) {
            // Fills cells in row order: i % 21 is the column and i / 21 the row. That makes 11
            // full rows (231 cells) plus 19 cells of the twelfth row dark.
            m.set(i % 21, i / 21, 1);
        }
        // The expected scores fit 10 points per whole 5% step away from half dark. 250/441 is
        // about 56.7%, one step, so 10. 4 of 4 is 100%, ten steps, so 100. 15 of 25 is 60%, two
        // steps, so 20.
        assertEquals(10, penalty("applyMaskPenaltyRule4", m));
        assertEquals(0, penalty("applyMaskPenaltyRule4", matrix("10")));
        assertEquals(100, penalty("applyMaskPenaltyRule4", matrix("11", "11")));
        assertEquals(20, penalty("applyMaskPenaltyRule4", matrix("11111", "11111", "11111", "00000", "00000")));
        try {
            penalty("applyMaskPenaltyRule4", new ByteMatrix(0, 0));
            fail("an empty matrix divides by zero");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void qrMaskBits() throws Exception {
        // Parameters are the mask number, then x (column), then y (row).
        Class<?>[] types = {int.class, int.class, int.class};
        // Mask 0 at x=1, y=2: 1 + 2 is odd, so the bit is false.
        assertEquals(false, qr("getDataMaskBit", types, 0, 1, 2));
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                // ISO 18004 mask conditions, i = row (y), j = column (x).
                int p = x * y;
                boolean[] spec = {(x + y) % 2 == 0, y % 2 == 0, x % 3 == 0, (x + y) % 3 == 0,
                        (y / 2 + x / 3) % 2 == 0, p % 2 + p % 3 == 0, (p % 2 + p % 3) % 2 == 0,
                        (p % 3 + (x + y) % 2) % 2 == 0};
                // Each spec entry is the condition for the mask of that index, checked on every
                // cell of a 12x12 grid.
                for (int mask = 0; mask < 8; mask++) {
                    assertEquals("mask " + mask + " at " + x + "," + y, spec[mask], qr("getDataMaskBit", types, mask, x, y));
                }
            }
        }
        // Mask numbers outside 0..7 must be refused with IllegalArgumentException.
        for (int bad : new int[]{-1, 8}) {
            try {
                qr("getDataMaskBit", types, bad, 0, 0);
                fail("mask " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void formatCountAndTimeAgo() {
        Locale before = Locale.getDefault();
        try {
            // Even with Burmese ("my") as the default locale, the output must use ASCII digits and
            // a comma. The old default is restored in finally so later tests are unaffected.
            Locale.setDefault(new Locale("my"));
            assertEquals("12,345", Utils.formatCount("12345"));
        } finally {
            Locale.setDefault(before);
        }
        // Surrounding spaces are trimmed, and the trailing zero of the fraction is dropped
        // (24000.50 gives 24,000.5). Text that is not a number comes back unchanged, and null
        // stays null.
        assertEquals("1,000,000", Utils.formatCount(" 1000000 "));
        assertEquals("999", Utils.formatCount("999"));
        assertEquals("24,000.5", Utils.formatCount("24000.50"));
        assertEquals("abc", Utils.formatCount("abc"));
        assertEquals("", Utils.formatCount(""));
        assertNull(Utils.formatCount(null));

        long now = System.currentTimeMillis(), min = 60000;
        // Under a minute reads as just now. Then come minutes up to 59, hours up to 23, and days
        // after that. A time in the future gives null.
        assertEquals("just now", Utils.timeAgo(now - 30000));
        assertEquals("1 minute ago", Utils.timeAgo(now - min));
        assertEquals("59 minutes ago", Utils.timeAgo(now - 59 * min));
        assertEquals("1 hour ago", Utils.timeAgo(now - 60 * min));
        // One minute short of 24 hours still reads as 23 hours.
        assertEquals("23 hours ago", Utils.timeAgo(now - 24 * 60 * min + min));
        assertEquals("1 day ago", Utils.timeAgo(now - 24 * 60 * min));
        assertEquals("3 days ago", Utils.timeAgo(now - 3 * 24 * 60 * min));
        assertNull(Utils.timeAgo(now + 10 * min));
    }

    @Test
    public void commentAgeReadsTheServersTwentyFourHourTime() {
        // Posted at noon UTC within the last day ("created" as the server sends it).
        ZonedDateTime noon = ZonedDateTime.now(ZoneOffset.UTC).withHour(12).withMinute(0).withSecond(0).withNano(0);
        // If noon UTC has not come yet today, yesterday's noon is used, so the time is always in
        // the past and within the last day.
        if (noon.isAfter(ZonedDateTime.now(ZoneOffset.UTC))) noon = noon.minusDays(1);
        Venue v = new Venue();
        v.setUserName("Ko Min");
        v.setUserId("2");
        v.setCreated(noon.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        Activity a = Robolectric.setupActivity(Activity.class);
        // The adapter gets a fresh profile with no user id. The row's date text must equal
        // Utils.timeAgo of the same instant, so the created string, hour 12 in 24-hour form, must
        // be read as that UTC time.
        View row = new CommentsAdapter(a, List.of(v), new Profile()).getView(0, null, new ListView(a));
        assertEquals(Utils.timeAgo(noon.toInstant().toEpochMilli()), ((TextView) row.findViewById(R.id.info_datetime)).getText().toString());
    }

    @Test
    public void prefsRoundTrips() throws Exception {
        Profile p = new Profile();
        p.setName("Aye Aye");
        p.setEmail("aye@example.com");
        p.setUserId("1");
        PrefsHelper.putObject(app, AppConfig.defaultUserName, p);
        Profile back = (Profile) PrefsHelper.getObject(app, AppConfig.defaultUserName, Profile.class);
        assertEquals(Arrays.asList("Aye Aye", "aye@example.com", "1"),
                Arrays.asList(back.getName(), back.getEmail(), back.getUserId()));
        // Reading the stored profile back as a Shop gives null rather than a Shop.
        assertNull(PrefsHelper.getObject(app, AppConfig.defaultUserName, Shop.class));
        // Storing null clears the entry, so the next read gives null.
        PrefsHelper.putObject(app, AppConfig.defaultUserName, null);
        assertNull(PrefsHelper.getObject(app, AppConfig.defaultUserName, Profile.class));

        // A list key never set reads as an empty list, and so does a list stored as null.
        assertTrue(PrefsHelper.getShopList(app, "SHOPS").isEmpty());
        Shop a = Shop.fromJson(new JSONObject().put("id", "102").put("name", "Teak House Cafe"));
        Shop b = Shop.fromJson(new JSONObject().put("id", "104").put("name", "Riverside Grill"));
        PrefsHelper.putShopList(app, "SHOPS", Arrays.asList(a, b));
        assertEquals("Teak House Cafe", PrefsHelper.getShopList(app, "SHOPS").get(0).getName());
        assertEquals("104", PrefsHelper.getShopList(app, "SHOPS").get(1).getId());
        PrefsHelper.putShopList(app, "SHOPS", null);
        assertTrue(PrefsHelper.getShopList(app, "SHOPS").isEmpty());

        // getString returns the given default while the key is unset.
        assertEquals("", PrefsHelper.getString(app, "PREFER_LANG", ""));
        PrefsHelper.putString(app, "PREFER_LANG", "EN");
        assertEquals("EN", PrefsHelper.getString(app, "PREFER_LANG", ""));
    }

    @Test
    public void purchaseHistoryLoadsNextPageAtTheEnd() {
        Profile p = new Profile();
        p.setEmail("min@example.com");
        p.setUserId("2");
        PrefsHelper.putObject(app, AppConfig.defaultUserName, p);
        // Payments are paid, so each tap makes an order.
        server.setPaymentsPaid(true);
        PurchaseActivity buy = start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class)
                .putExtra(PurchaseActivity.SHOP_ID_EXTRA, "110").putExtra(PurchaseActivity.SHOP_PRICE_EXTRA, "4000")
                .putExtra(PurchaseActivity.SHOP_AMOUNT_EXTRA, "1"));
        // Eleven purchases, one more than the ten rows the first page is expected to show, so a
        // second page of one row is needed.
        for (int i = 0; i < 11; i++) {
            buy.findViewById(R.id.ll_make_payment).performClick();
            // Each tap waits for its receipt intent before the next tap.
            assertTrue(waitFor(() -> next(buy) != null));
        }
        PurchasedListActivity list = start(PurchasedListActivity.class, new Intent(app, PurchasedListActivity.class));
        ListView lv = list.findViewById(R.id.listView);
        // rows subtracts footer views, so a loading footer is not counted as a row.
        assertTrue(waitFor(() -> rows(lv) == 10));
        settle(500);
        assertEquals(10, rows(lv));
        failRequests(); // page 2 fails first, and is asked for again at the next stop at the end
        lv.smoothScrollToPosition(lv.getCount() - 1);
        awaitDialog("Could not connect. Please try again.");
        // Points requests back at the test server so the retry succeeds.
        AppConfig.apiBaseUrl = server.baseUrl() + "/api";
        // Scrolls away and back, so the list reaches its end again and asks for page 2 once more.
        lv.smoothScrollToPosition(0);
        settle(500);
        lv.smoothScrollToPosition(lv.getCount() - 1);
        assertTrue(waitFor(() -> rows(lv) == 11));
        // Page 2 was the last one: a further scroll to the end loads nothing more.
        lv.smoothScrollToPosition(0);
        settle(500);
        lv.smoothScrollToPosition(lv.getCount() - 1);
        settle(1500);
        assertEquals(11, rows(lv));
    }

    private static int rows(ListView lv) {
        // getCount includes footer views, so they are taken off.
        return lv.getCount() - lv.getFooterViewsCount();
    }

    @Test
    public void contactAndSuggestRequireBothFields() {
        Profile p = new Profile();
        p.setUserId("1");
        PrefsHelper.putObject(app, AppConfig.defaultUserName, p);
        // Both forms follow the same rules and go through one loop.
        for (Class<? extends Activity> form : Arrays.asList(ContactActivity.class, SuggestActivity.class)) {
            Activity a = start(form, new Intent(app, form));
            EditText sub = a.findViewById(R.id.edt_sub), msg = a.findViewById(R.id.edt_msg);
            // An empty send marks only the subject as required. With a subject filled in, the next
            // send marks the message.
            a.findViewById(R.id.ll_send).performClick();
            assertEquals("Required", String.valueOf(sub.getError()));
            assertNull(msg.getError());
            sub.setText("Opening hours");
            a.findViewById(R.id.ll_send).performClick();
            assertEquals("Required", String.valueOf(msg.getError()));
            settle(300);
            // No alert dialog may show while a field is missing; the form's name is the failure
            // message, so a failure names the screen that showed one.
            assertNull(form.getSimpleName(), ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
