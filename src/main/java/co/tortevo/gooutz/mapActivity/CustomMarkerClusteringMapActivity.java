/*
 * Shows a stored shop list on a Google Map as clustered markers, with a translucent circle around
 * a given location. onMapSetup creates the ClusterManager and its renderer, routes the map's
 * marker and info-window clicks to it, reads the location and radius extras, and then calls
 * setupViews to add one marker per shop. Each marker keeps its position in the shop list, so
 * tapping its info window can open the matching shop in ShopsDetailActivity. A camera-idle
 * listener reclusters when the zoom changes.
 */
package co.tortevo.gooutz.mapActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import co.tortevo.gooutz.R;
import co.tortevo.gooutz.ShopsDetailActivity;
import co.tortevo.gooutz.map.LayerListDrawable;
import co.tortevo.gooutz.map.MapMarker;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.PrefsHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

public class CustomMarkerClusteringMapActivity extends BaseMapActivity implements ClusterManager.OnClusterClickListener<MapMarker>,
        ClusterManager.OnClusterInfoWindowClickListener<MapMarker>, ClusterManager.OnClusterItemClickListener<MapMarker>, ClusterManager.OnClusterItemInfoWindowClickListener<MapMarker> {

    /**
     * SHOPS_EXTRA is used only as the key passed to PrefsHelper.getShopList, not as an intent
     * extra; the other three are read from the launching intent.
     */
    public static String SHOPS_EXTRA = "INTENT_PARA_SHOPS";
    public static String CURRENT_LAT_EXTRA = "INTENT_PARA_CURRENT_LAT";
    public static String CURRENT_LNG_EXTRA = "INTENT_PARA_CURRENT_LNG";
    public static String CURRENT_RADIUS_EXTRA = "INTENT_PARA_CURRENT_RAIDUS";

    private ClusterManager<MapMarker> clusterManager;

    private ArrayList<LatLng> latLngs;

    /**
     * Centre of both the initial camera and the circle; each is 0 when its extra is missing.
     */
    double currentLat, currentLng;

    private String tag = CustomMarkerClusteringMapActivity.class.getSimpleName();

    /**
     * Circle radius in kilometres, converted to metres when the circle is drawn.
     */
    private int radius = 0;


    /**
     * Builds marker bitmaps from each item's iconRes: a clustered icon with the item count as text
     * for groups, and a padded square image for single shops.
     */
    private class ClusterItemRenderer extends DefaultClusterRenderer<MapMarker> {
        /**
         * Two generators are needed because each holds its own content view, one for cluster icons
         * and one for item icons.
         */
        private final IconGenerator itemIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator clusterIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView clusterImageView;
        private final ImageView itemImageView;
        private final int imageSize;

        public ClusterItemRenderer() {
            // Reads the outer clusterManager field, so this renderer must be created only after
            // onMapSetup has assigned that field.
            super(getApplicationContext(), getMap(), clusterManager);

            View multiProfile = getLayoutInflater().inflate(R.layout.multi_profile, null);
            clusterIconGenerator.setContentView(multiProfile);
            clusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

            itemImageView = new ImageView(getApplicationContext());
            // getDimension returns pixels as a float; the cast truncates it, and the same size is
            // used for the item view and the cluster drawable bounds.
            imageSize = (int) getResources().getDimension(R.dimen.custom_profile_image);
            itemImageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
            int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
            itemImageView.setPadding(padding, padding, padding, padding);
            itemIconGenerator.setContentView(itemImageView);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MapMarker> cluster, MarkerOptions markerOptions) {
            // The capacity is capped at 1 because the loop below keeps only the first item's icon.
            // The cluster icon therefore shows one shop's image plus the count.
            List<Drawable> drawables = new ArrayList<Drawable>(Math.min(1, cluster.getSize()));
            int width = imageSize;
            int height = imageSize;
            for (MapMarker marker : cluster.getItems()) {
                // Draw one at most.
                if (drawables.size() == 1) break;
                Drawable drawable = getResources().getDrawable(marker.iconRes);
                drawable.setBounds(0, 0, width, height);
                drawables.add(drawable);
            }
            LayerListDrawable multiDrawable = new LayerListDrawable(drawables);
            multiDrawable.setBounds(0, 0, width, height);

            clusterImageView.setImageDrawable(multiDrawable);
            // The count is drawn as text, so a cluster of 7 shops gets an icon labelled "7".
            Bitmap icon = clusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected void onBeforeClusterItemRendered(MapMarker marker, MarkerOptions markerOptions) {
            // The single itemImageView is reused for every item, so its image must be set before
            // each makeIcon call.
            itemImageView.setImageResource(marker.iconRes);
            Bitmap icon = itemIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            // The title becomes the info-window text, and tapping that window leads to
            // onClusterItemInfoWindowClick.
            markerOptions.title(marker.title);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Last camera position at which reclustering ran; it stays null until the first idle callback.
     */
    CameraPosition cameraPosition = null;

    private void setupViews() {
        ArrayList<Shop> allShops = PrefsHelper.getShopList(getApplicationContext(), SHOPS_EXTRA);
        // With an empty list, no markers, camera move or circle are added, but the location check
        // below still runs.
        if(allShops.size() > 0) {
            for (int i = 0; i < allShops.size(); i++) {
                Shop shop = allShops.get(i);
                LatLng latLng = new LatLng(shop.getLat(), shop.getLng());
                latLngs.add(latLng);
                // Every marker uses the same launcher icon. setIndex records the shop's list
                // position for the info-window lookup.
                MapMarker marker = new MapMarker(shop.getLat(), shop.getLng(), shop.getName(), R.mipmap.ic_launcher);
                marker.setIndex(i);
                clusterManager.addItem(marker);
            }

            // Centres on the supplied location at zoom 12.5, not on the shops.
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLat, currentLng), 12.5f));

            CircleOptions myLocationCircle = new CircleOptions();
            myLocationCircle.center(new LatLng(currentLat, currentLng));
            // Converts kilometres to metres, so a radius of 5 gives a 5000 m circle. The zero
            // stroke width leaves only the fill visible.
            myLocationCircle.radius(radius * 1000);
            myLocationCircle.fillColor(0x40dd1000);
            myLocationCircle.strokeColor(Color.RED);
            myLocationCircle.strokeWidth(0.0f);
            getMap().addCircle(myLocationCircle);
        }

        int permissionCheckFine = ContextCompat.checkSelfPermission(this, android.Manifest.permission
                .ACCESS_FINE_LOCATION);

        int permissionCheckCoarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission
                .ACCESS_COARSE_LOCATION);

        // Returns only when both location permissions are denied, so either one is enough to
        // enable the my-location layer. No permission is requested here.
        if (permissionCheckFine != PackageManager.PERMISSION_GRANTED && permissionCheckCoarse !=
                PackageManager.PERMISSION_GRANTED) {

            return;
        }

        getMap().setMyLocationEnabled(true);
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MapMarker> cluster) {
        Logger.logDebug(tag, "onClusterInfoWindowClick");
    }

    @Override
    public boolean onClusterItemClick(MapMarker marker) {
        Logger.logDebug(tag, "onClusterItemClick");
        // Returning false lets the map's default handling run: it centres the marker and opens its
        // title info window.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MapMarker marker) {
        Logger.logDebug(tag, "onClusterItemInfoWindowClick");

        // Reloads the list and indexes it by the position stored at setup. This relies on the
        // stored list keeping the same order between setup and the tap.
        ArrayList<Shop> shopList = PrefsHelper.getShopList(getApplicationContext(), SHOPS_EXTRA);
        Intent intent = new Intent(getApplicationContext(), ShopsDetailActivity.class);
        intent.putExtra(ShopsDetailActivity.shopExtraKey, shopList.get(marker.getIndex()));
        startActivity(intent);
    }

    @Override
    public boolean onClusterClick(Cluster<MapMarker> cluster) {
        // Show a toast with some info when the cluster is clicked.
        String firstName = cluster.getItems().iterator().next().title;
        Toast.makeText(this, cluster.getSize() + " (including " + firstName + ")", Toast
                .LENGTH_SHORT).show();

        // Center camera on cluster when clicking on it.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The bounds cover every item in the cluster, and the camera fits them with 100 px of
        // padding.
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        try {
            getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

            // animateCamera returns before the animation ends, so this passes the position from
            // before the move.
            clusterManager.onCameraChange(getMap().getCameraPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true marks the click as handled, so the default marker behaviour does not also
        // run.
        return true;
    }

    @Override
    protected void onMapSetup() {

        latLngs = new ArrayList<>();

        // Must be created before the renderer, because the renderer's constructor reads this
        // field.
        clusterManager = new ClusterManager<>(this, getMap());

        clusterManager.setRenderer(new ClusterItemRenderer());

        getMap().setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition cameraPosition = getMap().getCameraPosition();
                // Work runs only on the first callback or when zoom changes; the stored position is
                // updated so that repeated callbacks with the same value are skipped.
                if (CustomMarkerClusteringMapActivity.this.cameraPosition == null || CustomMarkerClusteringMapActivity.this.cameraPosition
                        .zoom != cameraPosition.zoom) {
                    CustomMarkerClusteringMapActivity.this.cameraPosition = getMap().getCameraPosition();
                    // The first idle callback or a zoom change reclusters. Pans at the same zoom
                    // are skipped.
                    clusterManager.cluster();
                }
            }
        });

        // The map hands marker and info-window clicks to the ClusterManager, which sends them to
        // the four listeners registered below.
        getMap().setOnMarkerClickListener(clusterManager);
        getMap().setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // These extras must be read before setupViews, which uses them for the camera, circle and
        // radius.
        currentLat = getIntent().getDoubleExtra(CURRENT_LAT_EXTRA, 0d);
        currentLng = getIntent().getDoubleExtra(CURRENT_LNG_EXTRA, 0d);
        // A missing or non-numeric radius extra makes Integer.parseInt throw
        // NumberFormatException.
        radius = Integer.parseInt(getIntent().getStringExtra(CURRENT_RADIUS_EXTRA));
        setupViews();

        // Clusters the newly added items once, so markers appear without waiting for a camera
        // change.
        clusterManager.cluster();
    }
}
