/*
 * Shows the app's home screen: a paged list of all shops, with a list header holding a
 * nearby-shops pager, a promo pager and radius choices. Data comes from POST requests to
 * AppConfig.apiBaseUrl, each telling the server what it wants through a "method" parameter, and
 * Volley callbacks update the fields and adapters that the views read. A fused-location client
 * supplies the current position; each new position, or a place picked on the map screen, goes
 * through setCurrentLocation, which reloads the nearby shops. onCreate must bind views and build
 * the header before registering listeners or sending requests, because both use those views and
 * adapters.
 */
package co.tortevo.gooutz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.adapter.NearbyShopPagerAdapter;
import co.tortevo.gooutz.adapter.ShopPagerAdapter;
import co.tortevo.gooutz.adapter.ShopsAdapter;
import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Address;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.AppRater;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.NetworkUtil;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;
import co.tortevo.gooutz.mapActivity.CustomMarkerClusteringMapActivity;
import co.tortevo.gooutz.mapActivity.MapAddressSelectActivity;
import co.tortevo.gooutz.ui.RoundedImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // tag for debug
    private String tag = MainActivity.class.getSimpleName();
    private RelativeLayout progressLayout;
    private ViewGroup headerView;
    private ViewGroup footerView;
    private LinearLayout currentLocationLayout;
    private TextView currentLocationText;
    /**
     * Shows the shops list for every page loaded so far; loadShops hands it the growing shops list
     * after each page arrives.
     */
    private ShopsAdapter shopsAdapter;
    private ListView shopsListView;
    private LinearLayout searchLayout;

    /**
     * Page count reported by the last successful list response; it stays 0 until one arrives,
     * which keeps loadNextPage from asking for page 2 too early.
     */
    int totalPages = 0;
    /**
     * Last page whose response was parsed; loadNextPage asks for the page after it.
     */
    int currentPage = 1;
    /**
     * Copied from the list in onScroll and read by loadNextPage when scrolling stops; the counts
     * include the header row and any footer row.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Shops of all loaded pages in list order; list position p maps to shops.get(p - 1) because
     * the header takes position 0.
     */
    List<Shop> shops = new ArrayList<Shop>();
    /**
     * Replaced with a new list by setCurrentLocation and by each nearby response; the map screen
     * gets whatever this holds when it is opened.
     */
    List<Shop> nearbyShops = new ArrayList<Shop>();
    List<Shop> promoList = new ArrayList<Shop>();
    /**
     * Radius sent as the "distance" parameter of the nearby request; the radius options in the
     * header change it.
     */
    String distance = "3";
    private LinearLayout radius3Layout;
    private LinearLayout radius5Layout;
    private LinearLayout radius10Layout;
    ImageView radius3Image;
    ImageView radius5Image;
    ImageView radius10Image;

    LinearLayout changeLocationLayout;
    LinearLayout mapLocationLayout;

    private LinearLayout sorryLayout;
    private LinearLayout nearbyLayout;
    TextView sorryText;

    NearbyShopPagerAdapter nearbyAdapter;
    ShopPagerAdapter promoAdapter;

    // Objects for check location
    double latitude; // latitude
    double longitude; // longitude
    /**
     * Last coordinates parsed from the map picker result; if a later result cannot be parsed,
     * these earlier values (0.0 at first) are used again.
     */
    private double selectedLatitude; // latitude
    private double selectedLongitude; // longitude
    LinearLayout notiLayout;

    // my current location api
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    /**
     * Last known position read when the location client connects; it can be null, and then no
     * location is set at that point.
     */
    Location lastLocation;
    /**
     * Quick-view dialog from a long press; dismissPopup closes it when the finger lifts.
     */
    Dialog popupDialog;

    private RoundedImageView profileImage;
    private ImageLoader imageLoader;
    private TextView loginText;

    /**
     * Set to this activity just before the account screen opens; null until the profile image is
     * tapped.
     */
    public static Activity instance = null;


    /**
     * Asks the server whether this build is out of date and, if it is, blocks the screen with a
     * notice that leads to the app's store page. Nothing happens offline, on a request error or on
     * an unparsable response.
     */
    private void checkForUpdate() {
        Logger.logDebug(tag, "updateCheck");
        if (!NetworkUtil.checkNetworkConnected(MainActivity.this)) {

            return;
        }

        String url = AppConfig.apiBaseUrl;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logError("Response", response);

                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            String success = jsonResponse.getString("success_code");

                            // The notice shows only when "success_code" equals
                            // AppConfig.maxPageSize, ignoring case; a missing "success_code"
                            // throws and is caught below, so no notice appears.
                            if (success.equalsIgnoreCase(AppConfig.maxPageSize)) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.common_notice))
                                        .setMessage(getString(R.string.update_app))
                                        .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                                // The market: URI opens an installed store app; when
                                                // no activity can handle it, the web listing URL is
                                                // opened in its place.
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                                                }
                                                // The dialog cannot be cancelled, and its only
                                                // button closes this screen, so the outdated app
                                                // cannot be used from here.
                                                finish();
                                            }

                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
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
            // Sends the fixed version string "1.2.5" for the server to compare.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.versionCheck);
                params.put("version", "1.2.5");

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "updateCheck");
    }


    /**
     * Single entry point for a new position, from the first reading, a location update or the map
     * picker. It shows the address text, saves the coordinates and reloads the nearby shops for
     * them.
     */
    private void setCurrentLocation(double latitude, double longitude) {
        currentLocationText.setText(MapAddressSelectActivity.getAddressFromLatLng(getApplicationContext(), latitude, longitude));
        // The tag keeps the coordinates in text form for openLocationPicker to split on the comma;
        // for example 1.5 and 103.8 give "1.5,103.8".
        String latlng = Double.toString(latitude) + "," + Double.toString(longitude);
        currentLocationText.setTag(latlng);
        // Only the field is replaced here; the nearby adapter keeps its old shops until the new
        // response arrives.
        nearbyShops =  new ArrayList<Shop>();
        this.latitude = latitude;
        this.longitude = longitude;
        loadNearbyShops();
    }

    /**
     * Binds the three radius options and the "sorry" text inside the list header; initHeader calls
     * it after the header is inflated.
     */
    private void bindHeaderViews(ViewGroup layout) {
        radius3Layout = (LinearLayout) layout.findViewById(R.id.ll_3);
        radius10Layout = (LinearLayout) layout.findViewById(R.id.ll_10);
        radius5Layout = (LinearLayout) layout.findViewById(R.id.ll_5);
        radius3Image = (ImageView) layout.findViewById(R.id.km3);
        radius5Image = (ImageView) layout.findViewById(R.id.km5);
        radius10Image = (ImageView) layout.findViewById(R.id.km10);

        TextView tvNearBy = (TextView) layout.findViewById(R.id.tv_nearby);
        sorryText = (TextView) layout.findViewById(R.id.tv_sorry_nearby);
        // Formats the no-nearby-shops message with the current radius; loadNearbyShops formats it
        // again after each empty response.
        String text = String.format(this.getString(R.string.sorry_nearby), distance);

        sorryText.setText(text);


        // Each radius option marks its own image selected and the other two unselected, stores its
        // distance string and reloads the nearby shops with the saved latitude and longitude.
        radius3Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radius3Image.setBackgroundResource(R.drawable.select_radius);
                radius5Image.setBackgroundResource(R.drawable.unselect_radius);
                radius10Image.setBackgroundResource(R.drawable.unselect_radius);
                distance = "1";
                loadNearbyShops();

            }
        });

        radius5Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radius5Image.setBackgroundResource(R.drawable.select_radius);
                radius3Image.setBackgroundResource(R.drawable.unselect_radius);
                radius10Image.setBackgroundResource(R.drawable.unselect_radius);
                distance = "3";
                loadNearbyShops();

            }
        });

        radius10Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radius3Image.setBackgroundResource(R.drawable.unselect_radius);
                radius5Image.setBackgroundResource(R.drawable.unselect_radius);
                radius10Image.setBackgroundResource(R.drawable.select_radius);
                distance = "5";
                loadNearbyShops();

            }
        });

    }

    /**
     * Shows one promo notice in a titleless dialog with a see-through background; it closes on
     * back, on "no thanks" or after opening the notifications screen.
     */
    private void showPromoNotice(final Address promo) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.promo_notice);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tv_desc);
        tvTitle.setText(promo.getTitle());
        tvDesc.setText(promo.getPromoCode());
        NetworkImageView imageView = (NetworkImageView) dialog.findViewById(R.id.img_shop);

        // An empty image URL hides the image.
        if (promo.getImageUrl().length() > 0) {
            // Loading image with placeholder and error image
            ImageLoader imageLoader = VolleyManager.getInstance(dialog.getContext()).getImageLoader();
            imageView.setImageUrl(promo.getImageUrl(), imageLoader);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView txtViewMore = (TextView) dialog.findViewById(R.id.txtViewMore);
        TextView noThanks = (TextView) dialog.findViewById(R.id.noThanks);
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        txtViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // FLAG_ACTIVITY_CLEAR_TOP brings an existing notifications screen to the front and
                // drops the screens above it, so repeated taps do not stack copies.
                Intent intent = new Intent(getApplicationContext(), NotiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void  showFooter(int page) {
        // Page 1 loads with the full-screen progress layout, so only later pages show the list
        // footer. It is not selectable, so tapping it opens no shop.
        if (page > 1) {
            shopsListView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Requests one page of the all-shops list and appends its shops to the list. Page 1 runs
     * behind the full-screen progress layout; later pages show the list footer until the response
     * or error arrives.
     */
    private void loadShops(final int page) {
        if (!NetworkUtil.checkNetworkConnected(MainActivity.this)) {

            return;
        }
        showFooter(page);
        // Copied into a final string so getParams, which Volley calls when it sends the request,
        // still has the page number.
        final String pageText = Integer.toString(page);
        String url = AppConfig.apiBaseUrl;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logError("Response", response);
                        // Volley delivers this callback on the main thread, so the views can be
                        // changed here directly.
                        progressLayout.setVisibility(View.GONE);
                        // Removing the footer on success and on error is what lets loadNextPage
                        // start another load, since it waits for the footer count to be 0.
                        removeFooter(page);

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Read before the shop array, so a response without "page_count"
                            // throws and neither the list nor currentPage changes.
                            totalPages = jsonResponse.getInt("page_count");
                            Logger.logDebug(tag, "TotalPage:" + totalPages);
                            // Parsing json object response
                            // response will be a json object
                            JSONArray shopList = jsonResponse.getJSONArray(ApiActions.listAll);

                            if (shopList.length() > 0) {

                                for (int i = 0; i < shopList.length(); i++) {
                                    JSONObject jsonObject = shopList.getJSONObject(i);
                                    Shop shop = Shop.fromJson(jsonObject);
                                    // Pages are appended, never replaced, so asking for the same
                                    // page twice would list its shops twice.
                                    shops.add(shop);
                                }

                                // The adapter gets the same list object each time, now holding
                                // every page loaded so far.
                                shopsAdapter.setShops(shops);
                            }
                            // Set even when the page had no shops, so an empty page still counts
                            // as loaded.
                            currentPage = page;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error currentPage stays as it was, so the same page is asked for again at the
                // next stop at the bottom.
                progressLayout.setVisibility(View.GONE);
                removeFooter(page);
                Logger.logError("Error.Response", error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.listAll);
                // The page size is sent from AppConfig.listAllPageLimit.
                params.put("page_limit", AppConfig.listAllPageLimit);
                params.put("page", pageText);

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "getShopsList");
    }

    /**
     * index is a position in shops, so list positions must be reduced by 1 for the header first;
     * the current coordinates go along for the detail screen.
     */
    private void openShopDetail(int index) {
        Intent intent = new Intent(getApplicationContext(), ShopsDetailActivity.class);
        intent.putExtra(ShopsDetailActivity.shopExtraKey, shops.get(index));
        intent.putExtra(ShopsDetailActivity.lngExtraKey, longitude);
        intent.putExtra(ShopsDetailActivity.latExtraKey, latitude);
        startActivity(intent);
    }

    /**
     * Mirrors showFooter: only later pages added a footer, so page 1 has none to remove.
     */
    private void removeFooter(int page) {
        if (page > 1 && footerView != null) {
            shopsListView.removeFooterView(footerView);
        }
    }

    /**
     * Builds the location client, prepares locationRequest and starts connecting; once connected
     * it shows the last known position and starts regular updates.
     */
    private synchronized void initGoogleApi() {

        Log.i("TAG", "Building GoogleApiClient");
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
        {
            @Override
            public void onConnected(Bundle bundle)
            {
                Logger.logDebug("TAG", "CONNECTED");

                // From Android 6 (M) permissions are granted at run time; if either location
                // permission is missing the method returns, with no last position and no update
                // request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }

                    lastLocation =
                            LocationServices.FusedLocationApi.getLastLocation(apiClient);

                    if (lastLocation != null) {
                        Logger.logDebug("DEBUG", "current location: " + lastLocation.toString());
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                        setCurrentLocation(latitude, longitude);
                    }

                } else {
                    // Before Android 6, location permissions are granted at install time, so the
                    // last position is read without a check.
                    Logger.logDebug("TAG", "CONNECTED1");
                    lastLocation =
                            LocationServices.FusedLocationApi.getLastLocation(apiClient);

                    if (lastLocation != null) {
                        Logger.logDebug("DEBUG", "current location: " + lastLocation.toString());
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                        setCurrentLocation(latitude, longitude);
                    }

                }
                // Runs even when there was no last known position, so the first update still sets
                // the location.
                requestLocationUpdates();
            }

            @Override
            public void onConnectionSuspended(int cause)
            {

                Logger.logDebug("TAG", "onConnectionSuspended:" + cause);

                if (cause == CAUSE_NETWORK_LOST)
                    Toast.makeText(MainActivity.this, "Network lost. Please re-connect.", Toast.LENGTH_SHORT).show();
                else if (cause == CAUSE_SERVICE_DISCONNECTED)
                    Toast.makeText(MainActivity.this, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
                // Tries to connect again after showing the cause; callbacks run again once the
                // client is connected.
                apiClient.connect();
            }
        });
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
        {
            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                Logger.logError("TAG", "onConnectionFailed");

                if (result.hasResolution() == true)
                {
                    try {
                        // Starts the system dialog that can resolve the failure, such as enabling
                        // or updating the services; 6 is the request code for its result.
                        result.startResolutionForResult(MainActivity.this, 6);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Logger.logError("TAG", "Location services connection failed with code==>" + result.getErrorCode());
                    Logger.logError("TAG", "Location services connection failed Because of==> " + result.getErrorMessage());
                }
            }
        });

        builder.addApi(LocationServices.API);

        apiClient = builder.build();

        // locationRequest must exist before connect, since onConnected hands it to
        // requestLocationUpdates.
        createLocationRequest();
        apiClient.connect();
    }

    /**
     * Inflates the list footer shown while the next page loads.
     */
    private void initFooter() {
        // Must run before any page after the first is loaded, because showFooter adds this view;
        // onCreate calls it after the page 1 request, which needs no footer.
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        footerView = (ViewGroup)inflater.inflate(R.layout.shops_list_footer, null, false);
    }

    /**
     * Inflates the list header with the nearby and promo pagers.
     */
    private void initHeader() {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Builds the list header. The nearby and promo adapters made here are the ones the nearby
        // and promo responses later fill, so this must run before those requests.
        headerView = (ViewGroup)inflater.inflate(R.layout.shops_list_header, null, false);

        TextView title = (TextView) headerView.findViewById(R.id.tv_title);
        title.setText(getString(R.string.most_popular));

        // bind ui
        changeLocationLayout = (LinearLayout) headerView.findViewById(R.id.ll_change_location);
        sorryLayout = (LinearLayout) headerView.findViewById(R.id.ll_sorry);
        nearbyLayout = (LinearLayout) headerView.findViewById(R.id.ll_nearby);
        mapLocationLayout = (LinearLayout) headerView.findViewById(R.id.ll_map_location);
        final ViewPager viewPager = (ViewPager) headerView.findViewById(R.id.nearby_viewpager);
        // The adapter starts with the current empty list and coordinates of 0; each non-empty
        // nearby response gives it new shops and the position.
        nearbyAdapter = new NearbyShopPagerAdapter(MainActivity.this, nearbyShops, latitude, longitude);
        viewPager.setAdapter(nearbyAdapter);

        viewPager.setClipToPadding(false);
        // Side padding with clipping off lets the edges of the neighbouring pages show beside the
        // current one; values are pixels.
        viewPager.setPadding(55, 0, 55,0);
        viewPager.setPageMargin(20);
        // Called for each page as the pager scrolls; on the first item the left padding shrinks to
        // Utils.dpToPx(6) so the first card sits near the left edge. getCurrentItem is at most
        // getCount() - 1, so every later item gets the 55-pixel padding back.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View page, float position) {
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setPadding(Utils.dpToPx(6), 0, 55, 0);
                } else if (viewPager.getCurrentItem() != nearbyAdapter.getCount()) {
                    viewPager.setPadding(55, 0, 55, 0);
                }

            }
        });

        TextView tvPromoList = (TextView) headerView.findViewById(R.id.tv_promo_list);
        tvPromoList.setText(getString(R.string.promo));

        LinearLayout promoPagerLayout = (LinearLayout) headerView.findViewById(R.id.ll_layout_pager);

        final ViewPager promoViewPager = (ViewPager) headerView.findViewById(R.id.viewpager);
        promoAdapter = new ShopPagerAdapter(MainActivity.this, promoList);
        promoViewPager.setAdapter(promoAdapter);

        promoViewPager.setClipToPadding(false);
        promoViewPager.setPadding(0, 0, 55,0);
        promoViewPager.setPageMargin(20);
        promoViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View page, float position) {
                if (promoViewPager.getCurrentItem() == 0) {
                    promoViewPager.setPadding(Utils.dpToPx(6), 0, 55, 0);
                } else if (promoViewPager.getCurrentItem() != promoAdapter.getCount()) {
                    promoViewPager.setPadding(55, 0, 55, 0);
                }

            }
        });
        // add view header into list view
        shopsListView.addHeaderView(headerView, null, false);

        // Binds the radius controls inside the header just inflated; setListeners also needs the
        // header fields set above.
        bindHeaderViews(headerView);
    }

    /**
     * Opens the map picker with the current address and coordinates, asking for location
     * permission first on Android 6 and later when neither permission is granted.
     */
    private void openLocationPicker() {
        Intent intent = new Intent(MainActivity.this, MapAddressSelectActivity.class);
        // The tag is set only by setCurrentLocation, so before the first location the picker opens
        // without a starting point.
        if (currentLocationText.getTag() != null) {
            String latlng = currentLocationText.getTag().toString();
            String lat = latlng.split(",")[0];
            String lng = latlng.split(",")[1];

            intent.putExtra(MapAddressSelectActivity.EXTRA_ADDRESS, currentLocationText.getText().toString());
            intent.putExtra(MapAddressSelectActivity.EXTRA_LAT, Double.parseDouble(lat));
            intent.putExtra(MapAddressSelectActivity.EXTRA_LNG, Double.parseDouble(lng));
        }

        // The permission request ends the method and the picker is not opened; the user has to tap
        // again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                return;
            }
        }
        // 10001 is the request code onActivityResult matches to read the picked location.
        startActivityForResult(intent, 10001);
    }

    /**
     * Prepares high-accuracy updates every 1000 * 100 = 100,000 ms, that is 100 seconds; the
     * fastest interval is the same, so updates should not come more often than that.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();

        locationRequest.setInterval(1000 * 100);


        locationRequest.setFastestInterval(1000 * 100);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

    }

    /**
     * Acts on at most one extra from the launching intent, in order: a shop id opens that shop's
     * detail screen, a normal login shows the profile image, and a Facebook login loads the
     * profile photo.
     */
    private void handleIntentExtras() {

        Intent intent = getIntent();
        if (intent.hasExtra("INTENT_PARA_SHOP_ID")) {
            Intent shopDetail = new Intent(MainActivity.this, ShopsDetailActivity.class);
            shopDetail.putExtra(ShopsDetailActivity.shopIdExtraKey, intent.getStringExtra("INTENT_PARA_SHOP_ID"));
            startActivity(shopDetail);
        } else if (intent.hasExtra("INTENT_PARA_NORMAL_LOGIN")) {
            profileImage.setVisibility(View.VISIBLE);
        } else if (intent.hasExtra("INTENT_PARA_FB_LOGIN")) {
            // The profile object and its photo URL and name are read without null checks, so a
            // Facebook login intent must carry all of them.
            Profile userInfo = (Profile) intent.getSerializableExtra("INTENT_PARA_USER_OBJ");
            String photoUrl = userInfo.getPhotoUrl();
            String fullName = userInfo.getName();
            String email = userInfo.getEmail();
            String userId = userInfo.getUserId();

            Logger.logError(tag, "userId: " + userId + " - name  " + fullName + ", and email: " + email);

            // show FB Photo
            if (photoUrl.length() > 0) {
                imageLoader.get(photoUrl, ImageLoader.getImageListener(profileImage, R.drawable.profile, android.R.drawable.ic_dialog_alert));
                profileImage.setImageUrl(photoUrl, imageLoader);
            }

            profileImage.setVisibility(View.VISIBLE);
            String displayName = fullName;
            if (fullName.length() > 5) {
                displayName = fullName.substring(0, 5);
            }
        }
    }

    /**
     * Fetches promo notices and shows the last one in a dialog; nothing shows offline, on error or
     * when the list is empty.
     */
    private void loadPromoNotice() {
        Logger.logDebug(tag, "getPromoNotice");
        if (!NetworkUtil.checkNetworkConnected(this)) {
            return;
        }

        String url = AppConfig.apiBaseUrl;

        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.logError("Response", response);

                    try {

                        JSONObject jsonResponse = new JSONObject(response);


                        // The notice array is stored under the same key as the method name sent in
                        // getParams.
                        JSONArray promoNoticeList = jsonResponse.getJSONArray(ApiActions.promoNotice);

                        if (promoNoticeList.length() > 0) {
                            JSONObject jsonObject;
                            Address promo = new Address();

                            // One Address object is reused, so after the loop it holds only the
                            // last notice and only that one is shown.
                            for (int i = 0; i < promoNoticeList.length(); i++) {
                                jsonObject = promoNoticeList.getJSONObject(i);
                                promo.setId(jsonObject.getInt("id"));
                                promo.setType(jsonObject.getString("type"));
                                promo.setTitle(jsonObject.getString("title"));
                                promo.setImageUrl(jsonObject.getString("image_url"));
                                promo.setPromoCode(jsonObject.getString("promo_code"));
                                promo.setLatitude(jsonObject.getDouble("lat"));
                                promo.setLongitude(jsonObject.getDouble("lng"));
                            }
                            // Shown once per activity creation, since onCreate is the only caller
                            // of loadPromoNotice.
                            showPromoNotice(promo);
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
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.promoNotice);

                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(request, "getPromoNotice");
    }

    /**
     * Example: header plus 10 shops gives totalItemCount 11; with row 5 first and 6 rows visible,
     * 5 + 6 = 11, so page currentPage + 1 loads if totalPages exceeds currentPage.
     */
    private void loadNextPage(){
        // Only fires when the last visible row is the last row in the list and no page is loading
        // (the footer shows while one is). The header row is counted in totalItemCount too.
        if(visibleItemCount+firstVisibleItem == totalItemCount && shopsListView.getFooterViewsCount() == 0) {
            // currentPage is the last page loaded; it advances when the next page arrives, so a page
            // that failed or was not sent is asked for again on the next stop at the bottom.
            // totalPages stays 0 until the first page response arrives, so no further page loads
            // before that.
            if (totalPages > currentPage) {
                loadShops(currentPage + 1);
            }
        }
    }

    /**
     * Loads shops within the chosen distance of the saved coordinates, then switches the header
     * between the nearby pager and the "sorry" message. setCurrentLocation and the radius options
     * are the callers, so nothing loads before a location is known.
     */
    private void loadNearbyShops() {
        Logger.logDebug(tag, "loadNearByLocation");
        if (!NetworkUtil.checkNetworkConnected(MainActivity.this)) {
            return;
        }
        String url = AppConfig.apiBaseUrl;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logError("Response", response);
                        // Each response starts from a new empty list, so shops of an earlier
                        // location or radius are not kept.
                        nearbyShops =  new ArrayList<Shop>();

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Parsing json object response
                            // response will be a json object
                            JSONArray shopList = jsonResponse.getJSONArray(ApiActions.nearBy);

                            if (shopList.length() > 0) {

                                for (int i = 0; i < shopList.length(); i++) {
                                    JSONObject jsonObject = shopList.getJSONObject(i);
                                    Shop shop = Shop.fromJson(jsonObject);
                                    nearbyShops.add(shop);
                                }
                                // The adapter gets the shops together with the position they were
                                // searched around, so it can work from the same point.
                                nearbyAdapter.setShops(nearbyShops);
                                nearbyAdapter.setLocation(latitude, longitude);


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A response that cannot be parsed empties both the field and the
                            // pager, and the check below then shows the "sorry" message.
                            nearbyShops =  new ArrayList<Shop>();
                            nearbyAdapter.setShops(nearbyShops);
                        }

                        // Show Sorry Layout

                        if (nearbyShops.size() == 0) {
                            // With no shops, the map button and pager hide and the message names
                            // the radius just searched; a network error leaves the layout
                            // unchanged.
                            mapLocationLayout.setVisibility(View.GONE);
                            sorryLayout.setVisibility(View.VISIBLE);
                            nearbyLayout.setVisibility(View.GONE);
                            String text = String.format(MainActivity.this.getString(R.string.sorry_nearby), distance);

                            sorryText.setText(text);
                        } else {
                            mapLocationLayout.setVisibility(View.VISIBLE);
                            nearbyLayout.setVisibility(View.VISIBLE);
                            sorryLayout.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.logError("Error.Response", error.getMessage());
            }
        }) {
            // Volley calls this when it sends the request, so the latitude, longitude and distance
            // are read then, not when the request is queued.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.nearBy);
                params.put("lat", Double.toString(latitude));
                params.put("lng", Double.toString(longitude));
                params.put("distance", distance);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "loadNearByLocation");
    }

    /**
     * Fills the promo pager; the list is replaced only when the response has shops, so an empty
     * response keeps the promos already shown.
     */
    private void loadPromoList() {
        Logger.logDebug(tag, "loadPromoList");
        if (!NetworkUtil.checkNetworkConnected(MainActivity.this)) {
            return;
        }
        String url = AppConfig.apiBaseUrl;

        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.logError("Response", response);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Parsing json object response
                        // response will be a json object
                        JSONArray shopList = jsonResponse.getJSONArray(ApiActions.promoList);

                        if (shopList.length() > 0) {
                            // A new list per response keeps the shops of an earlier response out
                            // of the pager.
                            promoList = new ArrayList<Shop>();

                            for (int i = 0; i < shopList.length(); i++) {
                                JSONObject jsonObject = shopList.getJSONObject(i);
                                Shop shop = Shop.fromJson(jsonObject);
                                promoList.add(shop);
                            }

                            promoAdapter.setShops(promoList);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only the field is reset on a parse error; the adapter is not told and
                        // keeps showing its last list.
                        promoList = new ArrayList<Shop>();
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
                Map<String, String> params = new HashMap<>();
                params.put("method", ApiActions.promoList);

                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(request, "loadPromoList");
    }


    /**
     * Wires taps on the top bar, header and list. It needs the views from onCreate and initHeader,
     * and it also closes the language screen if that is still open.
     */
    private void setListeners() {

        profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show Account Screen
                instance = MainActivity.this;
                // CLEAR_TOP reuses an account screen already in the stack, not a new copy on top.
                Intent intent = new Intent(MainActivity.this, AccountActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        currentLocationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                openLocationPicker();

            }
        });

        changeLocationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLocationPicker();
            }
        });
        shopsListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Counts come from the list itself and include header and footer rows; visible
                // rows are the list's children.
                MainActivity.this.visibleItemCount = shopsListView.getChildCount();
                MainActivity.this.totalItemCount = shopsListView.getCount();
                MainActivity.this.firstVisibleItem = shopsListView.getFirstVisiblePosition();
            }

            // to check whenever I stop scrolling
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if(scrollState == SCROLL_STATE_IDLE)
                {
                    // Checking only once scrolling stops keeps one bottom-of-list check per stop,
                    // not one per scroll event.
                    loadNextPage();
                }
            }
        });

        shopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Logger.logDebug(tag, "index:" + position);
                // here we have to minus with 1 because the first
                // item is header.
                openShopDetail(position - 1);
            }
        });
        shopsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // action when you long click on the listview item

                if (position > 0) {
                    // Position 0 is the header, so it opens no quick view; other positions map to
                    // shops with minus one.
                    popupDialog = Utils.showQuickView(MainActivity.this, shops.get(position - 1));
                }

                // Returning false leaves the long press unhandled by this listener.
                return false;
            }
        });

        shopsListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction()==MotionEvent.ACTION_UP ) {
                   dismissPopup();
                }

                // Returning false lets the list still scroll and handle taps after the popup is
                // closed.
                return false;
            }
        });


        mapLocationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the clustered map with the current coordinates and radius as extras.
                Intent intent = new Intent(getApplicationContext(), CustomMarkerClusteringMapActivity.class);
                Logger.logDebug(tag, "currentlatitude:" + latitude);
                Logger.logDebug(tag, "currentlongitude:" + longitude);
                intent.putExtra(CustomMarkerClusteringMapActivity.CURRENT_LAT_EXTRA, latitude);
                intent.putExtra(CustomMarkerClusteringMapActivity.CURRENT_RADIUS_EXTRA, distance);
                intent.putExtra(CustomMarkerClusteringMapActivity.CURRENT_LNG_EXTRA, longitude);
                // The nearby shop list goes through preferences under the SHOPS_EXTRA key, not as
                // an intent extra, and the map screen is expected to read it from there.
                PrefsHelper.putShopList(MainActivity.this.getApplicationContext(), CustomMarkerClusteringMapActivity.SHOPS_EXTRA, nearbyShops);
                startActivity(intent);

            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        notiLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), NotiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);


            }
        });

        // The language screen is closed from here once the home screen is set up, if it is still
        // open.
        if (LangActivity.activity != null) {
            LangActivity.activity.finish();
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void requestLocationUpdates() {

        // Starts updates with locationCallback; on Android 6 and later nothing starts if either
        // location permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback);
        }


    }


    /**
     * Removes location updates from the FusedLocationApi; a client not built or not connected yet
     * has none to remove.
     */
    private void removeLocationUpdates() {

        if (apiClient != null && apiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
    }


    /**
     * Kept as one final instance because removeLocationUpdates must pass the same listener that
     * requestLocationUpdates registered.
     */
    private final LocationListener locationCallback =
            new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    setCurrentLocation(latitude, longitude);

                }
            };

     /**
      * Safe to call with no popup shown yet; dismissing an already closed dialog has no effect.
      */
     public void dismissPopup() {
        if (popupDialog != null) {
            popupDialog.dismiss();
        }
     }

    /**
     * Handles two results: 10001 from the map picker, with the address and a text form of the
     * coordinates, and 10002 from social login, with the profile data. Other request codes, or
     * results that are not OK, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Choose Location return
        if (resultCode == RESULT_OK && requestCode == 10001) {
            String addressText = data.getExtras().getString("address");
            String selected_location = data.getExtras().getString("location");
            Logger.logError(tag, "got location: " + selected_location + ", and address: " + addressText);

            // Parses text such as "lat/lng: (1.3,103.8)": the part between "(" and "," gives 1.3
            // and the part between "," and ")" gives 103.8; "(" must not be the first character.
            if (selected_location != null && selected_location.length() > 3 && selected_location.indexOf(",") > 0 && selected_location.indexOf("(") > 0 && selected_location.indexOf(")") > 0) {
                selectedLatitude = Double.valueOf(selected_location.substring(selected_location.indexOf("(") + 1, selected_location.indexOf(",")));
                selectedLongitude = Double.valueOf(selected_location.substring(selected_location.indexOf(",") + 1, selected_location.indexOf(")")));
            }
            // Runs even when the text did not parse, and then uses the coordinates kept from an
            // earlier pick.
            setCurrentLocation(selectedLatitude, selectedLongitude);
            Logger.logError(tag, "got location: " + selectedLatitude + " - " + selectedLongitude + ", and address: " + addressText);

            // Stops GPS updates so later updates from locationCallback do not replace the location
            // the user picked.
            removeLocationUpdates();
        }

        // Social Login return
        if (resultCode == RESULT_OK && requestCode == 10002) {

            // The extras are read without null checks, so the login screen must send photoUrl and
            // name; an empty photoUrl keeps the default profile image.
            String photoUrl = data.getExtras().getString("photoUrl");
            String fullName = data.getExtras().getString("name");
            String email = data.getExtras().getString("email");
            String userId = data.getExtras().getString("userId");

            Logger.logError(tag, "userId: " + userId + " - name  " + fullName + ", and email: " + email);

            // show FB Photo
            if (photoUrl.length() > 0) {
                imageLoader.get(photoUrl, ImageLoader.getImageListener(profileImage, R.drawable.profile, android.R.drawable.ic_dialog_alert));
                profileImage.setImageUrl(photoUrl, imageLoader);
            }

            profileImage.setVisibility(View.VISIBLE);
            // Names longer than five characters are cut to the first five, e.g. "Abcdefgh" becomes
            // "Abcde" for the greeting.
            String displayName = fullName;
            if (fullName.length() > 5) {
                displayName = fullName.substring(0, 5);
            }
            loginText.setText("Hi, " + displayName);
            loginText.setVisibility(View.GONE);

        }
    }

    /**
     * Order matters: views and adapter first, then the header, then the listeners, which need
     * header views, then the intent extras, which need profileImage and imageLoader, then the
     * requests, whose callbacks fill the adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        notiLayout = (LinearLayout) findViewById(R.id.ll_noti);
        LinearLayout llLoginIn = (LinearLayout) findViewById(R.id.ll_login_in);
        currentLocationText = (TextView) findViewById(R.id.current_location);
        currentLocationLayout = (LinearLayout) findViewById(R.id.ll_current_location);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);

        // setup list menu data
        shopsListView = (ListView) findViewById(R.id.listView);

        profileImage = (RoundedImageView) findViewById(R.id.img_fb_photo);
        profileImage.setBackgroundResource(R.drawable.profile);

        // Initializing image loader
        imageLoader = VolleyManager.getInstance(getApplicationContext()).getImageLoader();

        loginText = (TextView) findViewById(R.id.tv_login);

        // set Array list shop into list view adapter
        shopsAdapter = new ShopsAdapter(this);
        shopsListView.setAdapter(shopsAdapter);

        AppRater.showRateDialogIfNeeded(this);

        // Header views must exist before setListeners binds changeLocationLayout and
        // mapLocationLayout from it.
        initHeader();
        setListeners();
        // load data from intent extras if possible
        handleIntentExtras();
        loadPromoList();
        // currentPage is still 1 here, so this is the first page, shown behind the progress layout
        // without a footer.
        loadShops(currentPage);

        initGoogleApi();
        checkForUpdate();

        // Inflated after the first page request but before any scroll can ask for page 2.
        initFooter();

        loadPromoNotice();
    }

    /**
     * Stops updates while the client can still be connected, then disconnects;
     * removeLocationUpdates does nothing if the client never connected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop location updates.
        removeLocationUpdates();

        if (apiClient != null) {
            apiClient.disconnect();
        }

    }
}
