/*
 * Inspection issue list that turns task mode off and supplies the inspection list layout, leaving
 * all other behaviour to TaskIssuesFragment.
 */
package app.inspection.actions;

import com.belroren.mcare.R;

import app.issue.ui.TaskIssuesFragment;

public final class IssueListFragment extends TaskIssuesFragment {
    @Override
    public boolean isTaskMode() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.inspection_issue_list_fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
