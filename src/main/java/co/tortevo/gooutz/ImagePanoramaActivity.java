/*
 * Takes a shop id from the launching intent's "SHOP_ID" extra, asks the backend for that shop, and
 * loads the shop's photo URL into the image view through the shared Volley image loader. The
 * request goes out from onCreate after the view is looked up, because the response handler writes
 * into panoramaImage. A failed request is only logged and a failed parse only printed, so in both
 * cases the image stays empty.
 */
package co.tortevo.gooutz;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 360° view: the shop's photo at a large fixed height, scrolled sideways.
 */
public class ImagePanoramaActivity extends AppCompatActivity {
    private String TAG = ImagePanoramaActivity.class.getSimpleName();
    private NetworkImageView panoramaImage;

    private void loadShop(final String shopId) {
        StringRequest strReq = new StringRequest(StringRequest.Method.POST, AppConfig.apiBaseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logDebug(TAG, response);
                        try {
                            // The reply is read as a JSON object whose array under the key
                            // "getShopId" holds the shop as its first element. An empty array or a
                            // missing key throws, and the catch below handles it.
                            Shop shop = Shop.fromJson(new JSONObject(response).getJSONArray(ApiActions.getShopId).getJSONObject(0));
                            panoramaImage.setImageUrl(shop.getPhotoUrl(), VolleyManager.getInstance(getApplicationContext()).getImageLoader());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError(TAG, error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Form fields: method names the backend action, and id carries the shop id passed
                // in.
                params.put("method", ApiActions.getShopId);
                params.put("id", shopId);
                return params;
            }
        };
        // Sent through AppController's shared request queue, tagged "getShopId".
        AppController.getInstance().addToRequestQueue(strReq, "getShopId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_panorama);
        panoramaImage = (NetworkImageView) findViewById(R.id.img_panorama);
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadShop(getIntent().getStringExtra("SHOP_ID"));
    }
}
