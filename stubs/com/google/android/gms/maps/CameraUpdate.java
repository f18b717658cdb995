// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): a camera
// move, here just the new target and zoom (zoom < 0 keeps the current zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
