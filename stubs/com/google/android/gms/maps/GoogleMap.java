// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which the
// registry does not serve. The "map" is a plain grey box (MapSurface) that shows the camera target
// and the markers as text; a tap reports the camera target to the map click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    final MapSurface surface;
    final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    LatLng cameraTarget;
    float zoom = 2f;
    boolean myLocationEnabled;
    boolean buildingsEnabled;
    OnMapClickListener clickListener;

    GoogleMap(MapSurface surface) {
        this.surface = surface;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom >= 0) {
            zoom = update.zoom;
        }
        surface.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** A tap on the surface reports the camera target, as the stand-in has no projection. */
    void onSurfaceClicked() {
        if (clickListener != null && cameraTarget != null) {
            clickListener.onMapClick(cameraTarget);
        }
    }
}
