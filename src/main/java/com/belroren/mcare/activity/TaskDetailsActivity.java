/*
 * Shows the current visit's task by swapping fragments keyed by tag strings: summary tabs,
 * on-route, no-access and a health-and-safety questionnaire. onCreate shows the summary on a fresh
 * start or restores the saved title and subtitle. onReady moves to the task-actions screen for
 * visits past processing status 1, and otherwise shows the on-site fragment. submitToComm submits
 * a task for action 1. For action 2 it submits a reloaded task with status 8 and a reason,
 * followed by its questionnaire.
 */
package com.belroren.mcare.activity;

import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ActionListener;
import app.ui.VisitLoaderActivity;
import app.issue.ui.IssueFragmentBase;
import app.issue.ui.OnSiteFragment;
import app.task.fragments.HealthSafetyFragment;
import app.task.fragments.NoAccessTaskFragment;
import app.task.fragments.TabsFragment;
import app.comm.session.Response;
import questionnaire.model.InstanceKeys;
import questionnaire.model.QuestionnaireInstance;
import questionnaire.db.QuestionnaireSubmitter;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Visit;

public class TaskDetailsActivity extends VisitLoaderActivity implements ActionListener {

    /**
     * Captured in onCreate; onReady reads the current visit again from the application instead of
     * using this field.
     */
    public Visit visit;

    /**
     * Both are saved under TITLE_ARG and SUBTITLE_ARG in onSaveInstanceState and read back in
     * onCreate.
     */
    public String title;
    public String subtitle;

    @Override
    public void onReady() {
        Visit visit = application.getCurrentVisit();
        // A status above 1, such as 2 or 8, leaves for TaskActionsActivity; 0 or 1 shows the
        // on-site fragment.
        if (visit.mProcessingStatus > 1) {
            navigateTo(TaskActionsActivity.class, true);
        } else {
            onMessage("OnSiteFragment");
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
        // Back is ignored unless the current fragment is an IssueFragmentBase, so this method
        // never closes the activity on its own.
        if (!(fragment instanceof IssueFragmentBase)) return;
        ((IssueFragmentBase) fragment).onBackRequested();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.setPosition(-1);
        visit = application.getCurrentVisit();
        // On a fresh start, onMessage sets the title and the subtitle comes from the visit
        // reference; on restore, the title is reapplied directly because onMessage is not called.
        if (savedInstanceState == null) {
            onMessage("TaskDetailsSummaryFragment");
            subtitle = visit.mReference;
        } else {
            title = savedInstanceState.getString("TITLE_ARG");
            subtitle = savedInstanceState.getString("SUBTITLE_ARG");
            setTitle(title);
        }
        setActionBarTitle(subtitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TITLE_ARG", title);
        outState.putString("SUBTITLE_ARG", subtitle);
    }

    @Override
    public void submitToComm(Object... args) {
        // args[0] is the action; action 1 expects a task and a location, and action 2 expects a
        // Long task id, a reason, a questionnaire instance and a location.
        int action = (int) args[0];
        switch (action) {
            case 1:
                CustomerCareTask task = (CustomerCareTask) args[1];
                Location location = (Location) args[2];
                presenter.submitTask(task, location);
                break;
            case 2:
                long taskId = (long) args[1];
                String reason = (String) args[2];
                QuestionnaireInstance instance = (QuestionnaireInstance) args[3];
                location = (Location) args[4];
                // The task is reloaded by id, and its status and reason are set before submitTask
                // so the submitted task carries them; the questionnaire is submitted afterwards.
                task = presenter.cacheHelper
                        .getCustomerCareTaskByVisit(taskId);
                task.visit.mProcessingStatus = 8;
                task.reason = reason;
                presenter.submitTask(task, location);
                QuestionnaireSubmitter submitter = new QuestionnaireSubmitter((McareApplication) application);
                InstanceKeys keys;
                // The HS/INQUTASK flag chooses the questionnaire keys: "TASK" with the task
                // reference, or else "COMPLAIN" with the call reference.
                if (application.getConfigBoolean("HS/INQUTASK", null)) {
                    keys = new InstanceKeys("TASK",
                            task.taskReference, "", "");
                } else {
                    keys = new InstanceKeys("COMPLAIN",
                            task.callReference, "", "");
                }
                submitter.submit(keys, instance);
                break;
        }
    }

    @Override
    public void onMessage(String action) {
        // Each known tag maps to cases 0–3; a fragment already registered under the tag is reused
        // and only created when absent.
        int which = -1;
        Fragment fragment;
        FragmentManager manager = getSupportFragmentManager();
        fragment = manager.findFragmentByTag(action);
        switch (action) {
            case "TaskDetailsSummaryFragment":
                which = 0;
                break;
            case "OnSiteFragment":
                which = 1;
                break;
            case "TaskNoAccessFragment":
                which = 2;
                break;
            case "TaskHSSurveyFragment":
                which = 3;
                break;
        }
        switch (which) {
            case 0:
                title = getString(R.string.details);
                if (fragment == null) {
                    // The tab index comes from the TASK_DETAILS_TAB_KEY extra, defaulting to 0,
                    // and is passed to the tabs fragment as TASK_TAB_ARG.
                    int tab = getIntent().getIntExtra("TASK_DETAILS_TAB_KEY", 0);
                    fragment = new TabsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("TASK_TAB_ARG", tab);
                    fragment.setArguments(bundle);
                }
                break;
            case 1:
                title = getString(R.string.on_route_to_site_title);
                if (fragment == null) {
                    fragment = new OnSiteFragment();
                }
                break;
            case 2:
                title = getString(R.string.no_access);
                if (fragment == null) {
                    fragment = new NoAccessTaskFragment();
                }
                break;
            case 3:
                title = getString(R.string.health_and_safety_questionnaire);
                if (fragment == null) {
                    fragment = new HealthSafetyFragment();

                    McareApplication app = (McareApplication) application;

                    // The instance is keyed by company code, the survey code found for "CCQHS" and
                    // the visit's development number, "Visits", and the current visit id as a
                    // string.
                    QuestionnaireInstance instance = new QuestionnaireInstance(app.getKco(),
                            app.findSurveyCode("CCQHS", app.getCurrentVisit().mDevelopmentNumber),
                            "Visits", String.valueOf(app.getCurrentVisitId()));
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("QUESTIONNAIRE_INSTANCE_ARG", instance);
                    fragment.setArguments(bundle);
                }
                break;
            default:
        }
        setTitle(title);
        FragmentTransaction transaction = manager.beginTransaction();
        // The action string doubles as the fragment tag, so later lookups here and in
        // onBackPressed find the same fragment through currentFragmentTag.
        transaction
                .replace(android.R.id.content, fragment, action)
            .commit();
        currentFragmentTag = action;
    }

    @Override
    public Response fetchFromComm(Object... args) {
        return null;
    }
}
