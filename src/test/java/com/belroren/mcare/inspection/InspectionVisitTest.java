/*
 * Drives one inspection visit through its Android screens under Robolectric with a paused looper,
 * and checks both what the screens show and what lands in the local SQLite tables. Each test first
 * calls open, which resets the server and the shared save executor, applies settings, signs in and
 * makes visit I5001 current. The other helpers depend on the db and visit fields that open sets.
 * Screen helpers build activities, wait for rows or fragments to appear and click through them,
 * while the query helpers read InspectionItems, Issues and Photo rows back to check the outcome.
 * Seeding helpers write Issues and Photo rows directly, so a screen starts from a known state.
 */
package com.belroren.mcare.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.DialogManager;
import app.inspection.actions.IssueEditFragment;
import app.issue.ui.OnSiteFragment;
import app.model.SearchCriteria;
import app.resources.IdRes;
import c.k.b.e.photolist.InspectionItemsFragment;
import c.k.b.e.photolist.ItemNotesFragment;
import com.belroren.mcare.activity.TaskVisitTest;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.widget.InspectionItemListItemView;
import com.belroren.mcare.widget.LocationGridItemView;
import android.widget.ListView;
import android.widget.TextView;

import app.comm.session.SaveDataExecutor;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.model.Visit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import search.ui.SearchFilterFragment;
import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** The inspection visit I5001 of ALICE through its screens, against the stand-in. */

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InspectionVisitTest {

    /**
     * Replaced by open for every test; the arrival test reads back the messages this server
     * received.
     */
    private StandInServer server;
    private McareApplication app;
    /**
     * Set by open and replaced in the arrival test after its fresh process; every query helper
     * reads through it.
     */
    private VisitDatabase db;
    /**
     * Its mId scopes the item queries to this visit, so rows from other visits in the same tables
     * do not count.
     */
    private Visit visit;

    /** Signs ALICE in with the given settings (code, value ...), loads her day and picks I5001. */
    private void open(String... settings) {
        // A new server on each call, so settings and sent messages from other tests do not carry
        // over.
        server = StandIn.fresh();
        // The save thread of an earlier test ended with it.
        SaveDataExecutor.instance = null;
        // Settings come as code/value pairs, so the loop steps by two; callers pass an even number
        // of strings, since an odd count reads past the end of the array.
        for (int i = 0; i < settings.length; i += 2) {
            TaskVisitTest.setting(server, settings[i], settings[i + 1]);
        }
        Session.signInAndLoad("ALICE", "alice123");
        app = (McareApplication) RuntimeEnvironment.getApplication();
        // Drops activities started during sign-in, so later checks of started activities see only
        // those the test causes.
        shadowOf(app).clearNextStartedActivities();
        db = VisitDatabase.getOrCreateInstance(app);
        // Looks up the visit by its reference I5001 for ALICE; the numeric arguments are passed as
        // they stand.
        visit = db.getVisitByReference(1, "ALICE", 1, "I5001");
        // Set before any activity is built, as the arrival test also does again after its fresh
        // process.
        app.setCurrentVisit(visit);
    }

    /**
     * Builds the actions screen through create, start and resume, then waits until its location
     * list holds more than one row. By the pass-all test the first row is the meter-reading row,
     * so more than one means locations have loaded.
     */
    private InspectionActionsActivity actions() {
        InspectionActionsActivity actions = Robolectric.buildActivity(InspectionActionsActivity.class).setup().get();
        Session.await(() -> ((ListView) actions.findViewById(R.id.locations_list)).getCount() > 1 ? true : null);
        return actions;
    }

    /** True when the location has items and every one has the status. */
    private Boolean allItems(String location, String status) {
        // count(*) counts the location's items, and sum(...) adds 1 for each item whose status,
        // with null read as empty, equals the given one. For example, two items with one Passed
        // give 2 and 1, so the result is null.
        try (Cursor c = db.getDatabase().rawQuery("SELECT count(*), sum(ifnull(hii_status,'') = ?) FROM InspectionItems"
                + " WHERE visit_id = ? AND location = ?", new String[]{status, String.valueOf(visit.mId), location})) {
            c.moveToFirst();
            // The count > 0 check keeps a location with no items from passing. The method returns
            // null rather than false, which is how the await conditions in this class signal that
            // the condition does not hold yet.
            return c.getInt(0) > 0 && c.getInt(0) == c.getInt(1) ? true : null;
        }
    }

    @Test
    public void detailsShowTheSeededInspection() {
        open();
        InspectionDetailsActivity details = Robolectric.buildActivity(InspectionDetailsActivity.class).setup().get();
        // Waits for the type to read PCI, showing the seeded inspection has loaded, before the
        // other fields are read once.
        Session.await(() -> "PCI".equals(text(details, R.id.inspection_details_inspection_type)) ? true : null);
        assertEquals("DRW-100-02", text(details, R.id.drawingNumber));
        assertEquals("Plot ready for pre-completion", text(details, R.id.inspection_details_notes));
        // Contact cards are bound into a RecyclerView; the wait ends only once exactly two cards
        // are laid out, then returns their texts.
        String contacts = Session.await(() -> {
            RecyclerView list = details.findViewById(R.id.contact_cards);
            return list != null && list.getChildCount() == 2 ? TaskVisitTest.texts(list) : null;
        });
        // The contacts text is the failure message, so a mismatch shows what was listed.
        assertTrue(contacts, contacts.contains("Tom Reid") && contacts.contains("Ann Lee"));
    }

    @Test
    public void passAllMarksEveryItemOfTheVisit() {
        open("CCPASSALL", "true");
        InspectionActionsActivity actions = actions();
        // Both checklist locations are listed after the meter-reading row.
        assertEquals(3, ((ListView) actions.findViewById(R.id.locations_list)).getCount());
        actions.findViewById(R.id.pass_all).performClick();
        // Only KITCH is checked. The wait is needed because saving runs through the save executor
        // rather than inline with the click.
        Session.await(() -> allItems("KITCH", "Passed"));
    }

    @Test
    public void arrivalSendsOnSiteThenOpensTheActions() {
        // The arrival is sent from server version (OAVERSION, 11.7.0 in the seed) 11.7 on, which
        // isVersionSupported(11, 7) counts only for a session the app resumed at its start.
        open();
        // Session.freshProcess yields a new application, so the app and db fields are replaced and
        // the visit is fetched again by its id.
        app = Session.freshProcess();
        db = VisitDatabase.getOrCreateInstance(app);
        app.setCurrentVisit(db.getVisitById(visit.mId));
        InspectionDetailsActivity details = Robolectric.buildActivity(InspectionDetailsActivity.class).setup().get();
        // The next button itself serves as the non-null result that ends the wait.
        Session.await(() -> details.findViewById(R.id.next_button));
        details.findViewById(R.id.next_button).performClick();
        // Waits for the on-site fragment and also for its formCode to be set, so its button is
        // clicked only once the form is ready.
        OnSiteFragment onSite = Session.await(() -> {
            Fragment f = details.getSupportFragmentManager().findFragmentByTag("OnSiteFragment");
            return f instanceof OnSiteFragment && ((OnSiteFragment) f).formCode != null ? (OnSiteFragment) f : null;
        });
        onSite.onSiteButton.performClick();
        // The on-site step must have started the actions screen.
        TaskVisitTest.started(details, InspectionActionsActivity.class);
        assertEquals(2, db.getVisitById(visit.mId).mProcessingStatus);
        // The first SubmitInspectionOnSite message the server received must carry the visit's
        // reference in hin_insref.
        assertEquals("I5001", Session.sent(server, "SubmitInspectionOnSite").get(0).get("hin_insref").getAsString());
    }

    /** The row of the location in the actions' location list (laid out as the list shows it). */
    private LocationGridItemView row(InspectionActionsActivity actions, String code) {
        // Only laid-out children are scanned, so the location's row must be on screen. Each row's
        // tag holds its Location, and null is returned until a row with the code appears.
        ListView list = actions.findViewById(R.id.locations_list);
        return Session.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getTag() instanceof Location && code.equals(((Location) child.getTag()).code)) {
                    return (LocationGridItemView) child;
                }
            }
            return null;
        });
    }

    /** An issue (type 1) on the first item of the location, as the issue screen saves one. */
    private void issueOn(String location, String sublocation) {
        // INSERT ... SELECT copies the id, location and sublocation of the first matching item, so
        // the issue points at that item through parent_id. The uuid is u- plus location and
        // sublocation, for example u-KITCHSINK, which the reference test later updates by. If no
        // item matches, nothing is inserted.
        db.getDatabase().execSQL("INSERT INTO Issues (uuid, parent_id, issue_type, location, sublocation) SELECT ?, _id, 1, location, sublocation"
                + " FROM InspectionItems WHERE visit_id = ? AND location = ? AND sublocation = ? LIMIT 1",
                new Object[]{"u-" + location + sublocation, visit.mId, location, sublocation});
    }

    private Boolean noIssues(String location) {
        // Counts type-1 issues in the location across all visits; zero yields true, otherwise
        // null.
        return DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM Issues WHERE issue_type = 1 AND location = ?",
                new String[]{location}) == 0 ? true : null;
    }

    @Test
    public void naALocationAsksFirstWhenItHasIssues() {
        open();
        issueOn("KITCH", "SINK");
        InspectionActionsActivity actions = actions();
        // BATH has no seeded issue, so its NA switch marks its items NA without a prompt.
        row(actions, "BATH").naSwitch.performClick();
        Session.await(() -> allItems("BATH", "NA"));
        row(actions, "KITCH").naSwitch.performClick();
        DialogManager.AlertDialog confirm = TaskVisitTest.alert(actions);
        assertEquals(actions.getString(R.string.remove_issues_in_location_confirm_message), confirm.alertMessage);
        // The positive answer both marks the items NA and removes the location's issues, as the
        // two waits that follow check.
        confirm.onDialogResult(confirm, DialogInterface.BUTTON_POSITIVE);
        Session.await(() -> allItems("KITCH", "NA"));
        Session.await(() -> noIssues("KITCH"));
    }

    @Test
    public void sublocationsNaThenResetAndFilter() {
        // With CCGROUPSUBLOCATIONS on, clicking the KITCH row is expected to open the sublocation
        // screen rather than the items.
        open("CCGROUPSUBLOCATIONS", "true");
        issueOn("KITCH", "UNITS");
        InspectionActionsActivity actions = actions();
        ListView list = actions.findViewById(R.id.locations_list);
        LocationGridItemView kitchen = row(actions, "KITCH");
        // performItemClick needs the row's adapter position, which is taken from the row view
        // itself.
        list.performItemClick(kitchen, list.getPositionForView(kitchen), 0);
        Intent open = TaskVisitTest.started(actions, InspectionSublocationActivity.class);
        // Built from the very intent the actions screen started, so it receives the same extras.
        InspectionSublocationActivity subs = Robolectric.buildActivity(InspectionSublocationActivity.class, open).setup().get();
        RecyclerView cards = subs.findViewById(R.id.cardsRecyclerView);
        // Two cards, SINK at index 0 and UNITS at index 1, as the steps below use them.
        Session.await(() -> cards.getChildCount() == 2 ? true : null);
        // SINK: NA at once, then reset
        String unanswered = answered(cards, 0);
        naSwitch(cards, 0).performClick();
        Session.await(() -> status("SINK", "NA"));
        // Waits for the count text to change, showing the card was rebound after the save, before
        // the switch is clicked again.
        Session.await(() -> answered(cards, 0).equals(unanswered) ? null : true);
        naSwitch(cards, 0).performClick();
        // An empty status matches items whose status is null, because status() reads null as
        // empty.
        Session.await(() -> status("SINK", ""));
        // UNITS holds an issue: asked first
        naSwitch(cards, 1).performClick();
        // The confirmation comes from the sublocation screen this time, not the actions screen.
        DialogManager.AlertDialog confirm = TaskVisitTest.alert(subs);
        confirm.onDialogResult(confirm, DialogInterface.BUTTON_POSITIVE);
        Session.await(() -> status("UNITS", "NA"));
        Session.await(() -> noIssues("KITCH"));
        // only the applicable sublocations
        ((RadioButton) subs.findViewById(R.id.showOnlyApplicable)).performClick();
        // UNITS is now NA and hidden by the filter, leaving the SINK card alone.
        Session.await(() -> cards.getChildCount() == 1 ? true : null);
        // a card opens the items of its sublocation
        cards.getChildAt(0).performClick();
        Intent items = TaskVisitTest.started(subs, InspectionItemsActivity.class);
        // The remaining card is SINK, whose code travels in SUB_LOCATION_CODE_ARG.
        assertEquals("SINK", items.getStringExtra("SUB_LOCATION_CODE_ARG"));
    }

    /** The card's "n of m" items answered, as bound from the last load. */
    private static String answered(RecyclerView cards, int i) {
        return ((TextView) cards.getChildAt(i).findViewById(R.id.itemsAmount)).getText().toString();
    }

    private static CompoundButton naSwitch(RecyclerView cards, int i) {
        return cards.getChildAt(i).findViewById(R.id.naSwitch);
    }

    private Boolean status(String sublocation, String status) {
        // Counts the visit's items in the sublocation whose status differs from the given one,
        // with null read as empty; zero means all match. Unlike allItems, a sublocation with no
        // items also yields true.
        return DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM InspectionItems WHERE visit_id = ? AND sublocation = ?"
                + " AND ifnull(hii_status, '') <> ?", new String[]{String.valueOf(visit.mId), sublocation, status}) == 0 ? true : null;
    }

    /** Opens the items of the location through its row in the actions. */
    private InspectionItemsActivity items(String location) {
        // Each call builds a new actions screen, so the BATH items are reached through the actions
        // again after KITCH.
        InspectionActionsActivity actions = actions();
        ListView list = actions.findViewById(R.id.locations_list);
        LocationGridItemView row = row(actions, location);
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent open = TaskVisitTest.started(actions, InspectionItemsActivity.class);
        // Built from the started intent, so the items screen gets the location chosen by the
        // click.
        return Robolectric.buildActivity(InspectionItemsActivity.class, open).setup().get();
    }

    /** The item list shown by the items screen. */
    static InspectionItemsFragment list(InspectionItemsActivity activity) {
        // Waits for the fragment by its tag and for its list to have at least one laid-out child.
        // The method is static and uses none of the test's fields.
        return Session.await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("InspectionItemsFragment");
            return f instanceof InspectionItemsFragment && ((InspectionItemsFragment) f).itemsList != null
                    && ((InspectionItemsFragment) f).itemsList.getChildCount() > 0 ? (InspectionItemsFragment) f : null;
        });
    }

    /** The row of the item with the description. */
    static InspectionItemListItemView item(InspectionItemsActivity activity, String description) {
        // Calls list on every poll, so each pass scans the current fragment's rows. Matching is on
        // the shown description text, so only laid-out rows can be found.
        return Session.await(() -> {
            InspectionItemsFragment items = list(activity);
            for (int i = 0; i < items.itemsList.getChildCount(); i++) {
                View child = items.itemsList.getChildAt(i);
                if (child instanceof InspectionItemListItemView
                        && description.equals(((InspectionItemListItemView) child).description.getText().toString())) {
                    return (InspectionItemListItemView) child;
                }
            }
            return null;
        });
    }

    private Boolean itemStatus(String description, String status) {
        // Requires exactly one matching row, so two items in the visit sharing a description would
        // never pass.
        return DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM InspectionItems WHERE visit_id = ? AND hii_desc = ?"
                + " AND ifnull(hii_status, '') = ?", new String[]{String.valueOf(visit.mId), description, status}) == 1 ? true : null;
    }

    @Test
    public void itemsPassNaSubjectToAndFailNeedingAnIssue() {
        // The setting names PCI, the inspection type the details test shows for this visit.
        open("CCINSTYPESISSUEREQUIRED", "PCI");
        InspectionItemsActivity kitchen = items("KITCH");
        item(kitchen, "Kitchen units aligned").passIcon.performClick();
        Session.await(() -> itemStatus("Kitchen units aligned", "Passed"));
        item(kitchen, "Taps run clear, no drips").notApplicableIcon.performClick();
        Session.await(() -> itemStatus("Taps run clear, no drips", "NA"));
        // PCI needs an issue on a failed item: the new-issue screen opens
        item(kitchen, "Taps run clear, no drips").failIcon.performClick();
        Session.await(() -> itemStatus("Taps run clear, no drips", "Failed"));
        // The issue editor is found under the tag PhotoListFragment.
        Session.await(() -> kitchen.getSupportFragmentManager().findFragmentByTag("PhotoListFragment") instanceof IssueEditFragment ? true : null);

        // A second location is opened through a new actions screen.
        InspectionItemsActivity bath = items("BATH");
        item(bath, "Bath sealed").subjectToIcon.performClick();
        Session.await(() -> itemStatus("Bath sealed", "SubjectTo"));
    }

    @Test
    public void passingAnItemWithAnIssueAsksFirstThenFailedItemGetsNotes() {
        open();
        issueOn("KITCH", "SINK");
        InspectionItemsActivity kitchen = items("KITCH");
        item(kitchen, "Taps run clear, no drips").passIcon.performClick();
        // The seeded issue sits on the first SINK item, so passing it prompts before the pass is
        // saved.
        DialogManager.AlertDialog confirm = TaskVisitTest.alert(kitchen);
        confirm.onDialogResult(confirm, DialogInterface.BUTTON_POSITIVE);
        Session.await(() -> itemStatus("Taps run clear, no drips", "Passed"));
        Session.await(() -> noIssues("KITCH"));

        // a failed item opens its issue list, where its notes are added
        item(kitchen, "Kitchen units aligned").failIcon.performClick();
        Session.await(() -> itemStatus("Kitchen units aligned", "Failed"));
        Fragment issues = Session.await(() -> {
            Fragment f = kitchen.getSupportFragmentManager().findFragmentByTag("InspectionIssueListFragment");
            return f != null && f.getView() != null ? f : null;
        });
        issues.getView().findViewById(R.id.notesButton).performClick();
        ItemNotesFragment notes = Session.await(() -> {
            Fragment f = kitchen.getSupportFragmentManager().findFragmentByTag("InspectionItemNotesAndPhotoListFragment");
            return f instanceof ItemNotesFragment && f.getView() != null ? (ItemNotesFragment) f : null;
        });
        notes.notesView.setText("Gap of 3 mm at the corner unit");
        // Saving goes through the fragment's menu handler with a RoboMenuItem carrying menu_save,
        // rather than a toolbar click.
        notes.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_save));
        // Exactly one item of the visit may hold the notes text.
        Session.await(() -> DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM InspectionItems WHERE visit_id = ?"
                + " AND notes = 'Gap of 3 mm at the corner unit'", new String[]{String.valueOf(visit.mId)}) == 1 ? true : null);
    }

    private long itemId(String description) {
        // longForQuery returns the first column of the first row and throws SQLiteDoneException if
        // no item has the description.
        return DatabaseUtils.longForQuery(db.getDatabase(), "SELECT _id FROM InspectionItems WHERE visit_id = ? AND hii_desc = ?",
                new String[]{String.valueOf(visit.mId), description});
    }

    private void photoOf(long item, String path) {
        // The item's id goes into parent_id; kco 1 and type 6 are written as given.
        db.getDatabase().execSQL("INSERT INTO Photo (kco, parent_id, type, path) VALUES (1, ?, 6, ?)", new Object[]{item, path});
    }

    /** The items list counts an item's issues and photos apart, not their product. */
    @Test
    public void itemWithTwoIssuesAndTwoPhotosCountsTwoOfEach() {
        open();
        long taps = itemId("Taps run clear, no drips");
        // Each pass adds one issue and one photo to the same item, giving two of each. A count
        // taken over issues and photos joined per item would give 2 × 2 = 4, which the asserts
        // rule out.
        for (String uuid : new String[]{"u-1", "u-2"}) {
            db.getDatabase().execSQL("INSERT INTO Issues (uuid, parent_id, issue_type, location, sublocation) VALUES (?, ?, 1, 'KITCH', 'SINK')",
                    new Object[]{uuid, taps});
            photoOf(taps, uuid + ".jpg");
        }
        InspectionItemsActivity kitchen = items("KITCH");
        // Waiting for the item's row ensures the adapter holds the loaded cursor.
        item(kitchen, "Taps run clear, no drips");
        ListView list = list(kitchen).itemsList;
        // Scans the adapter's cursor rows rather than the views, with column 0 compared to the
        // item id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (row.getLong(0) == taps) {
                assertEquals(2, row.getInt(row.getColumnIndexOrThrow("open_issues")));
                assertEquals(2, row.getInt(row.getColumnIndexOrThrow("photo_count")));
                return;
            }
        }
        throw new AssertionError("item not listed");
    }

    /** Marking a sub location NA counts the photos of all its items, so none is deleted unasked. */
    @Test
    public void sublocationPhotoCountCoversEveryItem() {
        open();
        // Adds one more SINK item, and only this item gets a photo, so the count must take in
        // items beyond the first one.
        db.getDatabase().execSQL("INSERT INTO InspectionItems (visit_id, location, sublocation, him_chkitem, hii_desc)"
                + " VALUES (?, 'KITCH', 'SINK', 'PRE01B', 'Waste pipe sealed')", new Object[]{visit.mId});
        photoOf(itemId("Waste pipe sealed"), "pipe.jpg");
        InspectionItemsFragment.ItemCounts counts = (InspectionItemsFragment.ItemCounts)
                new InspectionItemsFragment.ItemCountLoader(app, 1, visit.mId, "KITCH", "SINK", true).loadInBackground();
        assertEquals(1, counts.photoCount);
    }

    /** Back from an existing item issue writes it back once, keeping its stored reference. */
    @Test
    public void editingAnIssueThenBackKeepsItsReference() {
        open();
        issueOn("KITCH", "UNITS");
        // Gives the seeded issue the stored reference IS9 and a description, found again by its
        // uuid u-KITCHUNITS.
        db.getDatabase().execSQL("UPDATE Issues SET his_ref = 'IS9', his_desc = 'Door loose', m1xRef = 'M9' WHERE uuid = 'u-KITCHUNITS'");
        InspectionItemsActivity kitchen = items("KITCH");
        item(kitchen, "Kitchen units aligned").failIcon.performClick();
        Fragment issues = Session.await(() -> {
            Fragment f = kitchen.getSupportFragmentManager().findFragmentByTag("InspectionIssueListFragment");
            return f != null && f.getView() != null && f.getView().findViewById(R.id.photos) != null ? f : null;
        });
        // The photos control on the issue list opens the editor under the tag PhotoListFragment.
        issues.getView().findViewById(R.id.photos).performClick();
        IssueEditFragment edit = Session.await(() -> {
            Fragment f = kitchen.getSupportFragmentManager().findFragmentByTag("PhotoListFragment");
            return f instanceof IssueEditFragment && f.getView() != null ? (IssueEditFragment) f : null;
        });
        edit.descriptionEdit.setText("Door hinge loose");
        // The arguments are passed as they stand to take the back path out of the editor.
        edit.handleAction(-2, 4, null);
        // Exactly one issue must carry the new text, so a second written copy would fail. The
        // reference must then still read IS9.
        Session.await(() -> DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM Issues WHERE his_desc = 'Door hinge loose'",
                null) == 1 ? true : null);
        assertEquals("IS9", DatabaseUtils.stringForQuery(db.getDatabase(), "SELECT his_ref FROM Issues WHERE uuid = 'u-KITCHUNITS'", null));
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null for a missing view, so an await on the text keeps polling instead of
        // throwing.
        return view == null ? null : view.getText().toString();
    }

    /** The first item's description in the items list, once the list shows both KITCH items. */
    private static String firstItem(InspectionItemsFragment items) {
        ListView list = items.getView().findViewById(com.belroren.mcare.R.id.inspection_items_list);
        // Returns null until the adapter exists and holds at least the two KITCH items, so the
        // order is read from a full list.
        if (list.getAdapter() == null || list.getAdapter().getCount() < 2) {
            return null;
        }
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        return row.getString(row.getColumnIndexOrThrow("hii_desc"));
    }

    private static InspectionItemsFragment openItems() {
        // Built with no intent, so it relies on the visit and location already set on the app, as
        // the sort test does.
        InspectionItemsActivity activity = Robolectric.buildActivity(InspectionItemsActivity.class).setup().get();
        InspectionItemsFragment items = (InspectionItemsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("InspectionItemsFragment");
        // Waits until the search menu item exists and is visible, since the test clicks it next.
        Session.await(() -> items.searchController.searchMenuItem != null && items.searchController.searchMenuItem.isVisible()
                ? true : null);
        return items;
    }

    /**
     * The items' search panel (SearchFilterHelper -> SearchFilterFragment): the sort picked there
     * is kept in the Filter table (SearchPresenter.setCriteria), so the screen opens with it next time.
     */
    @Test
    public void itemSortPickedInTheFilterPanelIsSavedAndReloaded() {
        open();
        // Sets the current location, since openItems starts the items screen with no intent.
        app.setCurrentLocation(db.getLocationByCode(1, "KITCH"));

        InspectionItemsFragment items = openItems();
        Session.await(() -> firstItem(items));
        // Before any choice, the list sorts by hii_desc.
        assertEquals("[hii_desc]", items.searchController.criteria.sortBy.toString());
        shadowOf(items.getActivity()).clickMenuItem(IdRes.mcm_menu_search);
        SearchFilterFragment panel = Session.await(() -> (SearchFilterFragment) items.getChildFragmentManager()
                .findFragmentByTag("SearchFilterFragment"));
        LinearLayout root = Session.await(() -> (LinearLayout) panel.getView());
        // The panel's first child is the sort spinner. Calling its listener directly selects
        // position 1, which the test expects to mean him_seq.
        Spinner sort = (Spinner) root.getChildAt(0);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        // The last child holds the panel's buttons, and the second of them applies the choice.
        LinearLayout buttons = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
        ((Button) buttons.getChildAt(1)).performClick();

        SearchCriteria saved = Session.await(() -> {
            // Reads the filter saved under key 1 and waits until it sorts by him_seq, since the
            // save does not complete on the click.
            SearchCriteria c = app.commHelper.cacheHelper.getFilter(1L);
            return c != null && c.sortBy.contains("him_seq") ? c : null;
        });
        assertEquals("[him_seq]", saved.sortBy.toString());

        items.getActivity().finish();
        // A new items screen must load the saved sort rather than the hii_desc default.
        InspectionItemsFragment again = openItems();
        Session.await(() -> firstItem(again));
        assertEquals("[him_seq]", again.searchController.criteria.sortBy.toString());
    }
}
