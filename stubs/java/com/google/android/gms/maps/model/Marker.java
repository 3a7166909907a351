// Stand-in for Google Play services' Marker: a marker kept in its map's list; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /** Adds the marker to markers, the list of the map that shows it. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        position = options.position;
        title = options.title;
        icon = options.icon;
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        markers.remove(this);
    }
}
