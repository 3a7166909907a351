/*
 * Shows the order summary for one shop and submits its payment. onCreate loads the stored profile,
 * binds the views, copies the order details from the launching Intent into fields and views, then
 * wires the back and pay buttons. Tapping pay runs makePurchase, which posts the order with a
 * random token through the app's Volley queue. On success it forwards the shop name, address,
 * computed total, collection time and token to ReceiptActivity; one particular response code
 * raises a payment alert instead. The fields filled from the Intent are the shared state that both
 * the display and the request read.
 */
package co.tortevo.gooutz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Extra keys that callers use to pass the order in. Their string values match
     * ReceiptActivity's keys, so makePurchase reuses them when it forwards the order, and there
     * SHOP_AMOUNT_EXTRA carries the total rather than the quantity.
     */
    public static String SHOP_NAME_EXTRA = "INTENT_SHOP_NAME";
    public static String SHOP_ID_EXTRA = "INTENT_SHOP_ID";
    public static String SHOP_ADDRESS_EXTRA = "INTENT_SHOP_ADDRESS";
    public static String SHOP_AMOUNT_EXTRA = "INTENT_SHOP_AMOUNT";
    public static String SHOP_COLLECTION_TIME_EXTRA = "INTENT_SHOP_COLLECTION_TIME";
    public static String SHOP_PRICE_EXTRA = "INTENT_SHOP_PRICE";

    public static String SHOP_IMG_URL_EXTRA = "INTENT_SHOP_IMG_URL";

    private LinearLayout backLayout;
    private TextView titleView;
    TextView addressView;
    TextView accountNameView;
    TextView collectionTimeView;
    TextView totalAmountView;
    NetworkImageView bgImage;
    LinearLayout makePaymentLayout;

    private String TAG = PurchaseActivity.class.getSimpleName();

    /**
     * Order values copied from the Intent. When an extra is absent, makePurchase sends and parses
     * the empty-string defaults, and shopId and collectionTime stay null.
     */
    String shopName = "";
    String shopAddress = "";
    String shopId;
    String amount = "";
    String collectionTime;
    String price = "";

    /**
     * Signed-in profile, read from preferences in onCreate. The request parameters in makePurchase
     * read its phone, so it must be non-null by the time the pay button is tapped.
     */
    Profile user;

    /**
     * Copies each present extra into its field, and for name and address also into the bound
     * views, so bindViews must run first.
     */
    private void loadIntentExtras() {
        Intent i = this.getIntent();

        if (i.hasExtra(SHOP_NAME_EXTRA)) {
            this.shopName = i.getStringExtra(SHOP_NAME_EXTRA);
            titleView.setText(this.shopName);
        }

        if (i.hasExtra(SHOP_ID_EXTRA)) {
            this.shopId = i.getStringExtra(SHOP_ID_EXTRA);
        }

        if (i.hasExtra(SHOP_ADDRESS_EXTRA)) {
            this.shopAddress = i.getStringExtra(SHOP_ADDRESS_EXTRA);
            addressView.setText(this.shopAddress);
        }

        if (i.hasExtra(SHOP_COLLECTION_TIME_EXTRA)) {
            this.collectionTime = i.getStringExtra(SHOP_COLLECTION_TIME_EXTRA);
        }


        if (i.hasExtra(SHOP_AMOUNT_EXTRA)) {
            this.amount = i.getStringExtra(SHOP_AMOUNT_EXTRA);

            // The total is shown only when both the quantity and the price extras are present.
            if (i.hasExtra(SHOP_PRICE_EXTRA)) {
                this.price = i.getStringExtra(SHOP_PRICE_EXTRA);

                Log.d(TAG, "price:"+this.price);
                Log.d(TAG, "amount:"+this.amount);
                // The total is quantity times unit price, e.g. amount "3" and price "1500" give
                // 4500, which is then formatted and given the currency suffix. Both strings must
                // be decimal ints or parseInt throws out of onCreate, and a product above
                // Integer.MAX_VALUE wraps around.
                int totalPrice = Integer.parseInt(this.amount) * Integer.parseInt(this.price);
                totalAmountView.setText(Utils.formatCount(Integer.toString(totalPrice)) + getString(R.string.price_currency));
            }
        }

        if (i.hasExtra(SHOP_IMG_URL_EXTRA)) {
            // NetworkImageView fetches the URL through this app-wide loader and draws the image
            // when it arrives.
            ImageLoader imageLoader = VolleyManager.getInstance(this.getApplicationContext()).getImageLoader();

            String url = i.getStringExtra(SHOP_IMG_URL_EXTRA);
            bgImage.setImageUrl(url, imageLoader);
            bgImage.invalidate();
        }

    }

    private void bindViews() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        titleView = (TextView) this.findViewById(R.id.title);
        addressView = (TextView) this.findViewById(R.id.address);
        totalAmountView = (TextView) this.findViewById(R.id.total_amount);
        bgImage = (NetworkImageView) this.findViewById(R.id.bgImg);

        makePaymentLayout = (LinearLayout) this.findViewById(R.id.ll_make_payment);

        LinearLayout transactionLayout = (LinearLayout) this.findViewById(R.id.ll_transaction);
        accountNameView = (TextView) this.findViewById(R.id.account_name);
        collectionTimeView = (TextView) this.findViewById(R.id.tv_collection_time);
    }

    /**
     * Required by GoogleApiClient.OnConnectionFailedListener; a failed connection is ignored here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Posts one purchase to the API base URL and shows a progress dialog until a response arrives.
     * The reply is then routed either to an alert or to the receipt screen.
     */
    private void makePurchase() {
        String cancel_req_tag = "makePurchase";
        String url = AppConfig.apiBaseUrl;

        final ProgressDialog progressDialog = new ProgressDialog(PurchaseActivity.this);
        progressDialog.setMessage("Processing...");
        progressDialog.show();

        // The token is generated once and captured as final, so the value sent in the request is
        // the same one handed to ReceiptActivity.
        final String token = generateToken();

        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logError("Response", response);
                        progressDialog.dismiss();
                        try {
                            // The response must be a JSON object with a string success_code.
                            // Malformed JSON or a missing key lands in the catch below, which
                            // leaves the user on this screen with no dialog.
                            JSONObject result = new JSONObject(response);
                            String successCode = result.getString("success_code");
                            // A success_code equal, ignoring case, to AppConfig.maxPageSize is
                            // shown as a non-cancelable payment alert; any other code takes the
                            // receipt path.
                            if (successCode.equalsIgnoreCase(AppConfig.maxPageSize)) {
                                new AlertDialog.Builder(PurchaseActivity.this)
                                        .setCancelable(false)
                                        .setTitle("Alert")
                                        .setMessage(getString(R.string.payment_issue))
                                        .setNeutralButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info).show();

                            } else {
                                Intent receiptIntent = new Intent(PurchaseActivity.this, ReceiptActivity.class);
                                receiptIntent.putExtra(ReceiptActivity.TOKEN_EXTRA, token);

                                receiptIntent.putExtra(SHOP_NAME_EXTRA, shopName);
                                receiptIntent.putExtra(SHOP_ADDRESS_EXTRA, shopAddress);
                                // The receipt receives the computed total under SHOP_AMOUNT_EXTRA,
                                // not the quantity. With an empty default amount or price,
                                // parseInt throws and the catch keeps the receipt from opening.
                                int totalAmt = Integer.parseInt(amount) * Integer.parseInt(price);
                                receiptIntent.putExtra(SHOP_AMOUNT_EXTRA, Integer.toString(totalAmt));
                                receiptIntent.putExtra(SHOP_COLLECTION_TIME_EXTRA, collectionTime);
                                startActivity(receiptIntent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Error.Response", error.getMessage());
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.makePurchase);
                params.put("token", token);
                params.put("user_id", user.getPhone());
                params.put("status", "SUCCESS");
                params.put("payment_type", "WAVE");
                params.put("payment_reference_id", "WAVE_RFE_ID");
                params.put("price", price);
                params.put("shop_id", shopId);
                params.put("quantity", amount);
                return params;
            }

        };

        // Sending is asynchronous: this method returns at once, and both listeners run later on
        // Volley's delivery thread, which by default is the main thread.
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);
    }

    private void setUpListeners() {
        // Reads the profile again, separately from user. Account name and collection time are
        // filled only when a profile is stored, and collectionTime must already have been set by
        // loadIntentExtras.
        Profile profile = (Profile) PrefsHelper.getObject(this.getApplicationContext(), AppConfig.defaultUserName, Profile.class);

        if (profile != null) {
            accountNameView.setText(profile.getFirstName());
            collectionTimeView.setText(collectionTime);
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        makePaymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new request with a newly generated token.
                makePurchase();
            }
        });
    }

    /**
     * Builds a 10-character string from the 36 uppercase letters and digits, drawing each position
     * independently from SecureRandom. nextFloat lies in [0,1), so the index stays in 0..35; e.g.
     * 0.5 gives index 18, the letter S.
     */
    protected String generateToken() {
        StringBuilder sb = new StringBuilder();
        int len = 10;
        String ab = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
        Random rnd = new SecureRandom();
        while (sb.length() < len) { // length of the random string.
            int index = (int) (rnd.nextFloat() * ab.length());
            sb.append(ab.charAt(index));
        }

        return sb.toString();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // user stays null when no profile is stored under the default key.
        Object obj = PrefsHelper.getObject(this.getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        if (obj != null) {
            user = (Profile) obj;
        }
        // Order matters: views are bound before the extras write into them, and listeners come
        // last because setUpListeners shows the collection time read from the extras.
        bindViews();
        loadIntentExtras();
        setUpListeners();
    }
}
