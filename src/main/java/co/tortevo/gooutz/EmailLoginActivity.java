/*
 * Signs the user in with email and password, stores the resulting profile on the device and opens
 * the main screen. The login button runs validateInputs and then login, which sends the
 * credentials with the app version, OS version, device name and the Firebase messaging token. When
 * the reply has the success code and a usable userId, the profile is saved under the preferences
 * key the other screens read. MainActivity is then started with the user and any shop id held by
 * LoginActivity, and this screen and the LoginActivity instance are both finished. A userId that
 * is absent or equals "null" shows cannot_login; every other failure shows username_check.
 */
package co.tortevo.gooutz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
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
import co.tortevo.gooutz.util.DeviceInfo;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailLoginActivity extends AppCompatActivity {
    private String TAG = EmailLoginActivity.class.getSimpleName();
    private EditText emailInput;
    private EditText passwordInput;
    private LinearLayout backButton;
    private LinearLayout loginButton;
    private TextView forgotPasswordLink;

    /**
     * Writes the profile under AppConfig.defaultUserName, the same key CommentsActivity and
     * ContactActivity read to find the signed-in user.
     */
    private void saveUser(Profile bean) {
        PrefsHelper.putObject(getApplicationContext(), AppConfig.defaultUserName, bean);
    }

    /**
     * 1.EmailーPasswordでログインステップを行う
     *
     * @param email:   ユーザーがログインの時に入力したアドレス
     * @param password:ユーザーがログインの時に入力したパスワード
     */

    private void login(final String email, final String password) {
        // The token is fetched before the request and may be null if Firebase has not issued one
        // yet; it is sent as fcm_key.
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Logger.logDebug(TAG, "FCM token:" + fcmToken);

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
                        try {
                            JSONObject result = new JSONObject(response);
                            String successCode = result.getString("success_code");
                            if (successCode.equalsIgnoreCase(AppConfig.successCodeOk)) {
                                // A missing userId is replaced by the text "null", so an absent
                                // key and a literal "null" from the server take the same branch.
                                String returnUserID = result.has("userId") ? result.getString("userId") : "null";
                                if (!returnUserID.equalsIgnoreCase("null")) {
                                    String userName = "";
                                    // The display name comes from the first element of login_in
                                    // when that key is present and stays empty otherwise; an empty
                                    // array throws and is reported by the catch.
                                    if (result.has("login_in")) {
                                        JSONArray login_arr = result.getJSONArray("login_in");
                                        userName = ((JSONObject) login_arr.get(0)).getString("name");
                                    }
                                    Logger.logDebug(TAG, "name:" + userName);
                                    //ログイン情報をLOCALに保存する
                                    Profile user = new Profile();
                                    user.setFirstName(userName);
                                    user.setEmail(email);
                                    user.setBio(password);
                                    user.setUserId(returnUserID);
                                    saveUser(user);
                                    Intent intent = new Intent(EmailLoginActivity.this, MainActivity.class);
                                    // MainActivity receives a flag marking an email login together
                                    // with the saved profile.
                                    intent.putExtra("INTENT_PARA_NORMAL_LOGIN", 1);
                                    intent.putExtra("INTENT_PARA_USER_OBJ", user);
                                    // A shop id held by LoginActivity, when set, is passed on as
                                    // INTENT_PARA_SHOP_ID.
                                    if (LoginActivity.shopId != null) intent.putExtra("INTENT_PARA_SHOP_ID", LoginActivity.shopId);
                                    // CLEAR_TOP brings an existing MainActivity in the task
                                    // forward and closes the activities above it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    // The LoginActivity instance is finished first and then this
                                    // screen, so Back from the main screen does not return to
                                    // either.
                                    if (LoginActivity.currentActivity != null) {
                                        LoginActivity.currentActivity.finish();
                                    }
                                    finish();
                                } else {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EmailLoginActivity.this);
                                    // Not cancelable, so the only way out is the single button,
                                    // which just closes the dialog.
                                    dialogBuilder.setCancelable(false);
                                    dialogBuilder.setTitle(getString(R.string.common_notice));
                                    dialogBuilder.setMessage(getString(R.string.cannot_login));
                                    dialogBuilder.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }

                            } else {
                                // The request worked, but the server sent a code other than the
                                // success code.
                                Utils.showAlertDialog(EmailLoginActivity.this, getString(R.string.username_check));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.showAlertDialog(EmailLoginActivity.this, getString(R.string.username_check));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", String.valueOf(error.getMessage()));
                        pDialog.dismiss();
                        // A network error shows the same message as bad credentials.
                        Utils.showAlertDialog(EmailLoginActivity.this, getString(R.string.username_check));

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("method", ApiActions.logIn);
                params.put("email", email);
                params.put("password", password);
                params.put("version", DeviceInfo.getAppVersion());
                params.put("mobile", DeviceInfo.getAndroidVersion());
                // The token may be null here, as noted where it is fetched.
                params.put("fcm_key", fcmToken);
                params.put("type", DeviceInfo.getDeviceName());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest, "postLogin");
    }

    /**
     * Checks the email format first, then that a password is present, then that it has at least 6
     * characters, stopping at the first failure; a 5-character password gets the noti_pwd error.
     */
    private boolean validateInputs() {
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
        setContentView(R.layout.activity_login);
        emailInput = (EditText) findViewById(R.id.edt_email);
        passwordInput = (EditText) findViewById(R.id.edt_pwd);
        // Masks the password as it is typed.
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        forgotPasswordLink = (TextView) findViewById(R.id.tv_forgotPwd);
        backButton = (LinearLayout) findViewById(R.id.ll_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loginButton = (LinearLayout) findViewById(R.id.ll_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInputs()) {
                    login(emailInput.getText().toString(), passwordInput.getText().toString());
                }
            }
        });
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ForgotPwdActivity.class);
                // CLEAR_TOP returns to an existing ForgotPwdActivity in the task instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

}
