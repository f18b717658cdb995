package app.task.fragments;

import app.issue.ui.TaskIssuesFragment;

import com.belroren.mcare.R;

/** Issue list using the task issue list layout */
public class TaskIssueListFragment extends TaskIssuesFragment {

    /**
     * This list uses the task layout and always runs in task mode.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.task_issue_list_fragment;
    }

    @Override
    public boolean isTaskMode() {
        return true;
    }
}
