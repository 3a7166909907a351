/*
 * Builds the account screen. onCreate inflates the layout, looks up its views, then shows the
 * stored profile's email and wires a click handler to each row. The handlers switch language, log
 * out, or open other screens. Language change and logout both finish the static
 * MainActivity.instance when it is set, then start a fresh entry screen and close this one.
 */
package co.tortevo.gooutz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class AccountActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private TextView loginAsView;

    private RelativeLayout contactLayout, aboutLayout, logoutLayout, postShopLayout, changeLangLayout, purchaseHistoryLayout;
    private RelativeLayout suggestionLayout;
    private LinearLayout backButton;

    private void initViews() {

        loginAsView = (TextView) findViewById(R.id.login_as);

        aboutLayout = (RelativeLayout) this.findViewById(R.id.rl_about);
        logoutLayout = (RelativeLayout) this.findViewById(R.id.rl_logout);

        suggestionLayout = (RelativeLayout) findViewById(R.id.rl_suggestion);
        contactLayout = (RelativeLayout) this.findViewById(R.id.rl_contact);

        backButton = (LinearLayout) findViewById(R.id.ll_back);
        postShopLayout = (RelativeLayout) findViewById(R.id.rl_post_shop);

        changeLangLayout = (RelativeLayout) findViewById(R.id.rl_change_lang);

        purchaseHistoryLayout = (RelativeLayout) findViewById(R.id.rl_purchase_history);

    }

    private void setupListeners() {

        // When the stored profile is null, the label keeps the text from the inflated layout.
        Profile profile = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        if (profile != null) {
            loginAsView.setText(getString(R.string.login_as) + " " + profile.getEmail());
        }
        // Toggles between English and Myanmar, then restarts from the splash screen.
        changeLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default "" is not "EN", so with no saved preference the first tap selects
                // English. Any value other than "EN" (in any case) also switches to English.
                String lang = PrefsHelper.getString(getApplicationContext(), "PREFER_LANG", "");
                if (lang.equalsIgnoreCase("EN")) {
                    Utils.setLocale("my");
                    PrefsHelper.putString(getApplicationContext(), "PREFER_LANG", "MY");
                } else {
                    Utils.setLocale("en");
                    PrefsHelper.putString(getApplicationContext(), "PREFER_LANG", "EN");
                }
                // MainActivity.instance is a static field that may be null. The old main screen is
                // finished here so it does not stay behind the restarted splash screen.
                if (MainActivity.instance != null){
                    MainActivity.instance.finish();
                }
                startActivity(new Intent(AccountActivity.this, SplashActivity.class));
                // Finishing here keeps Back from returning to this screen after the restart.
                finish();
            }
        });

        purchaseHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itt = new Intent(getApplicationContext(), PurchasedListActivity.class);
                startActivity(itt);
            }
        });
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent itt = new Intent(getApplicationContext(), ContactActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity already exists in the task,
                // the activities above it are closed and that instance is reused instead of a new
                // one being stacked.
                itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itt);

            }
        });


        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cancel button has a null listener, so it only dismisses the dialog. Only the
                // positive button logs out.
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle(getString(R.string.common_notice))
                        .setMessage(getString(R.string.logout_hint))
                        .setCancelable(true)
                        .setNeutralButton(getString(R.string.common_cancel), null)
                        .setPositiveButton(getString(R.string.common_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (MainActivity.instance!=null){
                                            MainActivity.instance.finish();
                                        }
                                        // Overwriting the saved profile with null means a later
                                        // visit to this screen skips the email label.
                                        PrefsHelper.putObject(getApplicationContext(), AppConfig.defaultUserName, null);
                                        // This ends the Facebook SDK login session as well as
                                        // clearing the app's own stored profile.
                                        LoginManager.getInstance().logOut();

                                        Intent intent = new Intent(AccountActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).show();


            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        suggestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent itt = new Intent(getApplicationContext(), SuggestActivity.class);
                itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itt);


            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itt = new Intent(getApplicationContext(), AboutActivity.class);
                itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itt);
            }
        });

        postShopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO uses the URI from the string resource, and the system picks an app
                // that handles that URI.
                Intent itt = new Intent(Intent.ACTION_SENDTO);
                itt.setData(Uri.parse(getString(R.string.email_address_post)));
                startActivity(itt);
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before initViews so findViewById can find the views. initViews
        // must run before setupListeners, which dereferences those fields.
        setContentView(R.layout.activity_account);
        initViews();
        setupListeners();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
