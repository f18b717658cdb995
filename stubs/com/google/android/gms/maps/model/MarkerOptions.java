// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): options of a
// marker (only its position).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
