/*
 * Routes the launch screen to the next activity. onCreate stores fixed category labels, reads a
 * shop id from an inbound app link or an app-invite deep link into shopId, and calls navigateNext
 * once location permission is settled. navigateNext waits SPLASH_DELAY_MS on the shared handler,
 * then opens LoginActivity when no profile is stored, or else calls signIn. signIn posts the
 * stored profile and push token and opens MainActivity on a success code. No network, failed
 * requests and unparsable replies all lead to showRetry, whose button calls navigateNext again,
 * and onDestroy drops pending delays and the tagged request.
 */
package co.tortevo.gooutz;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.DeviceInfo;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.NetworkUtil;
import co.tortevo.gooutz.util.PrefsHelper;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before each routing attempt; at 1000 the splash stays about one second
     * before the network check runs.
     */
    private static int SPLASH_DELAY_MS = 1000;

    GoogleApiClient googleApiClient;
    private String TAG = SplashActivity.class.getSimpleName();
    /**
     * Shop id taken from the text after the goto marker in an inbound link; "0" means none, and
     * the navigation code forwards it only when it differs from that value. The invite callback
     * runs after onCreate and can overwrite a value taken from the app link.
     */
    String shopId = "0";

    /**
     * Marker both link handlers split on; for a link ending "?goto=42" the part after it, "42",
     * becomes shopId.
     */
    String gotoPrefix = "goto=";
    /**
     * Main-thread handler for the routing delay; onDestroy clears it so a pending run cannot start
     * an activity after this one is gone.
     */
    private final Handler handler = new Handler();

    /** Tells the user that the server could not be reached; OK routes again from the start. */
    private void showRetry() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.common_notice))
                .setMessage(getString(R.string.connection_error))
                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying restarts the whole route, including the delay and the network
                        // check, rather than resending only the failed request.
                        navigateNext();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Posts the stored profile's email with the push token, a fixed version string and the device
     * name, then opens MainActivity on success or sends the user to LoginActivity on refusal. The
     * request is tagged "updateSignIn" so onDestroy can cancel it.
     */
    private void signIn(final Profile profile, final String pushToken) {

        // Without a network the request is not queued; the retry dialog leads back through
        // navigateNext.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showRetry();
            return;
        }

        String url = AppConfig.apiBaseUrl;

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.logError("Response", response);


                try {
                    JSONObject jObj = new JSONObject(response);

                    String successCode = jObj.getString("success_code");

                    // The response's success_code is compared, ignoring case, with
                    // AppConfig.successCodeOk. Any other value is a refusal; a missing key throws
                    // into the catch below.
                    if (successCode.equalsIgnoreCase(AppConfig.successCodeOk)) {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);

                        // A profile with a Facebook id marks the login as a Facebook login; any
                        // other profile is passed as a normal login. The profile itself travels as
                        // an extra, so Profile must be a type Intent extras accept.
                        if (profile.getFbId() != null) {
                            intent.putExtra("INTENT_PARA_FB_LOGIN", 1);
                        } else {
                            intent.putExtra("INTENT_PARA_NORMAL_LOGIN", 1);
                        }

                        intent.putExtra("INTENT_PARA_USER_OBJ", profile);

                        // The shop id is forwarded only when it is not the default "0".
                        if (shopId != "0") {
                            intent.putExtra("INTENT_PARA_SHOP_ID", shopId);
                        }

                        startActivity(intent);
                        // finish() keeps the splash out of the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    } else {

                        // The refusal dialog cannot be cancelled, so confirming it is the only way
                        // on, and it always leads to LoginActivity.
                        new AlertDialog.Builder(SplashActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.common_notice))
                                .setMessage(getString(R.string.cannot_login))
                                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);

                                        if (shopId != "0") {
                                            // This path uses ShopsDetailActivity's extra key for
                                            // the shop id, the same key as the no-profile path,
                                            // not the key used for MainActivity.
                                            intent.putExtra(ShopsDetailActivity.shopIdExtraKey, shopId);
                                        }

                                        startActivity(intent);
                                        finish();

                                    }
                                })


                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    }


                } catch (Exception e) {
                    // A malformed response or a missing "success_code" ends up here.
                    e.printStackTrace();
                    showRetry();
                }
            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors such as timeouts or HTTP failures lead to the same retry dialog as
                // an unreadable body.
                Logger.logError("Error.Response", error.getMessage());
                showRetry();

            }
        }) {

            // Volley calls this when it builds the POST body; the email and token are the values
            // captured when signIn was called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.updateSignIn);

                params.put("email", profile.getEmail());
                params.put("fcm_key", pushToken);
                params.put("version", "1.2.5");
                params.put("type", DeviceInfo.getDeviceName());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "updateSignIn");

    }

    /**
     * Schedules one routing attempt after SPLASH_DELAY_MS. The profile stored under
     * AppConfig.defaultUserName decides the route: a stored profile goes through signIn, and none
     * goes straight to LoginActivity.
     */
    private void navigateNext() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // The network check runs after the delay, so a connection that comes up during the
                // splash still counts.
                if (!NetworkUtil.isNetworkAvailable(SplashActivity.this)){
                    showRetry();
                    return;
                }

                Profile profileObj = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);

                if (profileObj != null) {

                    String fcmToken = FirebaseInstanceId.getInstance().getToken();


                    signIn(profileObj, fcmToken);

                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    if (shopId != "0") {
                        intent.putExtra(ShopsDetailActivity.shopIdExtraKey, shopId);
                    }
                    startActivity(intent);
                    finish();

                }
            }


            }, SPLASH_DELAY_MS);


    }

    /**
     * Requests a 32-bit RGBA window surface when the window attaches, before the splash layout is
     * drawn.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        // These labels are written on every launch, so other code can read them from preferences
        // under the category keys even on a fresh install.
        PrefsHelper.putString(this, AppConfig.barsCategoryId, "Bar • Bistro • Pub • Cocktail & Snack");
        PrefsHelper.putString(this, AppConfig.cafesCategoryId, "Café • High-Tea");
        PrefsHelper.putString(this, AppConfig.asianCategoryId, "Asian Restaurant");
        PrefsHelper.putString(this, AppConfig.westernCategoryId, "Western Restaurant");


        // For an app link ending "?goto=15" the split gives two parts and shopId becomes "15".
        // Everything after the marker is kept, so later query text becomes part of the id. A link
        // ending in "goto=" splits to one part and leaves shopId at "0".
        Uri targetUrl =
                bolts.AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {

            Logger.logDebug("Activity", "App Link Target URL: " + targetUrl.toString());

            String linkStrComeIn = targetUrl.toString();
            if (linkStrComeIn.contains(gotoPrefix)) {
               String[] array = linkStrComeIn.split(gotoPrefix);
                if (array.length > 1) {
                    shopId = array[1];
                    Logger.logDebug(TAG, "fb link jobId:" + shopId);
                }
            }
        }


        // enableAutoManage ties the client's connection to this activity's lifecycle; the failure
        // listener only logs, so routing never waits on this client.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)

                    .enableAutoManage(this,new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Logger.logDebug(TAG,"GoogleApiClient - failed");
                        }
                    })

                .addApi(AppInvite.API);

            googleApiClient = builder.build();

        // Because autoManage() is called, the client will connect here

        boolean autoLaunchDeepLink = false;
        // Passing false keeps Play services from launching the deep link itself; the callback only
        // reads it for a shop id. Navigation does not wait for this result, so a shop id found
        // here is used only if it arrives before the intent is built.
        AppInvite.AppInviteApi.getInvitation(googleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(AppInviteInvitationResult result) {
                        if (result.getStatus().isSuccess()) {
                            // Extract deep link from Intent
                            String deepLink = AppInviteReferral.getDeepLink(result.getInvitationIntent());

                            Logger.logDebug(TAG,"deepLink:" + deepLink);

                            // A deep link without the marker leaves shopId unchanged.
                            if (!deepLink.contains(gotoPrefix)) {
                                return;
                            }

                            String[] array = deepLink.split(gotoPrefix);
                            if (array.length > 1) {
                                shopId = array[1];
                                Logger.logDebug(TAG, "deepLink jobId:" + shopId);
                            }


                        } else {
                            Logger.logDebug(TAG, "getInvitation: no deep link found.");
                        }

                    }
                });



        // From KitKat on, the status and navigation bars are made translucent so the splash can
        // draw behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }


        // On Marshmallow and later, permission is requested only when neither fine nor coarse
        // location is held. Returning here defers navigateNext to onRequestPermissionsResult,
        // which routes whether the user grants or denies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED

                    && ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        101);

                return;
            }

        }


        navigateNext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the delay or the sign-in opens nothing afterwards.
        handler.removeCallbacksAndMessages(null);
        AppController.getInstance().getRequestQueue().cancelAll("updateSignIn");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 101 matches the request code passed to requestPermissions in onCreate.
            case 101: {

                // Only the first result, fine location, is checked, and an empty result counts as
                // a denial. On denial the dialog explains, and its button still calls
                // navigateNext, so the app goes on without location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    navigateNext();


                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.common_notice))
                            .setMessage(getString(R.string.permission_denied))
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    navigateNext();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
            }
        }
    }


}
