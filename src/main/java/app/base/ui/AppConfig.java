/*
 * Android application base that keeps process-wide feature flags and runtime state, and drives the
 * login session from restore to logout. attachBaseContext turns the flags on and sets offlineMode
 * from the crash reporter. onCreate does its setup only when offlineMode is true: it creates the
 * notification channel, registers the alarm receiver and the job creator, obtains the shared
 * communication helper, and reads the serialized "sessionData" file. A restored session goes
 * through resumeSession, which fills configMap and domainSettings from the helper's cache
 * database. updateSession, endSession and logout keep the session file, the repeating update alarm
 * and the connectivity receiver in step. showUpdates and postToActivity deliver results on the
 * main looper to the current activity or a DataHost, or else raise a notification.
 */
package app.base.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import app.forms.util.MobileFormsUtils;
import app.mobile.account.AccountState;
import app.mobile.commons.R;
import app.comm.session.BaseSource;
import app.comm.session.CommunicationHelper;
import app.comm.session.Config;
import app.comm.session.DataException;
import app.comm.session.Response;
import app.comm.session.StartupReceiver;
import app.comm.session.TableSchema;
import app.logging.Logger;
import c.k.c.modules.MCommonsModule;
import c.k.c.modules.ModuleLoader;
import app.mobile.commons.receiver.ConnectivityReceiver;
import app.mobile.commons.receiver.ScheduleReceiver;
import app.m1x.submit.BufferFlushJob;
import app.m1x.submit.BufferNetworkJob;
import app.comm.session.AppDatabase;

import com.coins.semver.Version;
import com.belroren.comms.model.M1xWebServiceUser;
import com.evernote.android.job.JobManager;
import app.sync.VisitDatabase;
import com.belroren.mcare.activity.LoginActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.activity.AuthenticationActivity;
import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.model.PhotoParentInfo;
import com.belroren.mcommons.model.User;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Generic over the session type S. Static fields are shared by the whole process, while instance
 * fields belong to the single Application object. resumeSession and onCreate cast this to
 * McareApplication, so only that subclass can run them.
 */
public abstract class AppConfig<S extends Session> extends Application {
    /********************/
    /*** Feature Flags **/
    /**
     * ****************
     */
    public static boolean offlineEnabled = false;
    /**
     * Starts false, but attachBaseContext sets this flag and most of the flags below to true
     * before onCreate runs, so these initial values only hold until that call.
     */
    public static boolean crashReportingEnabled = false;
    public static boolean loggingEnabled = false;
    public static boolean trackingEnabled = false;
    public static boolean authEnabled = false;
    public static boolean networkEnabled = false;
    public static boolean updatesEnabled = true;
    public static boolean sessionEnabled = false;
    public static boolean updateNotificationsEnabled = false;
    public static boolean backgroundUpdatesEnabled = false;
    public static boolean domainSettingsEnabled = false;
    public static boolean authDisabled = false;
    /**
     * attachBaseContext does not set this flag. onCreate ORs it with authEnabled, and an
     * IdleMonitor is created only when the result is true.
     */
    public static boolean idleTimeoutEnabled = false;
    /**
     * onCreate replaces this with the package name plus the same suffix before it registers
     * ScheduleReceiver. scheduleAlarm and cancelAlarm build their intents from it, so it must not
     * change between scheduling an alarm and cancelling it.
     */
    public static String alarmAction = "com.belroren.mCommons.intent.action.HANDLE_ALARM";
    /**
     * Read without locking by the authentication, notification and posting code; each of them
     * handles a null value, which means no activity is registered.
     */
    public static BaseActivity<?, ?> currentActivity;
    public static volatile boolean ready = false;
    public static Location lastLocation;
    /********************/
    /*** Runtime Data ***/
    /**
     * ***************
     */
    public boolean offlineMode;
    /**
     * When set, getSessionUser returns it in place of the session's user.
     */
    public User cachedUser;
    public String appVersion;
    /**
     * True only when onCreate restored a serialized session, and endSession clears it.
     * isVersionSupported always answers false while this is false.
     */
    public boolean hasPreviousSession = false;
    /**
     * Written by setVisible. It decides whether authenticateActivity may start the auth screen and
     * whether showUpdates posts to the activity or shows a notification.
     */
    public boolean inForeground = false;
    /**
     * Null until onCreate restores it from file. resumeSession replaces it with the shared
     * McareSession instance.
     */
    public S session;
    public String appLabel;
    /**
     * Created at the end of onCreate's setup branch. postToActivity dereferences it, so nothing
     * may be posted before that branch has run.
     */
    public Handler mainHandler;
    public CommunicationHelper<?> commHelper;
    /********************/
    /*** Private Data ***/
    /**
     * ****************
     */
    public final Map<String, String> domainSettings = new ArrayMap<>();
    /**
     * Guarded by its own monitor. loadConfigMap swaps all entries in one locked block, so the
     * getConfig readers never see a half-filled map.
     */
    public final Map<String, Config> configMap = new ArrayMap<>();
    /**
     * Synchronized set, because showUpdates can add to it from any thread.
     */
    public final Set<Integer> updateFlags = Collections.synchronizedSet(new ArraySet<>(0));
    /**
     * Non-null only when idleTimeoutEnabled was true during onCreate. Every use checks it for
     * null.
     */
    public IdleMonitor idleMonitor;

    /**
     * Non-null exactly while scheduleAlarm's registration is active. cancelAlarm unregisters it
     * and sets it to null, so the receiver is never registered twice or unregistered when absent.
     */
    public ConnectivityReceiver connectivityReceiver;
    public String installationId;
    public String deviceInfo;
    /**
     * Meaningful only after loadPackageInfo has run; isDebuggable makes sure it has.
     */
    public boolean debuggable;

    /**
     * Null until getModules loads the modules. clearAllData and clearSession do nothing with
     * modules while it is still null.
     */
    public List<MCommonsModule> modules = null;
    /** Task run by the current BaseActivity on resume (queued, or periodic by interval). */
    public PendingTask pendingTask;
    /** Set true while the messaging service is loaded (push messages can arrive). */
    public static boolean pushEnabled = false;
    /** Location tracking of the sync items; off by default. */
    public static boolean LOCATION_ENABLED = false;
    /** Target of posted fetch commands: null, i.e. the current activity (see postToActivity). */
    public static final DataHost COMMAND_FETCH = null;
    /** Scroll offset of the inspection item list, kept across its fragment instances. */
    public int inspectionItemTop;
    /** Whether a reset through a settings link also ends the current session. */
    public boolean logoutOnReset = true;
    /** True once onCreate has done its session setup. */
    public boolean sessionInitialized;

    /**
     * Host of last resort for dialog results when no live host is registered: it takes nothing.
     */
    public static final DataHost NO_HOST = new DataHost() {
        @Override public boolean canHandle(int code, boolean flag) { return false; }
        @Override public void dismissMCommonsDialog(int dialogId) { }
        @Override public void fetchData(boolean flag, Object... args) { }
        @Override public Response fetchFromComm(Object... args) { return null; }
        @Override public ViewHostFragment<?> findChildFragment(String tag) { return null; }
        // Can return null when no activity is current.
        @Override public Context getContext() { return currentActivity; }
        @Override public int getEventPriority(int code, DataException exception) { return 0; }
        // Returns itself, so a walk up the parent chain stops here.
        @Override public DataHost getParentHost() { return this; }
        @Override public boolean handleAction(int action, int which, Object data) { return false; }
        @Override public boolean handleAsyncData(Bundle bundle, int requestCode, Response response) { return false; }
        // Always reports active, so postToActivity hands data to this host directly, and the host
        // returns false without using it.
        @Override public boolean isActive() { return true; }
        @Override public void navigateTo(Class<?> target, boolean flag) { }
        @Override public void saveDataLegacy(Object... args) { }
        @Override public Response saveToComm(Object... args) { return null; }
        @Override public void sendMessage(app.comm.session.ContextTask task) { }
        @Override public void showDialog(int dialogId, int code, Object... args) { }
        @Override public void submitToComm(Object... args) { }
        @Override public void takeAction(int action, int which, Object data) { }
    };

    /**
     * **********************
     * ** Static Accessors **
     * ***********************
     */

    public static void logError(Throwable throwable) {
        // When crash reporting is on, the throwable is sent as a non-fatal report. If the reporter
        // itself throws, that is only written to logcat and not passed on. Otherwise the throwable
        // is only debug-logged.
        if (crashReportingEnabled) {
            try {
                com.crashlytics.android.Crashlytics.getInstance().core.logException(throwable);
            } catch (Exception ex) {
                Log.e("BaseApplication", "Exception sending possible error", ex);
            }
        } else {
            Logger.debug("BaseApplication", "Possible error in the application", throwable);
        }
    }


    /**
     * ************************
     * ** Session Management **
     * *************************
     */

    public void loadConfigMap() {
        // Does nothing unless the session has a user. The config rows are then chosen by the
        // helper's own user (id, domain, kco), not by the session user.
        User currentUser = getCurrentUser();
        if ((currentUser != null)) {
            CommunicationHelper<?> helper = commHelper;
            Map map = null;
            ArrayList<DataException> errors = new ArrayList<>();
            User user = helper.user;
            if (user != null) {
                AppDatabase database = helper.cacheHelper;
                // The cache database must be initialized before loadConfigs queries it.
                database.ensureInitialized();
                Map<String, Config> values = database.loadConfigs(user.id, user.domain, user.kco);
                // An empty result is treated as no data: map stays null, and configMap keeps its
                // previous entries.
                if (values.isEmpty()) {
                    Logger.warn("CommunicationHelper", "Empty configuration values");
                } else {
                    map = values;
                }
            }
            // The error list is always empty here, so only a null map skips the replacement below.
            Response response = new Response(map, errors);
            Map valuesMap = (Map) response.object;
            if (valuesMap != null && !response.hasExceptions()) {
                synchronized (configMap) {
                    configMap.clear();
                    configMap.putAll(valuesMap);
                }
            }
            // The idle monitor is refreshed on every call that has a session user, whether or not
            // configMap changed.
            if (idleMonitor != null) {
                idleMonitor.refresh();
            }
        }
    }

    public void loadDomainSettings() {
        // With domain settings disabled, domainSettings is never filled, and getConfigOrResource
        // falls back to string resources for every key.
        if (!domainSettingsEnabled) {
            return;
        }
        CommunicationHelper<?> helper = commHelper;
        M1xWebServiceUser user = helper.user;
        Response response;
        // Without a helper user, the response carries no map, and the existing settings are left
        // untouched.
        if (user == null) {
            response = new Response(null);
        } else {
            String domain = user.domain;
            Map<String, String> map = helper.cacheHelper.getTerminology(domain);
            response = new Response(map, new ArrayList());
        }
        Map valuesMap = (Map) response.object;
        if (valuesMap != null) {
            synchronized (domainSettings) {
                domainSettings.clear();
                domainSettings.putAll(valuesMap);
            }
        }
    }

    public void restartSessionIfNeeded() {
        // A session restored at startup or any live session counts. Either one leads to a full
        // logout that ends on the login screen.
        if (hasPreviousSession || session != null) {
            logout();
        }
    }

    public void resumeSession() {
        Logger.info("BaseApplication", "Resume session", null);
        // McareSession.instance is a process-wide singleton. The first caller installs this app's
        // session, and every later caller adopts whatever instance is already there.
        McareSession mcareSession = ((McareApplication) this).session;
        Session current;
        synchronized (McareSession.class) {
            if (McareSession.instance == null) {
                McareSession.instance = mcareSession;
                Visit currentVisit = mcareSession.currentVisit;
                // Only when the singleton is first installed does a PropertyForwarder of the
                // session get added to the current visit's change support.
                if (currentVisit != null) {
                    McareSession.PropertyForwarder visitListener = mcareSession.new PropertyForwarder();
                    currentVisit.pCSupport.addPropertyChangeListener(visitListener);
                }
            }
            current = McareSession.instance;
        }
        // Unchecked cast, so S must be a type that McareSession satisfies.
        session = (S) current;
        User user = current.user;
        // The user is propagated to AccountState and to the helper before configs load, because
        // loadConfigMap selects rows by the helper's user.
        AccountState.setUser(user);
        commHelper.setUser(user);
        // Each call adds one more SessionChangeListener. Repeated calls on the same session
        // therefore save it once per listener for every change.
        session.pCSupport.addPropertyChangeListener(new SessionChangeListener());
        loadConfigMap();
        loadDomainSettings();
        setAnalyticsTags();
        if (backgroundUpdatesEnabled) {
            // The alarm is scheduled without an immediate tick, unlike updateSession, which passes
            // true.
            scheduleAlarm(false);
        }
    }

    /**
     * Synchronized so that saves fired by listeners on different threads do not write the file at
     * the same time. Java serialization overwrites "sessionData". Passing null stores a null
     * object, which onCreate reads back as no session. Failures are only logged.
     */
    public synchronized void saveSession(Session currentSession) {
        try {
            FileOutputStream fos = openFileOutput("sessionData", Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
            objectOutputStream.writeObject(currentSession);
            objectOutputStream.close();
        } catch (Exception ex) {
            Logger.exception("BaseApplication", "Exception Saving session", ex);
        }
    }

    public void initTasks() {
        // Queues a deferred cache clear, requests clean level 3 and then forces the session to
        // end, in that order.
        SessionExecutionManager.pendingTask = new DeferredCacheClear(this);
        SessionExecutionManager.requestCleanLevel(this, 3);
        SessionExecutionManager.forceEndSession();
    }

    @Deprecated
    public void setPhotoParent(PhotoParentInfo photoParent){
        S current = session;
        // Compares by reference, so an equal but distinct object still counts as a change.
        if (current != null && current.photoParent != photoParent) {
            current.photoParent = photoParent;
            // PropertyChangeSupport fires when the old and new values are both null. This event
            // therefore always reaches the listeners, and SessionChangeListener saves the session.
            current.pCSupport.firePropertyChange("", null, null);
        }
    }

    public void scheduleAlarm(boolean startImmediately) {
        int updateFrequency = MobileFormsUtils.getUpdateFrequency(this);
        Logger.trace();
        // Minutes become milliseconds; for example, a frequency of 15 gives 900000 ms. The first
        // tick falls one interval from now.
        long interval = TimeUnit.MINUTES.toMillis(updateFrequency);
        long start = System.currentTimeMillis() + interval;

        // For now inexact
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent updateAlarm = new Intent(AppConfig.alarmAction);
        updateAlarm.putExtra("type", -1);
        // Request code -1 and the action together identify the alarm's PendingIntent, and
        // cancelAlarm rebuilds the same pair to match it. FLAG_CANCEL_CURRENT replaces any earlier
        // one. The "type" extra plays no part in PendingIntent matching.
        PendingIntent updateAlarmPI = PendingIntent.getBroadcast(this, -1, updateAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Inexact repeating lets the system batch ticks with other alarms, so ticks can come later
        // than the interval.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, start, interval, updateAlarmPI);
        // Registered only once, even when this method is called repeatedly.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (startImmediately) {
            try {
                // Sends the broadcast at once, so the first update does not wait a full interval.
                updateAlarmPI.send(this, 0, null);
            } catch (PendingIntent.CanceledException ex) {
                Logger.exception("BaseApplication", "Error triggering the initial alarm tick", ex);
            }
        }
    }

    /**
     * ********************
     * * UI Notification **
     * *********************
     */

    public void setVisible(boolean inForeground) {
        // The last visible time is recorded only on a foreground to background change, and not
        // right after authentication or while the authentication or an auth exempt screen is current.
        if (idleMonitor != null && this.inForeground && !inForeground) {
            BaseActivity<?, ?> baseActivity = currentActivity;
            if (!idleMonitor.justAuthenticated && !(baseActivity instanceof AuthenticationActivity
                    || baseActivity instanceof AuthExemptActivity)) {
                // The time is kept on the monitor and also stored through MobileFormsUtils.
                idleMonitor.lastVisibleTime = System.currentTimeMillis();
                MobileFormsUtils.setLastVisibleTime(idleMonitor.context, idleMonitor.lastVisibleTime);
                Logger.trace();
            }
        }
        this.inForeground = inForeground;
        // sessionStarted is true only while the rest of this method runs and is reset at its end.
        MobileFormsUtils.sessionStarted = true;

        if (inForeground) {
            // Profile restrictions are reapplied on every move to the foreground. The
            // restrictions-changed receiver stays registered only while the app is in the
            // foreground.
            MobileFormsUtils.applyProfileRestrictions(this);
            if (MobileFormsUtils.contentReceiver == null) {
                MobileFormsUtils.contentReceiver = new StartupReceiver();
                IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
                registerReceiver(MobileFormsUtils.contentReceiver, restrictionsFilter);
            }
        } else {
            BroadcastReceiver ref = MobileFormsUtils.contentReceiver;
            if (ref != null) {
                try {
                    unregisterReceiver(ref);
                } catch (Exception ex) {
                } // in that case receiver was unregistered
                // Set to null even if unregistering failed, so the next move to the foreground
                // registers a new receiver.
                MobileFormsUtils.contentReceiver = null;
            }
        }
        MobileFormsUtils.sessionStarted = false;
    }

    public boolean authenticateCurrent() {
        return authenticateActivity(currentActivity);
    }

    /* Scenarios for starting authentication:
     * Activity is visible and auth is enabled and current activity is not auth
     * */
    public boolean authenticateActivity(BaseActivity<?, ?> act) {
        Logger.trace();
        // The screen check looks at the static currentActivity, not at act, although the intent is
        // started from act.
        boolean showAuth = (act != null) && inForeground && authEnabled
                && !(currentActivity instanceof AuthenticationActivity
                || currentActivity instanceof AuthExemptActivity);
        if (showAuth) {
            Intent authIntent = new Intent(this, AuthenticationActivity.class);
            // SINGLE_TOP stops a second auth screen from stacking when one is already on top.
            authIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            act.startActivity(authIntent);
        }
        // Also true when act is already the auth screen, so callers treat authentication as
        // handled. For example, when act is AuthenticationActivity, showAuth is false but the
        // result is still true.
        return showAuth || (act instanceof AuthenticationActivity);
    }

    public void showNotification(String title, String line, String tag, int id) {

        // onCreate creates this channel on Android O and later. On those versions the notification
        // shows only if that channel exists.
        String channelId = getString(R.string.mcm_default_notification_channel_id);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        //notification image
        mBuilder.setSmallIcon(R.drawable.mcm_ic_stat_notify);

        mBuilder.setContentTitle(title);
        mBuilder.setColor(ContextCompat.getColor(this, R.color.coins_logo_orange));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(line);
        mBuilder.setStyle(style);
        mBuilder.setContentText(line);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent;
        // A tap reopens the session's current activity class when one is known, or else the login
        // screen.
        if (session != null && session.currentActivityClass != null) {
            resultIntent = new Intent(this, session.currentActivityClass);
        } else {
            resultIntent = new Intent(this, LoginActivity.class);
        }
        resultIntent.putExtra("fromNotification", true);
        // REORDER_TO_FRONT brings a running instance of that activity forward instead of starting
        // a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        // The tag and id pair identifies the notification, so posting the same pair again replaces
        // the earlier one.
        mNotifyMgr.notify(tag, id, mBuilder.build());
    }

    public boolean isSessionValid() {
        // Unlike isSessionActive, this ignores the invalid flag and checks only expiry.
        return (session != null) && !session.isExpired();
    }

    /**
     * ***********************
     * ** Session Lifecycle **
     * ************************
     */

    public void updateSession(User authData) {
        Logger.info("BaseApplication", "Update session", null);
        // The session must already exist; it is dereferenced without a null check.
        S current = session;
        current.id = authData.sessionKey;
        current.startTime = System.currentTimeMillis();
        current.invalid = false;
        current.expired = false;
        current.user = authData;
        // The new state is written to disk before the login is reported or alarms start.
        saveSession(session);
        // Login is reported only after the invalid and expired flags were cleared above, so
        // isSessionActive can pass.
        if (trackingEnabled && isSessionActive()) {
            String firebaseToken = MobileFormsUtils.getFirebaseToken(this);
            commHelper.submitUserActivity("Login", firebaseToken);
        }

        if (backgroundUpdatesEnabled) {
            // Starts the alarm with an immediate tick, so updates run right after login.
            scheduleAlarm(true);
        }
        if (idleMonitor != null) {
            // justAuthenticated makes setVisible skip recording the next background time.
            idleMonitor.justAuthenticated = true;
            idleMonitor.idleExpired = false;
        }
    }

    public void cancelAlarm() {
        Logger.trace();
        if (connectivityReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // this runs only when the field shows a registration.
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        Intent alarmIntent = new Intent(alarmAction);
        // Uses the same action and request code as scheduleAlarm, so AlarmManager finds and
        // cancels that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, -1, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void attachBaseContext(Context base) {
        // Runs before onCreate, so everything set here is in place when onCreate runs.
        super.attachBaseContext(base);
        boolean runningTests = false;
        try {
            Class.forName("androidx.multidex.MultiDex");
            runningTests = true;
        } catch (ClassNotFoundException ex) {
        }
        // Run in test or development
        if (runningTests) {
            // MultiDex is installed only when its class loads and Robolectric's does not.
            try {
                Class.forName("org.robolectric.Robolectric");
                runningTests = true;
            } catch (ClassNotFoundException ex) {
                runningTests = false;
            }
            if (!runningTests) {
                MultiDex.install(this);
            }
        }
        // These assignments override the static defaults on every start.
        crashReportingEnabled = true;
        loggingEnabled = true;
        trackingEnabled = true;
        authEnabled = true;
        networkEnabled = true;
        updatesEnabled = true;
        sessionEnabled = true;
        backgroundUpdatesEnabled = true;
        updateNotificationsEnabled = true;
        domainSettingsEnabled = true;

        if (crashReportingEnabled) {
            com.crashlytics.android.Crashlytics.getInstance().core.init(this);
        }

        Logger.setCrashReporting(crashReportingEnabled);
        // offlineMode is true unless the previous run crashed. onCreate skips all of its setup
        // when this is false.
        offlineMode = !com.crashlytics.android.Crashlytics.getInstance().core.didCrashOnPreviousExecution();
    }

    public void clearAllData() {
        Logger.info("BaseApplication", "Cleaning All Data", null);
        domainSettings.clear();
        if (commHelper != null) {
            AppDatabase database = (AppDatabase) commHelper.cacheHelper;
            database.ensureInitialized();
            // Rows of every enabled table schema are deleted with level 3, and every visit table
            // is then emptied.
            for (TableSchema source : database.daos) {
                if (source.isEnabled()) {
                    source.deleteRows(3);
                }
            }
            for (String table : VisitDatabase.tableNames) {
                // A null where clause deletes all rows of the table.
                database.database.delete(table, null, null);
            }
            AccountState.clear();
        }

        // Takes the same lock as getModules, so a module list that is still loading is not
        // iterated.
        synchronized (this) {
            if (modules != null) {
                for (MCommonsModule module : modules) {
                    module.start();
                }
            }
        }
    }

    public void clearSession() {
        Logger.info("BaseApplication", "Cleaning Session", null);
        synchronized (McareSession.class) {
            // Clearing the singleton makes the next resumeSession install a fresh session
            // instance.
            McareSession.instance = null;
        }
        if (commHelper != null) {
            app.m1x.submit.WebServiceConsumer.responseCache.evictAll();
        }

        synchronized (this) {
            if (modules != null) {
                for (MCommonsModule module : modules) {
                    // Modules are re-initialized under the application lock once the session
                    // caches are gone.
                    module.init();
                }
            }
        }
    }

    public void endSession() {
        Logger.info("BaseApplication", "End session", null);
        // This must run before the session is marked invalid below, because isSessionActive turns
        // false afterwards and the logout would not be reported.
        if (trackingEnabled && isSessionActive()) {
            String firebaseToken = MobileFormsUtils.getFirebaseToken(this);
            commHelper.submitUserActivity("Logout", firebaseToken);
        }
        cancelAlarm();
        hasPreviousSession = false;
        // Storing null means the next start restores no session, and hasPreviousSession stays
        // false.
        saveSession(null);

        if (session != null) {
            session.invalid = true;
        }
        // The cleanup task is queued and clean level 2 requested before the session is forced to
        // end.
        SessionExecutionManager.pendingTask = new CleanupTask(this);
        SessionExecutionManager.requestCleanLevel(this, 2);
        if (backgroundUpdatesEnabled) {
            stopService(getUpdateServiceIntent());
        }
        SessionExecutionManager.forceEndSession();
    }

    public void logout() {
        endSession();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes the whole back stack, so Back cannot return to screens
        // from the ended session.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        BaseActivity<?, ?> activity = currentActivity;
        if (activity != null) {
            // The activity that was current is finished as well.
            activity.finish();
        }
    }

    /**
     * Loaded lazily. The same lock also covers getAppVersion and isDebuggable, so package info is
     * read only once.
     */
    public synchronized String getAppLabel() {
        if (appLabel == null) {
            loadPackageInfo();
        }
        return appLabel;
    }

    public synchronized String getAppVersion() {
        if (appVersion == null) {
            loadPackageInfo();
        }
        return appVersion;
    }

    /**
     * Returns 0 when the key is missing. Otherwise the resolved text goes through
     * parseIntOrDefault with 0 as the fallback.
     */
    public int getConfigInt(String key, String defaultString) {
        int defValue = 0;
        Config configValue;
        synchronized (configMap) {
            configValue = configMap.get(key);
        }
        if (configValue != null) {
            return MobileFormsUtils.parseIntOrDefault(configValue.resolve(null), defValue);
        }
        return defValue;
    }

    public String getConfigString(String key, String defaultString) {
        Config configValue;
        synchronized (configMap) {
            configValue = configMap.get(key);
        }
        // A missing key gives "" rather than defaultString; defaultString is only passed to
        // resolve for a key that is present.
        return configValue == null ? "" : configValue.resolve(defaultString);
    }

    public boolean getConfigBoolean(String key, String defaultString) {
        String configValue = getConfigString(key, null);
        // True only for "Y" or "True", in any case. A missing key gives "" and so false, and "yes"
        // is also false.
        return "Y".equalsIgnoreCase(configValue) || "True".equalsIgnoreCase(configValue);
    }

    public String getConfigOrResource(String key, int resId) {
        String configValue;
        synchronized (domainSettings) {
            configValue = domainSettings.get(key);
        }
        // A domain setting wins when it is non-empty; a null or empty value falls back to the
        // string resource.
        return TextUtils.isEmpty(configValue) ? getString(resId) : configValue;
    }

    public synchronized String getInstallationId() {
        if (installationId == null) {
            // ANDROID_ID is tried first. Only when it is null is a random UUID generated and
            // stored under "_installationId", so later launches reuse the same id.
            String localInstallationId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (localInstallationId == null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                localInstallationId = sharedPreferences.getString("_installationId", null);
                if (localInstallationId == null) {
                    localInstallationId = UUID.randomUUID().toString();
                    sharedPreferences.edit().putString("_installationId", localInstallationId).apply();
                }
            }
            installationId = localInstallationId;
        }
        return installationId;
    }

    public Collection<String> getPreferenceKeys(boolean supervisor) {
        Set<String> set = new ArraySet<>(0);
        // A set is used so keys repeated by modules or subclasses appear only once.
        set.addAll(Arrays.asList("AUTHENTICATEONSTART", "AUTHENTICATEAFTERIDLETIME", "SY/TERMCODE", "OAVERSION"));
        if (supervisor) {
            set.addAll(Arrays.asList(getExtraPreferenceKeys()));
        } else {
            set.addAll(Arrays.asList(getExtraPreferenceKeys()));
        }
        for (MCommonsModule module : getModules()) {
            set.addAll(module.getNames(supervisor));
        }
        return set;
    }

    public final synchronized List<MCommonsModule> getModules() {
        if (modules == null) {
            // Modules load once per process. Each module is registered with this application as
            // soon as it is loaded, before the list is returned.
            List<MCommonsModule> list = new ModuleLoader(this).loadModules();
            modules = list;
            for (MCommonsModule module : list) {
                String message = "onCreate mCommons module: " + module;
                module.register(this);
            }
        }
        return modules;
    }

    /**
     * A cached user takes precedence over the session user. Not named getUser: that would clash
     * with Context.getUser() (UserHandle) of newer platform levels.
     */
    public User getSessionUser() {
        return cachedUser == null ? getCurrentUser() : cachedUser;
    }

    public User getCurrentUser() {
        // Null when there is no session.
        return session != null ? session.user : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All of the setup below depends on offlineMode from attachBaseContext. Without it,
        // commHelper, mainHandler and session stay null, and sessionInitialized stays false.
        if (offlineMode) {
            Locale currentLocale = getResources().getConfiguration().locale;
            String currentCountry = currentLocale.getDisplayCountry();
            // alarmAction is replaced before ScheduleReceiver is registered for it further down.
            alarmAction = getPackageName() + ".intent.action.HANDLE_ALARM";
            // enabling notification setting should trigger updating of default value of update frequency preference
            if (updateNotificationsEnabled && MobileFormsUtils.getUpdateFrequency(this)
                    < Integer.parseInt(getString(R.string.mcm_preferences_min_update_frequency_with_notifications))) {
                String stringUpdateNotifyFreqDefault = getString(R.string.mcm_preferences_default_update_frequency_with_notifications);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putString("updateFrequency", stringUpdateNotifyFreqDefault).apply();
            }
            MobileFormsUtils.applyProfileRestrictions(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String id = getString(R.string.mcm_default_notification_channel_id);
                String name = getString(R.string.mcm_default_notification_channel_name);
                String mcm_default_notification_channel_description = getString(R.string.mcm_default_notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(mcm_default_notification_channel_description);
                notificationManager.createNotificationChannel(mChannel);
            }
            // Derived flags. After attachBaseContext, updateNotificationsEnabled is true, which
            // makes backgroundUpdatesEnabled and then updatesEnabled true, and authEnabled makes
            // idleTimeoutEnabled true.
            backgroundUpdatesEnabled = backgroundUpdatesEnabled | updateNotificationsEnabled;
            updatesEnabled |= backgroundUpdatesEnabled | domainSettingsEnabled;
            idleTimeoutEnabled |= authEnabled;
            if (backgroundUpdatesEnabled) {
                registerReceiver(new ScheduleReceiver(), new IntentFilter(alarmAction));
            }
            // The buffer jobs are created by tag; without a creator the scheduled jobs never run.
            JobManager.create(this).addJobCreator(tag -> "com.belroren.comms.M1xBufferFlushJob".equals(tag) ? new BufferFlushJob()
                    : "com.belroren.comms.M1xBufferNetworkJob".equals(tag) ? new BufferNetworkJob() : null);
            if (idleTimeoutEnabled) {
                idleMonitor = new IdleMonitor(this);
            }

            McareApplication mcareApp = (McareApplication) this;
            String masterHost = MobileFormsUtils.getMasterHost(mcareApp);
            CommunicationHelper helper;
            // The helper is a process-wide singleton created under its class lock, so only one
            // instance is ever built.
            synchronized (app.sync.CommunicationHelper.class) {
                if (app.sync.CommunicationHelper.instance == null) {
                    app.sync.CommunicationHelper.instance = new app.sync.CommunicationHelper(mcareApp, masterHost);
                }
                helper = app.sync.CommunicationHelper.instance;
            }
            commHelper = helper;
            if (helper != null) {
                // Each extension is given the helper as its reader and reset before any session is
                // resumed.
                for (Object item : helper.extensions) {
                    BaseSource extension = (BaseSource) item;
                    extension.reader = helper;
                    extension.reset();
                }
            }else{
                Logger.warn("BaseApplication", "commHelper is null ");
            }

            S storedSession = null;
            Logger.trace();
            FileInputStream fis = null;
            try {
                // A missing file is the normal case with no saved session. Any other failure is
                // reported, the stream is closed and the file deleted, so a broken file is not
                // read again on the next start.
                fis = openFileInput("sessionData");
                ObjectInputStream objectInputStream = new ObjectInputStream(fis);
                storedSession = (S) objectInputStream.readObject();
                objectInputStream.close();
                Logger.info("BaseApplication", "Success loading session", null);
            } catch (FileNotFoundException ex) {
                Logger.warn("BaseApplication", "Session file don't exist");
            } catch (Exception ex) {
                AppConfig.logError(ex);
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException closeEx) {
                    }
                }
                deleteFile("sessionData");
            }
            session = storedSession;

            // With no restored session, a deferred cache clear is queued and the session is ended.
            // Otherwise the session is resumed, which loads configs and settings.
            if (session == null) {
                hasPreviousSession = false;
                SessionExecutionManager.pendingTask = new DeferredCacheClear(this);
                SessionExecutionManager.forceEndSession();
            } else {
                hasPreviousSession = true;
                resumeSession();
            }
            mainHandler = new Handler(Looper.getMainLooper());
            sessionInitialized = true;
        } else {
            Logger.trace();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void onPostInit() {
    }

    /**
     * Extra keys that getPreferenceKeys adds to its set; the base class adds none.
     */
    public String[] getExtraPreferenceKeys() {
        return new String[0];
    }

    /** The info screen offers its menu (clear buffer) only in debuggable builds. */
    public boolean hasInfoMenu() {
        return isDebuggable();
    }

    /** Drawer footer: the application version. */
    public String getFooter() {
        return getAppVersion();
    }

    /** Restarts the app after a fatal error: ends the session and returns to the login screen. */
    public void restartApp() {
        logout();
    }

    public boolean isDemoMode() {
        return false;
    }

    /** Location updates are kept while a session is active (BaseActivity starts them in onStart). */
    public boolean isLocationUpdatesEnabled() {
        return isSessionActive();
    }

    /** Prefix of generated transaction ids: the installation id. */
    public String getTransactionPrefix() {
        return getInstallationId();
    }

    /** The user is told about new updates (message or notification). */
    public void showAlerts() {
        showUpdates();
    }

    public void showNotifications() {
        showUpdates();
    }

    public void postToActivity(final DataHost target, final Bundle bundle, final int messageType, final Response response) {
        // Runs on the main looper, so the handlers get the data on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    // With a null target, the current activity is read when the runnable runs, not
                    // when it was posted. If none is current, the message is dropped.
                    BaseActivity<?, ?> activity = currentActivity;
                    if (activity != null) {
                        activity.handleMessage(activity, bundle, messageType, response);
                    }
                } else {
                    // An inactive target passes the data to its parent host.
                    DataHost handler = target.isActive() ? target : target.getParentHost();
                    handler.handleAsyncData(bundle, messageType, response);
                }
            }
        });

    }

    public Intent getUpdateServiceIntent() {
        return null;
    }

    public void showUpdates() {
        // The same flag value is added to updateFlags and sent to the activity under "type".
        updateFlags.add(-2147483645);
        loadConfigMap();
        // In the foreground the current activity is told; in the background a notification with a
        // null tag and id -1 is shown, so repeated calls replace one notification.
        if (inForeground) {
            Bundle bundle = new Bundle(1);
            bundle.putInt("type", -2147483645);
            postToActivity(currentActivity, bundle, -1, null);
        } else {
            showNotification(getString(R.string.updates), getString(R.string.notification_updates), null, -1);
        }
    }

    @Override
    public String toString() {
        synchronized (this) {
            // Device info is built once, under the application lock.
            if (deviceInfo == null) {
                deviceInfo = String.format("%s/%s/%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE);
            }
        }

        String deviceId = getInstallationId();
        return new StringBuilder("").append(getClass().getSimpleName())
                .append(" {")
                .append("deviceId='").append(deviceId).append('\'')
                .append(", deviceInfo='").append(deviceInfo).append('\'')
                .append(", visible=").append(inForeground)
                .append(", session=").append(session)
                .append(", hasPreviousSession=").append(hasPreviousSession)
                .append(", updateFlags=").append(updateFlags)
                .append(", configMap=").append(configMap)
                .append('}')
                .toString();
    }

    public boolean isSessionActive() {
        // A session is active only when it exists, has not expired and has not been marked
        // invalid.
        return (session != null) && !session.isExpired() && !session.isInvalid();
    }

    public final void setAnalyticsTags() {
        S localSession = session;

        if (crashReportingEnabled) {
            com.crashlytics.android.Crashlytics reporting = com.crashlytics.android.Crashlytics.getInstance();
            if (localSession != null) {
                // Assumes that a non-null session always has a user.
                reporting.core.setString("domain", localSession.user.domain);
            }
            reporting.core.setString("mcommons", "5.1.6");
            reporting.core.setString("m1xlib", "3.1.0");
        }
    }

    public final void loadPackageInfo() {
        PackageManager pManager = getPackageManager();
        try {
            appVersion = pManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("BaseApplication", "Fail to read package information");
        }
        // Falls back to "unknown", so appVersion is never null after this method. That lets the
        // null checks in the lazy getters run it only once.
        if (appVersion == null) {
            appVersion = "unknown";
        }

        ApplicationInfo applicationInfo =
                getApplicationInfo();
        appLabel = applicationInfo.loadLabel(pManager).toString();
        // Reads the debuggable bit from the application flags.
        debuggable = 0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public boolean isVersionSupported(int major, int minor) {

        // Always false unless a session was restored at startup.
        if (hasPreviousSession) {
            String currentVersionString = getConfigString("OAVERSION", null);
            try {
                Version expectedVersion = new Version(major, minor, 0, "", "");
                Version currentVersion = Version.parse(currentVersionString);
                // For example, OAVERSION "2.3.1" with major 2 and minor 3 compares 2.3.1 with
                // 2.3.0 and returns true; with minor 4 it returns false.
                return currentVersion.compareTo(expectedVersion) >= 0;
            } catch (IllegalArgumentException ex) {
                // A value that cannot be parsed is logged and treated as unsupported.
                Logger.error("BaseApplication", "Mobile configuration for 'OAVERSION' is not valid");
            }
        }
        return false;

    }

    public synchronized boolean isDebuggable() {
        // appVersion being null marks package info as not yet loaded, since loadPackageInfo always
        // sets it.
        if (appVersion == null) {
            loadPackageInfo();
        }
        return debuggable;
    }

    public class SessionChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Every property change writes the whole current session field to disk, not the
            // event's source object.
            saveSession(session);
        }
    }
}
