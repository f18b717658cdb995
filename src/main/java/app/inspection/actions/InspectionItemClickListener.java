/*
 * Listens for clicks on a view and forwards the single inspection item fixed at construction to
 * the card actions callback's onNaToggled.
 */
package app.inspection.actions;

import android.view.View;

import com.belroren.mcare.model.InspectionItem;

public final class InspectionItemClickListener implements View.OnClickListener {
    public final InspectionItemsAdapter.CardActionsListener adapter;
    public final InspectionItem item;

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored; only the stored item identifies the card.
        this.adapter.onNaToggled(this.item);
    }

    public InspectionItemClickListener(InspectionItemsAdapter.CardActionsListener cardActionsListener, InspectionItem inspectionItem) {
        this.adapter = cardActionsListener;
        this.item = inspectionItem;
    }
}
