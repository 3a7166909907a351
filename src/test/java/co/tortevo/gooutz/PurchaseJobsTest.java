/*
 * Covers the buy flow, from the quantity dialog on the shop details to the purchase screen and the
 * receipt. It also covers the server refusing payment while unpaid, and the JSON parsing of offers
 * and orders. Before each test, user 1 is signed in, payments are set unpaid, and the
 * VolleyManager singleton is cleared. The buy and pay helpers chain UI taps and return the intent
 * that would start the next screen. pay waits for either that intent or a non-progress alert
 * dialog.
 */
package co.tortevo.gooutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Offer;
import co.tortevo.gooutz.model.Order;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

/** Buying, the purchase check, and the Offer/Order parsers. */
public class PurchaseJobsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInAndUnpaid() throws Exception {
        // Clears VolleyManager's private static field named instance by reflection; the name must
        // match exactly or getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field instance = VolleyManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // process-wide image loader: a reset looper would strand its batches
        Profile user = new Profile();
        user.setFirstName("Aye Aye");
        user.setUserId("1");
        PrefsHelper.putObject(app, AppConfig.defaultUserName, user);
        // Payments start unpaid, so a pay tap is refused until a test marks them paid.
        server.setPaymentsPaid(false);
    }



    /** Buy now on the shop's details, the quantity raised (plus) the given times, then confirm. */
    private Intent buy(String shopId, int plus) {
        ShopsDetailActivity a = open(shopId);
        a.findViewById(R.id.ll_buynow).performClick();
        // The quantity picker is taken as the latest dialog after the buy-now tap.
        Dialog quantity = ShadowDialog.getLatestDialog();
        for (int i = 0; i < plus; i++) {
            quantity.findViewById(R.id.ll_plus).performClick();
        }
        quantity.findViewById(R.id.ll_confirm).performClick();
        // The confirm tap yields the intent that starts the purchase screen.
        return next(a);
    }

    /** Taps "make payment" and waits until the purchase answer shows a notice or opens a screen. */
    private static Intent pay(PurchaseActivity p) {
        p.findViewById(R.id.ll_make_payment).performClick();
        // A one-element array lets the lambda keep the intent it sees, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // Stops once either a screen was started or a non-progress alert is showing. Returns null
        // when the answer was a notice.
        assertTrue(waitFor(() -> (started[0] = next(p)) != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        return started[0];
    }

    @Test
    public void buyFromDetailsToReceipt() {
        ShopsDetailActivity a = open("102");
        a.findViewById(R.id.ll_buynow).performClick();
        Dialog quantity = ShadowDialog.getLatestDialog();
        // Starting from 1, two pluses and one minus go 1→2→3→2. At 3,500 Ks each that gives the
        // 7,000 Ks total checked below.
        quantity.findViewById(R.id.ll_plus).performClick();
        quantity.findViewById(R.id.ll_plus).performClick();
        quantity.findViewById(R.id.ll_minus).performClick();
        assertEquals("2", ((TextView) quantity.findViewById(R.id.amount_count)).getText().toString());
        assertEquals("Total : 7,000 Ks", ((TextView) quantity.findViewById(R.id.total)).getText().toString());
        quantity.findViewById(R.id.ll_confirm).performClick();
        PurchaseActivity p = start(PurchaseActivity.class, next(a));
        assertEquals("Teak House Cafe", text(p, R.id.title));
        assertEquals("45 Pansodan St, Kyauktada, Yangon", text(p, R.id.address));
        assertEquals("Aye Aye", text(p, R.id.account_name));
        assertEquals("15:00 - 17:00", text(p, R.id.tv_collection_time));
        assertEquals("7,000 Ks", text(p, R.id.total_amount));

        // Payments are marked paid only now, so this tap leads to the receipt.
        server.setPaymentsPaid(true);
        Intent receipt = pay(p);
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        ReceiptActivity r = start(ReceiptActivity.class, receipt);
        String token = text(r, R.id.tv_token);
        // The token must be exactly ten capital letters or digits.
        assertTrue(token, token.matches("[A-Z0-9]{10}"));
        assertEquals("Teak House Cafe", text(r, R.id.title));
        assertEquals("Paid : 7,000Ks", text(r, R.id.total_amount));
        assertEquals("15:00 - 17:00", text(r, R.id.tv_collection_time));
        // The QR image of the token, from AppConfig.qrCodeUrl.
        NetworkImageView qr = r.findViewById(R.id.qr_token);
        // Waits for the QR image to load, then checks the loader cached it under qrCodeUrl plus
        // the token, at the view's size and scale type.
        assertTrue(waitFor(() -> qr.getDrawable() != null));
        assertTrue(VolleyManager.getInstance(app).getImageLoader()
                .isCached(AppConfig.qrCodeUrl + token, qr.getWidth(), qr.getHeight(), qr.getScaleType()));
    }

    @Test
    public void purchaseRefusedWhileUnpaid() {
        // One plus from the starting 1 buys 2 items from shop 104.
        PurchaseActivity p = start(PurchaseActivity.class, buy("104", 1));
        // Two tries while unpaid. Each must start nothing and show the payment-issue notice. The
        // shadow's dialog record is reset after each try, so the next pay waits for a fresh
        // answer.
        for (int i = 0; i < 2; i++) {
            assertNull(pay(p));
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(p.getString(R.string.payment_issue), shadowOf(notice).getMessage().toString());
            notice.dismiss();
            ShadowAlertDialog.reset();
        }
        // Nothing was bought: the stock is as it was.
        assertEquals("5 left", text(open("104"), R.id.tv_item));

        server.setPaymentsPaid(true);
        Intent receipt = pay(p);
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        // The receipt passes 24000 as the amount for the two items, and the stock falls from 5 to
        // 3.
        assertEquals("24000", receipt.getStringExtra(ReceiptActivity.SHOP_AMOUNT_EXTRA));
        assertEquals("3 left", text(open("104"), R.id.tv_item));
    }

    @Test
    public void offerAndOrderParsing() throws Exception {
        JSONObject offer = new JSONObject("{\"id\":\"2\",\"shop_id\":\"0\",\"title\":\"Yangon food festival\","
                + "\"description\":\"Street food\",\"img_url\":\"http://h/images/offer_2.png\",\"type\":\"URL\","
                + "\"external_url\":\"https://food-festival.example.com\"}");
        Offer full = Offer.fromJson(offer);
        // The string "0" in shop_id is parsed to the number 0.
        assertEquals(0, full.getShopId());
        assertEquals("URL", full.getType());
        assertEquals("https://food-festival.example.com", full.getExternalUrl());
        // A missing key ends parsing there: the fields before it are kept, the rest stay empty.
        offer.remove("type");
        Offer partly = Offer.fromJson(offer);
        assertEquals("http://h/images/offer_2.png", partly.getImageUrl());
        assertNull(partly.getType());
        assertNull(partly.getExternalUrl());
        // With id removed, the title is unset too, so id is read before title and the parse stops
        // there.
        offer.remove("id");
        assertNull(Offer.fromJson(offer).getTitle());

        JSONObject order = new JSONObject("{\"id\":\"1001\",\"shop_id\":\"102\",\"user_id\":\"1\",\"status\":\"SUCCESS\","
                + "\"price\":\"3500\",\"token\":\"AB12CD34EF\",\"quantity\":\"2\",\"total\":\"7000\",\"name\":\"Teak House Cafe\","
                + "\"address\":\"45 Pansodan St\",\"created\":\"2024-05-09 10:00:00\","
                + "\"collection_time_start\":\"15:00\",\"collection_time_end\":\"17:00\"}");
        Order o = Order.fromJson(order);
        assertEquals("AB12CD34EF", o.getToken());
        assertEquals("7000", o.getTotal());
        assertEquals("Teak House Cafe", o.getName());
        // The collection time joins start and end with " - ".
        assertEquals("15:00 - 17:00", o.getCollectionTime());
        order.remove("collection_time_end");
        o = Order.fromJson(order);
        assertEquals("2024-05-09 10:00:00", o.getCreated());
        // Without the end key the collection time stays null, while created, read before it, is
        // kept.
        assertNull(o.getCollectionTime());
        // A non-numeric quantity also stops the parse: the token, read earlier, is kept, and the
        // total, read later, is not.
        order.put("quantity", "two");
        o = Order.fromJson(order);
        assertEquals("AB12CD34EF", o.getToken());
        assertNull(o.getTotal());
    }
}
