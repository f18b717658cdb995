/*
 * Listens to a checkbox bound to one inspection item. Toggling the box sets the item's status to
 * "NA" or back to empty, then passes the item to the card actions callback's onItemClick.
 */
package app.inspection.actions;

import android.widget.CompoundButton;

import com.belroren.mcare.model.InspectionItem;

public final class InspectionItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final InspectionItem item;
    public final InspectionItemsAdapter.CardActionsListener adapter;

    // Marks the item "NA" when checked and clears it when unchecked, only if its state actually changes
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // A completion status of 2 counts as already checked. For example, a box bound as checked
        // to an item already at 2 sets nothing and sends no callback.
        if ((checked && this.item.getCompletionStatus() != 2) || (!checked && this.item.getCompletionStatus() == 2)) {
            this.item.status = checked ? "NA" : "";
            this.adapter.onItemClick(this.item);
        }
    }

    public InspectionItemCheckListener(InspectionItem inspectionItem, InspectionItemsAdapter.CardActionsListener cardActionsListener) {
        this.item = inspectionItem;
        this.adapter = cardActionsListener;
    }
}
