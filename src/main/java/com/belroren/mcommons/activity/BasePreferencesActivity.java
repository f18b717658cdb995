/*
 * Shows a settings screen for connection, application, debug and about preferences. On phones
 * onPostCreate stacks every group into one screen under category titles; on large screens
 * onBuildHeaders lists headers and each group opens as a fragment, with isValidFragment limiting
 * which may load. A PreferenceChangeListener refreshes summaries, asks before a domain change
 * wipes data, and starts a background master host lookup through a loader; fetchMasterHostPending,
 * the wait dialog and onMasterHostFetched tie that lookup together across recreation. clearDone,
 * read and written under the activity's monitor, makes clearAllData run at most once and stops the
 * domain prompt afterwards.
 */
package com.belroren.mcommons.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.forms.util.MobileFormsUtils;
import app.resources.Bools;
import app.resources.Strings;
import app.platform.common.XmlRes;
import app.base.ui.AppConfig;
import app.comm.session.CommunicationHelper;
import app.logging.Logger;
import app.support.PhotoPreferenceActivity;
import app.m1x.submit.WebServiceConsumer;

import java.util.List;

public abstract class BasePreferencesActivity extends PhotoPreferenceActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Set in onCreate from the application's isDebuggable; decides whether the debug group and its
     * clear-buffer action appear.
     */
    public boolean                 debugMode;
    /**
     * Copied in onCreate from isUpdateFrequencyAllowed; when false the updateFrequency preference
     * is removed and neither its summary nor its validation is bound.
     */
    public boolean                 updateFrequencyEnabled;

    /**
     * Set only in onPostCreate when a preference screen exists, so it can stay null; onResume and
     * onPause register it with the default shared preferences only when non-null.
     */
    public PreferenceChangeListener settingsListener;

    /**
     * True once clearAllData has run; kept across recreation through saved state.
     */
    public boolean clearDone;

    /**
     * Dismissed by onMasterHostFetched when the lookup ends.
     */
    public AlertDialog waitDialog;

    /**
     * True from startMasterHostLoad, or from restored state, until onMasterHostFetched; while true
     * no second lookup starts.
     */
    public boolean fetchMasterHostPending;

    /**
     * Reads the static AppConfig.backgroundUpdatesEnabled; subclasses may override it to change
     * which preferences are shown.
     */
    public boolean isUpdateFrequencyAllowed() {
        return AppConfig.backgroundUpdatesEnabled;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored: every loader created here runs a master host lookup.
        return new MasterHostLoader(getApplicationContext());
    }

    public static void setDomainText(PreferenceScreen root, String value) {
        EditTextPreference pref = (EditTextPreference) root.findPreference("domain");
        pref.setText(value);
    }

    public static boolean isPhone(Context context) {
        return !MobileFormsUtils.isLargeScreen(context);
    }

    @Override
    public boolean onIsMultiPane() {
        Context context = this;
        // isPhone is the negation of isLargeScreen, so this returns true exactly when the screen
        // is large, giving the header layout.
        return MobileFormsUtils.isLargeScreen(context) && !isPhone(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isValidFragment(String fragmentName) {
        // Only these four fragment classes may be opened from a header; any other class name is
        // refused.
        return ConnectionPreferenceFragment.class.getName().equals(fragmentName)
                || ApplicationPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName)
                || DebugPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // data is the Boolean delivered by MasterHostLoader.
        onMasterHostFetched((Boolean) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public static class MasterHostLoader extends AsyncTaskLoader {

        /**
         * Last delivered result; null before the first load.
         */
        public Boolean result = null;

        public MasterHostLoader(Context context) {
            super(context);
        }

        @Override
        public void onStartLoading() {
            // Only a true result is reused. When nothing has loaded yet or the last lookup found
            // no host, a new lookup runs; a cached true is delivered at once.
            if (result == null || !result) {
                forceLoad();
            } else {
                deliverResult(result);
            }
        }

        @Override
        public Object loadInBackground() {
            // Runs off the main thread; yields true when fetchMasterHost returns a host and false
            // when it returns null.
            return CommunicationHelper.fetchMasterHost(getContext()) != null;
        }

        @Override
        public void deliverResult(Object data) {
            // Stores the result before passing it on, so onStartLoading can reuse it.
            super.deliverResult(result = (Boolean) data);
        }
    }

    /**
     * Loader callback: clears the pending flag, dismisses the wait dialog and, when no master host
     * was found, shows the configuration message.
     */
    public void onMasterHostFetched(Boolean result) {
        // Cleared first so that startMasterHostLoad can begin another lookup.
        fetchMasterHostPending = false;

        if (waitDialog != null) {
            waitDialog.dismiss();
        }

        // false means no master host was found, so the user is told about the configuration
        // problem.
        if (!result) {
            new AlertDialog.Builder(this)
                    .setMessage(Strings.mcm_login_configuration_issue_message)
                    .setPositiveButton(android.R.string.yes, null)
                    .show();
        }
    }

    /**
     * Accepts only an integer string at or above minUpdateFrequency. With a minimum of 15, "30"
     * passes, "10" fails, and "" and "abc" fail as empty or unparsable; while the minimum is still
     * 0 any non-negative integer passes.
     */
    public static boolean isFrequencyValid(String stringValue) {

        if (TextUtils.isEmpty(stringValue))
            return false;

        try {
            int time = Integer.parseInt(stringValue);

            if (time < minUpdateFrequency)

                return false;

        } catch (NumberFormatException e) {

            return false;

        }

        return true;
    }

    /**
     * 0 means not yet loaded from resources. Once set it is kept for the process, so a later
     * change to updateNotificationsEnabled does not change it.
     */
    public static int minUpdateFrequency;

    public static void bindUpdateFrequency(PreferenceScreen preferenceScreen) {
        Context context = preferenceScreen.getContext();

        // Loaded once from a string resource, picking the notifications variant when
        // updateNotificationsEnabled is set; a non-numeric resource would make parseInt throw
        // here.
        if (minUpdateFrequency == 0) {
            minUpdateFrequency = Integer.parseInt(context.getString(AppConfig.updateNotificationsEnabled ? Strings.mcm_preferences_min_update_frequency_with_notifications : Strings.mcm_preferences_min_update_frequency));
        }

        Preference pref = preferenceScreen.findPreference("updateFrequency");

        // One builder is created per bind and reused for every rejected value.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Nothing is bound when the screen has no updateFrequency preference.
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!isFrequencyValid(newValue.toString())) {
                        builder.setMessage(Strings.update_frequency_message);

                        builder.setPositiveButton(android.R.string.ok, null);

                        builder.show();

                        // Returning false rejects the change, so the invalid value is not stored
                        // and the old one stays.
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        }
    }

    public static void setVersionSummary(PreferenceScreen pref) {
        Context context = pref.getContext();

        // The application object must be an AppConfig, otherwise this cast throws.
        AppConfig app = ((AppConfig) context.getApplicationContext());

        Preference version = pref.findPreference("version");

        // The result of findPreference is used directly, so the screen must contain a version
        // preference.
        version.setSummary(app.getAppVersion());
    }

    public static void setDomainSummary(PreferenceScreen screen) {
        SharedPreferences sharedPreferences = screen.getSharedPreferences();

        // A null summary clears it when no domain is stored.
        String entityName = sharedPreferences.getString("domain", null);

        Preference domain = screen.findPreference("domain");
        domain.setSummary(entityName);
    }

    public static void setUpdateFrequencySummary(PreferenceScreen screen) {
        SharedPreferences sharedPreferences = screen.getSharedPreferences();

        String frequencyValue = sharedPreferences.getString("updateFrequency", null);

        Preference domain = screen.findPreference("updateFrequency");
        domain.setSummary(frequencyValue);
    }

    public static void bindClearData(final Activity activity, PreferenceScreen screen) {
        // The activity must be a BasePreferencesActivity, because the listener calls clearAllData
        // on it.
        BasePreferencesActivity baseActivity = (BasePreferencesActivity) activity;

        // ClearDataClickListener branches on the preference key, so the same class serves both
        // clear actions.
        ClearDataClickListener listener = new ClearDataClickListener(baseActivity);
        Preference clearData = screen.findPreference("clearData");

        if (clearData != null) {
            clearData.setOnPreferenceClickListener(listener);
        }
    }

    public static void bindClearSubmitBuffer(final Activity activity, PreferenceScreen screen) {
        BasePreferencesActivity baseActivity = (BasePreferencesActivity) activity;

        ClearDataClickListener listener = new ClearDataClickListener(baseActivity);
        Preference clearSubmitBuffer = screen.findPreference("clearSubmitBuffer");

        if (clearSubmitBuffer != null) {
            clearSubmitBuffer.setOnPreferenceClickListener(listener);
        }
    }

    public static class ClearDataClickListener implements Preference.OnPreferenceClickListener {

        public BasePreferencesActivity activity;
        public boolean busy;

        public ClearDataClickListener(BasePreferencesActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Any other key returns false, leaving the click to default handling.
            String key = preference.getKey();

            if ("clearData".equals(key)) {
                new AlertDialog.Builder(activity)
                        .setMessage(Strings.clear_all_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // clearAllData does its work at most once per activity, so
                                // confirming a second time only shows the toast.
                                activity.clearAllData();
                                Toast.makeText(activity, "All data cleared", Toast.LENGTH_SHORT).show();
                                busy = false;
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                busy = false;
                            }
                        })
                        .show();

                return true;
            } else if ("clearSubmitBuffer".equals(key)) {
                new AlertDialog.Builder(activity)
                        .setMessage(Strings.clear_communication_buffer_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Holds the activity's monitor, the same one used by clearAllData
                                // and the clearDone reads, so the buffer reset cannot interleave
                                // with a data clear.
                                synchronized (activity) {
                                    WebServiceConsumer.reset();
                                }

                                Toast.makeText(activity, "Communication buffer cleared", Toast.LENGTH_SHORT).show();
                                busy = false;
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                busy = false;
                            }
                        })
                        .show();

                return true;
            }

            return false;
        }
    }

    /**
     * Reacts to shared preference changes for one screen: it keeps the last known domain, confirms
     * domain changes, refreshes summaries and restarts the master host lookup.
     */
    public static class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        public PreferenceScreen screen;
        public final BasePreferencesActivity activity;
        public String domain;
        public Context context;
        /**
         * Keeps a second domain dialog from opening while one is shown.
         */
        public boolean domainDialogShowing;

        public PreferenceChangeListener(Activity activity, PreferenceScreen screen) {
            this.screen = screen;
            this.context = screen.getContext();
            this.activity = (BasePreferencesActivity) activity;

            readDomain();
        }

        /**
         * The cached domain is the value from before the next change, because
         * onSharedPreferenceChanged checks it before calling readDomain again; "" when none is
         * stored.
         */
        public void readDomain() {
            SharedPreferences sharedPreferences = this.screen.getSharedPreferences();

            String masterHost = sharedPreferences.getString("masterHost", "");

            this.domain = sharedPreferences.getString("domain", "");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            boolean isClear;

            // clearDone is read under the activity's monitor, matching the synchronized
            // clearAllData.
            synchronized (activity) {
                isClear = activity.clearDone;
            }

            // Prompts only when the domain changed, no clear has run, no prompt is open and an
            // earlier domain existed. The field still holds that earlier domain here, so setting
            // the first domain needs no confirmation.
            if (!isClear && key.equals("domain") && !domainDialogShowing && !TextUtils.isEmpty(domain)) {
                domainDialogShowing = true;

                new AlertDialog.Builder(context)
                        .setMessage(Strings.domain_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setDomainSummary(PreferenceChangeListener.this.screen);

                                // Yes: the master host is blanked, all data is cleared, the new
                                // domain is cached and a lookup starts for it.
                                MobileFormsUtils.setMasterHost(PreferenceChangeListener.this.context, "");

                                PreferenceChangeListener.this.activity.clearAllData();

                                readDomain();

                                startMasterHostLoad(PreferenceChangeListener.this.activity);

                                domainDialogShowing = false;
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // No: the earlier domain is written back into the preference.
                                setDomainText(PreferenceChangeListener.this.screen, domain);
                                domainDialogShowing = false;
                            }
                        })
                        .show();
            } else {
                // Any other change refreshes the cached domain, shows the new value as summary and
                // starts a master host lookup.
                domainDialogShowing = false;

                readDomain();

                try {
                    // getString throws ClassCastException for a non-string preference such as a
                    // checkbox; the catch logs it, and because the lookup start sits inside the
                    // try, no lookup starts for such keys.
                    String value = sharedPreferences.getString(key, "");

                    Preference preference = this.screen.findPreference(key);

                    if (preference != null)
                        preference.setSummary(value);

                    startMasterHostLoad(activity);
                } catch (ClassCastException e) {

                    Logger.error(BasePreferencesActivity.class.getSimpleName(), "Fail to convert preference '" + key + "'");
                }
            }
        }
    }

    /**
     * Does nothing while a lookup is pending. Otherwise it shows the wait dialog, which
     * onMasterHostFetched dismisses. restartLoader drops any earlier result for id -1, the same id
     * onCreate reattaches to after recreation.
     */
    public static void startMasterHostLoad(BasePreferencesActivity activity) {
        if (!activity.fetchMasterHostPending) {
            activity.fetchMasterHostPending = true;

            activity.waitDialog = new AlertDialog.Builder(activity)
                    .setMessage(Strings.mcm_login_configuration_wait_title)
                    .show();

            activity.getLoaderManager().restartLoader(-1, null, activity);
        }
    }

    public static void disableHostPreferences(PreferenceScreen screen) {
        Context context = screen.getContext();

        // When connection details are locked, master host and domain both become read-only; the
        // screen must contain both preferences.
        if (MobileFormsUtils.isConnectionDetailsLocked(context)) {
            Preference masterHost = screen.findPreference("masterHost");
            Preference domain = screen.findPreference("domain");

            masterHost.setEnabled(false);
            domain.setEnabled(false);
        }
    }

    /**
     * Connection group for the header layout; its listener is registered only while resumed and
     * removed on pause.
     */
    public static class ConnectionPreferenceFragment extends PreferenceFragment {

        public PreferenceChangeListener preferenceListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(XmlRes.mcm_pref_connection);

            PreferenceScreen root = getPreferenceScreen();

            disableHostPreferences(root);

            setDomainSummary(root);

            preferenceListener = new PreferenceChangeListener(getActivity(), getPreferenceScreen());
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    public static class ApplicationPreferenceFragment extends PreferenceFragment {

        public PreferenceChangeListener preferenceListener;
        /**
         * Set in onAttach, which runs before onCreate, so the value is ready when onCreate decides
         * whether to keep updateFrequency.
         */
        public boolean updateFrequencyEnabled;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            BasePreferencesActivity baseActivity = ((BasePreferencesActivity) activity);

            updateFrequencyEnabled = baseActivity.isUpdateFrequencyAllowed();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(XmlRes.mcm_pref_application);

            PreferenceScreen screen = getPreferenceScreen();

            if (updateFrequencyEnabled) {
                setUpdateFrequencySummary(screen);
                bindUpdateFrequency(screen);
            } else {
                // Without update frequency the preference is removed, so no summary or validation
                // is bound to it.
                screen.removePreference(screen.findPreference("updateFrequency"));
            }

            Activity activity = getActivity();

            bindClearData(activity, screen);

            // Clear-data is bound here; clear-buffer is bound only in the debug fragment.
            preferenceListener = new PreferenceChangeListener(activity, screen);

        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(XmlRes.mcm_pref_about);

            setVersionSummary(getPreferenceScreen());
        }
    }

    public static class DebugPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(XmlRes.mcm_pref_debug);

            Activity activity = getActivity();

            bindClearSubmitBuffer(activity, getPreferenceScreen());
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // On phones no headers are built; onPostCreate puts every group into one screen instead.
        if (isPhone(this))
            return;

        loadHeadersFromResource(XmlRes.mcm_pref_headers, target);

        // Outside debug mode the first header that opens DebugPreferenceFragment is found and
        // removed.
        if (!debugMode) {
            Header h = null;

            for (Header i : target) {
                if (DebugPreferenceFragment.class.getName().equals(i.fragment)) {
                    h = i;
                    break;
                }
            }

            if (h != null)
                target.remove(h);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Phone-sized resources lock the screen to portrait.
        if (getResources().getBoolean(Bools.isPhone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // debugMode and updateFrequencyEnabled must be set before onBuildHeaders and onPostCreate
        // read them.
        this.updateFrequencyEnabled = isUpdateFrequencyAllowed();
        this.debugMode = ((AppConfig) getApplication()).isDebuggable();

        // With readAgain false, defaults from each XML are written only the first time, so values
        // the user already set stay.
        PreferenceManager.setDefaultValues(this, XmlRes.mcm_pref_application, false);
        PreferenceManager.setDefaultValues(this, XmlRes.mcm_pref_connection, false);

        MobileFormsUtils.applyProfileRestrictions(this);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0.0F);

        }

        // After recreation both flags are restored. A pending lookup is reattached with initLoader
        // on id -1, which keeps a running loader rather than restarting it, and the wait dialog is
        // shown again.
        if (savedInstanceState != null) {
            clearDone = savedInstanceState.getBoolean("clearDone");

            fetchMasterHostPending = savedInstanceState.getBoolean("fetchMasterHostIsPending");

            if (fetchMasterHostPending) {
                getLoaderManager().initLoader(-1, null, this);

                waitDialog = new AlertDialog.Builder(this)
                        .setMessage(Strings.mcm_login_configuration_wait_title)
                        .show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The action bar's home arrow behaves like back.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (settingsListener != null) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(settingsListener);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Context context = this;

        // Phones get one screen: an empty root, then each XML group appended after a category
        // title, with the debug group only in debug mode.
        if (isPhone(context)) {
            addPreferencesFromResource(XmlRes.mcm_pref_empty);

            PreferenceCategory category = new PreferenceCategory(context);

            PreferenceScreen root = getPreferenceScreen();

            category.setTitle(Strings.pref_header_connection);
            root.addPreference(category);

            addPreferencesFromResource(XmlRes.mcm_pref_connection);

            category = new PreferenceCategory(context);
            category.setTitle(Strings.pref_header_application);
            root.addPreference(category);

            addPreferencesFromResource(XmlRes.mcm_pref_application);

            if (!updateFrequencyEnabled) {
                root.removePreference(root.findPreference("updateFrequency"));
            }

            if (debugMode) {
                category = new PreferenceCategory(context);
                category.setTitle(Strings.pref_header_debug);
                root.addPreference(category);

                addPreferencesFromResource(XmlRes.mcm_pref_debug);
            }

            category = new PreferenceCategory(context);
            category.setTitle(Strings.pref_header_about);
            root.addPreference(category);

            addPreferencesFromResource(XmlRes.mcm_pref_about);
        }

        // With the header layout the root can be null, and then none of the bindings below run and
        // settingsListener stays null.
        PreferenceScreen root = getPreferenceScreen();

        if (root != null) {
            setDomainSummary(root);
            setVersionSummary(root);

            if (updateFrequencyEnabled) {

                SharedPreferences sharedPreferences = root.getSharedPreferences();

                String frequencyValue = sharedPreferences.getString("updateFrequency", null);

                Preference domain = root.findPreference("updateFrequency");
                domain.setSummary(frequencyValue);

                bindUpdateFrequency(root);
            }

            // Each clear button gets a click listener only when it is present in the screen.
            ClearDataClickListener listener = new ClearDataClickListener(this);

            Preference clearData = root.findPreference("clearData");

            if (clearData != null) {
                clearData.setOnPreferenceClickListener(listener);
            }

            disableHostPreferences(root);

            if (debugMode) {
                listener = new ClearDataClickListener(this);

                Preference clearSubmitBuffer = root.findPreference("clearSubmitBuffer");

                if (clearSubmitBuffer != null) {
                    clearSubmitBuffer.setOnPreferenceClickListener(listener);
                }
            }

            settingsListener = new PreferenceChangeListener(this, root);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (settingsListener != null) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .registerOnSharedPreferenceChangeListener(settingsListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onCreate.
        outState.putBoolean("clearDone", clearDone);
        outState.putBoolean("fetchMasterHostIsPending", fetchMasterHostPending);
    }

    /**
     * Synchronized on the activity, so the clearDone check and set happen together;
     * app.clearAllData runs at most once, including across recreation, since clearDone is restored
     * from saved state.
     */
    public synchronized void clearAllData() {
        if (!this.clearDone) {
            this.clearDone = true;

            AppConfig app = (AppConfig) getApplication();

            app.clearAllData();
        }

    }

}
