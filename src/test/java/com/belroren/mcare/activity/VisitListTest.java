/*
 * Drives MainActivity under Robolectric with a paused looper, after a sign-in as ALICE and a first
 * load against a freshly reset StandInServer. It checks the per-day pages of the visit list, a
 * pull-to-refresh sync, taps on rows and logout from the drawer. signInAndOpen replays the Intent
 * the load itself started, so each test begins on the screen the app chose. page selects a day in
 * the ViewPager and polls until that day's fragment has a cursor, and refs reads references from
 * that cursor. The assertions therefore compare the data the list holds, not the drawn rows.
 */
package com.belroren.mcare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.base.ui.DialogManager;
import app.issue.ui.VisitListFragment;
import app.issue.ui.VisitsFragment;
import app.sync.VisitDatabase;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.model.Visit;
import com.google.gson.JsonObject;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** MainActivity after the first load: the visit list by day, refresh, tap and logout. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VisitListTest {

    /**
     * Kept so a test can change the server's rows before it triggers a refresh.
     */
    StandInServer server;
    MainActivity main;
    McareApplication app;

    @Before
    public void signInAndOpen() {
        server = StandIn.fresh();
        Session.signInAndLoad("ALICE", "alice123");
        // The load finishes by starting an activity; its Intent is taken from the shadow
        // application and passed to buildActivity so MainActivity gets the same extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Read from the activity so the tests can check the current visit and the session flag on
        // the same application object.
        app = (McareApplication) main.getApplication();
    }

    /**
     * Pager pages are created on demand and their cursors are loaded later, so the supplier
     * returns null until the fragment is registered, has an adapter and that adapter has a cursor;
     * Session.await then hands back the first non-null result.
     */
    VisitListFragment page(int day) {
        VisitsFragment visits = (VisitsFragment) main.getSupportFragmentManager().findFragmentByTag(VisitsFragment.TAG);
        visits.viewPager.setCurrentItem(day);
        return Session.await(() -> {
            VisitListFragment list = visits.pagerAdapter.getRegisteredFragment(day);
            return list != null && list.adapter != null && list.adapter.getCursor() != null ? list : null;
        });
    }

    /** The references listed on a day's page, in order. */
    String refs(int day) {
        VisitListFragment list = page(day);
        StringBuilder text = new StringBuilder();
        // Each row's Visit is built from the cursor after moving it to that position, so the
        // cursor is left on the last row. Two rows T1001 and I5001 give "T1001 I5001 " and trim
        // removes the last space; an empty page gives "".
        for (int i = 0; i < list.adapter.getCount(); i++) {
            list.adapter.getCursor().moveToPosition(i);
            text.append(new Visit(list.adapter.getCursor()).mReference).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void visitsOfBothKindsAreListedByDay() {
        // The two days list the two kinds in opposite orders, so the order is not grouped by kind.
        assertEquals("T1001 I5001", refs(0));
        assertEquals("I5002 T1002", refs(1));
    }

    @Test
    public void refreshBringsNewVisitsAndDropsDeletedOnes() {
        assertEquals("T1001 I5001", refs(0));
        // A task for ALICE dated today, so after the refresh it must appear on the day-0 page.
        JsonObject task = new JsonObject();
        task.addProperty("kco", 1);
        task.addProperty("hta_ref", "T1003");
        task.addProperty("hta_person", "ALICE");
        task.addProperty("plot", "J100/01/P001");
        task.addProperty("hta_stadate", LocalDate.now().toString());
        task.addProperty("hta_statime", "1600");
        server.addTask(task);
        // Deleted on the server, so the refresh must remove I5001 from the local list.
        server.deleteInspection(1, "I5001");
        // T1001 changed on the server: it comes again with its issue's thumbnail
        server.addTask(server.row("tasks", 1, "T1001"));

        VisitListFragment list = page(0);
        // Refreshing is set by hand, as a swipe would set it, so the later isRefreshing check
        // shows that the sync turned it off.
        list.swipeRefreshLayout.setRefreshing(true);
        list.onRefresh();
        // a full sync runs some twenty requests: allow it a minute
        long end = System.currentTimeMillis() + 60000;
        // The loop stops on the expected list or after 60000 ms. If time runs out, the assertion
        // below reports the list that was found.
        while (!refs(0).equals("T1001 T1003") && System.currentTimeMillis() < end) {
            Session.await(() -> "");
        }
        assertEquals("T1001 T1003", refs(0));
        assertFalse(page(0).swipeRefreshLayout.isRefreshing());
        // the stored issue keeps its one thumbnail, none filed under an id no issue has
        try (android.database.Cursor thumbnails = VisitDatabase.getInstance().getDatabase().rawQuery(
                "SELECT Issues.his_ref FROM Photo LEFT JOIN Issues ON Issues.uuid = Photo.parent_id WHERE Photo.type = 2", null)) {
            assertEquals(1, thumbnails.getCount());
            thumbnails.moveToFirst();
            assertEquals("IS0001", thumbnails.getString(0));
        }
    }

    @Test
    public void tappingAVisitOpensItsDetailsScreen() {
        VisitListFragment list = page(0);
        ListView rows = list.listView;
        // getView builds a fresh row for the position, and performItemClick sends it to the list's
        // click listener with that position.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("T1001", app.getCurrentVisit().mReference);
        // getNextStartedActivity removes the Intent it returns, so the check after the second tap
        // sees only the start that tap caused.
        assertEquals(TaskDetailsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        assertEquals("I5001", app.getCurrentVisit().mReference);
        assertEquals(InspectionDetailsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromTheDrawerEndsTheSession() throws Exception {
        main.findViewById(com.belroren.mcare.R.id.mcm_drawer).findViewById(com.belroren.mcare.R.id.mcm_drawer_logout).performClick();
        DialogManager dialogs = (DialogManager) main.dialogManager;
        // Waits until the dialog manager has a fragment under key -7, then confirms it with the
        // positive button.
        DialogManager.AlertDialog confirm = Session.await(() -> (DialogManager.AlertDialog) dialogs.fragments.get(-7));
        confirm.onDialogResult(confirm, DialogInterface.BUTTON_POSITIVE);
        // The logout has finished only once the activity is finishing, so the checks below wait
        // for it.
        Session.await(() -> main.isFinishing() ? "" : null);

        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.isSessionActive());
        // sessionData is read back as a serialized object. A null object shows that logout wrote
        // an empty session.
        try (java.io.ObjectInputStream saved = new java.io.ObjectInputStream(app.openFileInput("sessionData"))) {
            assertNull(saved.readObject());
        }
    }
}
