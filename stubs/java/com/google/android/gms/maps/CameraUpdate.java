// Stand-in for Google Play services' CameraUpdate: turns the current camera position and the map
// view's size in pixels into the new position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
