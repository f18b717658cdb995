package com.belroren.mcommons.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;

import app.commons.lib.locationres.LocationLayoutIds;
import app.commons.lib.locationres.LocationViewIds;
import app.resources.ids.MenuIds;
import app.resources.ids.StringIds;
import app.support.AppUtilsKt;

import b.b.k.j_2;
import b.v.t;

import c.h.a.b.g.c_2;
import c.h.a.b.g.k_2;
import c.h.a.b.g.p;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public class LocationPickerActivity extends j_2 implements c_2 {

    public LatLng location;
    public boolean markerSet;
    public c.h.a.b.g.a_2 googleMap;
    public boolean clearable;

    /**
     * The same three keys are used for the launch extras, the saved state and the returned result.
     */
    public static Intent newIntent(final Context context, final LatLng location_lat_lng, final boolean markerSet, final boolean clearable) {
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

        // Saved state takes precedence, so a location picked before recreation survives rotation.
        if (null == savedInstanceState) {
            location = intent.getParcelableExtra("location_lat_lng");
            markerSet = intent.getBooleanExtra("marker_is_set", false);
            clearable = intent.getBooleanExtra("is_able_to_clear_location", false);
        } else {
            location = savedInstanceState.getParcelable("location_lat_lng");
            markerSet = savedInstanceState.getBoolean("marker_is_set");
            clearable = savedInstanceState.getBoolean("is_able_to_clear_location", false);
        }

        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(LocationViewIds.mapFragment);
        // Requests the map asynchronously: delivered now if the map delegate exists, queued otherwise
        t.l("getMapAsync must be called on the main thread.");
        final MapFragment.b_2 fragmentDelegateHelper = mapFragment.b_4;
        final c.h.a.b.d.c_2 lifecycleDelegate = fragmentDelegateHelper.a;
        if (lifecycleDelegate != null) {
            final MapFragment.a_2 mapDelegate = (MapFragment.a_2) lifecycleDelegate;
            try {
                mapDelegate.b_4.i(new k_2(this));
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        } else {
            fragmentDelegateHelper.h.add(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clear appears only for clearable pickers; save is always shown.
        if (clearable) {
            getMenuInflater().inflate(MenuIds.clear_menu, menu);
        }
        getMenuInflater().inflate(MenuIds.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == LocationViewIds.menu_save || item.getItemId() == LocationViewIds.menu_clear) {
            // The result reuses the launching intent, so the marker and clearable extras go back
            // unchanged alongside the location.
            final Intent intent = getIntent();
            if (item.getItemId() == LocationViewIds.menu_clear) {
                // Clearing returns a null location with RESULT_OK.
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
        // Handled items return false.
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
    public void y(final c.h.a.b.g.a_2 googleMap) {
        this.googleMap = googleMap;
        try {
            googleMap.a.J(true);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }

        if (markerSet) {
            final c.h.a.b.g.i.c_2 markerOptions = new c.h.a.b.g.i.c_2();
            markerOptions.a(location);
            this.googleMap.a(markerOptions);
        }

        // Camera update centered on the location with zoom 15
        final c.h.a.b.d.b_2 update;
        try {
            final c.h.a.b.g.h.a_2 cameraUpdateFactory = t.e;
            t.s(cameraUpdateFactory, "CameraUpdateFactory is not initialized");
            // Zoom level 15 is centred on the current location.
            update = cameraUpdateFactory.K(location, 15.0F);
            t.r(update);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        try {
            this.googleMap.a.z(update);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        try {
            this.googleMap.a.l(true);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        final c.h.a.b.g.a_2.b_2 mapClickListener = new c.h.a.b.g.a_2.b_2() {
            @Override
            public void a(final LatLng latLng) {
                location = latLng;
                final c.h.a.b.g.i.c_2 markerOptions = new c.h.a.b.g.i.c_2();

                if (!markerSet) {
                    markerSet = true;
                    markerOptions.a(location);
                    googleMap.a(markerOptions);
                }
            }
        };
        try {
            this.googleMap.a.P(new p(mapClickListener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
