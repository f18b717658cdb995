/*
 * Each alarm broadcast leads to at most one update service start, made only when the application
 * returns a service intent and a session is active.
 */
package app.mobile.commons.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.base.ui.AppConfig;
import app.logging.Logger;

/**
 * Receives the repeating update alarm (AppConfig.alarmAction) and starts the application's update
 * service.
 */
public class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppConfig<?> app = (AppConfig<?>) context.getApplicationContext();
        Intent serviceIntent = app.getUpdateServiceIntent();
        if (serviceIntent != null && app.isSessionActive()) {
            try {
                context.startService(serviceIntent);
            } catch (IllegalStateException ex) {
                // A refused background start is only logged, and this alarm is skipped without
                // retry.
                Logger.warn("ScheduleReceiver", "Update service not started: " + ex.getMessage());
            }
        }
    }
}
