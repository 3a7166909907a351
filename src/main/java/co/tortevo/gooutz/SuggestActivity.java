/*
 * Collects a subject and message and posts them as a suggestion for the stored user. onCreate
 * binds the four views before attaching listeners, since the listeners read the bound fields. The
 * send button runs validateInput and calls postSuggest only when both fields are filled.
 * postSuggest shows a progress dialog, queues a POST tagged "postSuggest", and on any reply shows
 * a thank-you dialog that closes the screen.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class SuggestActivity extends AppCompatActivity {

    private EditText subjectEdit;
    private EditText messageEdit;
    private LinearLayout backLayout;
    private LinearLayout sendLayout;

    /**
     * Checks the subject before the message and marks only the first empty field, so with both
     * empty the user sees one error at a time. Whitespace counts as content, since only length
     * zero fails.
     */
    private boolean validateInput() {
        EditText emptyField = null;
        if (subjectEdit.getText().toString().length() == 0) {
            emptyField = subjectEdit;
        } else if (messageEdit.getText().toString().length() == 0) {
            emptyField = messageEdit;
        } else {
            return true;
        }

        // emptyField is never null here, as both branches above assign it before falling through.
        emptyField.setError(getString(R.string.required));
        return false;
    }

    /**
     * Only Volley decides the outcome. Any response body, whatever its content, gets the thank-you
     * dialog. A network or HTTP error just dismisses the progress dialog and logs, leaving the
     * form filled for another try.
     */
    private void postSuggest(final String subject, final String reason) {

        // The profile is read once, when the request is built. getParams() dereferences it later, so
        // sending with no stored profile fails when the request body is built.
        Profile profileObj = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);

        String url = AppConfig.apiBaseUrl;

        // The progress dialog is dismissed in both the success and the error listener.
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Loading...");
        loading.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                loading.dismiss();
                try {


                    new AlertDialog.Builder(SuggestActivity.this)
                            .setTitle(getString(R.string.common_notice))
                            .setMessage(getString(R.string.thank_you_suggest))
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    finish();

                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                Log.d("Error.Response", String.valueOf(error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.addSuggestion);

                params.put("subject", subject);
                // The type is fixed to "SUGGESTION", and the message text is sent under the key
                // "reason".
                params.put("type", "SUGGESTION");
                params.put("reason", reason);
                params.put("user_id", profileObj.getUserId());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "postSuggest");
    }

   /**
    * Back only closes the screen. Send is gated by validateInput, and each valid tap queues
    * another request.
    */
   private void setupClickListeners() {
       backLayout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               finish();
           }
       });

       sendLayout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if (validateInput()) {
                   postSuggest(subjectEdit.getText().toString(), messageEdit.getText().toString());

               }
           }
       });

   }

    private void bindViews() {
        subjectEdit = (EditText) findViewById(R.id.edt_sub);

        messageEdit = (EditText) findViewById(R.id.edt_msg);

       backLayout = (LinearLayout) findViewById(R.id.ll_back);


        sendLayout = (LinearLayout) findViewById(R.id.ll_send);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suggest);

        bindViews();

        setupClickListeners();
    }

}
