/*
 * Drives the actions screen for the current visit's task, with a navigation drawer whose entries
 * lead to the task tabs, the visit list, three tabs of the task details screen and, when the
 * configuration allows it, the add-call screen. When the completion dialog result arrives with a
 * true parameter, it hands two commands to the task runner, then clears the visit, issue and
 * signature held by the application and returns to the main activity. The first command sends the
 * task with its issues and a location, and the second sends the visit's questionnaires and
 * signatures. submitToComm carries out those two commands, and saveToComm marks a visit complete
 * in the local database. The selected tab index survives recreation through the saved state, or
 * comes from the launching intent.
 */
package com.belroren.mcare.activity.taskactions;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBarDrawerToggle;

import app.base.ui.DrawerController;
import app.base.ui.DrawerItem;
import app.comm.session.Response;
import questionnaire.db.QuestionnaireInstanceDao;
import questionnaire.db.QuestionnaireSubmitter;
import questionnaire.model.InstanceKeys;
import questionnaire.model.QuestionnaireInstance;
import app.ui.VisitLoaderActivity;
import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.task.fragments.TaskTabsFragment;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.AddCallActivity;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.activity.TaskDetailsActivity;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Signature;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.location.LocationService;

import java.util.ArrayList;
import java.util.List;

public class TaskActionsActivity extends VisitLoaderActivity {

    /**
     * Created in onCreate before any drawer call, so every other method that uses it depends on
     * onCreate having run first.
     */
    public DrawerController drawer;

    /**
     * Read from the saved state in preference to the intent extras; Bundle.getInt yields 0 when
     * the key is absent, so the first tab is the default.
     */
    public int currentTab;

    @Override
    public boolean handleAction(int alertId, int dialogResult, Object params) {
        // Only alert -2 with result 39030 and a true Boolean parameter takes effect; every other
        // combination falls through and the method returns false.
        if (alertId == -2) {
            // 39030: result of completing the visit
            if (dialogResult == 39030) {
                final Boolean targetEfsStatus = ((Boolean) params);
                if (targetEfsStatus) {
                    final Location currentLocation = LocationService.getBestLocation(this);
                    // The visit id is read before setCurrentVisit(null) below, because
                    // getCurrentVisitId returns -1 once no visit is held. Both commands therefore
                    // get the real id even though the visit is cleared right after they are
                    // queued.
                    final long currentVisitId = application.getCurrentVisitId();
                    // The task command is queued before the questionnaire command, and both go to
                    // submitToComm with the visit id as the second parameter.
                    taskRunner.submit(this, 39029, currentVisitId, currentLocation);
                    taskRunner.submit(this, 39031, currentVisitId);
                    application.setCurrentVisit(null);
                    application.setCurrentIssue(null);
                    application.setSignature(null);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    Toast.makeText(this, R.string.the_task_has_been_submitted, Toast.LENGTH_LONG).show();
                }
            }
        }
       return false;
    }

    @Override
    public boolean canHandle(final int key, final boolean isLoading) {
        // rebuild the drawer entries
        if (key == -2147483645) {
            drawer.clearItems();
            addDrawerItems();
            drawer.restoreStateLater();
        }
        super.canHandle(key, isLoading);
        // Returns false whatever the superclass call returned.
        return false;
    }

    public final void addDrawerItems() {
        final DrawerItem.Builder actionsItem = new DrawerItem.Builder(this);
        actionsItem.setTitle(R.string.actions);
        actionsItem.setSubtitle(R.string.actions);
        actionsItem.setTargetFragment(TaskTabsFragment.class);
        // This tag matches the default currentFragmentTag set in onCreate, which ties the summary
        // fragment to this drawer entry.
        actionsItem.tag = "TaskActionsSummaryFragment";
        drawer.addItem(actionsItem.build());
        final DrawerItem.Builder visitListItem = new DrawerItem.Builder(this);
        visitListItem.setTitle(R.string.visit_list);
        visitListItem.setSubtitle(R.string.visit_list);
        visitListItem.setTargetActivity(MainActivity.class);
        drawer.addItem(visitListItem.build());
        final Bundle contactBundle = new Bundle();
        // The three details entries open the same activity and differ only in this tab index, 0
        // for contact, 1 for task and 2 for history, and in their tags.
        contactBundle.putInt("TASK_DETAILS_TAB_KEY", 0);
        final DrawerItem.Builder contactItem = new DrawerItem.Builder(this);
        contactItem.setTitle(R.string.contact_details);
        contactItem.setSubtitle(R.string.contact_details);
        contactItem.setTargetActivity(TaskDetailsActivity.class);
        contactItem.tag = "CONTACT_DETAILS_DRAWER_TAG";
        contactItem.setArguments(contactBundle);
        drawer.addItem(contactItem.build());
        final Bundle taskBundle = new Bundle();
        taskBundle.putInt("TASK_DETAILS_TAB_KEY", 1);
        final DrawerItem.Builder taskItem = new DrawerItem.Builder(this);
        taskItem.setTitle(R.string.task_details);
        taskItem.setSubtitle(R.string.task_details);
        taskItem.setTargetActivity(TaskDetailsActivity.class);
        taskItem.tag = "TASK_DETAILS_DRAWER_TAG";
        taskItem.setArguments(taskBundle);
        drawer.addItem(taskItem.build());
        final Bundle historyBundle = new Bundle();
        historyBundle.putInt("TASK_DETAILS_TAB_KEY", 2);
        final DrawerItem.Builder historyItem = new DrawerItem.Builder(this);
        historyItem.setTitle(R.string.history);
        historyItem.setSubtitle(R.string.history);
        historyItem.setTargetActivity(TaskDetailsActivity.class);
        historyItem.tag = "PLOT_HISTORY_DRAWER_TAG";
        historyItem.setArguments(historyBundle);
        drawer.addItem(historyItem.build());
        // The add-call entry exists only while the CCALLOWADDCALL flag is set. It passes a call
        // source of 1 to the add-call activity.
        if(application.isAddCallAllowed()) {
            final Bundle addCallBundle = new Bundle();
            addCallBundle.putInt("CALL_SOURCE_KEY", 1);
            final DrawerItem.Builder addCallItem = new DrawerItem.Builder(this);
            addCallItem.setTitle(R.string.add_call);
            addCallItem.setSubtitle(R.string.add_call);
            addCallItem.setTargetActivity(AddCallActivity.class);
            addCallItem.setArguments(addCallBundle);
            drawer.addItem(addCallItem.build());
        }
        final TextView tvFooter = (TextView) MobileFormsUtils.requireActivityView(this, R.id.mcm_drawer_footer);
        tvFooter.setText("2.12.2");
    }

    @Override
    public void onBackPressed() {
        // currentFragmentTag names the fragment currently shown, so only an issue fragment gets
        // the chance to handle back itself.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
        if(fragment instanceof IssueFragmentBase) {
            ((IssueFragmentBase) fragment).onBackRequested();
        } else {
            navigateTo(MainActivity.class, true);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final ActionBarDrawerToggle drawerToggle = drawer.drawerToggle;
        // The drawer toggle has to be told about configuration changes for its indicator to stay
        // in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawer = new DrawerController(this, true);
        // The drawer is set up before addDrawerItems runs, and its selection is only restored
        // later in onPostCreate.
        drawer.setup(savedInstanceState);
        addDrawerItems();
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("CURRENT_TAB_KEY");
        } else {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                currentTab = extras.getInt("CURRENT_TAB_KEY");
            }
        }
        // Keeps a tag restored by the superclass and falls back to the summary fragment otherwise.
        if (currentFragmentTag == null) {
            currentFragmentTag = "TaskActionsSummaryFragment";
        }
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Restoring the drawer state waits until after super.onPostCreate and after the items were
        // added in onCreate.
        drawer.restoreState(savedInstanceState);
        final Visit currentVisit = application.getCurrentVisit();
        // Dereferences the current visit without a check, so the application must hold a visit
        // while this activity is shown.
        showMessage(currentVisit.mReference);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putInt("CURRENT_TAB_KEY", currentTab);
        drawer.saveState(outState);
    }

    @Override
    public Response saveToComm(Object... params) {
        // The parameters are expected as the command followed by a long visit id. Any command
        // other than 39030 yields null.
        final int command = (int) params[0];
        final long visitId;
        VisitDatabase visitDb = VisitDatabase.getInstance();

        switch (command) {
            case 39030:
                visitId = (long) params[1];
                return new Response(visitDb.completeVisit(visitId));
            default:
                return null;
        }
    }

    @Override
    public void submitToComm(Object... params) {
        // Both commands need at least the command and the visit id, so a null or empty array is
        // rejected before any cast.
        if (params == null || params.length < 1) {
            throw new IllegalArgumentException("Incorrect parameters");
        }

        final int command = (int) params[0];
        final long visitId;
        switch (command) {
            // send the task with its inspection issues
            case 39029:
                visitId = (long) params[1];
                // Expects the location as the third parameter, in the order that handleAction
                // submits it.
                Location lastLocation = (Location) params[2];
                final VisitDatabase database = presenter.cacheHelper;
                CustomerCareTask visitTask = null;
                Cursor cursor = null;
                try {
                    cursor = database.queryCustomerCareTasksByVisit(visitId);
                    // Only the first row is used. When no row exists, visitTask stays null and is
                    // passed to submitTask in that state.
                    if (cursor.moveToFirst()) {
                        visitTask = new CustomerCareTask(cursor);
                        visitTask.taskInspectionIssues = database.getTaskInspectionIssuesForVisit(visitId);
                    }
                } finally {
                    // Runs even when building the task or loading its issues throws, so the cursor
                    // is released on every path.
                    database.closeCursor(cursor);
                }
                presenter.submitTask(visitTask, lastLocation);
                break;

            // send the questionnaires of the visit and its signatures
            case 39031:
                visitId = (long) params[1];
                VisitDatabase visitDatabase = VisitDatabase.getOrCreateInstance(this);
                CustomerCareTask task = visitDatabase.getCustomerCareTaskByVisit(visitId);
                QuestionnaireSubmitter submitter =
                        new QuestionnaireSubmitter(application);
                QuestionnaireInstanceDao dao =
                        new QuestionnaireInstanceDao(visitDatabase.getDatabase());

                QuestionnaireInstance visitInstance =
                        dao.findInstance("Visits", String.valueOf(visitId));
                InstanceKeys keys;
                // The HS/INQUTASK flag chooses the keys: when set, they are "TASK" with the task
                // reference, otherwise "COMPLAIN" with the call reference. The visit questionnaire
                // and all signature questionnaires below share these keys.
                if (application.getConfigBoolean("HS/INQUTASK", null)) {
                    keys = new InstanceKeys(
                            "TASK", task.taskReference, "", "");
                }
                else {
                    keys = new InstanceKeys(
                            "COMPLAIN", task.callReference, "", "");
                }
                // A visit that has no questionnaire instance is skipped, and the signatures are
                // still processed.
                if (visitInstance != null) {
                    submitter.submit(keys, visitInstance);
                }

                List<Signature> signatures = visitDatabase.getSignatures(visitId);
                // Each signature's questionnaire is looked up by its id. A complete one is
                // submitted, an incomplete one is deleted, and a signature with no instance is
                // left alone.
                for (Signature s : signatures) {
                    QuestionnaireInstance instance = dao.findInstance(
                            "Signature",
                            String.valueOf(s.mId)
                    );
                    if(instance != null) {
                        if (instance.complete) {
                            submitter.submit(keys, instance);
                        }
                        else {
                            dao.deleteInstance(instance);
                        }
                    }
                }
        }
    }

    @Override
    public Response fetchFromComm(Object... params) {
        // This activity fetches nothing, so every call yields null.
        return null;
    }
}
