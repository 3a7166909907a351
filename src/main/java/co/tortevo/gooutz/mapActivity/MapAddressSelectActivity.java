/*
 * Lets the user pick an address on a map and returns it to the caller. onCreate reads the optional
 * address, lat and lng extras and wires the search field, the clear button and the confirm button.
 * When the map is ready and location permission is held, it builds a location-services client.
 * Once connected, the camera centres on the last known location, or on the supplied coordinates
 * when both are non-zero, and location updates keep recentring it. Searching geocodes the text
 * over HTTP and moves the camera there; confirming reverse-geocodes the camera centre, sets
 * RESULT_OK with address and location extras, and finishes.
 */
package co.tortevo.gooutz.mapActivity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.AppController;
import co.tortevo.gooutz.R;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapAddressSelectActivity extends AppCompatActivity {
    /**
     * Keys read from the starting intent in onCreate; the result intent uses the literal keys
     * "address" (the same text as this key) and "location".
     */
    public static String EXTRA_ADDRESS = "address";
    public static String EXTRA_LAT = "lat";
    public static String EXTRA_LNG = "lng";
    SupportMapFragment mapFragment;
    LocationRequest locationRequest;
    /**
     * Last known fix read in onConnected; null when the provider has none, which is the case that
     * makes API 23+ fall through to requesting updates.
     */
    Location currentLocation;
    GoogleApiClient googleApiClient;
    /**
     * Point most recently sent to the camera by the location code; replaced by the initial extras
     * whenever both are non-zero.
     */
    double latitude, longitude;
    private EditText addressSearch;

    /**
     * Caller-supplied coordinates, where 0 means not supplied. Both must be non-zero to override
     * the device location, so lat 0, lng 12.5 counts as not given and the device fix is used.
     */
    private double initialLat = 0, initialLng = 0;

    /**
     * Reverse-geocodes one point into a display string from the first result: address line, then
     * ", postal code" when present, then a space and the country name. Example: "1 Main St",
     * "10001", "Country" gives "1 Main St, 10001 Country". A null address line yields only the
     * country name. Returns null when there is no result or any exception is thrown, which is
     * printed and swallowed.
     */
    public static String getAddressFromLatLng(Context context, double lat, double lng) {
        try {
            Geocoder geocoderBaidu = new Geocoder(context);
            List<Address> addresses = geocoderBaidu.getFromLocation(lat, lng, 1);
            if (!addresses.isEmpty()) {
                if (addresses.size() > 0) {
                    String address = addresses.get(0).getAddressLine(0);
                    if (address != null) {
                        if (addresses.get(0).getPostalCode() != null)
                            address += ", " + addresses.get(0).getPostalCode();
                        address += " " + addresses.get(0).getCountryName();
                    } else {
                        address = addresses.get(0).getCountryName();
                    }
                    return address;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forward-geocodes free text with a JSON GET to AppConfig.GEOCODE_URL, with the encoded query
     * put in place of the [ADDRESS] placeholder. A progress dialog stays up until the response or
     * error arrives. On success the field text becomes results[0].formatted_address and the camera
     * moves to results[0].geometry.location.
     */
    private void searchAddress(String address) {

        // The single-argument URLEncoder.encode uses form encoding with the platform default
        // charset, so "1 Main St" becomes "1+Main+St".
        String url = AppConfig.GEOCODE_URL.replace("[ADDRESS]", URLEncoder.encode(address));
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        JsonObjectRequest geocodeRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());
                        pDialog.dismiss();
                        try {
                            // Only the first result is used. An empty results array throws inside
                            // this try: the search field and camera stay as they were, and the
                            // user is told that nothing was found.
                            if (response.has("results")) {
                                JSONArray results = response.getJSONArray("results");
                                String formatted_address = results.getJSONObject(0).getString("formatted_address");
                                JSONObject geometry = results.getJSONObject(0).getJSONObject("geometry");
                                JSONObject location = geometry.getJSONObject("location");

                                double lat = location.getDouble("lat");
                                double lng = location.getDouble("lng");
                                addressSearch.setText(formatted_address);
                                moveCamera(mapFragment, new LatLng(lat, lng));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MapAddressSelectActivity.this, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure only logs and closes the dialog; unlike a parse
                // failure, it shows no toast.
                Log.d("Error.Response", String.valueOf(error.getMessage()));
                pDialog.dismiss();
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(geocodeRequest, "getGoogleAddress");
    }

    /**
     * Creating google api client object
     */
    private synchronized void buildGoogleApiClient() {
        Log.i("TAG", "Building GoogleApiClient");
        // Called only from the map-ready callback, after a permission check. Callbacks and the
        // location API are registered before build. createLocationRequest must run before connect,
        // because onConnected may call startLocationUpdates, which passes locationRequest.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Logger.logDebug("TAG", "CONNECTED");
                // On API 23+ both fine and coarse permission are required here, while the
                // map-ready check needed only one. With only one granted, this returns before any
                // camera move or updates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MapAddressSelectActivity.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(MapAddressSelectActivity.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    currentLocation =
                            LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                    if (currentLocation != null) {

                        Logger.logDebug("DEBUG", "current location: " + currentLocation.toString());

                        latitude = currentLocation.getLatitude();
                        longitude = currentLocation.getLongitude();
                        // The supplied point wins only when a last fix exists. With no fix, the
                        // supplied point first appears when an update arrives, because the
                        // listener applies the same override.
                        if (initialLat != 0 && initialLng != 0)
                        {
                            latitude=initialLat;
                            longitude=initialLng;
                        }

                        moveCamera(mapFragment, new LatLng(latitude, longitude));
                        // A known last location is enough here; updates start only when it is missing
                        return;
                    }
                } else {


                    // Below API 23 permissions are granted at install, so there is no check.
                    // Unlike the branch above, this path goes on to request updates even after a
                    // last location was found.
                    Logger.logDebug("TAG", "CONNECTED1");
                    currentLocation =
                            LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                    if (currentLocation != null) {

                        Logger.logDebug("DEBUG", "current location: " + currentLocation.toString());

                        latitude = currentLocation.getLatitude();
                        longitude = currentLocation.getLongitude();
                        if (initialLat != 0 && initialLng != 0)
                        {
                            latitude=initialLat;
                            longitude=initialLng;
                        }

                        moveCamera(mapFragment, new LatLng(latitude, longitude));

                    }
                }

                // Reached on API 23+ only when there was no last location, and below API 23 on
                // every connection.
                startLocationUpdates();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Logger.logDebug("TAG", "onConnectionSuspended:" + cause);
                // Shows a reason for the two known causes and then reconnects at once; any other
                // cause reconnects silently.
                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED)
                    Toast.makeText(MapAddressSelectActivity.this, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
                else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST)
                    Toast.makeText(MapAddressSelectActivity.this, "Network lost. Please re-connect.", Toast.LENGTH_SHORT).show();
                googleApiClient.connect();
            }
        });
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Logger.logError("TAG", "onConnectionFailed");
                // A resolvable failure launches the system resolution UI with request code 6.
                // Otherwise the code and message are only logged, and the map keeps its default
                // camera.
                if (connectionResult.hasResolution()) {
                    try {
                        connectionResult.startResolutionForResult(MapAddressSelectActivity.this, 6);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.logError("TAG", "Location services connection failed with code==>" + connectionResult.getErrorCode());
                    Logger.logError("TAG", "Location services connection failed Because of==> " + connectionResult.getErrorMessage());
                }
            }
        });
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
        createLocationRequest();
        googleApiClient.connect();
    }

    /**
     * location request
     */

    private void createLocationRequest() {
        // Only the priority is set; interval and the other fields keep their LocationRequest
        // defaults.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder settingBuilder = new LocationSettingsRequest.Builder();
        settingBuilder.addLocationRequest(locationRequest);
        settingBuilder.setAlwaysShow(true);
    }

    /**
     * Starting location updates
     */
    private void startLocationUpdates() {
        // Each fix goes to locationListener, which recentres the camera; updates continue until
        // stopLocationUpdates runs in onDestroy. On API 23+, missing fine or coarse permission
        // skips the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MapAddressSelectActivity.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(MapAddressSelectActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);

        }

    }

    private void stopLocationUpdates() {
        // The client is built only once the map is ready and permission is granted, so onDestroy
        // can run before it exists or before it has connected.
        if (googleApiClient != null && googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
    }

    /**
     * Location listener to receive location updates.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every update recentres the camera, so the user's panning is undone whenever a new
            // fix arrives. With both initial coordinates non-zero, every update snaps back to that
            // same supplied point.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (initialLat != 0 && initialLng != 0)
            {
                latitude=initialLat;
                longitude=initialLng;
            }
            moveCamera(mapFragment, new LatLng(latitude, longitude));

        }
    };

    /**
     * Posts to a Handler on the calling thread's looper, so the move runs after the current
     * callback returns. It then gets the map asynchronously and jumps, without animation, to
     * latLng at zoom 17. A null fragment makes this a no-op.
     */
    void moveCamera(final SupportMapFragment map, final LatLng latLng) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(latLng);
                builder.zoom(17);
                final CameraPosition cameraPosition = builder.build();
                if (map != null) {
                    map.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    });

                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_address_select);
        // Kept in a field because moveCamera and the confirm handler get the map through this
        // fragment each time, and no GoogleMap is stored.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_address);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        ImageView backToHomePage = (ImageView) findViewById(R.id.close);
        backToHomePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addressSearch = (EditText) findViewById(R.id.address_search);
        final Button clearText = (Button) findViewById(R.id.clearText);
        // INVISIBLE keeps the button's space at start; it becomes visible below only if the field
        // already holds text. The clear handler uses GONE, so the layout collapses after the first
        // clear.
        clearText.setVisibility(View.INVISIBLE);
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addressSearch.setText("");
                clearText.setVisibility(View.GONE);
                addressSearch.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(addressSearch.getWindowToken(), 0);
            }
        });

        addressSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action is consumed: an empty query is swallowed without
                // a request. Other actions return false so their default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (addressSearch.getText().toString().length() > 0) {
                        searchAddress(addressSearch.getText().toString());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(addressSearch.getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String address = extras.getString(MapAddressSelectActivity.EXTRA_ADDRESS);
            // getDouble returns 0 for a missing key. A caller that sends only an address therefore
            // leaves both coordinates at 0, and the device location is used.
            initialLat = extras.getDouble(EXTRA_LAT);
            initialLng = extras.getDouble(EXTRA_LNG);
            Logger.logError("Address Selection Page", "got location: " + initialLat + "-" + initialLng);
            addressSearch.setText(address);
        }
        if(addressSearch.getText().toString().length()>0)
            clearText.setVisibility(View.VISIBLE);

        // Only logs; the override checks elsewhere use exact != 0, so a latitude of 0.00005 still
        // counts as supplied there.
        if (Math.abs(initialLat) < 0.0001 && Math.abs(initialLng) < 0.0001) {
            Logger.logError("Address Selection Page", "default location: " + initialLat + "-" + initialLng);
        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Check Permissions Now
                if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // With neither permission held, no client is built: the map keeps its default
                    // camera and shows no my-location layer. Nothing here asks for permission.
                    return;
                }
                googleMap.setMyLocationEnabled(true);

                buildGoogleApiClient();




            }
        });
        TextView confirmButton = (TextView) findViewById(R.id.address_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog pDialog = new ProgressDialog(MapAddressSelectActivity.this);
                pDialog.setMessage("Loading...");
                pDialog.show();
                if (mapFragment == null) {
                    Toast.makeText(MapAddressSelectActivity.this, getString(R.string.app_display_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Filled inside the async callback: "location" gets the camera centre's LatLng
                // text and "address" the formatted reverse-geocoded string.
                final Intent intent = new Intent();

                try {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {

                            // What gets confirmed is the camera centre, so the user chooses a
                            // place by panning the map.
                            LatLng center = googleMap.getCameraPosition().target;
                            intent.putExtra("location", center.toString());
                            String address = null;
                            try {
                                Geocoder geocoder = new Geocoder(getApplicationContext());
                                // The map callback runs on the main thread, and getFromLocation is
                                // a synchronous lookup, so the UI waits until it returns or
                                // throws.
                                List<Address> addresses = geocoder.getFromLocation(center.latitude, center.longitude, 1);
                                Logger.logDebug("Address Selection Page", "data Address : center.latitude:"+center.latitude+",center.longitude:"+center.longitude);

                                // When geocoding finds nothing, no result is set and the activity
                                // stays open, telling the user so.
                                if (addresses.isEmpty()) {
                                    Logger.logDebug("Address Selection Page", "data Address : empty");
                                    pDialog.dismiss();
                                    Toast.makeText(MapAddressSelectActivity.this, getString(R.string.not_found), Toast.LENGTH_SHORT).show();

                                } else {
                                    if (addresses.size() > 0) {
                                        Logger.logDebug("Address Selection Page", "data Address : " + addresses);
                                        Logger.logDebug("Address Selection Page", "data Address line : "+addresses.get(0).getAddressLine(0));

                                        // Same format as getAddressFromLatLng, built inline:
                                        // address line, optional ", postal code", then the
                                        // country, or only the country when the line is null.
                                        address = addresses.get(0).getAddressLine(0);
                                        if (address != null) {
                                            if (addresses.get(0).getPostalCode() != null)
                                                address += ", " + addresses.get(0).getPostalCode();
                                            address += " " + addresses.get(0).getCountryName();
                                        } else {
                                            address = addresses.get(0).getCountryName();
                                        }
                                        addressSearch.setText(address);
                                        // Written to the field and read back, so the returned
                                        // address is exactly the text the field shows.
                                        intent.putExtra("address", addressSearch.getText().toString());
                                        if(pDialog!=null)
                                            pDialog.dismiss();
                                        // The result is set before finish, so the caller receives
                                        // RESULT_OK with both extras.
                                        MapAddressSelectActivity.this.setResult(RESULT_OK, intent);
                                        finish();

                                    }
                                }
                            } catch (Exception e) {
                                // Geocoder I/O failures land here: the dialog closes, the message
                                // is toasted, and the activity stays open without setting a
                                // result.
                                e.printStackTrace();
                                if(pDialog!=null)
                                    pDialog.dismiss();
                                Toast.makeText(getApplicationContext(),"Error:"+e.getMessage(),Toast.LENGTH_SHORT).show();

                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed first because removeLocationUpdates needs a connected client. The
        // null check then covers the case where the map never became ready or permission was
        // missing, so no client was built.
        stopLocationUpdates();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }
}
