/*
 * Counts active sessions and holds at most one pending cleanup Runnable, which runs on a
 * background thread once the count reaches zero. A cleaning flag guarded by stateLock lets other
 * threads block in awaitCleaning until that run ends. A requested cleanup level is stored in the
 * default shared preferences under "_pendingCleanLevel". requestCleanLevel only raises it, and
 * runCleanup acts on it and resets it to 0; both hold cleanLock while writing.
 */
package app.base.ui;

import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;

import app.logging.Logger;

import com.microsoft.identity.client.PublicClientApplication;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionExecutionManager {
    public static final AtomicInteger activeCount = new AtomicInteger();
    public static Runnable pendingTask;
    public static final Object stateLock = new Object();
    public static final Object cleanLock = new Object();
    public static boolean cleaning = false;

    public static void beginSession() {
        activeCount.incrementAndGet();
        Logger.trace();
    }

    public static void endSession() {
        // Only the call that brings the count to exactly zero runs the task: after two
        // beginSession calls, the first endSession leaves 1 and the second leaves 0 and triggers
        // it.
        int remaining = activeCount.decrementAndGet();
        Logger.trace();
        if (remaining == 0) {
            runPendingTask();
        }
    }

    public static void forceEndSession() {
        // The flag is raised before the count is read, so waiters block until the pending task
        // ends, or until a later endSession runs it when sessions are still active.
        setCleaning(true);
        int count = activeCount.get();
        if (count == 0) {
            runPendingTask();
        }
    }

    public static boolean isCleaning() {
        boolean result;
        synchronized (stateLock) {
            result = cleaning;
        }
        return result;
    }

    public static void runCleanup(AppConfig config) {
        // Level 2 clears the session and, when the auth config file exists, builds a
        // single-account public client from it; level 3 clears the session and all data; any other
        // level, including the default 0, only traces.
        int level = PreferenceManager.getDefaultSharedPreferences(config.getApplicationContext()).getInt("_pendingCleanLevel", 0);
        if (level != 2) {
            if (level != 3) {
                Logger.trace();
            } else {
                config.clearSession();
                config.clearAllData();
            }
        } else {
            config.clearSession();
            File fileStreamPath = config.getFileStreamPath("msal_auth_config.json");
            if (fileStreamPath != null && fileStreamPath.exists()) {
                PublicClientApplication.createSingleAccountPublicClientApplication(config, fileStreamPath, new CallbackImpl(config));
            }
        }
        // The level is reset to 0 under cleanLock, so it cannot interleave with
        // requestCleanLevel's read and write.
        synchronized (cleanLock) {
            app.forms.util.MobileFormsUtils.setPendingCleanLevel(config, 0);
        }
    }

    public static void runPendingTask() {
        final Runnable runnable;
        // The task is taken and cleared under the lock, so it runs at most once even if endSession
        // and forceEndSession both reach this point.
        synchronized (stateLock) {
            runnable = pendingTask;
            pendingTask = null;
        }
        if (runnable != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    Logger.trace();
                    try {
                        runnable.run();
                    } finally {
                        // The flag is cleared in finally, so threads in awaitCleaning are released
                        // even if the task throws.
                        SessionExecutionManager.setCleaning(false);
                    }
                }
            };
            thread.start();
            return;
        }
        // With no pending task the flag is cleared at once.
        setCleaning(false);
    }

    public static void setCleaning(boolean value) {
        synchronized (stateLock) {
            if (cleaning != value) {
                cleaning = value;
                Logger.trace();
                if (!value) {
                    // Wake up threads blocked in awaitCleaning().
                    stateLock.notifyAll();
                }
            }
        }
    }

    public static boolean requestCleanLevel(Context context, int level) {
        synchronized (cleanLock) {
            // Only a higher level replaces the stored one: with 2 stored, a request for 3 stores
            // it and returns true, while a second request for 2 returns false.
            if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("_pendingCleanLevel", 0) < level) {
                Logger.info("SessionExecutionManager", "Set clean value to " + level);
                app.forms.util.MobileFormsUtils.setPendingCleanLevel(context, level);
                return true;
            }
            Logger.info("SessionExecutionManager", "Already set a clean value");
            return false;
        }
    }

    public static void awaitCleaning() {
        synchronized (stateLock) {
            // The loop checks the flag again after each wake-up; an interrupt is swallowed, so the
            // thread keeps waiting until cleaning is false.
            while (cleaning) {
                try {
                    Logger.trace();
                    stateLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
