/*
 * Opens MainActivity as a login would, with the category labels and a profile already in
 * preferences and optionally a last known device location. It then checks the shop list paging,
 * the nearby radius tiles, promotions, the notice popup, the forced update, the rate dialog and
 * Shop.fromJson parsing. The Geo shadow replaces Geocoder so every address lookup returns the list
 * a test set, and noAddress empties that list before each test. MapJobsTest reuses the static
 * helpers openMain, header, nearby and Geo. Failure cases point AppConfig.apiBaseUrl away and then
 * back at the test server's /api, or start a second ApiServer.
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
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.standin.ApiServer;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

/** The jobs on MainActivity, and the rules of nearby radius tiles and Shop.fromJson. */
@Config(shadows = MainJobsTest.Geo.class)
public class MainJobsTest extends AppTest {
    /**
     * Two fixes as latitude and longitude. Near the first the tests expect eight nearby shops,
     * near the second two.
     */
    static final double[] SULE = {16.7746, 96.1588}, INYA = {16.84, 96.15};

    /** The device's geocoder: every point resolves to the address line a test sets. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static and shared by every lookup, so answer() can replace it and noAddress() can empty
         * it between tests.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the point and max, so a moved location only gets a new address if a test
            // calls answer first.
            return found;
        }

        /**
         * One address with this line and a country. The tests expect the screens to show it as the
         * line, a space, then the country.
         */
        static void answer(String line) {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, line);
            a.setCountryName("Myanmar");
            found = Collections.singletonList(a);
        }
    }

    @Before
    public void noAddress() {
        // No address unless a test calls Geo.answer.
        Geo.found = new ArrayList<>();
    }

    /** MainActivity as a login opens it, after Splash stored the labels; fix = the device's last location. */
    static MainActivity openMain(double... fix) {
        Application app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a touch screen, so lists keep no selection
        // Only an exact pair of coordinates grants the location permissions and sets a last known
        // GPS fix; with no arguments Main has no location.
        if (fix.length == 2) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(fix[0]);
            l.setLongitude(fix[1]);
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        }
        // The labels must be in place before Main starts; the promotions test expects the cafés
        // label among a shop's texts.
        PrefsHelper.putString(app, AppConfig.barsCategoryId, "Bar • Bistro • Pub • Cocktail & Snack");
        PrefsHelper.putString(app, AppConfig.cafesCategoryId, "Café • High-Tea");
        PrefsHelper.putString(app, AppConfig.asianCategoryId, "Asian Restaurant");
        PrefsHelper.putString(app, AppConfig.westernCategoryId, "Western Restaurant");
        // Stored and also passed in the intent with INTENT_PARA_NORMAL_LOGIN 1, the same extras
        // the e-mail login sends to Main.
        Profile p = new Profile();
        p.setFirstName("Aye Aye");
        p.setLastName("aye@example.com");
        p.setUserId("1");
        PrefsHelper.putObject(app, AppConfig.defaultUserName, p);
        return start(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("INTENT_PARA_NORMAL_LOGIN", 1).putExtra("INTENT_PARA_USER_OBJ", p));
    }

    static View header(MainActivity main) {
        // The list's first header holds the nearby pager, the radius tiles, the map link and the
        // promotions pager.
        return shadowOf((ListView) main.findViewById(R.id.listView)).getHeaderViews().get(0);
    }

    static ViewPager nearby(MainActivity main) {
        return header(main).findViewById(R.id.nearby_viewpager);
    }

    /** Shop rows of a list, without header and footer. */
    static int rows(ListView list) {
        // For example, 12 items with one header and one footer give 10 shop rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Scrolls to the last row and lets the scroll come to rest; returns the footers then shown. */
    static int scrollToEnd(ListView list) {
        // Selecting the last position scrolls there. The idle state is then reported straight to
        // the list's scroll listener. The returned count is 1 when a next page is being fetched
        // and 0 when nothing was sent.
        list.setSelection(list.getCount() - 1);
        settle(300);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        return list.getFooterViewsCount();
    }

    @Test
    public void shopListPagesDetailsAndQuickView() {
        MainActivity main = openMain();
        ListView list = main.findViewById(R.id.listView);
        // The first page holds ten shops.
        assertTrue(waitFor(() -> rows(list) == 10));
        // Position 1 is the first shop, since the header sits at 0.
        list.performItemClick(null, 1, 0);
        Intent detail = next(main);
        assertEquals(ShopsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Teak House Cafe", ((Shop) detail.getSerializableExtra(ShopsDetailActivity.shopExtraKey)).getName());

        // With position 2 selected, the first visible child is that shop's row, and a long press
        // on it opens the quick view.
        list.setSelection(2);
        settle(300);
        list.getChildAt(0).performLongClick();
        Dialog quick = ShadowDialog.getLatestDialog();
        assertTrue(quick.isShowing());
        assertEquals(List.of("Colonial Bakery Cafe", "60 Bogyoke Aung San Rd, Pabedan, Yangon"), texts(quick.getWindow().getDecorView()));
        // Lifting the finger anywhere on the list must close the quick view.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(quick.isShowing());

        // One footer while the next page loads, then two more shops and no footer.
        assertEquals(1, scrollToEnd(list));
        assertTrue(waitFor(() -> rows(list) == 12 && list.getFooterViewsCount() == 0));
    }

    @Test
    public void shopListEndsTheSpinnerOnFailureAndAsksAgainForAPageNotLoaded() {
        failRequests();
        MainActivity failed = openMain();
        // Even when the request fails, the progress view must end up GONE.
        assertTrue(waitFor(() -> failed.findViewById(R.id.rl_progress).getVisibility() == View.GONE));
        AppConfig.apiBaseUrl = server.baseUrl() + "/api";
        // A fresh Main after the URL points at the test server again.
        ListView list = openMain().findViewById(R.id.listView);
        assertTrue(waitFor(() -> rows(list) == 10));
        ConnectivityManager cm = (ConnectivityManager) list.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after offline().
        NetworkInfo network = cm.getActiveNetworkInfo();
        offline();
        assertEquals(0, scrollToEnd(list)); // nothing sent, so no footer
        shadowOf(cm).setActiveNetworkInfo(network);
        // Once back online, the same scroll now fetches the page it skipped.
        assertEquals(1, scrollToEnd(list));
        assertTrue(waitFor(() -> rows(list) == 12 && list.getFooterViewsCount() == 0));
    }

    @Test
    public void liveLocationMovesTheNearbyShops() {
        Geo.answer("Sule Pagoda Rd");
        MainActivity main = openMain(SULE);
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 8));
        // Set before the move, since Geo returns whatever was last set.
        Geo.answer("Inya Rd");
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(INYA[0]);
        moved.setLongitude(INYA[1]);
        moved.setTime(System.currentTimeMillis());
        // A live update must refetch nearby shops for the new point, going from eight to two.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 2));
        assertEquals("Inya Rd Myanmar", text(main, R.id.current_location));
    }

    @Test
    public void nearbyShopsAtTheLocationFix() {
        Geo.answer("Sule Pagoda Rd");
        MainActivity main = openMain(SULE);
        TextView where = main.findViewById(R.id.current_location);
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 8));
        assertEquals("Sule Pagoda Rd Myanmar", where.getText().toString());
        List<String> shown = texts(nearby(main));
        // The first two texts of the nearby pager are the shop name and its distance, shown in
        // metres here.
        assertEquals("Teak House Cafe", shown.get(0));
        assertEquals("281 m", shown.get(1));
        // The sorry layout stays hidden while shops are found.
        assertEquals(View.GONE, header(main).findViewById(R.id.ll_sorry).getVisibility());
    }

    @Test
    public void radiusTilesAskOneThreeFiveKmAndSaySorryWithTheRadius() {
        MainActivity main = openMain(INYA);
        View header = header(main);
        TextView sorry = header.findViewById(R.id.tv_sorry_nearby);
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 2));
        // At the second fix the nearest shop is 1.6 km away.
        assertEquals(List.of("Inya Lakeside Pub", "1.6 km"), texts(nearby(main)).subList(0, 2));
        // The ll_3 tile must find nothing and say so with the radius, 1 km, hiding the nearby
        // pager and the map link.
        header.findViewById(R.id.ll_3).performClick();
        View sorryLayout = header.findViewById(R.id.ll_sorry);
        assertTrue(waitFor(() -> sorryLayout.getVisibility() == View.VISIBLE));
        assertEquals("Sorry, no shops within 1 km.", sorry.getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.ll_nearby).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.ll_map_location).getVisibility());
        header.findViewById(R.id.ll_10).performClick();
        // ll_10 brings back four shops and must hide the sorry layout again.
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 4 && sorryLayout.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, header.findViewById(R.id.ll_nearby).getVisibility());
        header.findViewById(R.id.ll_5).performClick();
        // ll_5 gives two shops.
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 2));
    }

    @Test
    public void promotionsPagerAndNoticePopup() {
        MainActivity main = openMain();
        ViewPager promos = header(main).findViewById(R.id.viewpager);
        assertTrue(waitFor(() -> promos.getAdapter().getCount() == 5));
        // Gives the pager time to fill its page views before their texts are read.
        settle(200);
        // Name, category label, price 3500 shown as "3,500 Ks", and a stock of 8 shown as "8
        // left".
        assertEquals(List.of("Teak House Cafe", "• Café • High-Tea ", "3,500 Ks", "8 left"), texts(promos).subList(0, 4));
        // The notice is a plain Dialog; shown() matches the exact class, so an AlertDialog cannot
        // stand in for it.
        assertTrue(waitFor(() -> shown(main, Dialog.class) != null));
        Dialog notice = shown(main, Dialog.class);
        List<String> shown = texts(notice.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Free cake with any tea set") && shown.contains("TEAKCAKE"));
        // View more must open NotiActivity and close the popup.
        notice.findViewById(R.id.txtViewMore).performClick();
        assertEquals(NotiActivity.class.getName(), next(main).getComponent().getClassName());
        assertFalse(notice.isShowing());
    }

    @Test
    public void oldVersionForcesUpdateThroughTheStore() throws Exception {
        // Copies every stub data file into a temp directory, raising min_version from 1.0.0 to
        // 9.0.
        Path data = Files.createTempDirectory("data");
        for (File f : new File("stubs/data").listFiles()) {
            Files.write(data.resolve(f.getName()), new String(Files.readAllBytes(f.toPath()), "UTF-8")
                    .replace("\"min_version\": \"1.0.0\"", "\"min_version\": \"9.0\"").getBytes("UTF-8"));
        }
        // The property is set only around start, so this server reads the patched data while later
        // servers do not.
        System.setProperty("gooutz.data", data.toString());
        ApiServer newer = ApiServer.start(0);
        System.clearProperty("gooutz.data");
        try {
            AppConfig.apiBaseUrl = newer.baseUrl() + "/api";
            MainActivity main = openMain();
            assertTrue(waitFor(() -> shown(main, AlertDialog.class) != null));
            AlertDialog notice = shown(main, AlertDialog.class);
            assertEquals("A new version is available. Please update the app.", shadowOf(notice).getMessage().toString());
            // It cannot be cancelled, so updating is the only way on.
            assertFalse(shadowOf(notice).isCancelable());
            // The neutral button opens the store page and finishes Main.
            press(notice, AlertDialog.BUTTON_NEUTRAL);
            Intent store = next(main);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=co.tortevo.gooutz", store.getDataString());
            assertTrue(main.isFinishing());
        } finally {
            newer.stop();
            for (File f : data.toFile().listFiles()) {
                f.delete();
            }
            data.toFile().delete();
        }
    }

    /** Taps a dialog button; the dialog handles it through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last dialog of exactly that class that the screen shows now, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Dialog> T shown(Activity owner, Class<T> type) {
        T found = null;
        // Unwraps each dialog's context through ContextWrappers. Dialogs of other screens, such as
        // those of an earlier openMain in the same test, are then skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != owner) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // Exact class match; a later match in the list replaces an earlier one.
            if (c == owner && d.isShowing() && d.getClass() == type) {
                found = (T) d;
            }
        }
        return found;
    }

    /** The rate dialog that the screen shows now, or null. */
    private static AlertDialog rateDialog(Activity main) {
        AlertDialog d = shown(main, AlertDialog.class);
        // Picked out by its title, since the update notice is also an AlertDialog.
        return d != null && "Rate this app".equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    @Test
    public void rateDialogAfterFiveLaunchesAndTheChoiceIsKept() {
        // Launch counts carry across these openMain calls through preferences; launches one to
        // four show no dialog, the fifth does.
        for (int i = 1; i <= 4; i++) {
            assertNull(rateDialog(openMain()));
        }
        press(rateDialog(openMain()), AlertDialog.BUTTON_NEUTRAL); // Later: counts again from 0
        for (int i = 1; i <= 4; i++) {
            assertNull(rateDialog(openMain()));
        }
        MainActivity main = openMain();
        press(rateDialog(main), AlertDialog.BUTTON_POSITIVE); // Rate now: the store, and never again
        assertEquals("market://details?id=co.tortevo.gooutz", next(main).getDataString());
        assertNull(rateDialog(openMain()));
    }

    @Test
    public void shopFromJsonOptionalKeysNullsAndDistance() throws Exception {
        // No price, stock, distance or collection time. Every value is a string, and visited is
        // the string "null".
        String base = "{id:'7',name:'N',address:'A',photoUrl:'',speciality:'S',website:'W',lat:'16.5',lng:'96.1',"
                + "phone:'P',category_id:'1,2',open:'O',visited:'null',comment_count:'3'";
        Shop bare = Shop.fromJson(new JSONObject(base + "}"));
        assertNull(bare.getPrice());
        assertEquals(0, bare.getStock());
        assertNull(bare.getDistance());
        // The string "null" for visited reads as "0".
        assertEquals("0", bare.getVisited());
        assertEquals("3", bare.getCommentCount());
        assertEquals(96.1, bare.getLng(), 0);
        // "null" strings for price and stock read as absent: a null price and a stock of 0.
        Shop nulls = Shop.fromJson(new JSONObject(base + ",price:'null',stock:'null'}"));
        assertNull(nulls.getPrice());
        assertEquals(0, nulls.getStock());
        Shop priced = Shop.fromJson(new JSONObject(base + ",price:'3500',stock:'8',collection_time:'15:00 - 17:00',visited:'9'}"));
        assertEquals("3500", priced.getPrice());
        assertEquals(8, priced.getStock());
        assertEquals("15:00 - 17:00", priced.getCollectionTime());
        assertEquals("9", priced.getVisited());
        // Pairs of raw distance and the text getDistance must return, e.g. 0.281 gives "281 m"
        // while 0.5 stays "0.5 km" and 12.345 gives "12.3 km".
        String[][] distances = {{"1.2345", "1.2 km"}, {"3", "3 km"}, {"0.5", "0.5 km"}, {"12.345", "12.3 km"}, {"0.281", "281 m"}, {"0.045", "45 m"}};
        for (String[] d : distances) {
            assertEquals(d[1], Shop.fromJson(new JSONObject(base + ",distance:'" + d[0] + "'}")).getDistance());
        }
    }
}
