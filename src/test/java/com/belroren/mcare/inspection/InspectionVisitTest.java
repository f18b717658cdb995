package com.belroren.mcare.inspection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import app.comm.session.SaveDataExecutor;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.model.Visit;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** The inspection visit I5001 of ALICE through its screens, against the stand-in. */

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InspectionVisitTest {

    private StandInServer server;
    private McareApplication app;
    private VisitDatabase db;
    private Visit visit;

    /** Signs ALICE in with the given settings (code, value ...), loads her day and picks I5001. */
    private void open(String... settings) {
        server = StandIn.fresh();
        // The save thread of an earlier test ended with it.
        SaveDataExecutor.instance = null;
        for (int i = 0; i < settings.length; i += 2) {
            JsonObject definition = new JsonObject();
            definition.addProperty("mcd_code", settings[i]);
            definition.addProperty("mcd_default", settings[i + 1]);
            server.putRow("configDefinitions", definition);
        }
        Session.signInAndLoad("ALICE", "alice123");
        app = (McareApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        db = VisitDatabase.getOrCreateInstance(app);
        visit = db.getVisitByReference(1, "ALICE", 1, "I5001");
        app.setCurrentVisit(visit);
    }

    private InspectionActionsActivity actions() {
        InspectionActionsActivity actions = Robolectric.buildActivity(InspectionActionsActivity.class).setup().get();
        Session.await(() -> ((ListView) actions.findViewById(R.id.locations_list)).getCount() > 1 ? true : null);
        return actions;
    }

    /** True when the location has items and every one has the status. */
    private Boolean allItems(String location, String status) {
        try (Cursor c = db.getDatabase().rawQuery("SELECT count(*), sum(ifnull(hii_status,'') = ?) FROM InspectionItems"
                + " WHERE visit_id = ? AND location = ?", new String[]{status, String.valueOf(visit.mId), location})) {
            c.moveToFirst();
            return c.getInt(0) > 0 && c.getInt(0) == c.getInt(1) ? true : null;
        }
    }

    @Test
    public void detailsShowTheSeededInspection() {
        open();
        InspectionDetailsActivity details = Robolectric.buildActivity(InspectionDetailsActivity.class).setup().get();
        Session.await(() -> "PCI".equals(text(details, R.id.inspection_details_inspection_type)) ? true : null);
        assertEquals("DRW-100-02", text(details, R.id.drawingNumber));
        assertEquals("Plot ready for pre-completion", text(details, R.id.inspection_details_notes));
    }

    @Test
    public void passAllMarksEveryItemOfTheVisit() {
        open("CCPASSALL", "true");
        InspectionActionsActivity actions = actions();
        // Both checklist locations are listed after the meter-reading row.
        assertEquals(3, ((ListView) actions.findViewById(R.id.locations_list)).getCount());
        actions.findViewById(R.id.pass_all).performClick();
        Session.await(() -> allItems("KITCH", "Passed"));
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
