/*
 * Walks a task visit through TaskDetailsActivity and its fragments. It covers viewing details,
 * contacts, notes and history, recording no access, sending an ETA and arriving, and passing or
 * failing the health-and-safety questionnaire. Each test gets a fresh server and application
 * process from start. Settings are added to the server as config definitions before open signs in,
 * loads and makes a task current. The helpers poll by idling the main looper in 20 ms steps until
 * a fragment, dialog, view state or started intent is there. The tests then check the visit's
 * processing status in VisitDatabase and the requests the server recorded, read through
 * Session.sent.
 */
package com.belroren.mcare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.DialogManager;
import app.base.ui.LoginFragment;
import app.m1x.submit.BufferDatabase;
import app.m1x.submit.WebServiceConsumer;
import app.issue.ui.OnSiteFragment;
import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;
import app.task.fragments.HealthSafetyFragment;
import app.task.fragments.NoAccessTaskFragment;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import app.task.fragments.TabsFragment;
import app.task.fragments.TaskNotesFragment;

import com.belroren.comms.M1xBufferFlushService;
import com.belroren.mcommons.activity.AuthenticationActivity;
import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Visit;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** The task visit from its details to arrival and no-access, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class TaskVisitTest {

    /**
     * Set in start before every test, and passed to setting and Session.sent, which both need the
     * server of the current test.
     */
    StandInServer server;
    McareApplication app;

    @Before
    public void start() {
        server = StandIn.fresh();
        app = Session.freshProcess();
    }

    /** Signs in, loads the day and makes the task the current visit, as a tap in the visit list does. */
    public static Visit open(String user, String password, String ref) {
        Session.signInAndLoad(user, password);
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        // The load's MainActivity is not opened: a later started(...) waits for the screen's own.
        shadowOf(app).clearNextStartedActivities();
        CommunicationHelper helper = (CommunicationHelper) app.commHelper;
        // The first load leaves the settings unread (they are read when updates are shown), so
        // the questionnaires named by them come with the next refresh: settings, then a refresh.
        app.loadConfigMap();
        helper.syncAll();
        // Looks the visit up by company, user, visit type 2 and reference; type 2 is what the task
        // visits carry. The reference is the assertion message, so a missing task is named.
        Visit visit = helper.cacheHelper.getVisitByReference(app.getKco(), user, 2, ref);
        assertNotNull(ref, visit);
        app.setCurrentVisit(visit);
        return visit;
    }

    /** Idles the main looper, letting frames and posted work run, until the value is there. */
    public static <T> T await(java.util.function.Supplier<T> until) {
        return Session.await(() -> {
            // Each poll first advances the main looper's clock by 20 ms, running posted and
            // delayed work that falls due in that span, so frames and postDelayed callbacks move
            // on between checks.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return until.get();
        });
    }

    /** A setting as the domain defines it, fetched with the first load. */
    public static void setting(StandInServer server, String code, String value) {
        // Builds a definition holding the code and its default value and adds it to the server's
        // configDefinitions rows. It must run before open for the first load to fetch it.
        JsonObject definition = new JsonObject();
        definition.addProperty("mcd_code", code);
        definition.addProperty("mcd_default", value);
        server.putRow("configDefinitions", definition);
    }

    /** Sends the queued submissions, as the buffer's flush job does. */
    public static void flush() {
        // A false from tryStart is turned into null, so the wait repeats until the flush job could
        // be started.
        Session.await(() -> M1xBufferFlushService.tryStart(RuntimeEnvironment.getApplication()) ? "" : null);
    }

    /**
     * Waits for an AlertDialog stored under key -7 in the activity's DialogManager.
     */
    public static DialogManager.AlertDialog alert(app.base.ui.BaseActivity<?, ?> activity) {
        return await(() -> (DialogManager.AlertDialog) ((DialogManager) activity.dialogManager).fragments.get(-7));
    }

    static <T extends Fragment> T shown(TaskDetailsActivity activity, Class<T> type) {
        // Returns the fragment under activity.currentFragmentTag only when it has the wanted type
        // and its view has been created. Another type, or a fragment still without a view, keeps
        // the wait going.
        return await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(activity.currentFragmentTag);
            return type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
        });
    }

    /** Waits until the activity has started the given screen. */
    public static Intent started(android.app.Activity activity, Class<?> screen) {
        // Each poll pops one started intent, so intents for other screens or without a component
        // are discarded while the wait continues.
        return await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && screen.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    /**
     * Collects the text of every TextView under the view, depth first, each followed by '|'. For
     * example, two cards showing "Jane Smith" and "John Smith" give "Jane Smith|John Smith|".
     * Other leaf views add nothing, and visibility is not checked.
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void openTaskShowsItsDetailsAndHistory() {
        // Set before open, so the first load fetches CCCALLNOTES along with the task.
        setting(server, "CCCALLNOTES", "true");
        open("ALICE", "alice123", "T1001");
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class).setup().get();
        TabsFragment tabs = shown(activity, TabsFragment.class);
        // Three pages: contacts on page 0, task details on 1 and history on 2, as the later
        // setCurrentItem calls use them.
        assertEquals(3, tabs.pagerAdapter.getCount());
        String contacts = await(() -> {
            RecyclerView list = activity.findViewById(R.id.contact_cards);
            // Waits for exactly two contact cards before reading their texts, so a half-bound list
            // is not read.
            return list != null && list.getChildCount() == 2 ? texts(list) : null;
        });
        assertTrue(contacts, contacts.contains("Jane Smith") && contacts.contains("John Smith"));
        tabs.viewPager.setCurrentItem(1);
        String task = await(() -> {
            RecyclerView list = activity.findViewById(R.id.task_details_cards);
            String all = list == null ? "" : texts(list);
            return all.contains("Kitchen tap drips") ? all : null;
        });
        assertTrue(task, task.contains("T1001") && task.contains("dripping kitchen tap"));
        // CCCALLNOTES: the task has notes, so their button opens them in a dialog
        await(() -> activity.findViewById(R.id.task_call_notes_list_button_container).getVisibility() == View.VISIBLE ? "" : null);
        activity.findViewById(R.id.on_task_notes_button).performClick();
        // The notes dialog belongs to a page fragment inside the tabs, so every page's child
        // fragment manager is searched for the tag TaskCallNotesFragment until its view shows the
        // expected note.
        await(() -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                Fragment dialog = f.getChildFragmentManager().findFragmentByTag("TaskCallNotesFragment");
                if (dialog instanceof TaskNotesFragment && dialog.getView() != null
                        && texts(dialog.getView()).contains("Customer is home in the mornings")) {
                    return "";
                }
            }
            return null;
        });
        tabs.viewPager.setCurrentItem(2);
        String history = await(() -> {
            RecyclerView list = activity.findViewById(R.id.task_history_issues_cards);
            String all = list == null ? "" : texts(list);
            return all.contains("IS0000") ? all : null;
        });
        assertTrue(history, history.contains("Front door sticks"));
    }

    @Test
    public void noAccessNeedsAReasonThenFailsTheTask() {
        Visit visit = open("ALICE", "alice123", "T1001");
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class).setup().get();
        shown(activity, TabsFragment.class);
        // next_button on the tabs moves the activity to OnSiteFragment.
        activity.findViewById(R.id.next_button).performClick();
        OnSiteFragment onSite = shown(activity, OnSiteFragment.class);
        // the button is enabled in its layout; its listener is set once the task is loaded
        await(() -> onSite.noAccessButton.hasOnClickListeners() ? "" : null);
        onSite.noAccessButton.performClick();
        NoAccessTaskFragment noAccess = shown(activity, NoAccessTaskFragment.class);

        // Next with an empty reason must raise the alert asking for notes. Confirming that alert
        // leaves the fragment open for a second try.
        noAccess.getView().findViewById(R.id.next_button).performClick();
        DialogManager.AlertDialog error = alert(activity);
        assertTrue(String.valueOf(error.alertMessage).contains(app.getString(R.string.error_no_access_notes_shouldnt_be_empty)));
        error.onDialogResult(error, DialogInterface.BUTTON_POSITIVE);

        ((EditText) noAccess.getView().findViewById(R.id.no_access_reason)).setText("Nobody home");
        noAccess.getView().findViewById(R.id.next_button).performClick();
        DialogManager.AlertDialog confirm = alert(activity);
        // Confirming fails the task and returns to MainActivity. The visit then carries processing
        // status 7, and one SubmitTask holding the typed reason is sent.
        confirm.onDialogResult(confirm, DialogInterface.BUTTON_POSITIVE);
        started(activity, MainActivity.class);

        VisitDatabase db = ((CommunicationHelper) app.commHelper).cacheHelper;
        assertEquals(7, db.getVisitById(visit.mId).mProcessingStatus);
        List<JsonObject> sent = Session.sent(server, "SubmitTask");
        assertEquals(1, sent.size());
        assertEquals("T1001", sent.get(0).get("hta_ref").getAsString());
        assertEquals("Nobody home", sent.get(0).get("hta_notes").getAsString());
        assertTrue(sent.get(0).get("hta_failed").getAsBoolean());
    }

    @Test
    public void arrivalSendsTheEtaThenOpensTheActions() {
        setting(server, "CCETAREQUIRED", "true");
        setting(server, "AUTHENTICATEONSTART", "true");
        open("ALICE", "alice123", "T1001");
        // Sends whatever is queued so far before the process is restarted.
        flush();
        // The server version (OAVERSION 11.7 or later: the arrival is sent) counts only for a session
        // the app resumed at its start: the app starts again and asks the password (AUTHENTICATEONSTART).
        app = Session.freshProcess();
        // Clears started intents, so the first one read comes from the task screen built next.
        shadowOf(app).clearNextStartedActivities();
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class).setup().get();
        // With AUTHENTICATEONSTART, the resumed session asks for the password. The task screen
        // starts AuthenticationActivity, which is built from that intent and given the password.
        Intent password = started(activity, AuthenticationActivity.class);
        AuthenticationActivity<?, ?> auth = Robolectric.buildActivity(AuthenticationActivity.class, password).setup().get();
        LoginFragment form = (LoginFragment) auth.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        form.passwordField.setText("alice123");
        form.loginButton.performClick();
        // The authentication screen finishes itself once the password is accepted, and the task
        // screen goes on.
        await(() -> auth.isFinishing() ? "" : null);
        shown(activity, TabsFragment.class);
        activity.findViewById(R.id.next_button).performClick();
        OnSiteFragment onSite = shown(activity, OnSiteFragment.class);
        // The buttons reach their final state only once onSite.task has been loaded.
        await(() -> onSite.task != null ? "" : null);
        // With CCETAREQUIRED, arrival stays disabled until an ETA has been sent.
        assertTrue(!onSite.onSiteButton.isEnabled());
        // The ETA area raises a confirmation, and its positive button sends SubmitTaskETA and
        // enables arrival.
        onSite.sendEtaLayout.performClick();
        DialogManager.AlertDialog eta = alert(activity);
        eta.onDialogResult(eta, DialogInterface.BUTTON_POSITIVE);
        assertTrue(onSite.onSiteButton.isEnabled());
        assertEquals("T1001", Session.sent(server, "SubmitTaskETA").get(0).get("hta_ref").getAsString());
        // The seed's settings name the H&S questionnaire HS01, which is asked before the actions.
        onSite.onSiteButton.performClick();
        shown(activity, HealthSafetyFragment.class);
        // Arrival is sent as SubmitTaskOnSite, and the server's stored task T1001 must then hold
        // an arrival entry.
        assertEquals("T1001", Session.sent(server, "SubmitTaskOnSite").get(0).get("hta_ref").getAsString());
        assertTrue(server.serverState("tasks", 1, "T1001").has("arrival"));
    }

    /** Arrives at T1001; the H&S questionnaire HS01 is asked first. */
    HealthSafetyFragment healthAndSafety(TaskDetailsActivity activity) {
        shown(activity, TabsFragment.class);
        activity.findViewById(R.id.next_button).performClick();
        OnSiteFragment onSite = shown(activity, OnSiteFragment.class);
        // Arrival needs both an enabled button and a non-null surveyDone, so the wait covers both
        // before the click.
        await(() -> onSite.onSiteButton.isEnabled() && onSite.surveyDone != null ? "" : null);
        onSite.onSiteButton.performClick();
        HealthSafetyFragment hs = shown(activity, HealthSafetyFragment.class);
        RecyclerView questions = hs.getView().findViewById(R.id.hs_survey_questions_list);
        // At least three question rows must be bound before they are answered or submitted.
        await(() -> questions.getChildCount() >= 3 ? "" : null);
        return hs;
    }

    @Test
    public void healthAndSafetyPassOpensTheTaskActions() {
        setting(server, "CCQHS", "HS01");
        Visit visit = open("ALICE", "alice123", "T1001");
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class).setup().get();
        HealthSafetyFragment hs = healthAndSafety(activity);
        RecyclerView questions = hs.getView().findViewById(R.id.hs_survey_questions_list);
        // row copies i into an effectively final local so the lambdas can capture it.
        for (int i = 0; i < 3; i++) {
            int row = i;
            // the three yes/no questions are answered yes
            await(() -> questions.getChildAt(row) != null ? "" : null);
            // A click on the row toggles its CompoundButton, and the wait confirms it is checked
            // before the next row is answered.
            questions.getChildAt(row).performClick();
            await(() -> ((android.widget.CompoundButton) questions.getChildAt(row).findViewById(R.id.question_item_value)).isChecked() ? "" : null);
        }
        hs.getView().findViewById(R.id.hs_survey_next_button).performClick();
        started(activity, TaskActionsActivity.class);
        VisitDatabase db = ((CommunicationHelper) app.commHelper).cacheHelper;
        // All three answered yes leaves processing status 2, against 7 on the no-access path.
        assertEquals(2, db.getVisitById(visit.mId).mProcessingStatus);
    }

    @Test
    public void healthAndSafetyFailCancelsTheTaskWithAReason() {
        setting(server, "CCQHS", "HS01");
        Visit visit = open("ALICE", "alice123", "T1001");
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class).setup().get();
        HealthSafetyFragment hs = healthAndSafety(activity);
        // Next with the questions left unanswered counts as a fail. An alert appears, and its
        // positive button then opens a reason list stored under key -1.
        hs.getView().findViewById(R.id.hs_survey_next_button).performClick();
        DialogManager.AlertDialog failed = alert(activity);
        failed.onDialogResult(failed, DialogInterface.BUTTON_POSITIVE);
        DialogManager.ListDialog reasons = await(() -> (DialogManager.ListDialog) ((DialogManager) activity.dialogManager).fragments.get(-1));
        // The reason code is set directly, not by tapping. It must reach the server as
        // hta_cancreas, and the answers go separately as SubmitQuestionnaire.
        reasons.selectedCode = "NOACCESS";
        reasons.onDialogResult(reasons, DialogInterface.BUTTON_POSITIVE);
        started(activity, MainActivity.class);
        JsonObject task = Session.sent(server, "SubmitTask").get(0);
        assertEquals("NOACCESS", task.get("hta_cancreas").getAsString());
        assertTrue(task.get("hta_failed").getAsBoolean());
        JsonObject answers = Session.sent(server, "SubmitQuestionnaire").get(0);
        assertEquals("HS01", answers.get("hqd_code").getAsString());
    }
}
