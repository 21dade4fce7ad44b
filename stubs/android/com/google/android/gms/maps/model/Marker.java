// Stand-in for Google Maps' Marker: a marker placed on the in-memory map, with the position and
// title of the options it was made from.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker; not public in the real library. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
