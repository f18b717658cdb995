/*
 * Drives LoginWaitActivity through the first data load after sign-in and checks what it leaves in
 * the VisitDatabase tables. Both tests begin with StandIn.fresh(). The success test uses
 * Session.signInAndLoad and reads tables through tableText. The failure test signs in, arms one
 * failure on FetchMobileSetup, and then builds LoginWaitActivity from the intent the sign-in
 * started, so the failure lands on that load. The class runs in PAUSED looper mode, so posted
 * main-thread work runs only when a test idles the looper.
 */
package com.belroren.mcare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.base.ui.DialogManager;
import app.sync.VisitDatabase;

import com.belroren.mcare.activity.login.LoginWaitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** The first data load after sign-in (LoginWaitActivity) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirstLoadTest {

    /**
     * Runs the query on the app's VisitDatabase and joins the first column of every row, each
     * followed by one space, trimming the last. For example, rows "I5001" and "I5002" give "I5001
     * I5002", no rows give "", and a count query gives just the number, such as "0".
     */
    static String tableText(String sql) {
        SQLiteDatabase db = VisitDatabase.getOrCreateInstance(RuntimeEnvironment.getApplication()).getDatabase();
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                text.append(c.getString(0)).append(' ');
            }
        }
        return text.toString().trim();
    }

    @Test
    public void everyStepRunsAndFillsTheTables() {
        StandIn.fresh();
        LoginWaitActivity loading = Session.signInAndLoad("ALICE", "alice123");

        // config, terminology, 4 forms steps, mCare 0-14 and (add call allowed) 15-16
        assertEquals(23, loading.operations.size());
        assertEquals(23, loading.doneOperations.size());
        // visit_type || reference puts the type code before each reference, so the result reads
        // like "1I5001 1I5002 2T1001 2T1002". The two replace calls strip those prefixes, so the
        // assertion only passes when inspections carry type 1 and tasks carry type 2.
        assertEquals("I5001 I5002 T1001 T1002", tableText("SELECT visit_type || reference FROM Visits ORDER BY reference")
                .replace("1I", "I").replace("2T", "T"));
        assertEquals("I5001 I5002", tableText("SELECT hin_ref FROM Inspection ORDER BY hin_ref"));
        assertEquals("T1001 T1002", tableText("SELECT hta_ref FROM CustomerCareTask ORDER BY hta_ref"));
        assertEquals("HS01", tableText("SELECT hqd_code FROM Questionnaires"));
        // Each listed table must have at least one row. count(*) comes back as text, so comparing
        // it with "0" tests for emptiness.
        for (String table : new String[]{"InspectionTypes", "Checklists", "ChecklistItems", "InspectionItems",
                "Locations", "Priority", "Category", "CancelationReason", "SubCategory", "SubLocation",
                "StandardIssueDescriptions", "Developments", "Plots", "Contacts", "Terminology"}) {
            assertFalse(table + " is empty", tableText("SELECT count(*) FROM " + table).equals("0"));
        }
    }

    @Test
    public void aFailingStepShowsItsErrorAndStops() {
        StandInServer server = StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        // Armed after signIn returns and before LoginWaitActivity is built, so the one failure
        // hits the load the activity starts rather than the sign-in.
        server.failNext("FetchMobileSetup", 1101, "M1x", "Setup unavailable");
        // Uses the intent the sign-in started, so the activity is built with the same extras.
        Intent wait = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoginWaitActivity loading = Robolectric.buildActivity(LoginWaitActivity.class, wait).setup().get();

        DialogManager dialogs = (DialogManager) loading.dialogManager;
        // Waits until the DialogManager holds a fragment under key -3, the key this test reads the
        // error message from.
        Session.await(() -> dialogs.fragments.get(-3));
        // the user-config step failed: it stays undone and no later step ran
        assertTrue(loading.doneOperations.isEmpty());
        assertEquals(1, loading.nextOperationIndex);
        assertNotNull(((androidx.fragment.app.Fragment) dialogs.fragments.get(-3)).getArguments().getString("exceptionMessage"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("0", tableText("SELECT count(*) FROM CustomerCareTask"));
        // the screen lists the steps (its list has a layout manager)
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(loading.recyclerView.getChildCount() > 0);
    }
}
