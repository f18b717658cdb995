/*
 * Variant of the linked section fragment that shows the linked rows as a grid, with the data
 * cursor as the source of items. onViewCreated loads the link data and hands the cursor and link
 * to an ExtraRowsAdapter. The layout pass then sizes the grid from the cursor's row count, and
 * positions are turned into 1-based row numbers through the adapter's group size.
 */
package app.forms.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import app.forms.data.DocumentRef;
import app.form.model.FormSection;
import app.forms.section.ExtraRowsAdapter;
import app.forms.section.GridSectionLookup;
import app.forms.section.SectionAdapter;
import app.forms.section.SectionSpanLookup;

public class GridSectionFragment extends LinkedSectionFragment {

    public ExtraRowsAdapter adapter2;

    @Override
    public SectionAdapter createAdapter() {
        adapter2 = new ExtraRowsAdapter(this);
        return adapter2;
    }

    @Override
    public SectionSpanLookup createLayout(final int columns) {
        // Counts the extra rows for images and workflow; a read-only form gets none.
        int extraCount = 0;
        if (!displayConfig.readOnly) {
            if (formSection.includeImages) {
                extraCount = 1;
            }
            if (formSection.hasWorkflow()) {
                extraCount++;
            }
        }
        return new GridSectionLookup(columns, extraCount);
    }

    @Override
    public int rowFor(int position) {
        final int itemsPerRow = adapter2.rowsPerGroup();
        // Converts to a 1-based row; with three items per group, position 7 gives 7 / 3 + 1 = 3.
        return (position / itemsPerRow) + 1;
    }

    @Override
    public void computeLayout(FormSection section) {
        final GridSectionLookup layout = (GridSectionLookup) itemLayout;
        // Stored before the base layout pass so it is already in place when that pass runs.
        layout.itemsPerSection = cursor.getCount();
        super.computeLayout(section);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads the cursor and link used below; the cursor must be non-null afterwards, since its
        // count is read unguarded.
        loadLinkData();
        ExtraRowsAdapter adapter = adapter2;
        DocumentRef link = linkFactory;
        Cursor data = cursor;
        Cursor old = adapter.cursor;
        // Closes a previous cursor only when it is being replaced by a different one, so a cursor
        // that is handed over again is not closed.
        if (old != data && old != null) {
            old.close();
        }
        adapter.cursor = data;
        adapter.rowMapper = link;
        adapter.columns = data.getCount();
    }
}
