/*
 * Exercises LoginActivity's sign-in form with several seeded users and checks where each outcome
 * leads. The outcomes are LoginWaitActivity with a saved session, an error dialog, an expiry
 * warning followed by a company list, ChangePasswordActivity, refusal of blank input or an empty
 * domain, and the Azure AD button. setUp gives every test a fresh server and the McareApplication.
 * open builds a new activity and finds the form by tag, submit fills the form and clicks it, and
 * started checks the next started activity's class. Dialogs are read from the DialogManager's
 * fragments map by key: -3 for ExceptionDialog, -7 for AlertDialog and -1 for ListDialog.
 */
package com.belroren.mcare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import app.base.ui.DialogManager;
import app.base.ui.LoginFragment;
import app.dialog.ExceptionDialog;
import app.resources.Strings;

import com.belroren.mcare.activity.login.LoginWaitActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.activity.ChangePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Session;
import testsupport.StandIn;

/** Password and Azure AD sign-in through LoginActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private McareApplication app;
    private LoginActivity login;
    private LoginFragment form;

    @Before
    public void setUp() {
        StandIn.fresh();
        app = (McareApplication) RuntimeEnvironment.getApplication();
    }

    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form fragment is looked up by its tag "LoginFragment", so open must run before any
        // field is touched.
        form = (LoginFragment) login.getSupportFragmentManager().findFragmentByTag("LoginFragment");
    }

    private void submit(String user, String password) {
        open();
        form.usernameField.setText(user);
        form.passwordField.setText(password);
        form.loginButton.performClick();
    }

    private DialogManager dialogs() {
        return (DialogManager) login.dialogManager;
    }

    /**
     * Pops the next started intent from the application's shadow and returns it only when its
     * component is the given class, otherwise null. Each call removes one intent even on a
     * mismatch, so a polling await discards unrelated intents until the wanted one turns up.
     */
    private Intent started(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && type.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    @Test
    public void signInReachesLoginWaitWithSavedSession() {
        Session.signIn("ALICE", "alice123");
        assertTrue(started(LoginWaitActivity.class) != null);
        assertTrue(app.isSessionActive());
        assertEquals("ALICE", app.getCurrentUser().id);
        assertEquals(1, app.getCurrentUser().kco);
        // The session is written to the app file "sessionData"; a non-zero length shows it was
        // saved.
        assertTrue(app.getFileStreamPath("sessionData").length() > 0);
        // the next sign-in form is prefilled with the user who signed in last
        open();
        assertEquals("ALICE", form.usernameField.getText().toString());
    }

    @Test
    public void wrongPasswordShowsServerError() {
        submit("ALICE", "wrong");
        // Waits until the ExceptionDialog is stored under key -3, then compares its message with
        // the e_authentication string.
        ExceptionDialog error = Session.await(() -> (ExceptionDialog) dialogs().fragments.get(-3));
        assertEquals(app.getString(Strings.e_authentication), error.exceptionMessage);
        assertFalse(app.isSessionActive());
    }

    @Test
    public void expiryWarningThenCompanyPicker() {
        submit("BOB", "bob12345");
        DialogManager.AlertDialog warning = Session.await(() -> (DialogManager.AlertDialog) dialogs().fragments.get(-7));
        // The warning text must contain "5". It is passed as the assertion message so a failure
        // shows the whole text.
        assertTrue(warning.alertMessage.toString(), warning.alertMessage.toString().contains("5"));
        // Answering the warning with the negative button lets sign-in go on to the company list.
        warning.onDialogResult(warning, DialogInterface.BUTTON_NEGATIVE);
        DialogManager.ListDialog picker = Session.await(() -> (DialogManager.ListDialog) dialogs().fragments.get(-1));
        assertEquals(2, picker.options.size());
        // Picks the second of the two companies, so the current user's kco must become 2, not
        // ALICE-style 1.
        picker.selectedCode = picker.options.get(1).getCode();
        picker.onDialogResult(picker, DialogInterface.BUTTON_POSITIVE);
        Session.await(() -> started(LoginWaitActivity.class));
        assertEquals(2, app.getCurrentUser().kco);
    }

    @Test
    public void expiredPasswordResetsForm() {
        submit("CAROL", "carol123");
        Session.await(() -> started(ChangePasswordActivity.class));
        // On the expired-password path, the password field is emptied, login.user is cleared to
        // null and no session is started.
        assertEquals("", form.passwordField.getText().toString());
        assertNull(login.user);
        assertFalse(app.isSessionActive());
    }

    @Test
    public void emptyFieldsAndMissingDomainRefused() {
        // A password of a single space counts as empty, and the alert under key -7 appears without
        // any idling.
        submit("ALICE", " ");
        assertTrue(dialogs().fragments.get(-7) != null);
        // An empty domain preference must make the next submit fail with e_no_domain_master before
        // anything is stored under key -2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("domain", "").commit();
        submit("ALICE", "alice123");
        // Idles so the alert from this second submit has replaced the one left under key -7 by the
        // first submit.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogManager.AlertDialog alert = (DialogManager.AlertDialog) dialogs().fragments.get(-7);
        assertEquals(app.getString(Strings.e_no_domain_master), alert.alertMessage.toString());
        assertNull(dialogs().fragments.get(-2));
    }

    @Test
    public void azureSignInReachesLoginWait() {
        // Domain AZURE with azuread true makes the form show the Azure button. The signed-in user
        // then comes back as DAVE without any typed username.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("domain", "AZURE").putBoolean("azuread", true).commit();
        open();
        assertEquals(View.VISIBLE, form.azureLoginButton.getVisibility());
        form.azureLoginButton.performClick();
        Session.await(() -> started(LoginWaitActivity.class));
        assertEquals("DAVE", app.getCurrentUser().id);
        assertTrue(app.isSessionActive());
    }
}
