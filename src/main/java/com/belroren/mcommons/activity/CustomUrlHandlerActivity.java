/*
 * Handles a link whose host is "settings" and which carries a domain query parameter. It first
 * asks the user to confirm. On OK it resets the session and stored data, saves the domain as a
 * preference, shows a result toast and closes. Any other link, or one missing data or the domain,
 * shows the error toast and closes straight away. The dialog and its answer are matched by the
 * descriptor -7 and action -2147483646 used in both onCreate and handleAction.
 */
package com.belroren.mcommons.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import app.forms.util.MobileFormsUtils;
import app.base.ui.BaseActivity;
import app.comm.session.Response;
import app.logging.Logger;
import app.res.StringIds;

public class CustomUrlHandlerActivity extends BaseActivity {

    /**
     * The domain taken from the link is kept here until the user answers, and it is saved across
     * recreation through the instance state.
     */
    public String domain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh launch reads the intent and opens the dialog. On recreation, only the
        // domain is restored.
        if (savedInstanceState == null) {
            final Uri uri = getIntent().getData();
            if (uri == null) {
                showResult(false);
            } else {
                final String command = uri.getHost();
                domain = uri.getQueryParameter("domain");
                // The host is compared ignoring case. An empty or missing domain falls through to
                // the error toast.
                if ("settings".equalsIgnoreCase(command) && !TextUtils.isEmpty(domain)) {
                    ApplicationInfo info = getApplicationInfo();
                    CharSequence appName = info.loadLabel(getPackageManager());
                    // ask for confirmation before applying the settings from the link
                    showDialogFor(this,
                            -7, -2147483646,
                            getString(StringIds.pref_set_to_given_values_confirmation, appName, domain),
                            Boolean.FALSE, Boolean.TRUE);
                } else {
                    showResult(false);
                }
            }
        } else {
            domain = savedInstanceState.getString("domain");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("domain", domain);
    }

    @Override
    public boolean handleAction(int descriptor, int action, Object object) {
        if (descriptor == -7 && action == -2147483646) {
            // Any answer other than the string "OK", including null, closes the activity without
            // changing anything.
            if ("OK".equals(object)) {
                // Logout happens only when a previous session exists and logoutOnReset is set. It
                // runs before the data is cleared and before both the in-memory and saved session
                // are discarded.
                if (application.hasPreviousSession && application.logoutOnReset) {
                    application.logout();
                }
                application.clearAllData();
                Logger.info("BaseApplication", "Reset session", null);
                application.hasPreviousSession = false;
                application.session = null;
                application.saveSession(null);
                Context context = application;
                // With locked connection details, data and session are still cleared but the
                // domain is not stored, and the success toast is still shown.
                if (MobileFormsUtils.isConnectionDetailsLocked(context)) {
                    Logger.warn("Preferences", "Ignoring master host / domain change");
                } else {
                    // masterHost is cleared in the same edit that stores the domain, and apply
                    // writes the change asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                            .putString("domain", domain).putString("masterHost", null).apply();
                }
                showResult(true);
            } else {
                finish();
            }
            // Both answers count as handled, so true is returned either way.
            return true;
        }

        return false;
    }

    /**
     * The activity always finishes after the toast, whether the result is success or error.
     */
    public final void showResult(boolean success) {
        Toast.makeText(this,
                success ? StringIds.pref_set_to_given_values_success : StringIds.pref_set_to_given_values_error,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean isSessionTracked() {
        return false;
    }

    @Override
    public void submitToComm(Object... objects) {
    }

    @Override
    public Response fetchFromComm(Object... objects) {
        return null;
    }
}
