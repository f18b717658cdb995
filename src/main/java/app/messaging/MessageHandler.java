package app.messaging;

import app.base.ui.AppConfig;

import java.util.Map;

/**
 * Handles one type of cloud message. Registered by type with CloudMessagingListenerService, which
 * calls every handler whose type matches the message's "type" entry.
 */
public interface MessageHandler {
    void onMessageReceived(AppConfig app, String topic, Map<String, String> data);
}
