package com.belroren.mcare.activity;

import static org.junit.Assert.assertTrue;

import app.base.ui.AppConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.Session;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInReachesLoginWait() {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        assertTrue(((AppConfig<?>) RuntimeEnvironment.getApplication()).isSessionActive());
    }
}
