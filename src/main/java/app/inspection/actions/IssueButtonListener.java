/*
 * Click handler for the issue tab's add button: it clears the current issue on the application, so
 * no earlier issue stays selected, then opens the issue screen.
 */
package app.inspection.actions;

import android.view.View;

import app.ui.BaseActivity;

import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.inspection.InspectionIssueActivity;

public class IssueButtonListener implements View.OnClickListener {

    /**
     * The fragment supplies both the host activity and the context used for navigation.
     */
    public final InspectionActionsFragment fragment;

    public IssueButtonListener(InspectionActionsFragment fragment) {
        this.fragment = fragment;
    }

    // this is for create-issue screen
    @Override
    public void onClick(View v) {
        ((InspectionActionsActivity) fragment.host).application.setCurrentIssue(null);
        ((BaseActivity) fragment.getContext()).navigateTo(InspectionIssueActivity.class, false);
    }

}
