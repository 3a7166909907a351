/*
 * Map point for the Google Maps clustering utility, which reads getPosition to place and group
 * markers; title and iconRes are fixed at construction, while index is the one mutable field.
 */
package co.tortevo.gooutz.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapMarker implements ClusterItem {

    /**
     * Built once from the constructor's latitude and longitude and never replaced, so a marker
     * cannot move.
     */
    private final LatLng position;

    // You can add more fields here such as a name or id.

    public final String title;
    public final int iconRes;
    public int index;

    public MapMarker(double latitude, double longitude, String title, int iconRes) {
        this.position = new LatLng(latitude, longitude);
        this.title = title;
        this.iconRes = iconRes;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
