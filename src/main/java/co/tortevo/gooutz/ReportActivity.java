/*
 * Lets the user report a shop for one of six reasons, each shown as a tappable row. A tap opens a
 * confirmation dialog that names the reason's label. Choosing yes posts a report with the shop id
 * from the launching intent, the stored profile's user id and that same label. A successful reply
 * closes the screen, while a failure is only logged, so the user stays here and can try again.
 * onCreate binds the rows before attaching listeners and reads the shop id last. That order works
 * because each listener reads the shopId field only when tapped.
 */
package co.tortevo.gooutz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.PrefsHelper;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ReportActivity extends AppCompatActivity {

    private RelativeLayout wrongAddressLayout,
     wrongDescLayout,
            wrongContactLayout,
    wrongLocationLayout,
    repeatedPostLayout,
    unrelatedPicLayout;
    private LinearLayout backLayout;
    private String shopId;
    /**
     * Key callers use to pass the shop id. Without this extra, shopId stays null.
     */
    public static String SHOP_ID_EXTRA = "INTENT_PARA_SHOP_ID";

    /**
     * Sends one POST to the shared API base URL, where the server action is chosen by the method
     * parameter rather than the path. The request is queued under the tag postReport and its
     * callbacks run after this method returns, so the activity finishes only once the server
     * answers.
     */
    private void submitReport(final String userId, final String shopId, final String reason){
        String url = AppConfig.apiBaseUrl;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Logger.logDebug("Response", response);
                        // Closing here returns the user to the previous screen only after a
                        // successful reply. The body the server sends is logged but never checked.
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", String.valueOf(error.getMessage()));
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.addReport);
                params.put("shops_id", shopId);
                // Carries whatever the caller passes. Every listener here passes the profile's
                // user id.
                params.put("user_id", userId);
                params.put("reason", reason);

                return params;
            }
        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest, "postReport");
    }

    /**
     * The reason label is joined into the dialog message. Cancel, or a tap outside since the
     * dialog is cancelable, dismisses it with nothing sent. Only the positive button calls
     * submitReport, so each confirmation sends one request.
     */
    private void showConfirmDialog(final String userId, final String shopId, final String reason){
        AlertDialog.Builder builder =new AlertDialog.Builder(ReportActivity.this);
        builder.setTitle(getString(R.string.common_notice))
                .setMessage("You want to submit for "+reason).setCancelable(true)
                .setNeutralButton(getString(R.string.common_cancel),null)
                .setPositiveButton(getString(R.string.common_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                submitReport(userId, shopId, reason);
                            }
                        }).show();
    }

    /**
     * When the extra is absent, shopId is left untouched and stays null.
     */
    private void readIntentExtras(){
        Intent intent = getIntent();
        if (intent.hasExtra(SHOP_ID_EXTRA)) {
            shopId = intent.getStringExtra(SHOP_ID_EXTRA);
        }
    }

    /**
     * The casts assume the reason rows in the layout are RelativeLayouts and the back control is a
     * LinearLayout. Any other widget type there throws ClassCastException here.
     */
    private void bindViews(){
        wrongAddressLayout = (RelativeLayout) findViewById(R.id.rl_wrong_address);
        wrongDescLayout = (RelativeLayout) findViewById(R.id.rl_wrong_desc);
        wrongContactLayout = (RelativeLayout) findViewById(R.id.rl_wrong_contact);
        wrongLocationLayout = (RelativeLayout) findViewById(R.id.rl_wrong_location);
        repeatedPostLayout = (RelativeLayout) findViewById(R.id.rl_repeated_post);
        unrelatedPicLayout = (RelativeLayout) findViewById(R.id.rl_unralted_pic);
        backLayout= (LinearLayout) findViewById(R.id.ll_back);
    }

    private void setClickListeners(){
        // The profile is loaded once per creation of the screen and captured by every reason
        // listener. A profile saved later is not seen until the activity is created again.
        final Profile profile = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        wrongAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reason rows differ only in the string resource they pass. That localized
                // text is what the server receives as the reason.
                showConfirmDialog(profile.getUserId(), shopId, getString(R.string.wrong_address));
            }
        });

        wrongLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(profile.getUserId(), shopId,getString(R.string.wrong_location));
            }
        });

        wrongDescLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(profile.getUserId(), shopId,getString(R.string.wrong_desc));
            }
        });

        wrongContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(profile.getUserId(), shopId,getString(R.string.wrong_contact));
            }
        });

        unrelatedPicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(profile.getUserId(), shopId,getString(R.string.unrelated_pic));
            }
        });
        repeatedPostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(profile.getUserId(), shopId,getString(R.string.repeated_post));
            }
        });

        // Back closes the screen without sending anything.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        bindViews();
        setClickListeners();
        readIntentExtras();
    }
}
