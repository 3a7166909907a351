/*
 * Checks the name, e-mail and password fields, then posts them as a register call. If the reply's
 * success_code matches AppConfig.successCodeOk, a Profile is built from the entered name and
 * e-mail plus the server's userId. That profile is stored and handed to MainActivity. The login
 * screen is then finished if LoginActivity recorded it, and this screen is finished too. Any other
 * code shows the server's show_message in an alert, and network failures only dismiss the dialog
 * and log.
 */
package co.tortevo.gooutz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * New e-mail account: on success the profile is saved and the app goes on to the main screen,
 * as after an e-mail login.
 */
public class RegisterActivity extends AppCompatActivity {
    private String TAG = RegisterActivity.class.getSimpleName();
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;

    /**
     * The three values are captured as finals, so the success handler and getParams both use
     * exactly what was entered at click time.
     */
    private void register(final String name, final String email, final String password) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest postRequest = new StringRequest(StringRequest.Method.POST, AppConfig.apiBaseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logDebug(TAG, response);
                        pDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response);
                            // success_code is compared ignoring case. A reply with no
                            // success_code, or a successful one with no userId, throws a
                            // JSONException that is only printed.
                            if (result.getString("success_code").equalsIgnoreCase(AppConfig.successCodeOk)) {
                                Profile user = new Profile();
                                user.setFirstName(name);
                                user.setEmail(email);
                                user.setUserId(result.getString("userId"));
                                // Stored under AppConfig.defaultUserName, the key
                                // RecommendPhotoPostActivity reads the current user from.
                                PrefsHelper.putObject(getApplicationContext(), AppConfig.defaultUserName, user);
                                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                // These extras tell MainActivity this was an e-mail sign-in and
                                // hand it the Profile. Passing the object this way requires
                                // Profile to be Serializable or Parcelable.
                                intent.putExtra("INTENT_PARA_NORMAL_LOGIN", 1);
                                intent.putExtra("INTENT_PARA_USER_OBJ", user);
                                // The shop id kept in LoginActivity's static field is forwarded
                                // only when it is set.
                                if (LoginActivity.shopId != null) intent.putExtra("INTENT_PARA_SHOP_ID", LoginActivity.shopId);
                                // If a MainActivity is already in the task, CLEAR_TOP closes the
                                // activities above it instead of stacking a second one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // The login screen is finished too, so going back from the main
                                // screen does not return to login or register.
                                if (LoginActivity.currentActivity != null) {
                                    LoginActivity.currentActivity.finish();
                                }
                                finish();
                            } else {
                                // optString gives "" when the server sent no show_message.
                                Utils.showAlertDialog(RegisterActivity.this, result.optString("show_message"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError(TAG, error.getMessage());
                        pDialog.dismiss();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.register);
                params.put("name", name);
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest, "postRegister");
    }

    /**
     * Checks the fields in order and stops at the first failure, putting the error on that field
     * only. For example, a valid name and e-mail with the password "abc12" (5 characters) fail the
     * length check and show noti_pwd.
     */
    private boolean validateInputs() {
        if (nameInput.getText().toString().length() == 0) {
            nameInput.setError(getString(R.string.required));
            return false;
        }
        if (emailInput.getText().toString().length() == 0) {
            emailInput.setError(getString(R.string.required));
            return false;
        }
        // The format check runs only after the empty check, so an empty field shows required
        // rather than invalid_email.
        if (!Utils.isValidEmail(emailInput.getText().toString())) {
            emailInput.setError(getString(R.string.invalid_email));
            return false;
        }
        if (passwordInput.getText().toString().length() == 0) {
            passwordInput.setError(getString(R.string.required));
            return false;
        }
        if (passwordInput.getText().toString().length() < 6) {
            passwordInput.setError(getString(R.string.noti_pwd));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        nameInput = (EditText) findViewById(R.id.edt_name);
        emailInput = (EditText) findViewById(R.id.edt_email);
        passwordInput = (EditText) findViewById(R.id.edt_pwd);
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((LinearLayout) findViewById(R.id.ll_register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInputs()) {
                    register(nameInput.getText().toString(), emailInput.getText().toString(),
                            passwordInput.getText().toString());
                }
            }
        });
    }
}
