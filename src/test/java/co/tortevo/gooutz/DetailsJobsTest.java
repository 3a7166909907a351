/*
 * Tests the shop details screen against the in-process test server: a shop's fields and map
 * marker, a promo dialog when the screen opens with a shop object and the user's position, view
 * counting, behaviour without location permission or network, an unknown shop id, the photo strip
 * and full-size image, the sideways-scrolling panorama, rating, and the call, website and share
 * buttons. Before each test a user is stored as signed in and location permissions are granted,
 * which a test may deny again.
 */
package co.tortevo.gooutz;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

/** Shop details, photos, the 360° view, rating, and call, website and share. */
public class DetailsJobsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        Profile user = new Profile();
        user.setFirstName("Aye Aye");
        user.setUserId("1");
        PrefsHelper.putObject(app, AppConfig.defaultUserName, user);
        // Granted here for every test; mapWithoutLocationPermissionAndBuyBeforeTheShopLoads denies
        // them again.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }




    @Test
    public void shopDetails() {
        ShopsDetailActivity a = open("102");
        assertEquals("Teak House Cafe", text(a, R.id.tv_top_header));
        assertEquals("45 Pansodan St, Kyauktada, Yangon", text(a, R.id.tv_address));
        assertEquals("08:00 - 20:00", text(a, R.id.tv_open));
        assertEquals("Comments (2)", text(a, R.id.tv_comment));
        // The price is shown grouped and with the "Ks" suffix.
        assertEquals("3,500 Ks", text(a, R.id.tv_price));
        assertEquals("8 left", text(a, R.id.tv_item));
        // For shop 102 the 360 button is hidden; panoramaOfShop561 checks the visible case.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.img360).getVisibility());
        // The current view count is read first, since earlier openings affect it, and compared
        // after two more openings.
        int visited = Integer.parseInt(text(a, R.id.tv_counter));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        assertTrue(waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1));
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("Teak House Cafe", marker.getTitle());
        // The marker sits at the shop's coordinates, compared with a tiny tolerance.
        assertEquals(16.776, marker.getPosition().latitude, 1e-9);
        assertEquals(96.161, marker.getPosition().longitude, 1e-9);

        // Tapped in the shop list: the shop object and the user's position; a promo near the shop pops up.
        start(ShopsDetailActivity.class, new Intent(app, ShopsDetailActivity.class)
                .putExtra(ShopsDetailActivity.shopExtraKey, a.shop)
                .putExtra(ShopsDetailActivity.latExtraKey, 16.78).putExtra(ShopsDetailActivity.lngExtraKey, 96.16));
        // The promo dialog is told apart from other dialogs by its img_title view.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.img_title) != null));
        Dialog promo = ShadowDialog.getLatestDialog();
        assertEquals("10% off dim sum lunch", ((TextView) promo.findViewById(R.id.tv_title)).getText().toString());
        promo.findViewById(R.id.txtViewMore).performClick();
        assertTrue(!promo.isShowing());

        // Gives the background view-count requests time to reach the server before the shop is
        // opened again.
        settle(300);
        // Both openings were counted as views.
        assertEquals(Integer.toString(visited + 2), text(open("102"), R.id.tv_counter));
    }

    @Test
    public void mapWithoutLocationPermissionAndBuyBeforeTheShopLoads() {
        // Without location permission the map still loads and its camera centres on the shop.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShopsDetailActivity a = open("102");
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        assertTrue(waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1));
        assertEquals(16.776, map[0].getCameraPosition().target.latitude, 1e-9);

        // Opened by id while offline: the shop never loads, and buy now does nothing.
        offline();
        // With no network the shop never loads, so tapping buy now must open no dialog and the
        // latest dialog stays the same object.
        ShopsDetailActivity b = start(ShopsDetailActivity.class,
                new Intent(app, ShopsDetailActivity.class).putExtra(ShopsDetailActivity.shopIdExtraKey, "102"));
        Dialog before = ShadowDialog.getLatestDialog();
        b.findViewById(R.id.ll_buynow).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unknownShopIdSaysNotFoundAndCloses() {
        ShopsDetailActivity a = start(ShopsDetailActivity.class,
                new Intent(app, ShopsDetailActivity.class).putExtra(ShopsDetailActivity.shopIdExtraKey, "999"));
        // The not-found notice appears only after the server answers for id 999.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop not found.", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // waitFor runs the main looper so the neutral button's handler can finish the screen.
        assertTrue(waitFor(a::isFinishing));
    }

    @Test
    public void shopPhotos() {
        ShopsDetailActivity a = open("103");
        RecyclerView strip = a.findViewById(R.id.cardView);
        // Photos load asynchronously; shop 103 is expected to give exactly two cards, and the "no
        // info" placeholder is then hidden.
        assertTrue(waitFor(() -> strip.getVisibility() == View.VISIBLE && strip.getChildCount() == 2));
        assertEquals(View.GONE, a.findViewById(R.id.no_info_provide).getVisibility());
        strip.getChildAt(1).findViewById(R.id.coverImageView).performClick();
        Intent full = next(a);
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        // The second card opens the second photo, whose URL ends with index 2.
        assertTrue(full.getStringExtra(FullImageActivity.URL_EXTRA).endsWith("/images/photo_103_2.png"));
        FullImageActivity f = start(FullImageActivity.class, full);
        assertEquals("Posted by Aye Aye", text(f, R.id.tv_username));
        ImageView image = f.findViewById(R.id.img_full);
        assertTrue(waitFor(() -> image.getDrawable() != null));
        assertTrue(image.isEnabled());
    }

    @Test
    public void panoramaOfShop561() {
        ShopsDetailActivity a = open("561");
        assertEquals(View.VISIBLE, a.findViewById(R.id.img360).getVisibility());
        Intent intent = click(a, R.id.img360);
        // The panorama screen receives the shop id under the plain "SHOP_ID" key.
        assertEquals("561", intent.getStringExtra("SHOP_ID"));
        ImagePanoramaActivity p = start(ImagePanoramaActivity.class, intent);
        NetworkImageView image = p.findViewById(R.id.img_panorama);
        assertTrue(waitFor(() -> image.getDrawable() != null));
        // The shop's panorama image, wider than the screen: the view scrolls sideways.
        assertTrue(image.getDrawable().getIntrinsicWidth() > 4 * image.getDrawable().getIntrinsicHeight());
        // Direction 1 means toward the right; the test waits because the image arrives
        // asynchronously.
        assertTrue(waitFor(() -> ((View) image.getParent()).canScrollHorizontally(1)));
    }

    @Test
    public void rateShop() {
        ShopsDetailActivity a = open("104");
        a.findViewById(R.id.tv_rate).performClick();
        // The rating dialog is read straight after the click, so it must show without waiting for
        // the server.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How many stars do you give?", shadowOf(dialog).getMessage().toString());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Submitting replaces the rating dialog with a new thank-you dialog, so the test waits for
        // a different instance.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
        assertEquals("Thank you for rating!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void callWebsiteAndShare() throws Exception {
        // WhatsApp is installed on this device, Viber is not.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // Registering a launcher activity for this package makes the package manager report that
        // app as installed; the other messaging package is left unregistered.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, launcher);
        ShopsDetailActivity a = open("102");

        Intent dial = click(a, R.id.ll_call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Scheme and scheme-specific part are joined by hand to compare the number exactly as
        // dialled, spaces included.
        assertEquals("tel:+95 1 230 1102", dial.getData().getScheme() + ":" + dial.getData().getSchemeSpecificPart());

        Intent web = click(a, R.id.ll_web);
        WebViewActivity w = start(WebViewActivity.class, web);
        assertEquals("Teak House Cafe", text(w, R.id.txt_channel_url));
        assertEquals("https://teak-house.example.com", shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());

        // The text the messaging and generic share buttons send: address, a blank line, the shop
        // link and a trailing blank line.
        String message = "45 Pansodan St, Kyauktada, Yangon\n\nhttps://gooutz.example.com/shop?goto=102\n\n";
        // Share buttons start a chooser whose EXTRA_INTENT holds the actual send intent; this
        // button shares only a plain shop link.
        Intent facebook = click(a, R.id.inside_fb_share_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://gooutz.example.com/shop/102", facebook.getStringExtra(Intent.EXTRA_TEXT));
        Intent toWhatsapp = click(a, R.id.ll_whatsapp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, toWhatsapp.getAction());
        // The send is aimed directly at the installed messaging app's package.
        assertEquals("com.whatsapp", toWhatsapp.getPackage());
        assertEquals(message, toWhatsapp.getStringExtra(Intent.EXTRA_TEXT));
        // For the app that is not installed, the button opens its store page instead of sharing.
        assertEquals("market://details?id=com.viber.voip", click(a, R.id.ll_viber).getDataString());
        Intent other = click(a, R.id.ll_other).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertEquals(message, other.getStringExtra(Intent.EXTRA_TEXT));
    }
}
