package app.base.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.logging.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Asks for the password again when the app comes back to the foreground: on the first screen of a
 * process start when config AUTHENTICATEONSTART is set, and after AUTHENTICATEAFTERIDLETIME minutes
 * in the background. The time the app left the foreground is recorded by AppConfig.setVisible
 * (also kept in the "_lastVisibleTime" preference, so it survives a process restart).
 */
public class IdleMonitor implements Application.ActivityLifecycleCallbacks {
    public final AppConfig<?> app;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean justAuthenticated;
    public boolean idleExpired;
    public long lastVisibleTime;
    public boolean authenticateOnStart;
    public long idleTimeMillis;
    public boolean started;

    public IdleMonitor(AppConfig<?> app) {
        this.app = app;
        this.context = app.getApplicationContext();
        lastVisibleTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("_lastVisibleTime", 0L);
        app.registerActivityLifecycleCallbacks(this);
    }

    /** Re-reads the two settings from the loaded configuration. */
    public void refresh() {
        authenticateOnStart = app.getConfigBoolean("AUTHENTICATEONSTART", null);
        idleTimeMillis = TimeUnit.MINUTES.toMillis(app.getConfigInt("AUTHENTICATEAFTERIDLETIME", null));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Checked after the screen's own onResume, once it is the current activity and the app
        // is marked visible.
        handler.post(new Runnable() {
            @Override
            public void run() {
                check();
            }
        });
    }

    public void check() {
        if (justAuthenticated) {
            justAuthenticated = false;
            started = true;
            return;
        }
        if (!app.isSessionActive()) {
            return;
        }
        boolean authenticate = false;
        if (!started) {
            started = true;
            authenticate = authenticateOnStart;
        }
        if (idleTimeMillis > 0 && lastVisibleTime > 0
                && System.currentTimeMillis() - lastVisibleTime > idleTimeMillis) {
            idleExpired = true;
        }
        if (authenticate || idleExpired) {
            Logger.info("IdleMonitor", "Authentication required, idle expired: " + idleExpired);
            if (app.authenticateCurrent()) {
                lastVisibleTime = 0;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
