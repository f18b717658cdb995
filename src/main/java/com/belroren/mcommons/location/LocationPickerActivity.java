/*
 * Shows a map in a toolbar dialog where the user taps to place a single marker, and returns the
 * chosen point, or null when cleared, as the activity result. The starting point, marker flag and
 * clear option come from the intent built by createIntent, or from saved state after recreation,
 * and onSaveInstanceState writes the same three keys back. onMapReady draws the initial marker,
 * centers the camera on the point and installs the tap listener that replaces location.
 */
package com.belroren.mcommons.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.commons.lib.locationres.LocationLayoutIds;
import app.commons.lib.locationres.LocationViewIds;
import app.resources.ids.MenuIds;
import app.resources.ids.StringIds;
import app.support.AppUtilsKt;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationPickerActivity extends AppCompatActivity implements OnMapReadyCallback {

    public LatLng location;
    public boolean markerSet;
    public GoogleMap googleMap;
    public boolean clearable;

    /**
     * The three extra keys written here must match those read in onCreate and written in
     * onSaveInstanceState.
     */
    public static Intent createIntent(final Context context, final LatLng location_lat_lng, final boolean markerSet, final boolean clearable) {
        final Intent intent = new Intent(context, LocationPickerActivity.class);
        intent.putExtra("location_lat_lng", location_lat_lng);
        intent.putExtra("marker_is_set", markerSet);
        intent.putExtra("is_able_to_clear_location", clearable);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtilsKt.setupDialogWithToolbar(this, LocationLayoutIds.mcm_location_picker_activity);
        setTitle(StringIds.mcm_pick_location);

        final Intent intent = getIntent();

        // A fresh launch reads the caller's extras, while a recreated activity restores the user's
        // last tapped point instead.
        if (null == savedInstanceState) {
            location = intent.getParcelableExtra("location_lat_lng");
            markerSet = intent.getBooleanExtra("marker_is_set", false);
            clearable = intent.getBooleanExtra("is_able_to_clear_location", false);
        } else {
            location = savedInstanceState.getParcelable("location_lat_lng");
            markerSet = savedInstanceState.getBoolean("marker_is_set");
            clearable = savedInstanceState.getBoolean("is_able_to_clear_location", false);
        }

        // The cast expects the layout's map fragment to be a framework MapFragment, looked up
        // through the framework fragment manager.
        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(LocationViewIds.mapFragment);
        // Requests the map asynchronously; onMapReady receives it.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The clear item is inflated before the save item, and only when the caller allowed
        // clearing.
        if (clearable) {
            getMenuInflater().inflate(MenuIds.clear_menu, menu);
        }
        getMenuInflater().inflate(MenuIds.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Save and clear both finish with RESULT_OK; they differ only in whether location is set
        // to null first.
        if (item.getItemId() == LocationViewIds.menu_save || item.getItemId() == LocationViewIds.menu_clear) {
            // The launching intent is reused as the result, so its other extras go back to the
            // caller together with the updated location.
            final Intent intent = getIntent();
            if (item.getItemId() == LocationViewIds.menu_clear) {
                location = null;
            }
            intent.putExtra("location_lat_lng", location);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Items handled here report false rather than deferring to the superclass.
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("location_lat_lng", location);
        outState.putBoolean("marker_is_set", markerSet);
        outState.putBoolean("is_able_to_clear_location", clearable);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Showing the device's own location needs a granted location permission; without one the
        // Maps API throws a SecurityException.
        googleMap.setMyLocationEnabled(true);

        if (markerSet) {
            // The marker is drawn only when the caller said a point was already chosen, while the
            // camera still centers on location either way.
            this.googleMap.addMarker(new MarkerOptions().position(location));
        }

        // Camera update centered on the location with zoom 15
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0F));
        this.googleMap.setBuildingsEnabled(true);
        final GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng latLng) {
                // The tapped point becomes the value returned by save and kept by
                // onSaveInstanceState.
                location = latLng;
                final MarkerOptions markerOptions = new MarkerOptions();
                // clear removes every marker first, so only the newly tapped point is marked.
                googleMap.clear();
                markerSet = false;

                if (!markerSet) {
                    markerSet = true;
                    markerOptions.position(location);
                    googleMap.addMarker(markerOptions);
                }
            }
        };
        this.googleMap.setOnMapClickListener(mapClickListener);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
