package com.belroren.mcare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;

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
        shadowOf(app).clearNextStartedActivities();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    /** A new process start: the application reads the session file again. */
    private void restart() {
        app.session = null;
        McareSession.instance = null;
        app.onCreate();
    }

    @Test
    public void withoutSessionStartOpensLogin() {
        assertEquals(LoginActivity.class.getName(), start());
    }

    @Test
    public void savedSessionIsResumedOnNextStart() {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        restart();
        assertTrue(app.isSessionActive());
        assertEquals("ALICE", app.getCurrentUser().id);
        assertEquals(MainActivity.class.getName(), start());
    }

    @Test
    public void logoutEndsSession() {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        shadowOf(app).clearNextStartedActivities();
        app.logout();
        assertFalse(app.isSessionActive());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        restart();
        assertEquals(LoginActivity.class.getName(), start());
    }
}
