/*
 * Checks McarePreferencesActivity. It is opened from the sign-in screen's settings menu item. Its
 * updateFrequency listener refuses "10" but accepts "20". Changing the domain, once confirmed,
 * empties the cached configs and sets the master host to the running server's base URL. The test
 * first signs ALICE in and fetches the mobile setup, so there are configs to clear.
 */
package com.belroren.mcare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import app.base.ui.AppConfig;
import com.belroren.mcare.R;
import app.forms.util.MobileFormsUtils;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import testsupport.Session;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class McarePreferencesActivityTest {

    @Test
    public void changingTheDomainClearsDataAndLooksTheMasterHostUpAgain() throws Exception {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        AppConfig<?> app = (AppConfig<?>) RuntimeEnvironment.getApplication();
        // runAsync(...).get() runs fetchMobileSetup off the main thread and blocks until it
        // finishes, rethrowing any failure wrapped in ExecutionException.
        CompletableFuture.runAsync(() -> app.commHelper.fetchMobileSetup(false)).get();
        assertFalse(app.commHelper.cacheHelper.loadConfigs("ALICE", "LOCAL", 1).isEmpty());

        // Reached from the sign-in screen's menu.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drops intents started by the sign-in, so the next one read is the menu item's.
        shadowOf(login).clearNextStartedActivities();
        assertTrue(shadowOf(login).clickMenuItem(R.id.mcm_menu_settings));
        assertEquals(McarePreferencesActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        McarePreferencesActivity settings = Robolectric.buildActivity(McarePreferencesActivity.class).setup().get();
        Preference frequency = settings.findPreference("updateFrequency");
        // The listener's return value decides whether the new value is stored: false for 10, true
        // for 20.
        assertFalse(frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "10"));
        assertTrue(frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "20"));

        ((EditTextPreference) settings.findPreference("domain")).setText("AZURE");
        // Idles so the confirmation dialog raised by the domain change exists before its positive
        // button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns null while fetchMasterHostPending is true, so the wait lasts until the
        // master-host lookup has finished.
        Session.await(() -> settings.fetchMasterHostPending ? null : true);

        assertTrue(app.commHelper.cacheHelper.loadConfigs("ALICE", "LOCAL", 1).isEmpty());
        assertEquals("AZURE", MobileFormsUtils.getDomain(app));
        assertEquals(StandIn.running().baseUrl(), MobileFormsUtils.getMasterHost(app));
    }
}
