/*
 * Checks whether the current visit's customer-care task can be completed, and lets the user jump
 * from each validation message to the place that needs fixing. CompleteLoader runs on a background
 * thread. It reads config limits and the visit's task issues from VisitDatabase, turns them into
 * ValidationResult messages and wraps them in CompleteData; it returns null when the visit has no
 * task. Tapping a message in onItemClick either switches tab directly or sends action 1 or 6
 * through the host's executeTask. For those actions, saveToComm does the database lookup and
 * handleAction applies the Response: it opens the issue screen or moves the parent
 * TaskTabsFragment to a tab and list row. The submit button starts a separate host task for the
 * current visit.
 */
package app.task.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import app.sync.VisitDatabase;
import app.issue.ui.ActionCompleteFragment;
import app.inspection.util.InspectionUtils;
import app.comm.session.ContentLoader;
import app.comm.session.Response;
import app.model.ValidationResult;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import com.belroren.mcare.activity.taskactions.TaskIssueActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcommons.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class TaskCompleteFragment extends ActionCompleteFragment {

    /**
     * Background loader that builds the completion checklist. Its taskId feeds the photo,
     * sub-location and sub-category lookups, while the task and its issues are found through the
     * application's current visit id.
     */
    public static class CompleteLoader extends ContentLoader {

        public int taskId;

        public CompleteLoader(int taskId, Context context, Uri uri) {
            super(context, uri);
            this.taskId = taskId;
        }

        @Override
        public Object loadInBackground() {
            ValidationResult resultMsg = new ValidationResult();
            VisitDatabase database = VisitDatabase.getOrCreateInstance(getContext());
            McareApplication application = (McareApplication) getContext().getApplicationContext();
            CompleteData completeData = null;
            // Config flags and limits are read inside loadInBackground, so every reload picks up
            // the current config values.
            boolean isPhotoMandatory = application.getConfigBoolean("CCPHOTOMANDATORY", null);
            int minPhotos = MobileFormsUtils.parseIntOrZero(application.getConfigString("CCPHOTOMINNUMBER", null));
            // If the parse yields 0 for the maximum, any issue with one or more photos fails the
            // maximum check further down; a minimum of 0 never triggers the minimum check.
            int maxPhotos = MobileFormsUtils.parseIntOrZero(application.getConfigString("CCPHOTOMAXNUMBER", null));
            boolean completeIssueEnabled = application.getConfigBoolean("CCCOMPLETENEWISSUE", null);
            long visitId = application.getCurrentVisitId();
            CustomerCareTask task = database.getCustomerCareTaskByVisit(visitId);
            // With no task for the visit nothing is validated, and the loader returns null.
            if (task != null) {
                String visitNotes = task.visit.mNotes;
                ValidationResult taskResult = new ValidationResult();
                if (visitNotes == null || visitNotes.isEmpty()) {
                    // Source Task with id 1: when onItemClick gets a Task message with empty text,
                    // it uses the id as a tab index, and index 1 in TaskTabsFragment is the notes
                    // tab.
                    taskResult.addWarning("Task", 1L, R.string.notes_empty_message);
                }
                resultMsg.merge(taskResult);

                ArrayList<TaskInspectionIssue> allIssues = (ArrayList<TaskInspectionIssue>) database.getTaskInspectionIssuesForVisit(visitId);
                // Issues without a reference get their sub-location and sub-category requirement
                // flags from the database for this taskId; issues with a reference keep the flag
                // values they were loaded with.
                for (Issue issue : allIssues) {
                    List<Photo> photos = database.loadPhotos(taskId, issue.mUuid, 3);
                    if (!issue.hasReference()) {
                        issue.mSubLocationRequired = database.hasSubLocation(taskId, issue.mLocation);
                        issue.mSubCategotyRequired = database.hasSubCategory(taskId, issue.mCategory);
                    }
                    issue.mPhotos.addAll(photos);
                }

                ValidationResult issueResult = new ValidationResult();

                // An empty issue list is an error with Task id 0, which onItemClick can use as a
                // tab index: tab 0 is the issues tab.
                if (allIssues.size() == 0) {
                    issueResult.addErrorFor("Task", 0L, R.string.issues_should_be_added);
                }

                for (TaskInspectionIssue issue : allIssues) {
                    // A missing required sub-location is only a warning, while a missing required
                    // sub-category is an error. Both use source TaskIssue with the issue id, so
                    // tapping either opens that issue through action 1.
                    if (issue.mSubLocationRequired && (issue.mSubLocation == null || issue.mSubLocation.isEmpty())) {
                        issueResult.addWarningWithArgs("TaskIssue", issue.mId, R.string.sub_location_is_not_set, issue.getDescription());
                    }
                    if (issue.mSubCategotyRequired && (issue.mSubcategory == null || issue.mSubcategory.isEmpty())) {
                        issueResult.addErrorWithArgs("TaskIssue", issue.mId, R.string.sub_category_is_not_set, issue.getDescription());
                    }
                    Boolean isIssueIncomplete = issue.mIssueIncomplete;
                    // For a special issue type with CCCOMPLETENEWISSUE off, an explicit false
                    // status is an error; for any issue, a null status is an error. Example:
                    // special type, flag off, status true gives no message; the same issue with
                    // status null fails the first test and is reported as not set.
                    if (issue.isSpecialIssueType() && !completeIssueEnabled && isIssueIncomplete != null && !isIssueIncomplete) {
                        issueResult.addErrorWithArgs("Task", 0L, R.string.issue_completion_status_not_incomplete, issue.getDescription());
                    } else if (isIssueIncomplete == null) {
                        // The issue id is given as text here. saveToComm's action 6 parses a Task
                        // message's text as an issue id, so a message with text leads to a list
                        // row rather than a plain tab switch.
                        issueResult.addErrorWithDetail("Task", 0L, R.string.issue_completion_status_not_set, String.valueOf(issue.mId), issue.getDescription());
                    }
                    // The photo limits use the stored mPhotosCount, not the size of the photo list
                    // loaded above. Example: mandatory on, min 2, max 5: one photo gives the
                    // minimum error and six give the maximum error. The maximum check applies even
                    // when photos are not mandatory.
                    int photosCount = issue.mPhotosCount;
                    if (isPhotoMandatory && photosCount < minPhotos) {
                        issueResult.addErrorWithArgs("TaskIssue", issue.mId, R.string.photos_should_be_added_to_mcare_issue, String.valueOf(minPhotos), issue.getDescription());
                    }
                    if (photosCount > maxPhotos) {
                        issueResult.addErrorWithArgs("TaskIssue", issue.mId, R.string.max_photos_exceeded_for_mcare_issue, String.valueOf(maxPhotos), issue.getDescription());
                    }

                    // At most one untagged-photo error is added per issue, however many of its
                    // photos lack a tag.
                    for (Photo photo : issue.getPhotos()) {
                        if (photo.hasNoTag()) {
                            issueResult.addErrorWithArgs("TaskIssue", issue.mId, R.string.photo_tag_is_not_set_for_issue, issue.getDescription());
                            break;
                        }
                    }
                }

                resultMsg.merge(issueResult);

                // The date shown on the complete tab is the visit's start date, formatted for
                // display.
                String completeDate = InspectionUtils.formatDisplayDate(database.getVisitStartDate(visitId));
                completeData = new CompleteData(resultMsg, completeDate);
            }
            return completeData;
        }
    }


    /**
     * Result of action 6: tabIndex is the tab to show, taken from the message's sourceId, and
     * position is the issue's zero-based row in the task issue query.
     */
    public class IssuePosition {
        public final long tabIndex;
        public final int position;

        public IssuePosition(long tabIndex, int position) {
            this.tabIndex = tabIndex;
            this.position = position;
        }
    }

    @Override
    public TaskActionsActivity getHostActivity() {
        return ((TaskActionsActivity) getActivity());
    }

    // Action 1 loads the issue to open; action 6 finds the issue's position in the task issue list.
    @Override
    public Response saveToComm(Object... args) {
        VisitDatabase database = VisitDatabase.getOrCreateInstance(getContext());
        try {
            // args[0] holds the action code. A wrong argument type throws ClassCastException,
            // which is caught; that case, like any unknown code, falls through to the base
            // saveToComm, called with no arguments.
            int taskId = (Integer) args[0];
            if (taskId == 1) {
                long issueId = (Long) args[1];
                TaskInspectionIssue issue = database.getTaskInspectionIssueById(issueId);
                if (issue != null) {
                    return new Response(issue);
                }
                // A missing issue yields null instead of a Response.
                return null;
            } else if (taskId == 6) {
                ValidationResult.ValidationMessage message = (ValidationResult.ValidationMessage) args[1];
                long visitId = (Long) args[2];
                long issueId = Long.parseLong(message.message);
                int i = -1;
                Cursor cursor = null;
                try {
                    // handleAction passes the cursor position found here to app.setPosition, so
                    // this query's filter and sort order decide which list row ends up selected.
                    String selection = "  (  Issues.issue_type = 2 OR Issues.issue_type = 5 )  AND Issues.parent_id = ? AND  (Issues.his_status IS NULL OR Issues.his_closed =  0 ) ";
                    String[] selectionArgs = {String.valueOf(visitId)};
                    String orderBy = "Issues.his_raised DESC ";
                    cursor = database.queryTaskIssues(selection, selectionArgs, orderBy);
                    // Every row is scanned without stopping, so if the id appeared more than once,
                    // the last matching position would win.
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(0) == issueId) {
                            i = cursor.getPosition();
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even when the query or the scan
                    // throws.
                    database.closeCursor(cursor);
                }
                long taskDetailsFragmentId = message.sourceId;
                // If the query filters the issue out, i stays -1 and null is returned.
                if (i != -1) {
                    return new Response(new IssuePosition(taskDetailsFragmentId, i));
                }
                return null;
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }

        return super.saveToComm();
    }

    @Override
    public boolean handleAction(int category, int taskId, Object data) {
        // Only category -2 is handled. Actions 1 and 6 return true even when data has another type
        // or is null; everything else returns false.
        if (category == -2) {
            if (taskId == 1) {
                if (data instanceof Issue) {
                    Issue issue = (Issue) data;
                    // The issue becomes the application's current issue before TaskIssueActivity
                    // is started.
                    app.setCurrentIssue(issue);
                    Intent intent = new Intent(host, TaskIssueActivity.class);
                    host.startActivity(intent);
                }
                return true;
            } else if (taskId == 6) {
                if (data instanceof IssuePosition) {
                    IssuePosition position = (IssuePosition) data;
                    // Stores the list row on the application and the tab on the activity, then has
                    // the parent switch pages from currentTab. The parent must be a
                    // TaskTabsFragment, or the cast throws.
                    app.setPosition(position.position);
                    getHostActivity().currentTab = (int) position.tabIndex;
                    ((TaskTabsFragment) getParentFragment()).restoreTab();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Nothing happens while the host reports an active session, so submit only starts its task
        // when no session is running.
        if (getHostActivity().isSessionActive())
            return;

        if (v.getId() == R.id.submit_button) {
            TaskActionsActivity activity = getHostActivity();
            activity.executeTask(activity, 39030, app.getCurrentVisitId());
        }
    }

    @Override
    public androidx.loader.content.Loader<CompleteData> onCreateLoader(int id, Bundle args) {
        // The value from app.getKco() becomes the loader's taskId.
        return new CompleteLoader(app.getKco(), getActivity(), COMPLETE_ACTION_URI);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        ValidationResult.ValidationMessage message = (ValidationResult.ValidationMessage) adapter.getItem(position);
        // Messages with any other source are ignored. A TaskIssue message runs action 1 with
        // sourceId as the issue id; a Task message either switches tab or runs action 6.
        switch (message.source) {
            case "TaskIssue":
                Object[] objectsT = new Object[2];
                objectsT[0] = 1;
                objectsT[1] = message.sourceId;
                if (host != null) {
                    host.executeTask(this, objectsT);
                } else {
                    logNotAttached("saveData");
                }
                break;
            case "Task":
                // Empty text means sourceId is a tab index. Example: the empty-issue-list error
                // has id 0 and switches to the issues tab.
                if (TextUtils.isEmpty(message.message)) {
                    getHostActivity().currentTab = (int) message.sourceId;
                    ((TaskTabsFragment) getParentFragment()).restoreTab();
                } else {
                    Object[] objects = new Object[3];
                    objects[0] = 6;
                    objects[1] = message;
                    objects[2] = app.getCurrentVisitId();
                    if (host != null) {
                        host.executeTask(this, objects);
                    } else {
                        logNotAttached("saveData");
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_complete_fragment, container, false);
        // The inherited loaderId is set before bindViews runs.
        loaderId = 2;
        bindViews(view);
        return view;
    }
}
