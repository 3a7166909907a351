/*
 * Collects a subject and a message and submits them as a contact request through the shared Volley
 * queue. onCreate sets the layout, findViews binds the widgets and setupListeners wires the
 * buttons, in that order, because the listeners use the bound fields. Send runs validateInputs and
 * then postContact, which posts both texts with the stored user's id. Any successful reply thanks
 * the user and closes the screen; a network error shows a connection message.
 */
package co.tortevo.gooutz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ContactActivity extends AppCompatActivity {
    private EditText subjectInput;
    private EditText messageInput;
    private LinearLayout backButton;
    private LinearLayout sendButton;
    private TextView titleView;

    /**
     * The profile is read each time a message is sent, and its id fills user_id when Volley builds
     * the body.
     */
    private void postContact(final String sub, final String msg) {
        final Profile user = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);

        String reqUrl = AppConfig.apiBaseUrl;
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, reqUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Response", response);
                        pDialog.dismiss();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContactActivity.this);
                        dialogBuilder.setTitle(getString(R.string.common_notice));
                        dialogBuilder.setMessage(getString(R.string.thank_you_contact));
                        dialogBuilder.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen closes only after the user dismisses the thank-you
                                // dialog.
                                finish();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", String.valueOf(error.getMessage()));
                        pDialog.dismiss();
                        Utils.showAlertDialog(ContactActivity.this, getString(R.string.connection_error));

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("method", ApiActions.addSuggestion);
                params.put("subject", sub);
                // The type is always CONTACT, and the message text is sent in the reason field.
                params.put("type", "CONTACT");
                params.put("reason", msg);
                params.put("user_id", user.getUserId());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest, "postContact");
    }

    private void setupListeners() {
        // The title is set in code here; the layout is named activity_suggest.
        titleView.setText(getString(R.string.contact));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //send
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInputs()) {
                    postContact(subjectInput.getText().toString(), messageInput.getText().toString());
                }
            }
        });
    }

    private void findViews() {
        subjectInput = (EditText) findViewById(R.id.edt_sub);
        messageInput = (EditText) findViewById(R.id.edt_msg);
        backButton = (LinearLayout) findViewById(R.id.ll_back);
        sendButton = (LinearLayout) findViewById(R.id.ll_send);
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    /**
     * Checks the subject before the message and stops at the first empty field, so only one field
     * shows an error at a time; text made of spaces counts as filled.
     */
    private boolean validateInputs() {
        if (subjectInput.getText().toString().length() == 0) {
            subjectInput.setError(getString(R.string.required));
            return false;
        }
        if (messageInput.getText().toString().length() == 0) {
            messageInput.setError(getString(R.string.required));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        findViews();
        setupListeners();
    }
}
