/*
 * Drives re-authentication after idle time. The server supplies the config value
 * AUTHENTICATEAFTERIDLETIME of 5, the app fetches and loads it, and the test moves the info
 * screen's last visible time back while the screen is in the background. A gap of 4 minutes must
 * not ask for sign-in, while 6 more minutes must start the authentication screen. That screen's
 * form is locked to the signed-in user: another user and a wrong password each raise the exception
 * dialog, and only the right password finishes it with the session active again.
 */
package com.belroren.mcommons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import app.base.ui.AppConfig;
import app.base.ui.LoginFragment;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    @Test
    public void idlePastTheConfiguredTimeAsksForTheSameUserAgain() throws Exception {
        StandInServer server = StandIn.fresh();
        JsonObject idle = new JsonObject();
        idle.addProperty("mcd_code", "AUTHENTICATEAFTERIDLETIME");
        idle.addProperty("mcv_rtype", "G");
        idle.addProperty("mcv_value", "5");
        // Stored on the server so the mobile setup fetch below receives this config value.
        server.putRow("configValues", idle);
        Session.signIn("ALICE", "alice123");
        AppConfig<?> app = (AppConfig<?>) RuntimeEnvironment.getApplication();
        // The user configuration step of the first data load, then the app reads it.
        CompletableFuture.runAsync(() -> app.commHelper.fetchMobileSetup(false)).get();
        // Must follow the completed fetch; run earlier, the config map would not hold the idle
        // setting.
        app.loadConfigMap();
        // Clears activities started so far, so only an activity started by the idle check is seen
        // below.
        shadowOf(app).clearNextStartedActivities();

        ActivityController<ApplicationInfoActivity> screen = Robolectric.buildActivity(ApplicationInfoActivity.class).setup();
        Ui.idle();
        // Pausing and stopping backgrounds the screen; the start and resume that follow are what
        // trigger the idle check.
        screen.pause().stop();
        // The screen went to the background 4 minutes ago (the app reads the wall clock).
        app.idleMonitor.lastVisibleTime -= Duration.ofMinutes(4).toMillis();
        screen.start().resume();
        Ui.idle();
        // A 4-minute gap stays under the configured value of 5, so no authentication screen is
        // started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        screen.pause().stop();
        // Moving the time back 6 more minutes puts the gap past the configured value, so the next
        // resume must start the authentication screen.
        app.idleMonitor.lastVisibleTime -= Duration.ofMinutes(6).toMillis();
        screen.start().resume();
        Ui.idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent so the screen receives whatever that intent carries.
        AuthenticationActivity<?, ?> auth = Robolectric.buildActivity(AuthenticationActivity.class, next).setup().get();
        LoginFragment form = (LoginFragment) auth.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        assertEquals("ALICE", form.usernameField.getText().toString());
        // The user name cannot be changed: only the signed-in user may resume the session.
        assertTrue(!form.usernameField.isEnabled());

        // Another user is refused with the exception dialog, and the app's current user stays the
        // same.
        signInAgain(auth, form, "BOB", "bob12345");
        Ui.dialog(auth, "mcm:exceptionDialog");
        assertEquals("ALICE", app.getCurrentUser().id);
        auth.dismissMCommonsDialog(-3);

        // A wrong password for the right user is refused the same way.
        signInAgain(auth, form, "ALICE", "wrong-password");
        Ui.dialog(auth, "mcm:exceptionDialog");
        auth.dismissMCommonsDialog(-3);

        signInAgain(auth, form, "ALICE", "alice123");
        // The right password finishes the screen, after which the session counts as active.
        Session.await(() -> auth.isFinishing() ? true : null);
        assertTrue(app.isSessionActive());
    }

    /**
     * Fills both fields and taps sign in, then waits until either the exception dialog is shown or
     * the screen is finishing, so the caller checks whichever outcome followed.
     */
    private static void signInAgain(AuthenticationActivity<?, ?> auth, LoginFragment form, String user, String password) {
        form.usernameField.setText(user);
        form.passwordField.setText(password);
        form.loginButton.performClick();
        Session.await(() -> auth.getSupportFragmentManager().findFragmentByTag("mcm:exceptionDialog") != null
                || auth.isFinishing() ? true : null);
    }
}
