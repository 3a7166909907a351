/*
 * The user takes a picture with the device's camera app, sees it in the preview, and posts it to
 * the backend for the shop named by the "SHOP_ID" extra. onActivityResult keeps the returned
 * bitmap in the photo field, which the post button checks before postPhoto runs. postPhoto
 * compresses and encodes the bitmap and sends it with the stored user's id and name. A progress
 * dialog covers the upload and is dismissed on either outcome. Only success shows the thanks
 * dialog, whose button closes the screen.
 */
package co.tortevo.gooutz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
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

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes a photo with the camera app and posts it, Base64 JPEG, to the shop's photos.
 */
public class RecommendPhotoPostActivity extends AppCompatActivity {
    /**
     * Read in getParams as the intent extra key for the shop id.
     */
    public static String SHOP_ID_EXTRA = "SHOP_ID";
    /**
     * Request code matched in onActivityResult, so results from other started activities are
     * ignored.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private String TAG = RecommendPhotoPostActivity.class.getSimpleName();
    private ImageView photoView;
    /**
     * Null until a capture succeeds; the post button refuses to post while it is null.
     */
    private Bitmap photo;

    private void postPhoto() {
        // The current user is the Profile stored in prefs under AppConfig.defaultUserName, the
        // same key RegisterActivity saves it under.
        final Profile user = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is compressed as JPEG at quality 90, then encoded as Base64 with NO_WRAP so
        // the form value carries no line breaks.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final String image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest postRequest = new StringRequest(StringRequest.Method.POST, AppConfig.apiBaseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logDebug(TAG, response);
                        pDialog.dismiss();
                        new AlertDialog.Builder(RecommendPhotoPostActivity.this)
                                .setTitle(getString(R.string.common_notice))
                                .setMessage(getString(R.string.photo_post_thanks))
                                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError(TAG, error.getMessage());
                        // The error path only closes the progress dialog, so the user stays on
                        // this screen with the photo and can tap post again.
                        pDialog.dismiss();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.addShopPhoto);
                // The shop id is read from the intent when Volley builds the request body, not
                // when postPhoto starts.
                params.put("shops_id", getIntent().getStringExtra(SHOP_ID_EXTRA));
                params.put("user_id", user.getUserId());
                params.put("name", user.getName());
                params.put("image", image);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest, "addShopPhoto");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the camera gives a result other than RESULT_OK, which leaves any earlier
        // photo and its preview unchanged.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
            // With no output file requested, the camera app returns its picture as a Bitmap under
            // the "data" extra.
            photo = (Bitmap) data.getExtras().get("data");
            photoView.setImageBitmap(photo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_photo_post);
        photoView = (ImageView) findViewById(R.id.img_photo);
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((LinearLayout) findViewById(R.id.ll_take_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            }
        });
        ((LinearLayout) findViewById(R.id.ll_post)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps postPhoto from compressing a null bitmap.
                if (photo == null) {
                    Utils.showAlertDialog(RecommendPhotoPostActivity.this, getString(R.string.photo_post_no_photo));
                } else {
                    postPhoto();
                }
            }
        });
    }
}
