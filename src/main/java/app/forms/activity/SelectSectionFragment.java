/*
 * Shows one linked form at a time from a cursor of linked forms, chosen with a spinner over the
 * same cursor. linkAdapter's groupCount holds the selected form index: onViewCreated resets it to
 * 0 after loading the link cursor, and the spinner listener sets it to the chosen position, saving
 * the section first when the change came from the user. bindData turns an error bit set into a
 * scroll to the first error in the shown form and into error flags on the spinner entries.
 */
package app.forms.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import app.form.model.FormSection;
import app.form.model.TypedBitSetList;
import app.forms.section.CursorSpinnerAdapter;
import app.forms.section.GroupedAdapter;
import app.forms.section.ListSectionLookup;
import app.forms.section.SectionAdapter;
import app.forms.section.SectionSpanLookup;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.res.StringIds;

import java.util.Collections;
import java.util.Set;

/**
 * A {@link FormSectionFragment} for "Select" sections, where a spinner chooses the linked form
 * whose fields are displayed.
 */
public class SelectSectionFragment extends LinkedSectionFragment {

    /**
     * Kept alongside the inherited adapter so groupCount and the cursor can be set on it directly.
     */
    public GroupedAdapter linkAdapter;

    public CursorSpinnerAdapter spinnerAdapter;
    /**
     * False until the spinner has reported its initial selection; only later selections save the
     * section before switching.
     */
    public boolean userSelected;
    public Spinner selectionSpinner;

    @Override
    @NonNull
    public SectionAdapter createAdapter() {
        return linkAdapter = new GroupedAdapter(this);
    }

    @Override
    public SectionSpanLookup createLayout(int columnNumber) {
        return new ListSectionLookup(columnNumber);
    }

    @Override
    public int rowFor(int position) {
        return linkAdapter.groupCount + 1;
    }

    @Override
    public void computeLayout(FormSection section) {
        ((ListSectionLookup) itemLayout).itemsPerSection = cursor.getCount();
        super.computeLayout(section);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.mobile_forms_section_single_link, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectionSpinner = (Spinner) view.findViewById(IdRes.mobile_form_section_spinner_selection);

        // Loads the inherited link cursor; everything below reads it, so this must come first.
        loadLinkData();
        final Spinner spinnerSelection = selectionSpinner;
        spinnerAdapter = new CursorSpinnerAdapter(getContext(), linkFactory, null, false);
        spinnerAdapter.changeCursor(cursor);
        spinnerSelection.setAdapter(spinnerAdapter);

        userSelected = false;
        spinnerSelection.setOnItemSelectedListener(new ItemSelectionListener(spinnerAdapter));

        final GroupedAdapter dataAdapter = linkAdapter;
        final Cursor oldCursor = dataAdapter.cursor;
        final Cursor newCursor = cursor;
        // Close the adapter's previous cursor unless it is the same object, so it is not leaked;
        // the new one takes its place.
        if (oldCursor != newCursor && oldCursor != null) {
            oldCursor.close();
        }
        dataAdapter.cursor = newCursor;
        // columns is the number of linked forms, one per cursor row.
        dataAdapter.columns = newCursor.getCount();
        dataAdapter.groupCount = 0;
    }

    /**
     * Do bind refreshed data...
     *
     * @param data the refreshed bit list set
     */
    @Override
    public void bindData(TypedBitSetList data) {

        //propagate if the model has errors
        showErrors = !data.isEmpty();
        // Refresh when the error flag changes, and on every bind that has errors so new error
        // marks show.
        if (adapter != null &&
                (adapter.showErrors != showErrors || showErrors)) {
            adapter.showErrors = showErrors;
            adapter.notifyDataSetChanged();
        }

        if (showErrors) {
            final int columnCount = linkAdapter.groupCount;
            // The bit set holds data.rows bits per form, one block after another; the selected
            // form's block starts at groupCount * rows. With rows 5 and form 2 selected the block
            // is bits 10 to 14: a first set bit at 12 scrolls to row 2, while one at 16 belongs to
            // a later form and is ignored.
            final int columnStart = columnCount * data.rows;
            int errorIndex = data.selection.nextSetBit(columnStart);
            if (errorIndex != -1 && errorIndex > (columnStart + data.rows - 1)) errorIndex = -1;
            if (errorIndex != -1) {
                final int pos = errorIndex - columnStart;
                sectionList.scrollToPosition(pos);
            }
            // Shown whenever there are errors, even if none lie in the displayed form.
            Toast.makeText(getContext(), StringIds.mobile_forms_section_contains_errors_and_others, Toast.LENGTH_LONG).show();
        }

        final Spinner spinnerSelection = selectionSpinner;
        //update the drop down error indicator
        final Set<Integer> errorPositions;
        // Equal rows and columns means a single form, flagged at position 0 if there are any
        // errors.
        if (data.rows == data.columns) {
            errorPositions = data.isEmpty() ? Collections.<Integer>emptySet() : Collections.singleton(0);
        } else {
            // Each form's block is checked on its own. With rows 4 and columns 12 there are 3
            // forms, and set bits 5 and 9 flag forms 1 (bits 4 to 7) and 2 (bits 8 to 11). Zero
            // rows gives no forms.
            final int forms = data.rows == 0 ? 0 : data.columns / data.rows;
            Set<Integer> spinnerErrors = new ArraySet<>(forms);
            for (int i = 0; i < forms; i++) {
                final int columnStart = i * data.rows;
                int errorIndex = data.selection.nextSetBit(columnStart);
                //calc if errors are in the current form rows
                if (errorIndex != -1 && errorIndex <= (columnStart + data.rows - 1)) {
                    spinnerErrors.add(i);
                }
            }
            errorPositions = spinnerErrors;
        }
        //update data in adapter according if there are any errors displayed, directly or in other forms
        spinnerAdapter.flaggedPositions = errorPositions;
        spinnerAdapter.notifyDataSetChanged();

        //reset the adapter while keeping the current selection
        int selectedForm = spinnerSelection.getSelectedItemPosition();
        // Reset so the selection the Spinner re-reports after setAdapter is not treated as a user
        // change.
        userSelected = false;
        // Setting the adapter again makes the spinner report a selection, which the reset flag
        // above keeps from saving the section; the previous position is then restored.
        spinnerSelection.setAdapter(spinnerAdapter);
        spinnerSelection.setSelection(selectedForm);
    }

    public class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

        public ItemSelectionListener(Adapter dataAdapter) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { /*nothing*/ }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // An initial or re-bound selection skips the save but arms the flag for the next
            // change.
            if (userSelected) {
                //save the current changes
                sectionData.saveSection();
            }
            userSelected = true;

            GroupedAdapter dataAdapter = linkAdapter;
            dataAdapter.groupCount = position;
            dataAdapter.notifyDataSetChanged();
        }
    }
}
