/*
 * Preferences screen that always reports the update-frequency setting as allowed.
 */
package com.belroren.mcare.activity;

import com.belroren.mcommons.activity.BasePreferencesActivity;

public class McarePreferencesActivity extends BasePreferencesActivity {

    @Override
    public boolean isUpdateFrequencyAllowed() {
        return true;
    }
}
