/*
 * Click handler for the signature tab's add button: it clears the stored signature on the
 * application, then asks the fragment's host to open the summary-and-sign screen.
 */
package app.inspection.actions;

import android.view.View;


import com.belroren.mcare.activity.SummaryAndSignActivity;
import com.belroren.mcare.inspection.InspectionActionsActivity;

public class SummaryButtonListener implements View.OnClickListener {

    /**
     * Kept so that a click can reach the host activity later.
     */
    public final InspectionActionsFragment fragment;
    public SummaryButtonListener(InspectionActionsFragment fragment) {
        this.fragment = fragment;
    }

    // this is for summary-and-sign screen
    @Override
    public void onClick(View v) {
        ((InspectionActionsActivity) fragment.host).application.setSignature(null);
        InspectionActionsFragment.getActivityOf(fragment).navigateTo(SummaryAndSignActivity.class, false);
    }

}
