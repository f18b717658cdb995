/*
 * Card view for one past inspection in a history list: the constructor inflates the card layout
 * into itself and caches its five text fields, and setHistory copies an InspectionHistory's
 * reference, inspector, issue counts and formatted date into them.
 */
package com.belroren.mcare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.InspectionUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.model.InspectionHistory;

public class InspectionHistoryListItemView extends FrameLayout {

    public final TextView dateText;
    public final TextView referenceText;
    public final TextView inspectorText;
    public final TextView openIssuesText;
    public final TextView closedText;

    public InspectionHistoryListItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.inspection_history_card, this, true);

        dateText = (TextView) MobileFormsUtils.requireView(this, R.id.history_item_date);
        referenceText = (TextView) MobileFormsUtils.requireView(this, R.id.reference);
        inspectorText = (TextView) MobileFormsUtils.requireView(this, R.id.inspector);
        openIssuesText = (TextView) MobileFormsUtils.requireView(this, R.id.open_issues);
        closedText = (TextView) MobileFormsUtils.requireView(this, R.id.closed);
    }

    public void setHistory(InspectionHistory history) {
        // The model is stored as the view's tag so click handlers can get the bound history back
        // without a separate lookup.
        setTag(history);
        referenceText.setText(history.mInspectionReference);
        inspectorText.setText(history.mInspector);
        // Counts are turned into strings first because TextView.setText(int) would treat the
        // number as a string resource id, e.g. a count of 3 would be looked up as resource 3.
        openIssuesText.setText(String.valueOf(history.mAllIssues));
        closedText.setText(String.valueOf(history.mClosedIssues));
        dateText.setText(InspectionUtils.formatDateMillis(history.mInspectionDateMillisec));
    }
}
