/*
 * Displays a purchase receipt built entirely from Intent extras: shop name, address, collection
 * time, total paid and purchase token, plus a QR image fetched for that token. onCreate binds the
 * views, which is where the QR request is issued, then fills the text views and wires the back
 * button.
 */
package co.tortevo.gooutz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class ReceiptActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private LinearLayout backLayout;
    private TextView titleView;
    TextView addressView;
    TextView collectionTimeView;
    TextView totalAmountView;
    TextView tokenView;

    /**
     * These keys have the same string values as PurchaseActivity's extras, so an extra put under
     * either class's constant is read here.
     */
    public static String TOKEN_EXTRA = "INTENT_SHOP_TOKEN";
    public static String SHOP_NAME_EXTRA = "INTENT_SHOP_NAME";
    public static String SHOP_ADDRESS_EXTRA = "INTENT_SHOP_ADDRESS";
    public static String SHOP_AMOUNT_EXTRA = "INTENT_SHOP_AMOUNT";
    public static String COLLECTION_TIME_EXTRA = "INTENT_SHOP_COLLECTION_TIME";

    String token;

    private void loadIntentExtras() {
        Intent i = this.getIntent();

        if (i.hasExtra(SHOP_NAME_EXTRA)) {
            String shopName = i.getStringExtra(SHOP_NAME_EXTRA);
            titleView.setText(shopName);
        }

        if (i.hasExtra(TOKEN_EXTRA)) {
            this.token = i.getStringExtra(TOKEN_EXTRA);
            tokenView.setText(this.token);
        }

        if (i.hasExtra(SHOP_ADDRESS_EXTRA)) {
            String shopAddress = i.getStringExtra(SHOP_ADDRESS_EXTRA);
            addressView.setText(shopAddress);
        }

        if (i.hasExtra(COLLECTION_TIME_EXTRA)) {
            String collectionTime = i.getStringExtra(COLLECTION_TIME_EXTRA);
            collectionTimeView.setText(collectionTime);
        }

        if (i.hasExtra(SHOP_AMOUNT_EXTRA)) {
            String totalAmount = i.getStringExtra(SHOP_AMOUNT_EXTRA);
            // The amount extra is shown as an already computed total: e.g. "4500" is passed
            // unparsed to formatCount, prefixed with Paid : and followed by Ks.
            totalAmountView.setText("Paid : "+Utils.formatCount(totalAmount) + "Ks");
        }
    }

    private void bindViews() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        titleView = (TextView) this.findViewById(R.id.title);
        addressView = (TextView) this.findViewById(R.id.address);
        totalAmountView = (TextView) this.findViewById(R.id.total_amount);
        tokenView = (TextView) this.findViewById(R.id.tv_token);
        collectionTimeView = (TextView) this.findViewById(R.id.tv_collection_time);

        LinearLayout transactionLayout = (LinearLayout) this.findViewById(R.id.ll_transaction);
        NetworkImageView qr = (NetworkImageView) this.findViewById(R.id.qr_token);
        // The QR image is requested before loadIntentExtras runs, so read the token here
        token = this.getIntent().getStringExtra(TOKEN_EXTRA);
        ImageLoader imageLoader = VolleyManager.getInstance(this.getApplicationContext()).getImageLoader();
        // The token is appended unchanged to the configured QR base URL. Without the extra it is
        // null, and string concatenation appends the text null.
        qr.setImageUrl(AppConfig.qrCodeUrl + token, imageLoader);
        qr.invalidate();
    }

    private void setUpListeners() {
        Profile profile = (Profile) PrefsHelper.getObject(this.getApplicationContext(), AppConfig.defaultUserName, Profile.class);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Required by the listener interface; a failed connection is ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        // bindViews must run before loadIntentExtras, which writes into the views it finds.
        bindViews();
        loadIntentExtras();
        setUpListeners();
    }
}
