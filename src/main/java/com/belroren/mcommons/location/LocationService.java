/*
 * Tracks the best known device location in the static bestLocation and mirrors it into the private
 * preferences file so it survives restarts. getBestLocation reads memory first, then the saved
 * preferences, then the last known fix from LocationManager. saveBestLocation accepts a candidate
 * only if AppUtilsKt.isBetterLocation prefers it, then persists it, copies it to
 * AppConfig.lastLocation and notifies CURRENT_LOCATION_URI. startLocationUpdates registers a
 * PendingIntent so fixes reach onHandleIntent, which passes them to saveBestLocation or cancels
 * the updates once the application has turned them off.
 */
package com.belroren.mcommons.location;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import app.base.ui.AppConfig;
import app.logging.Logger;
import app.support.AppUtilsKt;
import app.forms.util.MobileFormsUtils;

@SuppressLint("Registered")
public class LocationService extends IntentService {

    /**
     * URI passed to notifyContentChanged each time a new best location is stored.
     */
    public static final Uri CURRENT_LOCATION_URI = Uri.parse("content://com.belroren.mcommons/current_location");
    private static final String LOG_TAG = "LocationService";
    /**
     * In-memory cache shared by all callers; null until it is loaded from preferences or set by
     * saveBestLocation.
     */
    public static Location bestLocation;

    public LocationService() {
        super("LocationService");
    }

    public static Location getBestLocation(final Context context) {
        if (null == bestLocation) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("privatePreferences", Context.MODE_PRIVATE);
            // The provider key's presence is taken to mean that latitude and longitude were stored
            // too; saveBestLocation writes all three together, and a missing coordinate would make
            // parseDouble receive null.
            if (sharedPreferences.contains("bestLocationProvider")) {
                final String bestLocationProvider = sharedPreferences.getString("bestLocationProvider", "");
                final Location savedLocation = new Location(bestLocationProvider);
                // Coordinates are kept as strings because SharedPreferences has no double type,
                // and String.valueOf followed by parseDouble restores the exact value.
                savedLocation.setLatitude(Double.parseDouble(sharedPreferences.getString("bestLocationLatitude", null)));
                savedLocation.setLongitude(Double.parseDouble(sharedPreferences.getString("bestLocationLongitude", null)));
                savedLocation.setTime(sharedPreferences.getLong("bestLocationTime", 0));
                // Optional fields are restored only when stored, so a location saved without
                // altitude still reports hasAltitude false.
                if (sharedPreferences.contains("bestLocationAltitude")) {
                    savedLocation.setAltitude(Double.parseDouble(sharedPreferences.getString("bestLocationAltitude", null)));
                }
                if (sharedPreferences.contains("bestLocationAccuracy")) {
                    savedLocation.setAccuracy(sharedPreferences.getFloat("bestLocationAccuracy", 0));
                }
                if (sharedPreferences.contains("bestLocationSpeed")) {
                    savedLocation.setSpeed(sharedPreferences.getFloat("bestLocationSpeed", 0));
                }
                if (sharedPreferences.contains("bestLocationBearing")) {
                    savedLocation.setBearing(sharedPreferences.getFloat("bestLocationBearing", 0));
                }
                bestLocation = savedLocation;
            }
            if (null == bestLocation) {
                Location bestLocation = null;
                // Without permission no system query is made, and the method returns whatever the
                // earlier steps found, possibly null.
                if (AppUtilsKt.hasLocationPermission(context)) {
                    final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    bestLocation = AppUtilsKt.getLastKnownBestLocation(locationManager, bestLocation);
                    if (null != bestLocation) {
                        saveBestLocation(context, bestLocation);
                    }
                } else {
                    Logger.log("LocationService", "No permissions to update location");
                }
            }
        }
        return bestLocation;
    }

    public static boolean saveBestLocation(final Context context, final Location candidateLocation) {
        // Leaves everything unchanged and returns false when the candidate is not judged better
        // than the current best.
        if (AppUtilsKt.isBetterLocation(candidateLocation, bestLocation)) {
            bestLocation = candidateLocation;
            final SharedPreferences sharedPreferences = context.getSharedPreferences("privatePreferences", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("bestLocationLatitude", String.valueOf(bestLocation.getLatitude()));
            editor.putString("bestLocationLongitude", String.valueOf(bestLocation.getLongitude()));
            editor.putString("bestLocationProvider", bestLocation.getProvider());
            editor.putLong("bestLocationTime", bestLocation.getTime());
            if (bestLocation.hasAltitude()) {
                editor.putString("bestLocationAltitude", String.valueOf(bestLocation.getAltitude()));
            } else {
                // Removing the keys of absent fields stops an earlier location's altitude,
                // accuracy, speed or bearing from being restored together with this one.
                editor.remove("bestLocationAltitude");
            }
            if (bestLocation.hasAccuracy()) {
                editor.putFloat("bestLocationAccuracy", bestLocation.getAccuracy());
            } else {
                editor.remove("bestLocationAccuracy");
            }
            if (bestLocation.hasSpeed()) {
                editor.putFloat("bestLocationSpeed", bestLocation.getSpeed());
            } else {
                editor.remove("bestLocationSpeed");
            }
            if (bestLocation.hasBearing()) {
                editor.putFloat("bestLocationBearing", bestLocation.getBearing());
            } else {
                editor.remove("bestLocationBearing");
            }
            // apply writes to disk asynchronously, but the static field is already updated, so
            // readers in this process see the new value at once.
            editor.apply();
            // The new best is also published to AppConfig.lastLocation and announced on
            // CURRENT_LOCATION_URI, but only after preferences were queued.
            AppConfig.lastLocation = bestLocation;
            MobileFormsUtils.notifyContentChanged(context, CURRENT_LOCATION_URI);
            return true;
        } else {
            return false;
        }
    }

    public static void startLocationUpdates(final Context context) {
        Logger.trace();
        if (!AppUtilsKt.hasLocationPermission(context)) {
            Logger.log(LOG_TAG, "Location permissions as not granted");
            return;
        }
        // Start and stop both build the same service intent on the application context with
        // request code -1, so the PendingIntent given to removeUpdates matches the one registered
        // here.
        final Context application = context.getApplicationContext();
        final Intent intent = new Intent(application, LocationService.class);
        final PendingIntent pendingIntent = PendingIntent.getService(application, -1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        final LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Seeds the cache with the last known fix before the first update arrives.
        final Location bestLocation = AppUtilsKt.getLastKnownBestLocation(locationManager, LocationService.bestLocation);
        if (null != bestLocation) {
            saveBestLocation(application, bestLocation);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Asks for updates no more often than every 300000 ms (five minutes) and only after a
            // move of at least 200 metres.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000L, 200.0F, pendingIntent);
        } else {
            Logger.log(LOG_TAG, "GPS location provider is not enable");
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Both providers share one PendingIntent, so fixes from either reach onHandleIntent
            // the same way.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000L, 200.0F, pendingIntent);
        } else {
            Logger.log(LOG_TAG, "Network location provider is not enable");
        }
    }

    public static void stopLocationUpdates(final Context context) {
        Logger.trace();
        final Context application = context.getApplicationContext();
        final Intent intent = new Intent(application, LocationService.class);
        final PendingIntent pendingIntent = PendingIntent.getService(application, -1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        final LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(pendingIntent);
    }

    /**
     * Stores a received location update, or stops the updates when the application no longer wants them.
     *
     * @param intent intent
     */
    @Override
    public void onHandleIntent(final Intent intent) {
        // IntentService runs this on a worker thread, one intent at a time; the enabled flag is
        // checked on every delivery, so turning it off stops updates at the next fix.
        if (((AppConfig) getApplication()).isLocationUpdatesEnabled()) {
            if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                final Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                // A fix that is not better than the stored one is dropped without notification.
                if (null != location && saveBestLocation(getApplicationContext(), location)) {
                    notifyLocationChanged();
                }
            }
        } else {
            stopLocationUpdates(getApplicationContext());
        }
    }

    public void notifyLocationChanged() {

    }
}
