/*
 * Card for one visit in the visit list. setVisit stores the Visit as the tag and turns its
 * processing status into a status label and a highlight, and its visit type into an icon and a
 * second-line label. It also fills the development, reference, address, house type, date, plot and
 * optional inspection type. Checked state is shown only through alpha, which isChecked reads back.
 */
package com.belroren.mcare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.InspectionUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.widget.BaseCardView;

public class VisitListItemView extends FrameLayout implements Checkable {

    public final BaseCardView card;

    public final TextView plotNumber;
    public final TextView developmentName;
    public final TextView secondLine;
    public final TextView secondLineLabel;
    public final TextView thirdLine;
    public final TextView fourthLine;
    public final TextView inspectionTypeLine;
    public final TextView plotLine;

    public final TextView visitDate;
    public final View inspectionTypeContainer;

    /**
     * Inflates the visit card into this view and caches every field setVisit writes, so each
     * rebind does no further view lookups.
     */
    public VisitListItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.visit_card, this, true);

        card = (BaseCardView) MobileFormsUtils.requireView(this, R.id.visit_card);
        plotNumber = (TextView) MobileFormsUtils.requireView(this, R.id.visit_list_plot_number);
        developmentName = (TextView) MobileFormsUtils.requireView(this, R.id.visit_list_dev_name);
        secondLineLabel = (TextView) MobileFormsUtils.requireView(this, R.id.visit_list_second_line_label);
        secondLine = (TextView) MobileFormsUtils.requireView(this, R.id.visit_list_second_line);
        thirdLine = (TextView) MobileFormsUtils.requireView(this, R.id.visit_list_third_line);
        fourthLine = (TextView) MobileFormsUtils.requireView(this, R.id.visit_list_fourth_line);
        visitDate = (TextView) MobileFormsUtils.requireView(this, R.id.visit_list_visit_date);
        inspectionTypeLine = (TextView) MobileFormsUtils.requireView(this, R.id.visit_inspection_type_line);
        inspectionTypeContainer = MobileFormsUtils.requireView(this, R.id.inspection_type_container);
        plotLine = (TextView) MobileFormsUtils.requireView(this, R.id.visit_plot_line);

    }

    @Override
    public boolean isChecked() {
        // The exact comparison works because setChecked writes only 1.0 or 0.4.
        return getAlpha() == 1;
    }

    @Override
    public void setChecked(boolean checked) {
        // Selection tracks checked; unchecked cards are dimmed to 40% opacity.
        setSelected(checked);
        if (checked) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.4f);
        }
    }

    @Override
    public void toggle() {

    }

    public void setVisit(Visit visit) {
        setTag(visit);
        // Starts as "new" and stays so for any status outside the cases below, e.g. 1 or 8.
        int statusLabelResId = R.string.visit_status_value_new;
        switch (visit.mProcessingStatus) {
            // Statuses 2 to 5 read as started, 6 and 9 as completed, and 7 as aborted.
            case 2:
            case 3:
            case 4:
            case 5:
                statusLabelResId = R.string.visit_status_value_started;
                break;
            case 6:
            case 9:
                statusLabelResId = R.string.visit_status_value_completed;
                break;
            case 7:
                statusLabelResId = R.string.visit_status_value_aborted;
                break;
        }
        card.setStatusLabel(statusLabelResId);
        plotNumber.setText(visit.mDevelopmentNumber);
        developmentName.setText(visit.mDevelopmentName);

        // Visit type one gets the check-square icon and the inspection label; every other type
        // gets the clock icon and the customer care task label.
        if (visit.isVisitTypeOne()) {
            card.setStatusIcon(R.drawable.ic_awesome_check_square_o);
            secondLineLabel.setText(R.string.visit_list_inspection_label);
        } else {
            card.setStatusIcon(R.drawable.ic_awesome_clock_o);
            secondLineLabel.setText(R.string.visit_list_customer_care_task_label);
        }

        secondLine.setText(visit.mReference);

        thirdLine.setText(visit.getFullAddress());
        fourthLine.setText(visit.mHouseType);

        visitDate.setText(InspectionUtils.formatDisplayDate(visit.mDateMilliseconds));

        String plotCode = visit.mPlotCode;
        // A null plot code shows as an empty line.
        plotLine.setText(plotCode == null ? "" : plotCode);

        // The inspection-type row is hidden unless the description is non-null and non-empty.
        if (visit.mInspectionDesc != null && visit.mInspectionDesc.length() > 0) {
            inspectionTypeContainer.setVisibility(View.VISIBLE);
            inspectionTypeLine.setText(visit.mInspectionDesc);
        } else {
            inspectionTypeContainer.setVisibility(View.GONE);
        }

        // Started visits are highlighted
        boolean highlight = visit.mProcessingStatus >= 2
                && visit.mProcessingStatus <= 5;
        // Activation uses the same 2 to 5 range as the started label, e.g. status 6 is labelled
        // completed and is not activated.
        setActivated(highlight);
    }
}
