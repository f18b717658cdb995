/*
 * Shows a list from which the user picks one option, and holds the pick in selectedOption. The
 * options and the initial pick come from serializable arguments, and the current pick is kept
 * across recreation through saved state. A row tap updates both the field and the adapter's marked
 * item. A cancel, whether by button or by the system, restores the initial pick before the
 * listener is notified, and callers read the result with getSelectedOption.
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

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.support.AppUtilsKt;
import app.ui.list.SingleChoiceAdapter;

import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;

public class SingleSelectDialog extends SubTypeDialog<SingleSelectDialogContract> implements SingleSelectDialogContract {
    public ArrayList<ListDialogElem> options;
    public ListDialogElem selectedOption;
    /**
     * Always read from the arguments, so a cancel after recreation reverts to the caller's value,
     * not to a restored pick.
     */
    public ListDialogElem originalOption;

    public SingleSelectDialog() {
        super();
    }

    @Override
    public ListDialogElem getSelectedOption() {
        return this.selectedOption;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Restoring first lets the dismissal callback read the original option.
        this.selectedOption = this.originalOption;
        this.onDialogDismissed(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        this.options = (ArrayList<ListDialogElem>) args.getSerializable("options");
        this.originalOption = (ListDialogElem) args.getSerializable("selectedOption");
        // Saved state overrides the argument, so a pick made before a rotation is kept.
        if (savedInstanceState == null) {
            this.selectedOption = this.originalOption;
        } else {
            this.selectedOption = (ListDialogElem) savedInstanceState.getSerializable("selectedOption");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.mcm_list_dialog, container, false);
        ListView list = v.findViewById(IdRes.mcm_list_dialog_list);
        this.setAdapter(list);
        list.setOnItemClickListener(this.new SingleSelectItemClickListener());
        View ok = v.findViewById(IdRes.dialog_ok);
        View cancel = v.findViewById(IdRes.dialog_cancel);
        SingleSelectButtonListener listener = this.new SingleSelectButtonListener();
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedOption", this.selectedOption);
    }

    private void setAdapter(ListView list) {
        // The adapter receives the pick from onCreate, so a restored pick is marked when the list
        // is first shown.
        list.setAdapter(new SingleChoiceAdapter(this.getContext(), LayoutRes.mcm_single_selection_dialog_item,
                this.options, this.selectedOption));
    }

    public class SingleSelectItemClickListener implements ListView.OnItemClickListener {
        public SingleSelectItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SingleChoiceAdapter adapter = (SingleChoiceAdapter) parent.getAdapter();
            ListDialogElem item = adapter.getItem(position);
            // A pick that is the same or equal skips the update and the redraw, so tapping the
            // marked row does nothing.
            if (!AppUtilsKt.isSameOrEqual(SingleSelectDialog.this.selectedOption, item)) {
                SingleSelectDialog.this.selectedOption = item;
                ListDialogElem selected = adapter.getItem(position);
                // The field takes the item as returned, null included, but the adapter's marked
                // item only changes for a non-null one.
                if (selected != null) {
                    adapter.selectedItem = selected;
                }
                // Redraws the rows so the mark moves to the new pick.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SingleSelectButtonListener implements View.OnClickListener {
        public SingleSelectButtonListener() {
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == IdRes.dialog_ok) {
                SingleSelectDialog.this.onDialogResult(SingleSelectDialog.this, Dialog.BUTTON_POSITIVE);
            } else if (id == IdRes.dialog_cancel) {
                // Reverts before the negative result so the listener sees the initial option.
                SingleSelectDialog.this.selectedOption = SingleSelectDialog.this.originalOption;
                SingleSelectDialog.this.onDialogResult(SingleSelectDialog.this, Dialog.BUTTON_NEGATIVE);
            }
        }
    }
}
