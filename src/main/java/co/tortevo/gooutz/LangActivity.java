/*
 * Chooses the app language on first launch and remembers it. If PREFER_LANG is already stored, its
 * locale is applied, and the screen passes straight to SplashActivity and closes. Otherwise the
 * two language rows save EN or MM, set the matching locale and open SplashActivity.
 */
package co.tortevo.gooutz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

public class LangActivity extends AppCompatActivity{

    private LinearLayout engLayout, myanmarLayout;
    /**
     * Set to this instance only when the picker is shown, so it stays null on the pass-through
     * path.
     */
    public static Activity activity = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        engLayout = (LinearLayout)findViewById(R.id.ll_eng);
        myanmarLayout= (LinearLayout)findViewById(R.id.ll_mm);
        String lang = PrefsHelper.getString(getApplicationContext(), "PREFER_LANG", "");

        if (lang != "") {
            // Any stored value other than EN, ignoring case, maps to the my locale.
            String language = lang.equalsIgnoreCase("EN") ? "en" : "my";
            Utils.setLocale(language);

            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            engLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefsHelper.putString(getApplicationContext(), "PREFER_LANG", "EN");
                    String language = "en";

                    Utils.setLocale(language);

                    Intent intent = new Intent(LangActivity.this, SplashActivity.class);
                    // Unlike the stored-preference path, this one does not finish the picker after
                    // starting SplashActivity.
                    startActivity(intent);
                }
            });

            myanmarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefsHelper.putString(getApplicationContext(), "PREFER_LANG", "MM");
                    String language = "my";

                    Utils.setLocale(language);

                    Intent intent = new Intent(LangActivity.this, SplashActivity.class);
                    startActivity(intent);
                }
            });
            LangActivity.activity = this;

        }
    }

}
