/*
 * Opens a settings link through the custom URL handler screen and checks that the domain changes
 * only after the user confirms. The link is first resolved by the package manager to this
 * activity; after OK the domain is stored, the master host is emptied and the screen finishes.
 */
package com.belroren.mcommons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import app.forms.util.MobileFormsUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomUrlHandlerActivityTest {

    @Test
    public void settingsLinkStoresTheDomainAfterConfirmation() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A host is stored first so emptying it on the domain change can be seen.
        prefs.edit().putString("masterHost", "http://old.host/").apply();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mcare://settings?domain=ACME"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = context.getPackageManager().resolveActivity(link, 0);
        // The manifest must route a browsable VIEW of this link to the handler activity.
        assertEquals(CustomUrlHandlerActivity.class.getName(), handler.activityInfo.name);

        CustomUrlHandlerActivity activity = Robolectric.buildActivity(CustomUrlHandlerActivity.class, link).setup().get();
        // Before confirmation the domain still has its previous value.
        assertEquals("LOCAL", MobileFormsUtils.getDomain(context));
        Ui.confirm(activity);

        assertEquals("ACME", MobileFormsUtils.getDomain(context));
        assertEquals("", MobileFormsUtils.getMasterHost(context));
        assertTrue(activity.isFinishing());
    }
}
