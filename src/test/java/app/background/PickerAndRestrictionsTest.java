/*
 * Checks two flows under Robolectric, each driven to completion by idling the main looper between
 * steps so that posted work runs before the assertions. The first builds the location picker on a
 * known start point, taps the map view off its centre and reads the chosen point back from the
 * activity result. The second feeds a managed-configuration bundle through the restrictions
 * shadow, sends the restrictions-changed broadcast and reads the stored domain and lock flag.
 * Restriction and preference state outlive a single test in this JVM, so the second test resets
 * both at its end.
 */
package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowRestrictionsManager;

import app.commons.lib.locationres.LocationViewIds;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.location.LocationPickerActivity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map picker returns the tapped point; a managed-configuration change sets the domain. */
@RunWith(RobolectricTestRunner.class)
public class PickerAndRestrictionsTest {

    @Test
    public void pickedMapPointComesBackToTheCaller() {
        Context context = RuntimeEnvironment.getApplication();
        LatLng start = new LatLng(51.5014, -0.1419);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class,
                LocationPickerActivity.createIntent(context, start, false, true)).setup().get();
        // Lets the map fragment finish its setup so that its view has a size before that size is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        View map = picker.getFragmentManager().findFragmentById(LocationViewIds.mapFragment).getView();
        // The tap coordinates below are fractions of this size, so a zero-sized view would put the
        // tap at the origin and not beside the centre.
        assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
        // The map opens on the start point at its centre; the tap lands right of and above it.
        float x = map.getWidth() * 0.75f;
        // With a 1000 by 800 view, the tap lands at x 750 and y 200, against a centre of 500 and
        // 400; screen y grows downward, so the smaller y lies north of the start point.
        float y = map.getHeight() * 0.25f;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // This is the release paired with the press at the same coordinates, 50 ms later, so the
        // view receives a whole press.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the touch handling posted, so that the marker flag is read after the
        // handling has finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.markerSet);
        // Saving the pick is what sets the result and finishes the picker; the three assertions
        // that follow read that outcome.
        shadowOf(picker).clickMenuItem(LocationViewIds.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        LatLng picked = shadowOf(picker).getResultIntent().getParcelableExtra("location_lat_lng");
        assertNotEquals(start, picked);
        // North-east of the start means a larger latitude and a larger longitude, matching the
        // tap's place up and to the right.
        assertTrue(picked.latitude > start.latitude);
        assertTrue(picked.longitude > start.longitude);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void restrictionChangeSetsTheDomainAndLocksIt() {
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        // Marked visible for the test and set back at its end, so later tests start with the
        // application not visible.
        app.setVisible(true);
        Bundle restrictions = new Bundle();
        restrictions.putString("M1xDomain", "CONTOSO");
        // Restrictions are fed through the Robolectric shadow, which is what the application reads
        // when the change arrives.
        ShadowRestrictionsManager managed = shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE));
        managed.setApplicationRestrictions(restrictions);
        // Only the system broadcast tells the application to re-read its restrictions; setting the
        // bundle alone changes nothing stored.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The receiver runs on the main looper, so idling it first lets the domain be stored
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONTOSO", MobileFormsUtils.getDomain(app));
        // Besides setting the domain, a managed configuration marks the connection details as
        // locked in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("connectionDetailsLocked", false));
        // Restrictions are held statically, and the process-wide sync helper may read this
        // application's settings in later tests of this JVM: both go back to unmanaged.
        managed.setApplicationRestrictions(new Bundle());
        app.setVisible(false);
        // commit() writes synchronously, so the cleared preferences are in place before the next
        // test starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }
}
