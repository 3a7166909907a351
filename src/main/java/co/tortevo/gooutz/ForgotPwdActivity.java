/*
 * Shows a password-reset screen built on the suggestion layout: the subject field takes an email
 * address, the message field is hidden, and the title is set to the forgot-password text. Tapping
 * send validates the address. If it passes, sendResetRequest posts it as a form request through
 * the app's shared request queue. The server's success_code decides which notice dialog appears,
 * while parse failures and network errors both show the connection-error alert. The back area just
 * closes the screen.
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

import org.json.JSONObject;

public class ForgotPwdActivity extends AppCompatActivity {

    /**
     * Bound by bindViews in onCreate; setupListeners and validateSubject call methods on them, so
     * they must be bound before either runs.
     */
    private TextView titleView;
    private EditText subjectInput, messageInput;
    private LinearLayout backLayout, sendLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The suggestion layout is reused here, and setupListeners relabels it for password reset.
        setContentView(R.layout.activity_suggest);

        // Must run before setupListeners, which dereferences every bound view.
        bindViews();
        setupListeners();
    }

    /**
     * Posts the entered address and shows a progress dialog that the response and error handlers dismiss.
     */
    private void  sendResetRequest(final String subject) {
        final Profile profileObj = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        String URL = AppConfig.apiBaseUrl;
        // Created for each request and dismissed in both the response and error listeners, so each
        // outcome clears it before showing its own alert.
        final ProgressDialog progressDialog = new ProgressDialog(ForgotPwdActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();


        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                progressDialog.dismiss();
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // getString throws a JSONException when success_code is missing, and the
                    // JSONObject constructor throws when the body is not a JSON object; the catch
                    // below turns either into the connection-error alert.
                    String successCode = responseObj.getString("success_code");
                    AlertDialog.Builder alertBuilder;

                    // Only a success_code equal, ignoring case, to AppConfig.successCodeOk
                    // counts as sent, and its OK button closes this screen.
                    if (successCode.equalsIgnoreCase(AppConfig.successCodeOk)) {
                        alertBuilder = new AlertDialog.Builder(ForgotPwdActivity.this)
                                .setTitle(getString(R.string.common_notice))
                                .setMessage(getString(R.string.thank_you_forgot))
                                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }

                                })
                                .setIcon(android.R.drawable.ic_dialog_info);
                    } else {
                        alertBuilder = new AlertDialog.Builder(ForgotPwdActivity.this)
                                .setTitle(getString(R.string.common_notice))
                                .setMessage(getString(R.string.not_register))
                                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the dialog is closed, leaving the screen open so
                                        // the address can be corrected and sent again.
                                        dialog.dismiss();
                                    }

                                })
                                .setIcon(android.R.drawable.ic_dialog_info);
                    }
                    alertBuilder.show();

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showAlertDialog(ForgotPwdActivity.this, getString(R.string.connection_error));
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null error message into the text null, so Log.d always
                // gets a non-null string.
                Log.d("Error.Response", String.valueOf(error.getMessage()));
                progressDialog.dismiss();
                Utils.showAlertDialog(ForgotPwdActivity.this, getString(R.string.connection_error));
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Sent as the POST form body: the request uses the suggestion action, with the
                // address in subject, fixed type and reason values marking it as a password reset,
                // and user_id sent empty.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("method", ApiActions.addSuggestion);
                params.put("subject", subject);
                params.put("type", "FORGOT_PWD");
                params.put("reason", "Forgot Pwd");
                params.put("user_id", "");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(stringRequest, "postContact");
    }
    private void setupListeners() {
        subjectInput.setHint(getString(R.string.reg_email));
        messageInput.setVisibility(View.GONE);
        titleView.setText(getString(R.string.forgot_pwd));
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateSubject marks the field with an error and returns false for empty or
                // malformed input, so nothing is sent in those cases.
                if (validateSubject()) {
                    String subject = subjectInput.getText().toString();
                    sendResetRequest(subject);
                }
            }
        });
    }

    private void bindViews() {
        subjectInput = (EditText) findViewById(R.id.edt_sub);
        messageInput = (EditText) findViewById(R.id.edt_msg);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        sendLayout = (LinearLayout) findViewById(R.id.ll_send);
        titleView = (TextView) findViewById(R.id.tv_title);

    }

    private boolean validateSubject() {
        // An empty field gets the required error; non-empty text is then checked with
        // Utils.isValidEmail, and only text passing both checks returns true, with only the first
        // failing check's error shown.
        if (subjectInput.getText().toString().length() == 0) {
            subjectInput.setError(getString(R.string.required));
            return false;
        } else {
            if (!Utils.isValidEmail(subjectInput.getText().toString())) {
                subjectInput.setError(getString(R.string.invalid_email));
                return false;
            }
        }
        return true;
    }

}
