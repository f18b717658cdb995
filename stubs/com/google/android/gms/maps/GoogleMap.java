// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which the
// registry does not serve. The "map" is a plain grey box (MapSurface) that shows the camera target
// and the markers as text; a tap reports the point it landed on to the map click listener.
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

    public void clear() {
        markers.clear();
        surface.invalidate();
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

    /** A tap on the surface at (x, y) pixels reports the point it landed on. */
    void onSurfaceClicked(float x, float y) {
        if (clickListener != null && cameraTarget != null) {
            clickListener.onMapClick(fromScreenLocation(x, y));
        }
    }

    /**
     * A plain linear projection around the camera target, which sits at the centre of the surface:
     * at zoom z the world's 360 degrees of longitude span 256 * 2^z dp, as on a web map, and a degree
     * of latitude is drawn as long as one of longitude. North is up.
     */
    LatLng fromScreenLocation(float x, float y) {
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, zoom) * surface.getResources().getDisplayMetrics().density);
        double latitude = cameraTarget.latitude - (y - surface.getHeight() / 2f) * degreesPerPixel;
        double longitude = cameraTarget.longitude + (x - surface.getWidth() / 2f) * degreesPerPixel;
        latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude >= 180.0) {
            longitude -= 360.0;
        } else if (longitude < -180.0) {
            longitude += 360.0;
        }
        return new LatLng(latitude, longitude);
    }
}
