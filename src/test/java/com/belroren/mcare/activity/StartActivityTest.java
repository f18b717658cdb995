/*
 * Checks where StartActivity sends the user: LoginActivity when there is no session, and
 * MainActivity once a signed-in session has been saved and read back by a new process. start
 * clears earlier started intents, builds the launcher and returns the class name of the activity
 * it starts.
 */
package com.belroren.mcare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belroren.mcare.application.McareApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Session;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();

    /** The launcher's next screen. */
    private String start() {
        // Drops intents started earlier, such as by the sign-in, so the one read next comes from
        // this launcher.
        shadowOf(app).clearNextStartedActivities();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    /** A new process start: the application reads the session file again. */
    private void restart() {
        Session.freshProcess();
    }

    @Test
    public void withoutSessionStartOpensLogin() {
        assertEquals(LoginActivity.class.getName(), start());
    }

    @Test
    public void savedSessionIsResumedOnNextStart() {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        // Session.freshProcess makes the application load the session from its file again, so the
        // assertions test the saved copy, not the in-memory one.
        restart();
        assertTrue(app.isSessionActive());
        assertEquals("ALICE", app.getCurrentUser().id);
        assertEquals(MainActivity.class.getName(), start());
    }
}
