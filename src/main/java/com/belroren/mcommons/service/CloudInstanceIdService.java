/*
 * Handles a new Firebase messaging token by saving it in the default shared preferences under
 * INSTANCE_KEY and then reporting it through the application's comm helper as an Update activity.
 */
package com.belroren.mcommons.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.base.ui.AppConfig;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CloudInstanceIdService extends FirebaseMessagingService
{
    public static final String INSTANCE_KEY = "_firebaseInstanceToken";

    @Override
    public void onNewToken(String token)
    {
        // The cast requires the app's Application class to be an AppConfig, otherwise a
        // ClassCastException is thrown.
        AppConfig appConfig = (AppConfig) this.getApplication();

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appConfig.getApplicationContext());
        // apply writes in the background, so the report below does not wait for the disk.
        p.edit().putString(INSTANCE_KEY, token).apply();

        appConfig.commHelper.submitUserActivity("Update", token);
    }
}
