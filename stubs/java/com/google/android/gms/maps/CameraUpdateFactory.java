// Stand-in for Google Play services' CameraUpdateFactory: camera moves to a position, to a point
// at a zoom, or to the zoom that fits bounds into the map view (256-pixel tiles, Mercator).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return newCameraPosition(CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                // Fraction of the world's width and height that the bounds span.
                double xSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
                double zoomX = log2((width - 2 * padding) / 256.0 / xSpan);
                double zoomY = log2((height - 2 * padding) / 256.0 / ySpan);
                // The zoom is capped at a fixed 21 here, while a real GoogleMap's maximum zoom
                // depends on the map type and the place shown.
                float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
                return CameraPosition.fromLatLngZoom(bounds.getCenter(), zoom);
            }
        };
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
