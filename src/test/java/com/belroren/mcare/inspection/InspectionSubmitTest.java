/*
 * Drives inspection I5001 of ALICE under Robolectric with a paused looper: history issues, meter
 * readings, abort, complete-and-submit with photo uploads, and ad-hoc issues. Each test calls
 * arrived first. It resets the StandInServer and the process, applies settings, signs in and
 * loads, then marks the visit arrived and current. Screens are opened through their real clicks;
 * the started Intent is then built into an activity by hand, and shown finds a resumed fragment
 * one level deep. Outcomes are read with SQL counts on VisitDatabase and from the requests the
 * server recorded, including the keys of uploaded files.
 */
package com.belroren.mcare.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.DialogManager;
import app.inspection.actions.AbortInspectionFragment;
import app.inspection.actions.InspectionActionsFragment;
import app.inspection.actions.InspectionCompleteFragment;
import app.inspection.actions.NewIssueFragment;
import app.photo.FormArgsBuilder;
import app.inspection.history.InspectionHistoryFragment;
import app.inspection.history.MeterReadingFragment;
import app.inspection.history.MeterReadingListFragment;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.activity.TaskVisitTest;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.inspection.meter_readings.InspectionHistoryIssuesActivity;
import com.belroren.mcare.inspection.meter_readings.InspectionMeterReadingsActivity;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.Visit;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** History issues, meter readings, abort and complete-and-submit of I5001 (ALICE), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InspectionSubmitTest {

    private StandInServer server;
    private McareApplication app;
    private VisitDatabase db;
    /**
     * Set by arrived(), so every test must call it before using db or visit.
     */
    private Visit visit;

    /** ALICE signed in and loaded, I5001 current and arrived (status 2), with the given settings. */
    private void arrived(String... settings) {
        server = StandIn.fresh();
        app = Session.freshProcess();
        for (int i = 0; i < settings.length; i += 2) {
            TaskVisitTest.setting(server, settings[i], settings[i + 1]);
        }
        Session.signInAndLoad("ALICE", "alice123");
        // The load's MainActivity is not opened: started(...) waits for the screen's own.
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        db = VisitDatabase.getOrCreateInstance(app);
        visit = db.getVisitByReference(1, "ALICE", 1, "I5001");
        // Status 2 is written to both the stored row and the held Visit, then that Visit is made
        // current for the screens to open.
        db.updateVisitProcessingStatus(visit.mId, 2);
        visit.mProcessingStatus = 2;
        app.setCurrentVisit(visit);
    }

    private InspectionActionsActivity actions(int tab) {
        return controller(tab).get();
    }

    /**
     * For tab 0 this also waits until the locations list shows more than one row, so row() and
     * item clicks find real rows.
     */
    private ActivityController<InspectionActionsActivity> controller(int tab) {
        Intent intent = new Intent(app, InspectionActionsActivity.class).putExtra(InspectionActionsActivity.CURRENT_TAB_KEY, tab);
        ActivityController<InspectionActionsActivity> controller = Robolectric.buildActivity(InspectionActionsActivity.class, intent).setup();
        if (tab == 0) {
            Session.await(() -> ((ListView) controller.get().findViewById(R.id.locations_list)).getChildCount() > 1 ? true : null);
        }
        return controller;
    }

    /**
     * Ids are matched exactly as given, including negative ones such as -2. The rows are polled
     * because the list fills after setup.
     */
    private View row(InspectionActionsActivity actions, long id) {
        ListView list = actions.findViewById(R.id.locations_list);
        return Session.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).getTag() instanceof Location && ((Location) list.getChildAt(i).getTag()).id == id) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
    }

    /**
     * Checks top-level fragments and one level of their children. getChildFragmentManager throws
     * on a fragment that is not attached, so children are read only when isAdded is true.
     */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        return Session.await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isResumed()) {
                    return type.cast(f);
                }
                for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : java.util.List.<Fragment>of()) {
                    if (type.isInstance(c) && c.getView() != null && c.isResumed()) {
                        return type.cast(c);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Each argument is turned into a string for the query's selection arguments. longForQuery
     * returns the first column of the first row, so this also reads a single _id.
     */
    private long count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return DatabaseUtils.longForQuery(db.getDatabase(), sql, values);
    }

    @Test
    public void historyIssuesOfAnEarlierInspection() {
        arrived();
        // Tab 2 of the details screen is the history list read below.
        Intent tab = new Intent(app, InspectionDetailsActivity.class).putExtra("CURRENT_TAB_KEY", 2);
        InspectionDetailsActivity details = Robolectric.buildActivity(InspectionDetailsActivity.class, tab).setup().get();
        InspectionHistoryFragment history = shown(details, InspectionHistoryFragment.class);
        android.widget.GridView grid = history.getView().findViewById(android.R.id.list);
        Session.await(() -> grid.getChildCount() > 0 ? true : null);
        // The first history cell is clicked with its adapter id, which opens the issues screen of
        // that earlier inspection.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        Intent open = TaskVisitTest.started(details, InspectionHistoryIssuesActivity.class);
        InspectionHistoryIssuesActivity issues = Robolectric.buildActivity(InspectionHistoryIssuesActivity.class, open).setup().get();
        RecyclerView cards = Session.await(() -> {
            RecyclerView list = issues.findViewById(R.id.cardsRecyclerView);
            return list != null && list.getChildCount() > 0 ? list : null;
        });
        assertEquals("Kitchen units not aligned", ((TextView) issues.findViewById(R.id.historyDetailsDescription)).getText().toString());
        View card = cards.getChildAt(0);
        assertEquals("IS0900", ((TextView) card.findViewById(R.id.historyIssueReference)).getText().toString());
        assertEquals("Kitchen units out of line", ((TextView) card.findViewById(R.id.historyIssueDescription)).getText().toString());
        assertEquals("Kitchen", ((TextView) card.findViewById(R.id.historyIssueLoc)).getText().toString());
    }

    @Test
    public void meterReadingWithoutAValueIsRefusedThenStored() {
        arrived();
        InspectionActionsActivity actions = actions(0);
        ListView list = actions.findViewById(R.id.locations_list);
        // The row whose Location id is -2 is clicked with its real list position and that id.
        View meters = row(actions, -2);
        list.performItemClick(meters, list.getPositionForView(meters), -2);
        Intent open = TaskVisitTest.started(actions, InspectionMeterReadingsActivity.class);
        InspectionMeterReadingsActivity readings = Robolectric.buildActivity(InspectionMeterReadingsActivity.class, open).setup().get();
        MeterReadingListFragment listed = shown(readings, MeterReadingListFragment.class);
        listed.addButton.performClick();
        MeterReadingFragment form = shown(readings, MeterReadingFragment.class);
        // A type and serial are given but no reading, so the save must be refused.
        form.typeSpinner.setSelection(1);
        form.serialNumberView.setText("G-1234");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        DialogManager.AlertDialog refused = TaskVisitTest.alert(readings);
        assertEquals(app.getString(R.string.error_reading_value_shouldnt_be_empty), String.valueOf(refused.alertMessage));
        refused.onDialogResult(refused, DialogInterface.BUTTON_POSITIVE);
        // After the refusal nothing may be stored for the visit.
        assertEquals(0, count("SELECT count(*) FROM MeterReadingItems WHERE visit_id = ?", visit.mId));

        form.readingView.setText("01234.5");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        Session.await(() -> count("SELECT count(*) FROM MeterReadingItems WHERE visit_id = ?", visit.mId) == 1 ? true : null);
        // After a valid save the list fragment must be resumed again.
        shown(readings, MeterReadingListFragment.class);
    }

    @Test
    public void abortAsksForAReasonThenSubmitsTheAbortedInspection() {
        // With CCABORTINSPECTION on, the abort button is shown on the actions screen.
        arrived("CCABORTINSPECTION", "true");
        InspectionActionsActivity actions = actions(0);
        actions.findViewById(R.id.abort_inspection).performClick();
        Intent open = TaskVisitTest.started(actions, InspectionAbortActivity.class);
        InspectionAbortActivity abort = Robolectric.buildActivity(InspectionAbortActivity.class, open).setup().get();
        AbortInspectionFragment form = shown(abort, AbortInspectionFragment.class);
        // Pressing next with an empty reason must give the empty-reason error before any
        // confirmation.
        form.nextButton.performClick();
        DialogManager.AlertDialog error = TaskVisitTest.alert(abort);
        assertEquals(app.getString(R.string.error_abort_reason_shouldnt_be_empty), String.valueOf(error.alertMessage));
        error.onDialogResult(error, DialogInterface.BUTTON_POSITIVE);
        form.reasonField.setText("Plot locked");
        form.notesField.setText("Keys not on site");
        form.nextButton.performClick();
        DialogManager.AlertDialog confirm = TaskVisitTest.alert(abort);
        confirm.onDialogResult(confirm, DialogInterface.BUTTON_POSITIVE);
        TaskVisitTest.started(abort, MainActivity.class);
        // The first SubmitInspection request must carry the reference, the Aborted status and the
        // reason entered.
        JsonObject sent = Session.sent(server, "SubmitInspection").get(0);
        assertEquals("I5001", sent.get("hin_insref").getAsString());
        assertEquals("Aborted", sent.get("hin_status").getAsString());
        assertEquals("Plot locked", sent.get("hin_reason").getAsString());
    }

    /** A photo file stored under its parent, as the photo list stores one. */
    private void photo(String parentId, int type) throws Exception {
        // The file is named after the type alone, so two calls with the same type write the same
        // file.
        java.io.File file = new java.io.File(app.getFilesDir(), "p" + type + ".jpg");
        // The file holds only a few bytes; it is written so the photo row points at an existing
        // file.
        java.nio.file.Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9});
        // The row is stored under kco 1, the same value the visit lookup in arrived uses.
        db.insertPhoto(1, new com.belroren.mcommons.model.Photo(-1, parentId, type, file.getPath(), System.currentTimeMillis(), "", null, false, null));
    }

    @Test
    public void completeListsWhatIsMissingThenSubmitsAndTheRepliedRefsKeyThePhotos() throws Exception {
        arrived();
        InspectionActionsActivity actions = actions(3);
        InspectionCompleteFragment complete = shown(actions, InspectionCompleteFragment.class);
        Session.await(() -> complete.warningsAdapter.getCount() > 0 ? true : null);
        assertEquals(View.GONE, complete.submitButton.getVisibility());

        // What the locations, notes and sign tabs and the meter-reading and issue screens save:
        // one item failed with an issue, the rest passed, each with a photo; notes; a signature; a gas reading.
        long failed = count("SELECT _id FROM InspectionItems WHERE visit_id = ? AND him_chkitem = 'PRE01'", visit.mId);
        // CASE marks that one item Failed and every other item of the visit Passed.
        db.getDatabase().execSQL("UPDATE InspectionItems SET hii_status = CASE _id WHEN ? THEN 'Failed' ELSE 'Passed' END WHERE visit_id = ?",
                new Object[]{failed, visit.mId});
        // The issue is stored under the failed item's id, and its uuid becomes the parent of the
        // type-1 photo below.
        com.belroren.mcare.model.Issue issue = db.insertIssue(failed, new com.belroren.mcare.model.Issue(-1, 0, "u-tap", failed, -1, 1,
                "", "", System.currentTimeMillis(), "", "ALICE", "Tap drips", "", 0, "", "", "", "P2", "KITCH", "PLUMB", "LEAK", "SINK", ""));
        photo(issue.mUuid, 1);
        // This photo is filed under the item's id as a string, with type 6.
        photo(String.valueOf(failed), 6);
        db.updateVisitNotes(visit.mId, "One tap to fix");
        db.saveSignature(new com.belroren.mcare.model.Signature(-1L, visit.mId, new java.io.File(app.getFilesDir(), "s.png").getPath(),
                "png", "", new java.util.Date(), "Tom Reid", "Site manager"));
        db.saveMeterReading(new com.belroren.mcare.model.MeterReading(-1, 0, "u-gas", visit.mId, "Gas", "Gas", "G-1", "123.4", "", "", "",
                0, System.currentTimeMillis(), new java.util.ArrayList<>(), ""));
        // Stopping and starting the fragment makes it re-check the saved data. The await below
        // then waits for the submit button to appear.
        complete.onStop();
        complete.onStart();
        Session.await(() -> complete.submitButton.getVisibility() == View.VISIBLE ? true : null);
        complete.submitButton.performClick();
        TaskVisitTest.started(actions, MainActivity.class);

        JsonObject sent = Session.sent(server, "SubmitInspection").get(0);
        // One failed item makes the whole inspection Failed.
        assertEquals("Failed", sent.get("hin_status").getAsString());
        // one reading object, not an array (hs_transRow)
        assertEquals("G-1", sent.getAsJsonObject("hs_transRow").get("htr_serial__1").getAsString());
        JsonArray items = sent.getAsJsonArray("hs_insitemRow");
        // Exactly three items are expected in the sent payload.
        assertEquals(3, items.size());
        JsonObject stored = server.serverState("inspections", 1, "I5001");
        assertTrue(stored.toString(), stored.get("closed").getAsBoolean());
        // the server's item and issue refs key the uploaded photos
        String itemRef = null;
        // The server's row for I5001 holds the ref it gave each item; the PRE01 ref is the one its
        // photo must be keyed by.
        for (com.google.gson.JsonElement e : server.row("inspections", 1, "I5001").getAsJsonArray("hs_insitem")) {
            if ("PRE01".equals(e.getAsJsonObject().get("him_chkitem").getAsString())) {
                itemRef = e.getAsJsonObject().get("hii_insitem").getAsString();
            }
        }
        // itemRef is assigned in the loop and is not effectively final, so it is copied for the
        // lambda.
        String item = itemRef;
        // tryStart is called on every poll rather than once. The wait ends only when both file
        // keys and a SubmitInspectionComplete request are present.
        Session.await(() -> {
            com.belroren.comms.M1xBufferFlushService.tryStart(app);
            return item.equals(fileKey("hs_insitem", "hii_insitem")) && fileKey("hs_issue", "his_ref") != null
                    && !server.submitted("SubmitInspectionComplete").isEmpty() ? true : null;
        });
        // the issue's photo is filed under the his_ref the server gave the failed item's issue
        assertTrue(server.submitted("SubmitInspection").toString(), fileKey("hs_issue", "his_ref").startsWith("IS"));
    }

    /** The key value of the first document filed in the category (SubmitFile), or null. */
    private String fileKey(String category, String field) {
        for (JsonObject file : server.submitted("SubmitFile")) {
            if (category.equals(file.get("category").getAsString())) {
                for (com.google.gson.JsonElement key : file.getAsJsonArray("keys")) {
                    if (field.equals(key.getAsJsonObject().get("field").getAsString())) {
                        return key.getAsJsonObject().get("value").getAsString();
                    }
                }
            }
        }
        return null;
    }

    /** Adds an ad-hoc issue from the Issues tab's add button, with a camera photo when asked. */
    private void addIssue(InspectionActionsActivity actions, InspectionActionsFragment tabs, String description, boolean photo) throws Exception {
        // The add button shows only once the issues tab is ready, so it is awaited before the
        // click.
        Session.await(() -> tabs.addButton.getVisibility() == View.VISIBLE ? true : null);
        tabs.addButton.performClick();
        Intent add = TaskVisitTest.started(actions, InspectionIssueActivity.class);
        InspectionIssueActivity activity = Robolectric.buildActivity(InspectionIssueActivity.class, add).setup().get();
        NewIssueFragment form = shown(activity, NewIssueFragment.class);
        Session.await(() -> form.locations.size() > 1 && form.categories.size() > 1 && form.priorities.size() > 1 ? true : null);
        form.descriptionEdit.setText(description);
        form.locationSpinner.setSelection(1);
        form.categorySpinner.setSelection(1);
        // Priority is chosen before sub-categories are awaited; they depend on the category and
        // load afterwards.
        form.prioritySpinner.setSelection(1);
        Session.await(() -> form.subCategorySpinner.getAdapter().getCount() > 1 ? true : null);
        form.subCategorySpinner.setSelection(1);
        if (photo) {
            org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
            activity.getPhotoListButton().performClick();
            assertTrue(form.pendingPhotoPath != null);
            android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(form.pendingPhotoPath)) {
                picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
            }
            form.onActivityResult(FormArgsBuilder.CAMERA_REQUEST_CODE, android.app.Activity.RESULT_OK, null);
            // A type-7 photo under the form's parentInfo.id must be stored before saving, so the
            // issue is saved with its photo counted.
            Session.await(() -> count("SELECT count(*) FROM Photo WHERE parent_id = ? AND type = 7", form.parentInfo.id) == 1 ? true : null);
        }
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // The save is complete once the issue activity is finishing; only then does the caller
        // check the database or add the next issue.
        Session.await(() -> activity.isFinishing() ? true : null);
    }

    @Test
    public void adHocIssuesAreListedOpenForEditAndSurviveAPause() throws Exception {
        // With CCINSPADDHOCISSUES on, the issues tab offers the add button that addIssue uses.
        arrived("CCINSPADDHOCISSUES", "true");
        ActivityController<InspectionActionsActivity> controller = controller(0);
        InspectionActionsActivity actions = controller.get();
        InspectionActionsFragment tabs = shown(actions, InspectionActionsFragment.class);
        // Page 1 of the tabs holds the issue list and its add button.
        tabs.viewPager.setCurrentItem(1);
        addIssue(actions, tabs, "Scratched worktop", true);
        // The issue saved with a photo must have photos_count 1.
        assertEquals(1, count("SELECT count(*) FROM Issues WHERE issue_type = 6 AND his_desc = 'Scratched worktop' AND photos_count = 1"));
        addIssue(actions, tabs, "Loose door handle", false);
        // Both issues must be shown as two cards.
        RecyclerView cards = Session.await(() -> {
            RecyclerView list = actions.findViewById(R.id.task_issues_cards);
            return list != null && list.getChildCount() == 2 ? list : null;
        });
        String listed = TaskVisitTest.texts(cards);
        assertTrue(listed, listed.contains("Scratched worktop") && listed.contains("Loose door handle"));
        // A tap on a card opens the issue for edit.
        cards.getChildAt(0).findViewById(R.id.task_issue_card).performClick();
        Intent edit = TaskVisitTest.started(actions, InspectionIssueActivity.class);
        InspectionIssueActivity opened = Robolectric.buildActivity(InspectionIssueActivity.class, edit).setup().get();
        NewIssueFragment form = shown(opened, NewIssueFragment.class);
        String description = form.descriptionEdit.getText().toString();
        // The list order is not fixed, so the opened description only has to be non-empty and one
        // of those listed.
        assertTrue(description, !description.isEmpty() && listed.contains(description));
        // A location opened: the actions screen pauses and comes back with its issue list.
        tabs.viewPager.setCurrentItem(0);
        ListView list = actions.findViewById(R.id.locations_list);
        View kitchen = Session.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The first row with a non-negative Location id is taken, which skips rows with
                // negative ids such as the meter row.
                if (list.getChildAt(i).getTag() instanceof Location && ((Location) list.getChildAt(i).getTag()).id >= 0) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
        list.performItemClick(kitchen, list.getPositionForView(kitchen), ((Location) kitchen.getTag()).id);
        TaskVisitTest.started(actions, com.belroren.mcare.inspection.items.InspectionItemsActivity.class);
        // The activity is taken through pause, stop, restart, start and resume, as happens when it
        // is left and then returned to.
        controller.pause().stop().restart().start().resume();
        // After returning, the issue list must still show both cards.
        Session.await(() -> ((RecyclerView) actions.findViewById(R.id.task_issues_cards)).getChildCount() == 2 ? true : null);
    }
}
