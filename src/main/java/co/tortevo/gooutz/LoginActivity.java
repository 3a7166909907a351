/*
 * Runs the welcome screen, which has a paged background slider and offers Facebook login, Google
 * login, and links to the register and e-mail login screens. On the Facebook path, the LoginButton
 * callback reads the e-mail and name from the Graph API. loginWithFacebook then posts them to the
 * backend and, once a user id comes back, makes a second Graph request for the picture. On the
 * Google path, the sign-in intent returns to onActivityResult, and firebaseAuthWithGoogle signs in
 * to Firebase with the ID token before loginWithGoogle posts to the same backend. Both paths save
 * a Profile in preferences, forward shopId and open MainActivity. onCreate must run
 * setupGoogleSignIn before onStart, because onStart uses the firebaseAuth it assigns.
 */
package co.tortevo.gooutz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.helper.GoogleApiHelper;
import co.tortevo.gooutz.model.ImageResources;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.DeviceInfo;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.goka.kenburnsview.KenBurnsView;
import com.goka.kenburnsview.a_2;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because setupGoogleSignIn passes this activity to
 * enableAutoManage as the listener for Google client connection failures.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set in the Facebook onSuccess callback and read again inside the Graph callback to get the
     * token string sent to the backend.
     */
    AccessToken accessToken;
    /**
     * Overwritten by the Facebook Graph callback before loginWithFacebook is called; the empty
     * initial value is never sent.
     */
    String email = "";
    String fbId = "";
    private LinearLayout backButton;
    /**
     * Must be created before the LoginButton callback is registered and must receive every
     * onActivityResult call, or the Facebook login result never reaches the callback.
     */
    private CallbackManager callbackManager;
    private LinearLayout createAccountLayout;
    /**
     * Created lazily by showProgress and reused for every later Google sign-in; the Facebook path
     * uses its own local dialog instead.
     */
    private ProgressDialog progressDialog;
    private FirebaseAuth.AuthStateListener authStateListener;
    private LinearLayout loginAccountLayout;
    private LoginButton loginButton;
    private String tag = LoginActivity.class.getSimpleName();
    private FirebaseAuth firebaseAuth;
    /**
     * Also copied into GoogleApiHelper.googleApiClient each time Google sign-in starts.
     */
    public GoogleApiClient googleApiClient;
    /**
     * Set to this instance just before the register or e-mail login screen is opened, and cleared
     * in onDestroy only if it still points here.
     */
    public static Activity currentActivity;
    // Shop id of the link the app was opened from (null if none), handed on to MainActivity.
    public static String shopId;

    /**
     * Computes a SHA digest of each signing certificate of the app, Base64-encodes it and logs it,
     * so there is one log line per signature. All exceptions are caught and logged, so onCreate,
     * which calls it last, never fails here.
     */
    public static void printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                // The standard Java algorithm name "SHA" selects SHA-1.
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the logged string with a line break.
                final String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i("printHashKey", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("printHashKey", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("printHashKey", "printHashKey()", e);
        }
    }

    /**
     * Facebook and Google logins both store the profile under the same AppConfig.defaultUserName
     * key, so a later login of either kind replaces the earlier one.
     */
    private void saveUser(Profile profile) {
        PrefsHelper.putObject(getApplicationContext(), AppConfig.defaultUserName, profile);
    }

    /**
     * Shows the shared progress dialog, exchanges the Google ID token for a Firebase sign-in, and
     * hides the dialog on both outcomes. Only on success does it go on to the backend login.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        Log.d(tag, "firebaseAuthWithGoogle:" + acct.getId());
        showProgress();

        // Only the ID token is passed and the access token is null; the ID token exists because
        // setupGoogleSignIn asks for one with the server client id.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d(tag, "signInWithCredential:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful()) {
                            Log.w(tag, "signInWithCredential", task.getException());
                            hideProgress();
                            Toast.makeText(LoginActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            hideProgress();
                            // A Google account without a photo gives an empty string, so the saved
                            // Profile never holds a null image URL from this path.
                            String photoUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "";
                            Logger.logDebug(tag, "url" + photoUrl);
                            loginWithGoogle(acct.getEmail(), acct.getDisplayName(), acct.getId(), acct.getIdToken(), photoUrl);
                        }
                    }
                });
    }

    /**
     * Logs in to the backend in two stages: a POST with the Facebook data, then, if a user id
     * comes back, a Graph request for the picture. The local loadingDialog is dismissed on each
     * ending: a null user id, a parse exception, a Volley error, or completion of the Graph
     * request.
     */
    private void loginWithFacebook(final String email, final String name, final String fbId, final String token) {
        final String fcm_token = FirebaseInstanceId.getInstance().getToken();
        Logger.logDebug(tag, "FCM token:" + fcm_token);

        String url = AppConfig.apiBaseUrl;
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.show();

        StringRequest backendLoginReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Logger.logDebug("Response", response);
                        try {
                            // Parsing json object response
                            // response will be a json object
                            JSONObject userObject = new JSONObject(response);

                            // Starting from the text "null" makes a missing userId key, a JSON
                            // null (which getString returns as "null") and a literal "null" string
                            // all take the same branch; equalsIgnoreCase also accepts "NULL".
                            String userId = "null";
                            if (userObject.has("userId")) {
                                userId = userObject.getString("userId");
                            }

                            if (userId.equalsIgnoreCase("null")) {
                                loadingDialog.dismiss();
                                new AlertDialog.Builder(LoginActivity.this).setCancelable(false)
                                        .setTitle(getString(R.string.common_notice))
                                        .setMessage(getString(R.string.cannot_login))
                                        .setNeutralButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                }

                                        ).setIcon(android.R.drawable.ic_dialog_info).show();
                            } else {
                                // The Graph path for the current user.
                                String graphPath = "me";
                                Bundle bundle = new Bundle();
                                bundle.putString("fields", "id,email,gender,cover,picture.type(large)");
                                final String backendUserId = userId;
                                // Uses the SDK's current access token rather than the token
                                // parameter, and asks for picture.type(large) so the saved image
                                // URL is the large picture.
                                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, bundle, HttpMethod.GET, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        loadingDialog.dismiss();
                                        // When the Graph response is null, the dialog is dismissed
                                        // and nothing else happens, so the user stays on this
                                        // screen.
                                        if (response != null) {
                                            try {
                                                JSONObject graphObject = response.getJSONObject();
                                                String imageUrl = "";
                                                // Without a picture field the image URL stays empty;
                                                // with one, the URL is read from picture.data.url.
                                                if (graphObject.has("picture"))
                                                    imageUrl = graphObject.getJSONObject("picture").getJSONObject("data").getString("url");
                                                Profile profile = new Profile();
                                                profile.setName(name);
                                                profile.setEmail(email);
                                                profile.setFbId(fbId);
                                                profile.setFbToken(token);
                                                profile.setUserId(backendUserId);
                                                profile.setImageUrl(imageUrl);

                                                saveUser(profile);
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                // The same flag value 1 is also sent by the Google
                                                // path, so MainActivity receives identical extras
                                                // from both logins.
                                                intent.putExtra("INTENT_PARA_FB_LOGIN", 1);
                                                // This putExtra overload needs Profile to be
                                                // Parcelable or Serializable.
                                                intent.putExtra("INTENT_PARA_USER_OBJ", profile);
                                                if (shopId != null) intent.putExtra("INTENT_PARA_SHOP_ID", shopId);
                                                startActivity(intent);
                                                // Finishing removes the login screen from the back
                                                // stack, so Back from MainActivity does not return
                                                // here.
                                                finish();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Utils.showAlertDialog(LoginActivity.this, getString(R.string.cannot_login));
                                            }
                                        }
                                    }
                                });
                                request.executeAsync();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            Utils.showAlertDialog(LoginActivity.this, getString(R.string.cannot_login));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error.getMessage()));
                loadingDialog.dismiss();
                Utils.showAlertDialog(LoginActivity.this, getString(R.string.cannot_login));
            }
        }
        ) {
            // Volley calls this when it builds the POST body, reading the final parameters and the
            // FCM token captured when the method was entered.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.logIn);
                params.put("email", email);
                params.put("fb_id", fbId);
                params.put("fb_token", token);
                params.put("name", name);
                params.put("version", DeviceInfo.getAppVersion());
                params.put("mobile", DeviceInfo.getAndroidVersion());
                params.put("fcm_key", fcm_token);
                params.put("type", DeviceInfo.getDeviceName());

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(backendLoginReq, "tag_fbLogin");
    }

    /**
     * Posts a Google login to the backend with the account data, then saves a Profile and opens
     * MainActivity when a non-null userId comes back. It shows no progress dialog of its own. If
     * the response has no userId key at all, neither a new screen nor a dialog follows.
     */
    private void loginWithGoogle(final String email, final String name, final String id, final String token, final String imgUrl) {
        final String fcm_token = FirebaseInstanceId.getInstance().getToken();
        Logger.logDebug(tag, "FCM token:" + fcm_token);

        String url = AppConfig.apiBaseUrl;
        // The caller has already hidden the progress dialog; hiding it again is harmless because
        // hideProgress checks isShowing.
        this.hideProgress();
        StringRequest backendLoginReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Logger.logDebug("Response", response);
                        try {
                            // Parsing json object response
                            // response will be a json object
                            JSONObject userObject = new JSONObject(response);
                            if (userObject.has("userId")) {
                                String userId = userObject.getString("userId");
                                if (!userId.equalsIgnoreCase("null")) {
                                    Profile profile = new Profile();
                                    profile.setName(name);
                                    profile.setEmail(email);
                                    profile.setFbId(id);
                                    profile.setFbToken(token);
                                    profile.setUserId(userId);
                                    profile.setImageUrl(imgUrl);
                                    saveUser(profile);
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.putExtra("INTENT_PARA_FB_LOGIN", 1);
                                    intent.putExtra("INTENT_PARA_USER_OBJ", profile);
                                    if (shopId != null) intent.putExtra("INTENT_PARA_SHOP_ID", shopId);
                                    startActivity(intent);
                                    finish();
                                } else {

                                    new AlertDialog.Builder(LoginActivity.this).setCancelable(false)
                                            .setTitle(getString(R.string.common_notice))
                                            .setMessage(getString(R.string.cannot_login))
                                            .setNeutralButton(android.R.string.yes,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }

                                            ).setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showAlertDialog(LoginActivity.this, getString(R.string.cannot_login));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error.getMessage()));
                Utils.showAlertDialog(LoginActivity.this, getString(R.string.cannot_login));
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("method", ApiActions.logIn);
                params.put("email", email);
                // The "G_" prefix marks these values as Google ones in the fb_id and fb_token
                // fields that Facebook login also fills; the saved Profile keeps the unprefixed
                // values.
                params.put("fb_id", "G_" + id);
                params.put("fb_token", "G_" + token);
                params.put("name", name);
                params.put("version", DeviceInfo.getAppVersion());
                params.put("mobile", DeviceInfo.getAndroidVersion());
                params.put("fcm_key", fcm_token);
                params.put("type", DeviceInfo.getDeviceName());
                // Logs only the parameter names, so e-mail and tokens stay out of the log.
                Logger.logDebug(tag, "params:" + params.keySet());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(backendLoginReq, "googleLoginBackEnd");
    }

    /**
     * Builds Google sign-in options that ask for an ID token and the e-mail, creates the
     * auto-managed client, takes the FirebaseAuth instance and wires the sign-in button. The auth
     * state listener created here only logs and is attached in onStart.
     */
    private void setupGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id)).requestEmail()
                .build();

        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        // enableAutoManage connects and disconnects the client with this activity's lifecycle and
        // reports failures to onConnectionFailed.
        apiClientBuilder.enableAutoManage(this, this);
        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleApiClient = apiClientBuilder.build();

        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                FirebaseUser user = auth.getCurrentUser();
                if (user != null) {
                    Log.d(tag, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    Log.d(tag, "onAuthStateChanged:signed_out");
                }
            }
        };

        SignInButton googleSignInButton = findViewById(R.id.google_sign_in_button);
        googleSignInButton.setSize(SignInButton.SIZE_STANDARD);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInWithGoogle();
            }
        });
    }

    /**
     * Safe to call before any dialog exists or while none is showing.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Sets the title and quote for page 0, loads the welcome backgrounds, and wires a listener
     * that updates the title and quote for positions 0 to 3. Any other position leaves the last
     * texts in place.
     */
    private void setupSlider() {
        final TextView title = findViewById(R.id.tv_title);
        final TextView quote = findViewById(R.id.tv_quote);

        title.setText(R.string.title0);
        quote.setText(R.string.quote0);
        //init KenburnsView
        final KenBurnsView kenBurnsView = findViewById(R.id.ken_burns_view);
        kenBurnsView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final List backgrounds = Arrays.asList(ImageResources.welcomeBackgrounds);
        kenBurnsView.a(backgrounds);
        // pager listener switches title and quote with the page
        a_2.d_2 listener = new a_2.d_2() {
            @Override
            public View c(int position) {
                // Each call returns a new empty TextView and, as a side effect, sets the title and
                // quote for that position.
                TextView textView = new TextView(getApplicationContext());
                if (position == 0) {
                    title.setText(R.string.title0);
                    quote.setText(R.string.quote0);
                } else if (position == 1) {
                    title.setText(R.string.title1);
                    quote.setText(R.string.quote1);
                } else if (position == 2) {
                    title.setText(R.string.title2);
                    quote.setText(R.string.quote2);
                } else if (position == 3) {
                    title.setText(R.string.title3);
                    quote.setText(R.string.quote3);
                }

                return textView;
            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void a(int position) {
                if (position == 0) {
                    title.setText(R.string.title0);
                    quote.setText(R.string.quote0);
                } else if (position == 1) {
                    title.setText(R.string.title1);
                    quote.setText(R.string.quote1);
                } else if (position == 2) {
                    title.setText(R.string.title2);
                    quote.setText(R.string.quote2);
                } else if (position == 3) {
                    title.setText(R.string.title3);
                    quote.setText(R.string.quote3);
                }

                // The title and quote are updated before the position is passed to kenBurnsView.
                kenBurnsView.a(position);
            }

            @Override
            public void b(int state) {

            }
        };
        a_2 pager = new a_2(LoginActivity.this, backgrounds.size(), listener);
        FrameLayout layout = findViewById(R.id.view_pager_frame);
        layout.addView(pager);
        kenBurnsView.setPager(pager);
    }

    /**
     * The dialog is built once with the loading text and is indeterminate; later calls only show
     * it again.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
        }

        progressDialog.show();
    }

    private void signInWithGoogle() {
        // Stores the client in GoogleApiHelper so the same client is reachable there after sign-in
        // starts.
        GoogleApiHelper.googleApiClient = googleApiClient;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(GoogleApiHelper.googleApiClient);
        // 9001 is the request code that onActivityResult matches to read the Google sign-in
        // result.
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(tag, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Handles results in a fixed order: Facebook's callback manager first, then closing on OK for
     * codes 2 and 3, then the Google sign-in result for 9001.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.callbackManager.onActivityResult(requestCode, resultCode, data);

        // An OK result for request code 2 or 3 closes this screen too.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                case 3:
                    finish();
                    break;
                default:
                    break;
            }
        }

        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed Google sign-in is only logged; the user sees nothing and stays on this
            // screen.
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                // Google Sign In failed
                Logger.logDebug(tag, "GOOGLE SING IN FAILED:" + result.getStatus());
            }
        }
    }

    /**
     * Sets up the layout, reads the shop id (null when the intent has none), and wires the back,
     * register, e-mail login and Facebook controls. It then builds the slider and Google sign-in.
     * callbackManager is created before registerCallback uses it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_login);
        shopId = getIntent().getStringExtra(ShopsDetailActivity.shopIdExtraKey);
        this.callbackManager = CallbackManager.Factory.create();
        loginButton = findViewById(R.id.login_button);
        createAccountLayout = findViewById(R.id.ll_create_acc);
        loginAccountLayout = findViewById(R.id.ll_login_acc);
        backButton = findViewById(R.id.ll_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        createAccountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentActivity = LoginActivity.this;
                Intent intent = new Intent(currentActivity, RegisterActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task is
                // brought forward, with the screens above it cleared, instead of a second instance
                // being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        loginAccountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentActivity = LoginActivity.this;
                Intent intent = new Intent(currentActivity, EmailLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // Asks for public_profile and email, but Facebook may still return no e-mail; the Graph
        // callback handles that case.
        loginButton.setReadPermissions("public_profile", "email");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();
                Logger.logDebug("DEUBG", "fb token received");
                Logger.logDebug("DEUBG", "fb id: " + accessToken.getUserId());
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object means the Graph request failed; logging out resets the
                        // Facebook session so the user can try again.
                        if (object == null) {
                            Toast.makeText(LoginActivity.this, getString(R.string.hint_facebook_connection_error), Toast.LENGTH_SHORT).show();
                            LoginManager.getInstance().logOut();
                        } else {
                            email = object.optString("email");
                            // With no e-mail, an address is built from the Facebook id, so the
                            // backend always receives a non-empty e-mail field.
                            if ((email == null || email.length() <= 0)) {
                                email = object.optString("id") + "@fb-login.example";
                            }
                            fbId = object.optString("id");
                            String firstName = object.optString("first_name");
                            String lastName = object.optString("last_name");
                            String facebookToken = accessToken.getToken();
                            // A missing name part leaves a stray space; for example, a first name
                            // X and no last name give "X ".
                            String name = firstName + " " + lastName;
                            loginWithFacebook(email, name, fbId, facebookToken);
                        }
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                Logger.logDebug(tag, "exception.getMessage():" + exception.getMessage());
                // The raw exception message is shown in a short toast.
                Toast.makeText(LoginActivity.this, "abc:" + exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        setupSlider();
        setupGoogleSignIn();
        printHashKey(getApplicationContext());
    }

    /**
     * Paired with onStop, so the listener is attached only while the screen is visible.
     */
    public void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Register and e-mail login finish this screen through currentActivity; once it is gone,
        // the static field lets it go too.
        if (currentActivity == this) {
            currentActivity = null;
        }
    }
}
