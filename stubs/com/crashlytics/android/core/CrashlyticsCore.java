// Stand-in for the crash reporter's com.crashlytics.android.core.CrashlyticsCore: reports nothing, logs locally, never throws.
package com.crashlytics.android.core;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CrashlyticsCore {
    private final Map<String, String> keys = new ConcurrentHashMap<>();

    public void init(Context context) {
    }

    /** No crash is ever recorded, so this is always false. */
    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    public void logException(Throwable throwable) {
        Log.w("CrashReporting", "Reported exception " + keys, throwable);
    }

    public void setString(String key, String value) {
        if (key != null) {
            keys.put(key, value == null ? "" : value);
        }
    }
}
