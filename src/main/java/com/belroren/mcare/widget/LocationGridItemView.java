/*
 * Grid card for one inspection location, with a not-applicable switch. setLocation stores a
 * Location as the view's tag and sets the switch state, counts and status colour, detaching the
 * switch listener while it does so. The card is its own listener and reattaches only when the
 * switch is enabled. On a user toggle, onCheckedChanged either asks the locations fragment to
 * confirm removing existing issues or sends an update task through the fragment's host activity. A
 * location id of -2 is handled as the general-notes entry throughout.
 */
package com.belroren.mcare.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;
import app.ui.BaseActivity;
import app.inspection.actions.InspectionLocationsFragment;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Location;
import com.belroren.mcommons.widget.BaseCardView;

public class LocationGridItemView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public BaseCardView card;
    public View checkBoxArea;
    public TextView description;
    public CompoundButton naSwitch;
    public TextView naSwitchLabel;
    public TextView entriesAmount;
    public TextView itemsAmount;

    /**
     * Set through setOnChangeStatusListener; onCheckedChanged casts it back to
     * InspectionLocationsFragment, so it has to hold one before any toggle arrives.
     */
    public StatusChangeListener changeStatusListener;

    public LocationGridItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.location_card, this, true);

        card = (BaseCardView) MobileFormsUtils.requireView(this, R.id.location_card);

        checkBoxArea = MobileFormsUtils.requireView(this, R.id.check_box_area);
        description = (TextView) MobileFormsUtils.requireView(card, R.id.description);
        naSwitch = (CompoundButton) MobileFormsUtils.requireView(card, R.id.naSwitch);
        // Posted so it runs after layout, when the area has a real width and height; the hit
        // rectangle covers the whole area in its own coordinates, so a touch anywhere in it is
        // forwarded to the switch.
        checkBoxArea.post(new Runnable() {
            @Override
            public void run() {
                Rect checkBoxAreaHitRect = new Rect();
                checkBoxAreaHitRect.left = 0;
                checkBoxAreaHitRect.top = 0;
                checkBoxAreaHitRect.right = checkBoxArea.getWidth();
                checkBoxAreaHitRect.bottom = checkBoxArea.getHeight();
                TouchDelegate checkBoxAreaTouchDelegate = new TouchDelegate(checkBoxAreaHitRect, naSwitch);
                checkBoxArea.setTouchDelegate(checkBoxAreaTouchDelegate);
            }
        });
        naSwitchLabel = (TextView) MobileFormsUtils.requireView(card, R.id.naSwitchLabel);
        entriesAmount = (TextView) MobileFormsUtils.requireView(card, R.id.entries_amount);
        itemsAmount = (TextView) MobileFormsUtils.requireView(card, R.id.itemsAmount);
    }

    private void setApplicableCheckboxAccordingToStatus(boolean applicable) {
        naSwitch.setChecked(applicable);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setApplicableCheckboxAccordingToStatus(isChecked);
        Object viewData = getTag();
        if (viewData != null && viewData instanceof Location) {
            Location location = (Location) viewData;
            // The general-notes entry uses amount -1 and code "-2", so it never takes the
            // confirmation path and always sends its update directly.
            boolean isGeneralNotes = location.id == -2L;
            int amountToUse = isGeneralNotes ? -1 : location.issuesAmount;
            String locationCodeToUse = isGeneralNotes ? String.valueOf(-2) : location.code;
            InspectionLocationsFragment fragment = (InspectionLocationsFragment) changeStatusListener;
            fragment.app.setPosition(-1);
            // When issues exist, the code is stored on the fragment and no update is sent here.
            if (amountToUse > 0) {
                // Existing issues in the location must be confirmed for removal first
                fragment.pendingLocationCode = locationCodeToUse;
                fragment.showDialog(-7, 0,
                        fragment.getActivity().getString(R.string.remove_issues_in_location_confirm_message),
                        Boolean.FALSE, Boolean.TRUE);
            } else {
                // A checked switch sends "NA" and an unchecked one sends an empty string.
                InspectionLocationsFragment.UpdateLocationIssuesTask request =
                        new InspectionLocationsFragment.UpdateLocationIssuesTask(fragment.app.getKco(),
                                fragment.visitId, locationCodeToUse, isChecked ? "NA" : "");
                BaseActivity serviceConnector = fragment.host;
                // With no host attached the request is not sent; the fragment only logs it.
                if (serviceConnector != null) {
                    serviceConnector.sendMessage(request);
                } else {
                    fragment.logNotAttached("saveData");
                }
            }
        }
    }

    public void setLocation(Location location) {
        setTag(location);

        description.setText(location.description);

        boolean notApplicable;
        boolean enabled;
        // Detached first so the programmatic setChecked below does not fire onCheckedChanged and
        // send an update for a plain rebind.
        naSwitch.setOnCheckedChangeListener(null);

        // General notes: with any readings the switch is locked off; otherwise it can be changed
        // and is checked when status is 2.
        if (location.id == -2L) {
            if (location.issuesAmount > 0) {
                notApplicable = false;
                enabled = false;
            } else {
                notApplicable = location.satus == 2;
                enabled = true;
            }
        } else {
            // Other locations are checked only at status 2 and locked once status reaches 3 or
            // more, e.g. status 4 gives an unchecked, disabled switch.
            notApplicable = location.satus < 3 && location.satus == 2;
            enabled = !(location.satus >= 3);
        }

        naSwitch.setEnabled(enabled);
        naSwitch.setChecked(notApplicable);
        naSwitchLabel.setEnabled(enabled);
        // The label turns bold only for a location that is both editable and not applicable.
        naSwitchLabel.setTypeface(naSwitch.getTypeface(), enabled && notApplicable ? Typeface.BOLD : Typeface.NORMAL);
        entriesAmount.setVisibility(VISIBLE);
        Resources resources = getContext().getResources();
        if (location.id == -2L) {
            entriesAmount.setText(resources.getQuantityString(R.plurals.readings, location.issuesAmount, location.issuesAmount));
            itemsAmount.setText(null);
        } else {
            entriesAmount.setText(resources.getQuantityString(R.plurals.issues, location.issuesAmount, location.issuesAmount));
            // The arguments are completed items and total items, e.g. 10 items with 4 not set pass
            // 6 and 10.
            itemsAmount.setText(resources.getString(R.string.items_of, location.itemsAmount - location.notSetItemsAmount, location.itemsAmount));
        }

        // A disabled switch keeps the null listener set above.
        if (naSwitch.isEnabled()) {
            naSwitch.setOnCheckedChangeListener(LocationGridItemView.this);
        }

        // Status colour: general notes are grey at status 2 and blue otherwise; other locations
        // map 2 to grey, 3 to green, 4 to orange, 5 to red and anything else to blue.
        if (location.id == -2L) {
            if (location.satus == 2) {
                card.setStatusColor(resources.getColor(R.color.coins_flat_grey));
            } else {
                card.setStatusColor(resources.getColor(R.color.coins_card_blue));
            }
        } else {
            switch (location.satus) {
                case 2:
                    card.setStatusColor(resources.getColor(R.color.coins_flat_grey));
                    break;
                case 3:
                    card.setStatusColor(resources.getColor(R.color.coins_card_green));
                    break;
                case 4:
                    card.setStatusColor(resources.getColor(R.color.coins_flat_orange));
                    break;
                case 5:
                    card.setStatusColor(resources.getColor(R.color.coins_flat_red));
                    break;
                default:
                    card.setStatusColor(resources.getColor(R.color.coins_card_blue));
                    break;
            }
        }
    }

    public interface StatusChangeListener {
        void onShowDetails();
    }

    public void setOnChangeStatusListener(InspectionLocationsFragment locationsFragment) {
        changeStatusListener = locationsFragment;
    }
}
