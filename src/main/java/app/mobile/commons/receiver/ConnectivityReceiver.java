/*
 * Acts only on a broadcast that finds a connected active network. It first asks the flush service
 * to start, whatever the session state. It then starts the update service when the application
 * supplies its intent and a session is active. A refused service start is logged, not thrown.
 */
package app.mobile.commons.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.base.ui.AppConfig;
import app.logging.Logger;

import com.belroren.comms.M1xBufferFlushService;

/**
 * Registered while background updates are scheduled. When the network comes back, the buffered
 * submissions are flushed and the pending updates are fetched.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity manager or no active network counts as offline, so nothing is flushed or
        // fetched.
        if (network == null || !network.isConnected()) {
            return;
        }
        M1xBufferFlushService.tryStart(context);
        // The cast holds only when the application class extends AppConfig.
        AppConfig<?> app = (AppConfig<?>) context.getApplicationContext();
        Intent serviceIntent = app.getUpdateServiceIntent();
        if (serviceIntent != null && app.isSessionActive()) {
            try {
                context.startService(serviceIntent);
            } catch (IllegalStateException ex) {
                Logger.warn("ConnectivityReceiver", "Update service not started: " + ex.getMessage());
            }
        }
    }
}
