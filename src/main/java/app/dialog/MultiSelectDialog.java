/*
 * Presents a checkable list dialog in which the user toggles any number of options, and keeps the
 * current choice in selectedOptions. The options and the initial choice arrive as serializable
 * arguments, and the choice survives recreation through saved instance state. Each row tap
 * rebuilds selectedOptions from the adapter's set. The cancel button and a system cancel both
 * reset the choice to the initial one before reporting through the SubTypeDialog callbacks, and
 * callers read the outcome via getSelectedOptions.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.model.ListItem;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.ui.list.CheckableListAdapter;
import app.ui.list.IndexComparator;

import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;
import java.util.Collections;

public class MultiSelectDialog extends SubTypeDialog<MultiSelectDialogContract> implements MultiSelectDialogContract {
    public ArrayList<ListDialogElem> options;
    /**
     * Starts as the same list reference as originalOptions; the click listener replaces it rather
     * than editing it in place.
     */
    public ArrayList<ListDialogElem> selectedOptions;
    /**
     * Always taken from the arguments, even after recreation, so cancelling after a rotation still
     * reverts to what the caller passed in.
     */
    public ArrayList<ListDialogElem> originalOptions;

    public MultiSelectDialog() {
        super();
    }

    @Override
    public ArrayList<ListDialogElem> getSelectedOptions() {
        return this.selectedOptions;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reverting before the callback lets the listener read the initial choice from
        // getSelectedOptions when the dialog is dismissed by a back press or an outside touch.
        this.selectedOptions = this.originalOptions;
        this.onDialogDismissed(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        this.options = (ArrayList<ListDialogElem>) args.getSerializable("options");
        this.originalOptions = (ArrayList<ListDialogElem>) args.getSerializable("selectedOptions");
        // A saved state wins over the arguments, so toggles made before a configuration change are
        // kept.
        if (savedInstanceState == null) {
            this.selectedOptions = this.originalOptions;
        } else {
            this.selectedOptions = (ArrayList<ListDialogElem>) savedInstanceState.getSerializable("selectedOptions");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.mcm_list_dialog, container, false);
        ListView list = v.findViewById(IdRes.mcm_list_dialog_list);
        // The adapter is built from the fields set in onCreate, so onCreate must run first.
        this.setAdapter(list);
        list.setOnItemClickListener(this.new MultiSelectItemClickListener());
        View ok = v.findViewById(IdRes.dialog_ok);
        View cancel = v.findViewById(IdRes.dialog_cancel);
        MultiSelectButtonListener listener = this.new MultiSelectButtonListener();
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedOptions", this.selectedOptions);
    }

    private void setAdapter(ListView list) {
        list.setAdapter(new CheckableListAdapter(this.getContext(), LayoutRes.mcm_multi_selection_dialog_item,
                this.options, this.selectedOptions));
    }

    public class MultiSelectItemClickListener implements ListView.OnItemClickListener {
        public MultiSelectItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckableListAdapter adapter = (CheckableListAdapter) parent.getAdapter();
            ListItem item = (ListItem) adapter.getItem(position);
            if (item != null) {
                // Membership uses the item's equality, so tapping the same row twice leaves the
                // set as it was.
                if (adapter.selectedItems.contains(item)) {
                    adapter.selectedItems.remove(item);
                } else {
                    adapter.selectedItems.add(item);
                }
            }
            // Copying into a new list keeps selectedOptions separate from the adapter's
            // collection. Sorting with a comparator built on the adapter then replaces the order
            // in which rows were tapped.
            MultiSelectDialog.this.selectedOptions = new ArrayList<>(adapter.selectedItems);
            Collections.sort(MultiSelectDialog.this.selectedOptions,
                    new IndexComparator(adapter));
            // Redraws the rows so the check marks match the updated set.
            adapter.notifyDataSetChanged();
        }
    }

    public class MultiSelectButtonListener implements View.OnClickListener {
        public MultiSelectButtonListener() {
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == IdRes.dialog_ok) {
                MultiSelectDialog.this.onDialogResult(MultiSelectDialog.this, Dialog.BUTTON_POSITIVE);
            } else if (id == IdRes.dialog_cancel) {
                // This is the same revert as onCancel, done before the negative result so the
                // listener sees the initial choice.
                MultiSelectDialog.this.selectedOptions = MultiSelectDialog.this.originalOptions;
                MultiSelectDialog.this.onDialogResult(MultiSelectDialog.this, Dialog.BUTTON_NEGATIVE);
            }
        }
    }
}
