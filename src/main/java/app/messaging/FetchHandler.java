package app.messaging;

import android.content.Intent;

import app.base.ui.AppConfig;
import app.logging.Logger;

import java.util.Map;

/**
 * "Fetch" message: the server has updates, so the update service is started at once instead of
 * waiting for the next alarm. Without a session there is nothing to fetch.
 */
public class FetchHandler implements MessageHandler {
    @Override
    public void onMessageReceived(AppConfig app, String topic, Map<String, String> data) {
        Intent serviceIntent = app.getUpdateServiceIntent();
        if (serviceIntent != null && app.isSessionActive()) {
            try {
                app.startService(serviceIntent);
            } catch (IllegalStateException ex) {
                // Background start is refused while the app is not in the foreground.
                Logger.warn("FetchHandler", "Update service not started: " + ex.getMessage());
            }
        }
    }
}
