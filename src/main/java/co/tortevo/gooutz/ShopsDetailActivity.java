/*
 * Shows one shop's detail screen. The shop comes either whole from the launching intent or by id,
 * in which case a POST to the API returns it and the screen is built from the reply. Once the
 * shared shop field is set, setupMap puts a marker on the map fragment, populateShopDetails fills
 * the views and wires the call, report, comment, rating, website, share and camera rows, and
 * loadShopPhotos fetches the photo strip. onCreate binds the views, reads the intent, wires the
 * back and buy buttons and requests a nearby promotion, which appears in a dialog. The buy button
 * opens a quantity dialog that passes price and count to the purchase screen.
 */
package co.tortevo.gooutz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.tortevo.gooutz.adapter.RecommendAdapter;
import co.tortevo.gooutz.model.Address;
import co.tortevo.gooutz.model.Details;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.DeviceInfo;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.NetworkUtil;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks of every request and dialog reach the views that findViews binds and the shop field,
 * so those must be set before the callbacks fire.
 */
public class ShopsDetailActivity extends AppCompatActivity {

    /**
     * Intent extra keys callers use. They can pass the shop itself as a Serializable under the
     * shop key, its coordinates under the two double keys, or only its id as a string. When both
     * the shop and id extras are present, handleIntent takes the whole shop and ignores the id.
     */
    public static String shopExtraKey = "INTENT_PARA_SHOP";
    public static String latExtraKey = "INTENT_LAT";
    public static String lngExtraKey = "INTENT_LNG";
    public static String shopIdExtraKey = "INTENT_SHOP_ID";
    TextView headerText, titleText, addressText, openText, counterText, commentText, rateText, itemText, priceText, collectionTimeText;
    LinearLayout backLayout, reportLayout, callLayout, cameraLayout, buyBgLayout, buyNowLayout, webLayout,
            whatsappLayout, viberLayout, otherLayout;
    NetworkImageView bgImage;
    private ImageLoader imageLoader;
    private String TAG = ShopsDetailActivity.class.getSimpleName();
    Shop shop;
    /**
     * Stays empty until handleIntent sets it. populateShopDetails matches it against a fixed list
     * of ids to decide whether the 360 button does anything.
     */
    String shopId = "";
    /**
     * Both stay 0 unless the intent carries both coordinate extras. fetchNearbyPromos sends them
     * as they are.
     */
    double latitude  = 0;
    double longitude = 0;
    private GoogleMap googleMap;
    SupportMapFragment mapFragment;
    RecyclerView recyclerView;
    RecommendAdapter photoAdapter;
    List <Details> photoList;
    TextView noInfoText;
    ImageView panoramaButton;
    /**
     * Shared by the buy dialog's plus, minus and confirm handlers. It is reset to 1 each time the
     * dialog opens.
     */
    int quantity = 1;
    RelativeLayout itemLayout, priceLayout;

    /**
     * Opens the system chooser with a plain-text ACTION_SEND whose subject is "Share" and whose
     * body is the message. The new-task flag lets this start from any Context, not only an
     * Activity.
     */
    public static void shareText(Context context, String message, String title) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Shows a promotion in a borderless, cancelable dialog that uses the Address model as its
     * holder: the title, the promo code as description, and an optional network image. Both text
     * buttons only dismiss it.
     */
    private void showPromoDialog(final Address promoBean){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.promo_notice);

        ImageView adsTitle = (ImageView) dialog.findViewById(R.id.img_title);
        adsTitle.setBackgroundResource(R.mipmap.ic_launcher);

        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        title.setText(promoBean.getTitle());

        TextView desc = (TextView) dialog.findViewById(R.id.tv_desc);
        desc.setText(promoBean.getPromoCode());
        NetworkImageView image = (NetworkImageView) dialog.findViewById(R.id.img_shop);

        // An empty URL hides the image view entirely, so the dialog shrinks instead of showing an
        // empty frame. A null URL would throw here.
        if(promoBean.getImageUrl().length() > 0) {
            VolleyManager volleyManager = VolleyManager.getInstance(dialog.getContext());
            ImageLoader imageLoader = volleyManager.getImageLoader();
            image.setImageUrl(promoBean.getImageUrl(),imageLoader);
            image.setVisibility(View.VISIBLE);
        }else{
            image.setVisibility(View.GONE);
        }
        TextView txtViewMore = (TextView) dialog.findViewById(R.id.txtViewMore);
        txtViewMore.setText("Close");
        TextView txtNoThanks = (TextView) dialog.findViewById(R.id.noThanks);
        // The "no thanks" button is hidden, so the dialog closes through the relabelled view-more
        // button or by cancelling.
        txtNoThanks.setVisibility(View.GONE);
        txtNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        txtViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the addTrackingShops action with the shop id to record a view. The reply body is
     * ignored and errors are only logged, so a failure never shows on screen. populateShopDetails
     * calls this on each run.
     */
    private void trackView(final String shopId) {
        String url = AppConfig.apiBaseUrl;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("Error.Response", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.addTrackingShops);
                params.put("shops_id", shopId);

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "addTrackingView");
    }

    /**
     * Posts the addRating action with the shop id, the saved profile's user id and the rating as a
     * string. Any successful reply, whatever its body, brings up the thank-you dialog. A network
     * error is only logged.
     */
    private void rateShop(final String shopId, final String rating) {
        String url = AppConfig.apiBaseUrl;

        // The profile is read once, when the request is built; getParams later calls getUserId on
        // it, so with no saved profile nothing is sent.
        Profile profile = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        if (profile == null) {
            Utils.showAlertDialog(this, getString(R.string.login_first));
            return;
        }
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        new AlertDialog.Builder(ShopsDetailActivity.this)
                                .setTitle(ShopsDetailActivity.this.getString(R.string.common_notice))
                                .setMessage(ShopsDetailActivity.this.getString(R.string.thank_you_rating))
                                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("Error.Response", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.addRating);
                params.put("shops_id", shopId);
                params.put("user_id", profile.getUserId());
                params.put("rate", rating);

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "addTrackingView");
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed.
     */
    private void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        startActivity(intent);
    }

    /**
     * Fetches one shop by id and, on success, runs the same setup that the whole-shop path does,
     * plus loadShopPhotos. With no network it returns silently and the screen stays empty.
     */
    private void loadShopById(final String shopId) {
        Logger.logDebug(TAG, "getShopId");
        if (!NetworkUtil.checkNetworkConnected(this)) {
            return;
        }

        String url = AppConfig.apiBaseUrl;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logError("Response", response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArray = jObj.getJSONArray(ApiActions.getShopId);
                    // An empty array does nothing, leaving the screen unfilled without a message.
                    // With several entries, each one replaces the last, so the final entry becomes
                    // the shop.
                    if (jsonArray.length() > 0) {
                        for (int i=0; i< jsonArray.length(); i++){
                            shop = Shop.fromJson(jsonArray.getJSONObject(i));
                        }
                        // The map, the details and the photos all read the shop field, so they run
                        // only after it is set.
                        ShopsDetailActivity.this.setupMap();
                        ShopsDetailActivity.this.populateShopDetails();
                        ShopsDetailActivity.this.loadShopPhotos();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(ShopsDetailActivity.this)
                            .setTitle(ShopsDetailActivity.this.getString(R.string.common_notice))
                            .setMessage(ShopsDetailActivity.this.getString(R.string.shop_not_found))
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Error.Response", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.getShopId);
                params.put("id", shopId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "getShopId");
    }

    /**
     * Runs from onCreate after findViews, because populateShopDetails writes to the bound views.
     */
    private void handleIntent() {
        final Intent intent = getIntent();
        if (intent.hasExtra(ShopsDetailActivity.shopExtraKey)) {
            shop = (Shop) intent.getSerializableExtra(shopExtraKey);
            // With a null Serializable extra, getId throws, the catch swallows it and shopId stays
            // empty. populateShopDetails is then skipped by the null check below.
            try{
                shopId = shop.getId();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Only the whole-shop path sets up the map here. The id path does it in loadShopById's
            // reply.
            ShopsDetailActivity.this.setupMap();
        }else if(intent.hasExtra(shopIdExtraKey)){
            shopId = intent.getStringExtra(shopIdExtraKey);
            loadShopById(shopId);
        }
        // Both keys must be present; with only one, the coordinates stay 0. The reads default to 0
        // as well.
        if (intent.hasExtra(latExtraKey) && intent.hasExtra(lngExtraKey)) {
            latitude = intent.getDoubleExtra(latExtraKey,0);
            Logger.logError(TAG, "CurrentLat:" + latitude);
            longitude = intent.getDoubleExtra(lngExtraKey,0);
            Logger.logError(TAG, "CurrentLat:" + longitude);
        }
        // when only the shop id is given, details are shown once the shop has been loaded
        if (shop != null) {
            ShopsDetailActivity.this.populateShopDetails();
        }
    }

    /**
     * Asks the API for a promotion near the intent's coordinates and shows it with
     * showPromoDialog. With no network, or when the reply fails to parse, nothing is shown.
     */
    private void fetchNearbyPromos() {
        Logger.logDebug(TAG, "getNearByPromoShop");
        if (!NetworkUtil.checkNetworkConnected(this)) {
            return;
        }

        String url = AppConfig.apiBaseUrl;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logError("Response", response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArray = jObj.getJSONArray(ApiActions.getNearbyPromoShop);
                    if(jsonArray.length() > 0){
                        // One bean is reused across the loop, so with three entries the dialog
                        // shows the third entry's fields. A missing field throws, and the catch
                        // below drops the whole promotion.
                        Address promoBean = new Address();
                        for(int i=0; i < jsonArray.length(); i++ ){
                            JSONObject jsonObject =  jsonArray.getJSONObject(i);
                            promoBean.setId(jsonObject.getInt("id"));
                            promoBean.setType(jsonObject.getString("type"));
                            promoBean.setTitle(jsonObject.getString("title"));
                            promoBean.setImageUrl(jsonObject.getString("image_url"));
                            promoBean.setPromoCode(jsonObject.getString("promo_code"));
                            promoBean.setLatitude(jsonObject.getDouble("lat"));
                            promoBean.setLongitude(jsonObject.getDouble("lng"));
                        }
                        ShopsDetailActivity.this.showPromoDialog(promoBean);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Error.Response", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.getNearbyPromoShop);
                params.put("lat", Double.toString(latitude));
                params.put("lng", Double.toString(longitude));
                // The request is sent from onCreate, so on the id path the shop may not have
                // loaded yet. In that case "0" is sent as the shop id.
                String shopId = "0";
                if(shop != null){
                    shopId = shop.getId();
                }
                params.put("shop_id", shopId);
                Logger.logError(TAG, "params:"+params);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "getNearByPromoShop");
    }

    /**
     * Resets the photo strip to a new empty horizontal list, then fetches the shop's photos and
     * fills it. It runs from onResume on the whole-shop path and from loadShopById's reply on the
     * id path. Each run starts a fresh list and adapter, so photos are not duplicated across
     * resumes.
     */
    private void loadShopPhotos() {
        photoList = new ArrayList<>();
        // The list was just created, so this always takes the empty branch: the no-info text shows
        // until a reply adds photos.
        if(photoList.size() > 0){
            noInfoText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }else{
            noInfoText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(layoutManager.HORIZONTAL);
        photoAdapter = new RecommendAdapter(getApplicationContext(),photoList);
        recyclerView.setAdapter(photoAdapter);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is attached before the network check, so offline the strip still exists and
        // the no-info text stays visible.
        if (!NetworkUtil.checkNetworkConnected(this)) {
            return;
        }

        String url = AppConfig.apiBaseUrl;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logError("Response", response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArray = jObj.getJSONArray(ApiActions.getShopsPhotoByShopId);
                    // An empty array leaves the no-info text showing. A photo missing any field
                    // throws, and the catch stops the rest of the list from being added or shown.
                    if(jsonArray.length() > 0){
                        for(int i = 0; i < jsonArray.length(); i++ ){
                            Details photoBean = new Details();
                            photoBean.setId(jsonArray.getJSONObject(i).getString("id"));
                            photoBean.setName(jsonArray.getJSONObject(i).getString("name"));
                            photoBean.setImageUrl(jsonArray.getJSONObject(i).getString("image_url"));
                            photoList.add(photoBean);
                        }
                        if(photoList.size() > 0){
                            noInfoText.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }else{
                            noInfoText.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        photoAdapter.setPhotos(photoList);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Error.Response", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.getShopsPhotoByShopId);
                // The shop is read when the request body is built. Callers reach this method only
                // once the shop field is set.
                params.put("shops_id", shop.getId());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "getShopPhotos");
    }

    /**
     * Fills every shop view and attaches the click handlers that read the shop field, then starts
     * the view tracking request. It needs a non-null shop and the views bound by findViews.
     */
    private void populateShopDetails() {
        collectionTimeText.setText(shop.getCollectionTime());
        addressText.setText(shop.getAddress());
        openText.setText(shop.getOpen());
        titleText.setText(shop.getName());
        headerText.setText(shop.getName());
        bgImage = (NetworkImageView) findViewById(R.id.bgImg);
        Boolean show360 = false;
        // Only these four ids get a working 360 button. For all others, the button is made
        // invisible but keeps its place in the layout.
        if(shopId.equalsIgnoreCase("561") || shopId.equalsIgnoreCase("173") ||
                shopId.equalsIgnoreCase("560") || shopId.equalsIgnoreCase("559")){
            show360 = true;
        }else{
            panoramaButton.setVisibility(View.INVISIBLE);
        }
        Log.d(TAG, "show360:"+ show360 + ":" + shopId);

        if(show360) {
            panoramaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panorama screen opens only on API level N_MR1 or newer; older devices
                    // get a toast instead.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1){
                        Intent intent = new Intent(ShopsDetailActivity.this, ImagePanoramaActivity.class);
                        intent.putExtra("SHOP_ID", shop.getId());
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), "Not supported with your device", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // A null price leaves the price text as the layout set it. The end of this method also
        // hides the price row in that case.
        if (shop.getPrice() != null) {
            priceText.setText(Utils.formatCount(shop.getPrice()) + getString(R.string.price_currency));
        }

        // The first call loads the photo into the view through a listener, with a placeholder and
        // an error icon. The second binds the URL to the NetworkImageView through the same loader.
        imageLoader.get(shop.getPhotoUrl(), ImageLoader.getImageListener(bgImage,
                R.drawable.default_load, android.R.drawable.ic_dialog_alert));
        bgImage.setImageUrl(shop.getPhotoUrl(), imageLoader);

        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number must be longer than 2 characters to dial. Otherwise the first
                // tap hides the call row. A null phone would throw here.
                if(shop.getPhone().length() > 2) {
                    dialPhone(shop.getPhone());
                }else{
                    callLayout.setVisibility(View.GONE);
                }
            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ReportActivity.class);
                intent.putExtra(ReportActivity.SHOP_ID_EXTRA, shop.getId());
                startActivity(intent);
            }
        });

        // Records a view every time this method runs. Both the whole-shop path and the id path
        // reach it once per onCreate.
        trackView(shop.getId());
        counterText.setText(shop.getVisited());

        String countComment = shop.getCommentCount();
        Log.d(TAG, "comments count :" + countComment);
        // Counts of up to two characters show as they are, for example "(42)". A longer string
        // such as "150" is shown as "(99)". A null count leaves the comment label unchanged.
        if(countComment != null) {
            if (countComment.length() <= 2) {
                commentText.setText(ShopsDetailActivity.this.getString(R.string.comments) + " (" + countComment + ")");
            } else {
                commentText.setText(ShopsDetailActivity.this.getString(R.string.comments) + " (" + "99" + ")");
            }
        }
        commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopsDetailActivity.this,CommentsActivity.class);
                intent.putExtra(CommentsActivity.SHOP_ID_EXTRA, shop.getId());
                startActivity(intent);
            }
        });
        rateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog();
            }
        });

        // The website row shows only for a non-empty URL and opens it in the app's web view
        // screen, titled with the shop name.
        if(shop.getWebsite().length() > 0){
            webLayout.setVisibility(View.VISIBLE);
            webLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(ShopsDetailActivity.this, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_URL, shop.getWebsite());
                    intent.putExtra(WebViewActivity.EXTRA_PROVIDER, shop.getName());
                    startActivity(intent);
                }
            });
        }else{
            webLayout.setVisibility(View.GONE);
        }

        setupShareButtons();

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission helper returns false, the tap stops here. The photo screen
                // opens only on a tap where it returns true.
                if (!DeviceInfo.checkAndRequestPermissions(ShopsDetailActivity.this)) {
                    return; 
                }

                Intent intent = new Intent(ShopsDetailActivity.this, RecommendPhotoPostActivity.class);
                intent.putExtra(RecommendPhotoPostActivity.SHOP_ID_EXTRA, shop.getId());
                startActivity(intent);
            }
        });

        itemText.setText(shop.getStock() + " " +getString(R.string.left));

        // Colours the stock badge by level: 3 or more is blue, 2 is a warning, 1 is danger, and 0
        // or below is the empty style.
        int stock = shop.getStock();
        if(stock < 3){
            if(stock == 2){
                itemLayout.setBackgroundResource(R.drawable.ret_bg_warn);
            }else if(stock == 1){
                itemLayout.setBackgroundResource(R.drawable.ret_bg_danger);
            }else{
                itemLayout.setBackgroundResource(R.drawable.ret_bg_empty);
            }
        }else{
            itemLayout.setBackgroundResource(R.drawable.ret_bg_blue);
        }

        Log.d(TAG, "shop price:"+shop.getPrice());

        // A null price hides the stock and price rows and the buy area. A priced shop with stock
        // left returns early and keeps the buy area. A priced shop with stock 0 reaches the last
        // line, which hides the buy area so nothing can be bought.
        if(shop.getPrice() == null){
            itemLayout.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        }else if(shop.getStock() != 0){
            return;
        }

        buyBgLayout.setVisibility(View.GONE);

    }

    /**
     * Looks up the map fragment in the layout and, when the map is ready, marks the shop and moves
     * the camera to it. The callback reads the shop field, so this must run after it is set.
     * Without the fragment, nothing happens.
     */
    private void setupMap() {

        FragmentManager fm = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.mapView);

        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    ShopsDetailActivity.this.googleMap = mMap;
                    ShopsDetailActivity.this.googleMap.getUiSettings().setMapToolbarEnabled(false);

                    // Only the my-location layer needs a location permission; the shop's marker
                    // and the camera move below are shown without one.
                    if (ContextCompat.checkSelfPermission(ShopsDetailActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(ShopsDetailActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        ShopsDetailActivity.this.googleMap.setMyLocationEnabled(true);
                    }
                    MapsInitializer.initialize(ShopsDetailActivity.this);

                    // The bounds are built from the shop's single point, and the resulting camera
                    // update is not applied. The camera move that takes effect is the
                    // animateCamera call at the end.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(shop.getLat(), shop.getLng()));

                    int padding = 100; // offset from edges of the map in pixels
                    CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

                    // The marker icon is 45 dp square, converted to pixels so it looks the same
                    // size on every screen density.
                    int width = Utils.dpToPx(45);
                    int height = Utils.dpToPx(45);

                    Bitmap loadMarker = loadLocationMarker("location_marker",
                            width, height);

                    BitmapDescriptor iconLocation =
                            BitmapDescriptorFactory.fromBitmap(loadMarker);

                    MarkerOptions markerLocation =
                            new MarkerOptions();
                    markerLocation.position(new LatLng(shop.getLat(), shop.getLng()));
                    markerLocation.title(shop.getName());
                    markerLocation.icon(iconLocation);
                    mMap.addMarker(markerLocation);

                    LatLng latLng = new LatLng(shop.getLat(), shop.getLng());
                    // Animates to the shop at zoom 15.5, roughly street level, centred on the
                    // marker.
                    ShopsDetailActivity.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f));

                }//onMapReady
            });
        }
    }

    /**
     * Builds the share text and link for the current shop and wires the link-share button and the
     * three share rows. It runs from populateShopDetails, after the shop is set.
     */
    private void setupShareButtons(){

        final String deepLinkText = AppConfig.shopShareLink;
        final String shop_id = shop.getId();
        // The "[SHOP_ID]" placeholder gets "goto=" plus the id. With id "42", the placeholder
        // becomes "goto=42". The shared message is the address, a blank line, this link and a
        // blank line.
        final String deepText = deepLinkText.replace("[SHOP_ID]", "goto="+shop_id);

        ShareButton shareButton = (ShareButton) findViewById(R.id.inside_fb_share_button);

        final String shareMessage = shop.getAddress() + "\n\n" + deepText + "\n\n";
        // Here the placeholder gets the bare id, for example "42".
        final String url =AppConfig.shopFacebookLink.replace("[SHOP_ID]", shop_id);

        ShareContent.Builder<ShareLinkContent, ShareLinkContent.Builder> builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse(url));
        // The builder was created as a ShareLinkContent.Builder, so this cast succeeds and exposes
        // the link-specific setters.
        ShareLinkContent.Builder linkBuilder = (ShareLinkContent.Builder) builder;
        linkBuilder.setImageUrl(Uri.parse(shop.getPhotoUrl()));
        linkBuilder.setContentTitle(shop.getName());
        linkBuilder.setContentDescription(shop.getAddress());
        ShareLinkContent linkContent = linkBuilder.build();
        shareButton.setShareContent(linkContent);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PackageManager packageManager = getPackageManager();
                // A null launch intent means the app for this package is not installed on the
                // device, so the else branch sends the user to its store page.
                Intent i = packageManager.getLaunchIntentForPackage("com.whatsapp");
                if (i != null) {
                    try{
                        Intent whatsappIntent = new Intent();
                        whatsappIntent.setAction(Intent.ACTION_SEND);

                        String packageName = "com.whatsapp";
                        whatsappIntent.setPackage(packageName);
                        whatsappIntent.setType("text/plain");

                        String share_title = shop.getName();
                        whatsappIntent.putExtra(Intent.EXTRA_TITLE, share_title);
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                        // The chooser is still shown, even though setPackage limits the send to
                        // that one app.
                        startActivity(Intent.createChooser(whatsappIntent, "Share with"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // The market: scheme opens the store app. When no activity handles it, the web
                    // store page opens instead. If that has no handler either, the exception is
                    // not caught.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + "com.whatsapp")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + "com.whatsapp")));
                    }
                }
            }
        });

        viberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = getPackageManager();
                // Same installed-or-store check as above, for this package.
                Intent i = packageManager.getLaunchIntentForPackage("com.viber.voip");
                if (i != null) {
                    try{
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SENDTO);
                        sendIntent.setPackage("com.viber.voip");
                        sendIntent.setData(Uri.parse("http://viber:forward?text=textIWantToShare"));
                        // The share message travels in the "sms_body" extra of an ACTION_SENDTO to
                        // this package.
                        sendIntent.putExtra("sms_body", shareMessage);
                        startActivity(sendIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + "com.viber.voip")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + "com.viber.voip")));
                    }
                }

            }
        });

        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is passed as the title argument, which shareText does not put into the
                // intent; only shareMessage is sent.
                shareText(ShopsDetailActivity.this, shareMessage,url);
            }
        });
    }

    /**
     * Asks for a star rating in a dialog. OK rounds it and passes it to rateShop; Cancel does
     * nothing.
     */
    private void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.notice_rating_bar, null);
        final RatingBar ratingBar = (RatingBar)  view.findViewById(R.id.ratingBar);

        builder.setView(view);
        builder.setTitle(getString(R.string.common_notice));

        builder.setMessage(getString(R.string.rating_exp));

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Math.round turns half stars into whole numbers: 3.5 becomes 4 and 2.0 stays 2.
                // The value is sent as a string.
                int rating =  Math.round(ratingBar.getRating());
                rateShop(ShopsDetailActivity.this.shop.getId(), Integer.toString(rating));
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();

    }

    /**
     * Looks up a drawable by name at runtime and scales it to exactly width by height pixels
     * without filtering. The named drawable must exist in the app's resources.
     */
    public Bitmap loadLocationMarker(String iconName, int width, int height) {
        int imageResource = getResources().getIdentifier(iconName,
                "drawable", getPackageName());

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                imageResource);
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height,
                false);

        return bitmap;
    }

    /**
     * Binds every view used elsewhere and gets the shared image loader. onCreate calls this right
     * after setContentView and before handleIntent.
     */
    private void findViews() {
        webLayout = (LinearLayout) findViewById(R.id.ll_web);
        commentText = (TextView) findViewById(R.id.tv_comment);
        reportLayout = (LinearLayout) findViewById(R.id.report_shop);
        callLayout = (LinearLayout) findViewById(R.id.ll_call);
        titleText = (TextView) findViewById(R.id.tv_title);
        addressText = (TextView) findViewById(R.id.tv_address);
        TextView link = (TextView) findViewById(R.id.tv_contacts);
        openText = (TextView) findViewById(R.id.tv_open);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        headerText = (TextView) findViewById(R.id.tv_top_header);
        counterText = (TextView) findViewById(R.id.tv_counter);
        // populateShopDetails uses this loader for the header image, so it must be set here first.
        imageLoader = VolleyManager.getInstance(getApplicationContext()).getImageLoader();
        whatsappLayout = (LinearLayout) findViewById(R.id.ll_whatsapp);
        viberLayout = (LinearLayout) findViewById(R.id.ll_viber);
        otherLayout = (LinearLayout) findViewById(R.id.ll_other);
        rateText = (TextView) findViewById(R.id.tv_rate);
        cameraLayout = (LinearLayout) findViewById(R.id.ll_camera);
        noInfoText = (TextView) findViewById(R.id.no_info_provide);
        panoramaButton = (ImageView) findViewById(R.id.img360);
        buyNowLayout = (LinearLayout)findViewById(R.id.ll_buynow);
        priceText = (TextView) findViewById(R.id.tv_price);
        // The 360 button starts visible on API level N_MR1 or newer. populateShopDetails later
        // hides it for shops outside the fixed id list.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1){
            panoramaButton.setVisibility(View.VISIBLE);
        }
        recyclerView = (RecyclerView) findViewById(R.id.cardView);
        itemText = (TextView) findViewById(R.id.tv_item);
        itemLayout = (RelativeLayout) findViewById(R.id.rl_item);
        priceLayout = (RelativeLayout) findViewById(R.id.rl_price);
        buyBgLayout = (LinearLayout) findViewById(R.id.ll_buybg);
        collectionTimeText = (TextView) findViewById(R.id.tv_collection_time);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters: the layout comes first, then findViews binds the views, then handleIntent
     * may fill them straight away. The promotion request goes last so it can read the shop when
     * one was passed whole.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_details);

        findViews();
        handleIntent();

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buyNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened by id, the shop is there only once its load has answered.
                if (shop == null) {
                    return;
                }

                // Every opening starts at a quantity of 1, even if a previous dialog was left at a
                // higher count.
                quantity = 1;
                final Dialog dialog = new Dialog(ShopsDetailActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.custom_dialog_select_quantity);

                LinearLayout plusLayout = (LinearLayout) dialog.findViewById(R.id.ll_plus);
                LinearLayout minusLayout = (LinearLayout) dialog.findViewById(R.id.ll_minus);
                final TextView amountCount = (TextView) dialog.findViewById(R.id.amount_count);
                final TextView totalText = (TextView) dialog.findViewById(R.id.total);

                // The first total is the price string as it is, matching quantity 1.
                String total = "Total : ";
                String totalValue = Utils.formatCount(ShopsDetailActivity.this.shop.getPrice());
                totalText.setText(total + totalValue + ShopsDetailActivity.this.getString(R.string.price_currency));

                plusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The total is the price parsed as an integer times the quantity. For
                        // price "250" and quantity 3, the total is 750, which is then formatted.
                        // The price must be an integer string for parseInt.
                        quantity = quantity + 1;
                        amountCount.setText(""+quantity);
                        int total = Integer.parseInt(shop.getPrice()) * quantity;
                        String totalValue = Utils.formatCount(Integer.toString(total));
                        String total2 = "Total : ";
                        totalText.setText(total2 + totalValue + ShopsDetailActivity.this.getString(R.string.price_currency));
                    }
                });
                minusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The quantity never drops below 1; tapping minus at 1 only redraws the
                        // same total.
                        if(quantity > 1){
                            quantity = quantity -1;
                        }
                        amountCount.setText("" + quantity);
                        int total = Integer.parseInt(shop.getPrice()) * quantity;
                        String totalValue = Utils.formatCount(Integer.toString(total));
                        String total2 = "Total : ";
                        totalText.setText(total2 + totalValue + ShopsDetailActivity.this.getString(R.string.price_currency));
                    }
                });

                LinearLayout confirmLayout = (LinearLayout) dialog.findViewById(R.id.ll_confirm);
                confirmLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the shop's photo, name, address, id, unit price, collection time
                        // and the chosen quantity to the purchase screen, then closes the dialog.
                        Intent intent = new Intent(ShopsDetailActivity.this, PurchaseActivity.class);
                        intent.putExtra(PurchaseActivity.SHOP_IMG_URL_EXTRA, shop.getPhotoUrl());
                        intent.putExtra(PurchaseActivity.SHOP_NAME_EXTRA, shop.getName());
                        intent.putExtra(PurchaseActivity.SHOP_ADDRESS_EXTRA, shop.getAddress());
                        intent.putExtra(PurchaseActivity.SHOP_AMOUNT_EXTRA, Integer.toString(quantity));
                        intent.putExtra(PurchaseActivity.SHOP_ID_EXTRA, shop.getId());
                        intent.putExtra(PurchaseActivity.SHOP_PRICE_EXTRA, shop.getPrice());
                        intent.putExtra(PurchaseActivity.SHOP_COLLECTION_TIME_EXTRA, shop.getCollectionTime());
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        });

        //fetch promotion for the current shop
        fetchNearbyPromos();
    }

    /**
     * On the id path, loadShopById's reply loads the photos instead, because the shop is not known
     * when the activity first resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // On the whole-shop path, this reloads the photos on every resume, including the first one
        // right after onCreate.
        if(!getIntent().hasExtra(shopIdExtraKey)) {
            loadShopPhotos();
        }
    }
}
