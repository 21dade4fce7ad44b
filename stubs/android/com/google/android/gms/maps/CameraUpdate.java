// Stand-in for Google Maps' CameraUpdate: a plain record of where the camera was asked to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Holds a target and zoom, or bounds with size and padding; toString prints bounds when set.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    @Override
    public String toString() {
        if (bounds != null) {
            return "CameraUpdate{bounds=" + bounds + ", width=" + width + ", height=" + height
                    + ", padding=" + padding + "}";
        }
        return "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
