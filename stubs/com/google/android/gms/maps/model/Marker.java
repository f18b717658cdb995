// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): a marker added
// to the stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }
}
