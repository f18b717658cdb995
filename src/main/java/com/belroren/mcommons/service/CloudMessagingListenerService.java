/*
 * Dispatches incoming Firebase data messages to handlers registered by message type. A static list
 * pairs each type string with a MessageHandler; the static block, run once when the class loads,
 * enables push in AppConfig and registers the Fetch handler. On receipt, the message's type entry
 * is compared case-insensitively with each registered type, and every match is called with the
 * application, the type and the data map.
 */
package com.belroren.mcommons.service;

import app.support.AppUtilsKt;
import app.messaging.FetchHandler;
import app.messaging.MessageHandler;
import app.base.ui.AppConfig;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudMessagingListenerService extends FirebaseMessagingService
{
    /**
     * Shared by all instances; a type registered twice gets both handlers called for each message.
     */
    public static final List<TypeHandler> handlers = new ArrayList<>();

    static
    {
        AppConfig.pushEnabled = true;

        // handlers for the supported cloud message types
        registerHandler("Fetch", new FetchHandler());
    }

    public static void registerHandler(String type, MessageHandler handler)
    {
        AppUtilsKt.checkNotNull(type);
        AppUtilsKt.checkNotNull(handler);
        handlers.add(new TypeHandler(type, handler));
    }

    public CloudMessagingListenerService()
    {
    }

    @Override
    public void onMessageReceived(RemoteMessage payload)
    {
        payload.getFrom();
        Map<String, String> data = payload.getData();
        payload.getNotification();

        if(!data.isEmpty())
        {
            // A missing type entry gives null, which equalsIgnoreCase treats as no match, so such
            // messages reach no handler.
            String type = data.get("type");
            AppConfig appConfig = (AppConfig) this.getApplication();
            for(TypeHandler handler : handlers)
            {
                if(handler.type.equalsIgnoreCase(type))
                {
                    handler.handler.onMessageReceived(appConfig, type, data);
                }
            }
        }
    }

    public static class TypeHandler
    {
        public final String type;
        public final MessageHandler handler;

        public TypeHandler(String type, MessageHandler handler)
        {
            this.type = type;
            this.handler = handler;
        }
    }
}
