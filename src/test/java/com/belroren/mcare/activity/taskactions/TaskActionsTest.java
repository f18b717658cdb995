/*
 * Drives the task actions of visit T1001 under Robolectric through real activities and fragments:
 * adding and editing an issue with camera photos, completing an open issue, visit notes, the
 * completion check with submit, signing with a survey, and the sign screen's bottom navigation.
 * Each test resets the StandInServer and the process, then actions opens the actions screen on a
 * chosen tab after marking the visit arrived. actions also sets the shared db and visit fields
 * used by the later checks. Each started activity is built by hand from the Intent that started
 * returns, and shown and child poll until the wanted fragment has a view. Results are checked in
 * VisitDatabase or in the requests the server recorded.
 */
package com.belroren.mcare.activity.taskactions;

import static com.belroren.mcare.activity.TaskVisitTest.alert;
import static com.belroren.mcare.activity.TaskVisitTest.await;
import static com.belroren.mcare.activity.TaskVisitTest.setting;
import static com.belroren.mcare.activity.TaskVisitTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.DialogManager;
import app.inspection.actions.IssueSummaryFragment;
import app.photo.PhotoListTest;
import app.resources.IdRes;
import app.model.ValidationResult;
import com.belroren.mcare.model.TaskInspectionIssue;
import app.issue.ui.CreateSignatureFragment;
import app.photo.FormArgsBuilder;
import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;
import app.task.fragments.NewTaskIssueFragment;
import app.task.fragments.SurveyFragment;
import app.task.fragments.TaskCompleteFragment;
import app.task.fragments.TaskIssueDetailsFragment;
import app.task.fragments.TaskTabsFragment;
import app.task.fragments.VisitNotesFragment;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.activity.SummaryAndSignActivity;
import com.belroren.mcare.activity.TaskVisitTest;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Visit;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** The task actions after arrival: issues with photos, completion and signing, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class TaskActionsTest {

    StandInServer server;
    McareApplication app;
    /**
     * Set by actions(), so tests that never call it, such as the bottom-navigation test, must not
     * use db or visit.
     */
    VisitDatabase db;
    Visit visit;

    @Before
    public void start() {
        server = StandIn.fresh();
        // Each test starts from a fresh server state and a fresh application, so nothing carries
        // over between tests.
        app = testsupport.Session.freshProcess();
    }

    /** T1001 after arrival: the actions screen on the given tab. */
    TaskTabsFragment actions(int tab) {
        // Signs in as ALICE, and the returned Visit for T1001 is the one whose id the later
        // database checks use.
        visit = TaskVisitTest.open("ALICE", "alice123", "T1001");
        // The same VisitDatabase the application writes through, so what the screens save can be
        // read back here.
        db = ((CommunicationHelper) app.commHelper).cacheHelper;
        // Status 2 is written to the stored row and also to the held Visit, so both copies agree
        // that the visit has arrived.
        db.updateVisitProcessingStatus(visit.mId, 2);
        visit.mProcessingStatus = 2;
        // CURRENT_TAB_KEY chooses which tab of TaskTabsFragment opens first.
        Intent intent = new Intent(app, TaskActionsActivity.class).putExtra("CURRENT_TAB_KEY", tab);
        TaskActionsActivity activity = Robolectric.buildActivity(TaskActionsActivity.class, intent).setup().get();
        // setup() returns before the tabs fragment has a view, so this polls until a
        // TaskTabsFragment with a view exists.
        return await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof TaskTabsFragment && f.getView() != null) {
                    return (TaskTabsFragment) f;
                }
            }
            return null;
        });
    }

    /**
     * Looks only among the parent's child fragments and requires a resumed fragment, so a pager
     * page that exists but is not resumed is skipped.
     */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        return await(() -> {
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isResumed()) {
                    return type.cast(f);
                }
            }
            return null;
        });
    }

    /**
     * Unlike child, this looks at the activity's top-level fragments and requires isVisible rather
     * than isResumed.
     */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        return await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isVisible()) {
                    return type.cast(f);
                }
            }
            return null;
        });
    }

    /** The camera stand-in: a picture is written where the app asked, then the result comes back. */
    static void takePhoto(TaskIssueActivity activity, FormArgsBuilder form) throws Exception {
        // The permission is granted first, and the press must then set pendingPhotoPath, otherwise
        // the assertion fails.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.photoAddButton.performClick();
        assertTrue(form.pendingPhotoPath != null);
        // A 40 by 30 bitmap is saved as JPEG at quality 80 to the requested path. The result is
        // then delivered with null data, so the form finds the picture only at that path.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(form.pendingPhotoPath)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        form.onActivityResult(FormArgsBuilder.CAMERA_REQUEST_CODE, Activity.RESULT_OK, null);
    }

    @Test
    public void addAnIssueWithTwoPhotosThenEditIt() throws Exception {
        // With CCADDNEWISSUE on, the add button is expected to be visible on the issues tab.
        setting(server, "CCADDNEWISSUE", "true");
        TaskTabsFragment tabs = actions(0);
        assertEquals(View.VISIBLE, tabs.addButton.getVisibility());
        tabs.addButton.performClick();
        // started returns the Intent the click started, and Robolectric does not run that activity
        // itself, so the test builds it from that Intent.
        Intent add = started(tabs.getActivity(), TaskIssueActivity.class);
        TaskIssueActivity activity = Robolectric.buildActivity(TaskIssueActivity.class, add).setup().get();
        NewTaskIssueFragment form = shown(activity, NewTaskIssueFragment.class);
        // Entry 0 of each spinner list is skipped by setSelection(1), so each list needs at least
        // two entries before it is selected.
        await(() -> form.locations.size() > 1 && form.categories.size() > 1 && form.priorities.size() > 1 ? "" : null);
        form.descriptionEdit.setText("Cracked tile by the sink");
        form.locationSpinner.setSelection(1);
        form.categorySpinner.setSelection(1);
        // Sub-categories depend on the chosen category, so they are awaited only after that
        // selection.
        await(() -> form.subCategories.size() > 1 ? "" : null);
        form.subCategorySpinner.setSelection(1);
        form.prioritySpinner.setSelection(1);
        takePhoto(activity, form);
        // Photos are keyed by parentInfo.id before the issue is saved. Waiting for a count of 1
        // before the second shot ensures the second await sees two distinct photos.
        await(() -> db.loadPhotos(app.getKco(), form.parentInfo.id, 3).size() == 1 ? "" : null);
        takePhoto(activity, form);
        await(() -> db.loadPhotos(app.getKco(), form.parentInfo.id, 3).size() == 2 ? "" : null);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        await(() -> activity.isFinishing() ? "" : null);

        List<com.belroren.mcare.model.TaskInspectionIssue> issues = db.getTaskInspectionIssuesForVisit(visit.mId);
        Issue added = null;
        // T1001 already has other issues, so the new one is found by its description; if several
        // match, the last one wins.
        for (Issue issue : issues) {
            if ("Cracked tile by the sink".equals(issue.getDescription())) {
                added = issue;
            }
        }
        assertTrue(String.valueOf(issues), added != null);
        assertEquals(2, added.mPhotosCount);

        // edit: the saved issue opens in the same form with its photos and is stored again when the screen pauses
        app.setCurrentIssue(added);
        ActivityController<TaskIssueActivity> editing = Robolectric.buildActivity(TaskIssueActivity.class).setup();
        NewTaskIssueFragment editForm = shown(editing.get(), NewTaskIssueFragment.class);
        // Waits for the locations and for both stored photos, so the form is filled before it is
        // checked.
        await(() -> editForm.locations.size() > 1 && editForm.getPhotoCount() == 2 ? "" : null);
        assertEquals("Cracked tile by the sink", editForm.descriptionEdit.getText().toString());
        editForm.notesEdit.setText("Tile replaced");
        editing.get().onBackPressed();
        await(() -> editing.get().isFinishing() ? "" : null);
        editing.pause();
        // added is assigned in the loop and so is not effectively final; its id is copied into a
        // local so the lambda can use it.
        long id = added.mId;
        await(() -> "Tile replaced".equals(db.getTaskInspectionIssueById(id).mNotes) ? "" : null);
    }

    @Test
    public void anOpenIssueShowsItsNotesThenStoresItsCompletionNotesAndPhoto() throws Exception {
        TaskTabsFragment tabs = actions(0);
        // The issue card is awaited because the issues tab fills its list after setup.
        TaskVisitTest.<View>await(() -> tabs.getActivity().findViewById(R.id.task_issue_card)).performClick();
        Intent open = started(tabs.getActivity(), TaskIssueActivity.class);
        ActivityController<TaskIssueActivity> screen = Robolectric.buildActivity(TaskIssueActivity.class, open).setup();
        TaskIssueDetailsFragment details = shown(screen.get(), TaskIssueDetailsFragment.class);
        assertEquals("IS0001", details.referenceView.getText().toString());
        details.notesButton.performClick();
        // The notes panel is a child fragment tagged TaskIssueNotesFragment. The await passes once
        // its texts include "Reported by phone".
        await(() -> {
            Fragment notes = details.getChildFragmentManager().findFragmentByTag("TaskIssueNotesFragment");
            return notes != null && notes.getView() != null
                    && TaskVisitTest.texts(notes.getView()).contains("Reported by phone") ? "" : null;
        });
        ((RadioGroup) details.adapter.headerView.findViewById(R.id.completion_radio_group)).check(R.id.isComplete);
        details.notesEdit.setText("Washer replaced");
        takePhoto(screen.get(), details);
        await(() -> db.loadPhotos(app.getKco(), details.parentInfo.id, 3).size() == 1 ? "" : null);
        screen.pause();
        // The notes and completion state are written when the screen pauses, so the await below
        // must wait for them.
        long id = details.issue.mId;
        // The photo's count is stored by its own job, queued when the photo is saved, either side of the pause's.
        await(() -> {
            TaskInspectionIssue issue = db.getTaskInspectionIssueById(id);
            // Boolean.FALSE.equals also rejects a null mIssueIncomplete, so an unset flag does not
            // pass as complete.
            return "Washer replaced".equals(issue.mNotes) && Boolean.FALSE.equals(issue.mIssueIncomplete)
                    && issue.mPhotosCount == 1 ? issue : null;
        });
    }

    @Test
    public void visitNotesAreEditedInTheirDialog() {
        TaskTabsFragment tabs = actions(1);
        VisitNotesFragment notes = child(tabs, VisitNotesFragment.class);
        notes.notesView.performClick();
        // The edit dialog is looked up under key -11. It must also have a view before its editText
        // and OK button are used.
        DialogManager manager = (DialogManager) ((app.base.ui.BaseActivity<?, ?>) tabs.getActivity()).dialogManager;
        DialogManager.EditDialogEx dialog = await(() -> manager.fragments.get(-11) instanceof DialogManager.EditDialogEx
                && ((Fragment) manager.fragments.get(-11)).getView() != null ? (DialogManager.EditDialogEx) manager.fragments.get(-11) : null);
        dialog.editText.setText("Washer replaced");
        dialog.getView().findViewById(IdRes.dialog_ok).performClick();
        await(() -> "Washer replaced".equals(db.getVisitById(visit.mId).mNotes) ? "" : null);
        // Besides the stored notes, the notes tab's text view must show the new value.
        assertEquals("Washer replaced", notes.notesView.getText().toString());
    }

    /**
     * Copies every warning from the adapter and joins them with the application's resources and an
     * empty separator, so the test can search for each expected message.
     */
    String warnings(TaskCompleteFragment complete) {
        List<ValidationResult.ValidationMessage> messages = new java.util.ArrayList<>();
        for (int i = 0; i < complete.warningsAdapter.getCount(); i++) {
            messages.add(complete.warningsAdapter.getItem(i));
        }
        return ValidationResult.joinMessages(app, messages, "");
    }

    @Test
    public void completeListsWhatIsMissingThenSubmitsTheTask() {
        TaskTabsFragment tabs = actions(3);
        TaskCompleteFragment complete = child(tabs, TaskCompleteFragment.class);
        // Waits until at least one warning is listed, and only then checks that the submit button
        // is hidden.
        String missing = await(() -> complete.warningsAdapter.getCount() > 0
                ? warnings(complete) : null);
        assertEquals(View.GONE, complete.submitButton.getVisibility());
        assertTrue(missing, missing.contains(app.getString(R.string.notes_empty_message))
                && missing.contains("Kitchen tap drips when closed"));

        // the visit notes and the open issue's completion are filled in, as their tabs do
        db.updateVisitNotes(visit.mId, "Washer replaced");
        // Index 0 is taken as the open issue. This relies on the visit holding just that one issue
        // at this point.
        TaskInspectionIssue open = db.getTaskInspectionIssuesForVisit(visit.mId).get(0);
        open.mIssueIncomplete = false;
        db.saveIssue(open.mParentId, open);
        // Stopping and starting the fragment is what makes it read the database again. Without it
        // the warnings would stay as first loaded and the button would stay hidden.
        complete.onStop();
        complete.onStart();
        await(() -> complete.submitButton.getVisibility() == View.VISIBLE ? "" : null);
        complete.submitButton.performClick();
        // Submitting returns to MainActivity, and started waits for that start.
        started(complete.getActivity(), MainActivity.class);
        // The first SubmitTask request the server recorded must carry the task's reference and its
        // issue's his_ref.
        JsonObject task = Session.sent(server, "SubmitTask").get(0);
        assertEquals("T1001", task.get("hta_ref").getAsString());
        assertEquals("IS0001", task.getAsJsonArray("issues").get(0).getAsJsonObject().get("his_ref").getAsString());
        // Besides the request, the server's own stored state for T1001 must now be closed.
        assertTrue(server.serverState("tasks", 1, "T1001").get("closed").getAsBoolean());
    }

    @Test
    public void signThenTheSurveyListsUnansweredMandatoryQuestions() {
        // A survey code is set, so saving the signature leads to a survey prompt.
        setting(server, "CCQSURVEY", "HS01");
        TaskTabsFragment tabs = actions(2);
        tabs.addButton.performClick();
        Intent sign = started(tabs.getActivity(), SummaryAndSignActivity.class);
        SummaryAndSignActivity activity = Robolectric.buildActivity(SummaryAndSignActivity.class, sign).setup().get();
        CreateSignatureFragment signature = shown(activity, CreateSignatureFragment.class);
        // the drawn signature comes back from the signature dialog
        signature.handleAction(-12, -1, new File(app.getFilesDir(), "sign.png").getAbsolutePath());
        Spinner role = signature.getView().findViewById(R.id.role);
        role.setSelection(1);
        // The selection is awaited before the name is filled and the form is saved.
        await(() -> role.getSelectedItemPosition() == 1 ? "" : null);
        ((android.widget.EditText) signature.getView().findViewById(R.id.name)).setText("Jane Smith");
        signature.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // The alert after saving is confirmed, and that opens SurveyFragment.
        DialogManager.AlertDialog survey = alert(activity);
        survey.onDialogResult(survey, DialogInterface.BUTTON_POSITIVE);
        SurveyFragment form = shown(activity, SurveyFragment.class);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        DialogManager.AlertDialog unanswered = alert(activity);
        // Saving an unanswered survey lists the question numbers in one message. String.valueOf
        // turns a null message into "null", so the failure text still shows what was found.
        assertTrue(String.valueOf(unanswered.alertMessage), String.valueOf(unanswered.alertMessage).contains("1,2,4,5,8"));
    }

    /** The bottom navigation of the sign screen (NavigationItemListener) switches to the visit's issue summary. */
    @Test
    public void bottomNavigationOpensTheIssueSummary() {
        // Signs in only, with no load; seedCurrentVisit provides the current visit and its id.
        Session.signIn("ALICE", "alice123");
        long visitId = PhotoListTest.seedCurrentVisit((McareApplication) RuntimeEnvironment.getApplication());
        // An issue row is inserted directly with a uuid, the visit as parent, issue_type 6 and a
        // description, so the summary has exactly one card.
        android.content.ContentValues adHoc = new android.content.ContentValues();
        adHoc.put("uuid", "U1");
        adHoc.put("parent_id", visitId);
        adHoc.put("issue_type", 6);
        adHoc.put("his_desc", "Cracked tile");
        VisitDatabase.getInstance().getDatabase().insert("Issues", null, adHoc);
        // Built with no Intent, so the screen works from the application's current visit.
        SummaryAndSignActivity activity = Robolectric.buildActivity(SummaryAndSignActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(com.belroren.mcare.R.id.navigationView);
        navigation.findViewById(com.belroren.mcare.R.id.action_summary).performClick();
        // The fragment now shown is found under the activity's currentFragmentTag.
        Fragment shown = Session.await(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.currentFragmentTag));
        assertTrue(shown instanceof IssueSummaryFragment);
        // the visit's ad-hoc issue is listed as a card (the summary list has a layout manager)
        RecyclerView cards = shown.getView().findViewById(com.belroren.mcare.R.id.cardsSummaryRecyclerView);
        // Cards are laid out after the adapter is filled, so the child count is polled until it
        // reaches 1.
        Session.await(() -> cards.getChildCount() == 1 ? true : null);
    }
}
