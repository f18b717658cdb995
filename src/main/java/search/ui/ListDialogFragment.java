/*
 * Base class for bottom-sheet dialogs that let the user pick items from a list of keys with
 * labels. createArguments builds the argument Bundle, keeping only preselected items whose key is
 * in the key list. onCreate reads those arguments back, taking the selection from the saved state
 * instead when there is one, and onSaveInstanceState writes it under the same key. onCreateView
 * shows the adapter that the subclass supplies, with OK and Cancel buttons. OK reports the dialog
 * id and selectedItems to the parent fragment when it implements SelectionListener, and both
 * buttons dismiss the dialog.
 */
package search.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.base.ui.BaseDialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.resources.IdRes;
import app.resources.LayoutRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ListDialogFragment<T extends ListDialogFragment.Selectable> extends BaseDialogFragment {

    /**
     * Keys and labels are stored as separate arrays read from the arguments; the shown code does
     * not check that they have the same length.
     */
    public String[] itemKeys;
    public String[] itemLabels;
    /**
     * Filled from the arguments or from saved state, and passed as is to the listener when OK is
     * pressed.
     */
    public ArrayList<T> selectedItems;
    public int dialogId;
    public ListDialogFragment.SelectionListener<T> listener;
    public Button okButton;

    /**
     * Drops preselected items whose key is not among itemKeys, keeping the others in their order:
     * with keys [a, b] and selected keys [b, c], only the item with key b is kept. An empty
     * selection yields an empty list.
     */
    public static <T extends ListDialogFragment.Selectable> Bundle createArguments(int dialogId, int titleId, String[] itemKeys, String[] itemLabels, List<T> selectedItems) {
        List<String> keys = Arrays.asList(itemKeys);
        ArrayList<T> validSelectedItems = new ArrayList<>();

        for (T selected : selectedItems) {
            // indexOf compares keys with equals, so a match must be the same string, not the same
            // object.
            int index = keys.indexOf(selected.getItemKey());
            if(index > -1) {
                validSelectedItems.add(selected);
            }
        }

        Bundle args = new Bundle();
        args.putInt("titleRes", titleId);
        args.putStringArray("items", itemKeys);
        args.putStringArray("items_labels", itemLabels);
        // putParcelableArrayList needs an ArrayList of Parcelable items, which is why Selectable
        // extends Parcelable and the items are copied into an ArrayList.
        args.putParcelableArrayList("selected_items", validSelectedItems);
        // The dialog id travels with the arguments so onCreate can restore it and the OK handler
        // can report it.
        args.putInt("SELECT_LIST_DIALOG_ID_ARG", dialogId);
        return args;
    }

    public abstract ArrayAdapter<String> createAdapter();

    @Override
    public Dialog onCreateDialog(Bundle settings) {
        // Only the parent fragment is checked, not the host Activity; without a SelectionListener
        // parent, OK just dismisses.
        Fragment parent = this.getParentFragment();
        // Reset each time the dialog is created, so a listener from an earlier creation is not
        // kept.
        this.listener = null;
        if (parent instanceof ListDialogFragment.SelectionListener) {
            this.listener = (ListDialogFragment.SelectionListener)parent;
        }

        // Returns an empty bottom sheet; the view returned by onCreateView becomes its content.
        BottomSheetDialog dialog = new BottomSheetDialog(this.getContext(), this.getTheme());
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present and built by createArguments, since the same keys are read
        // back here.
        Bundle bundle = this.getArguments();
        this.itemKeys = bundle.getStringArray("items");
        this.itemLabels = bundle.getStringArray("items_labels");
        this.dialogId = bundle.getInt("SELECT_LIST_DIALOG_ID_ARG");
        // Saved state takes priority, so a selection changed before recreation is not replaced by
        // the original arguments.
        if(savedInstanceState == null) {
            this.selectedItems = bundle.getParcelableArrayList("selected_items");
        } else {
            this.selectedItems = savedInstanceState.getParcelableArrayList("selected_items");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.mcm_list_dialog, container, false);

        ListView listView = (ListView) view.findViewById(IdRes.mcm_list_dialog_list);
        ArrayAdapter<String> adapter = this.createAdapter();
        listView.setAdapter(adapter);
        // The selection lives in selectedItems, not in the ListView.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Both buttons must exist in the layout with these ids, since their listeners are set
        // without null checks.
        Button okButton = (Button)view.findViewById(IdRes.dialog_ok);
        Button cancelButton = (Button)view.findViewById(IdRes.dialog_cancel);
        ListDialogFragment.ButtonClickListener buttonListener = new ListDialogFragment.ButtonClickListener();

        okButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        // The local okButton shadows the field; only this assignment makes the field non-null
        // after the view is created.
        this.okButton = okButton;

        return view;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads from savedInstanceState.
        outState.putParcelableArrayList("selected_items", this.selectedItems);
    }

    /**
     * Items must expose the key that createArguments matches against itemKeys.
     */
    public interface Selectable extends Parcelable {
        String getItemKey();
    }

    /**
     * selectionDialogId lets one listener tell apart several dialogs it has opened.
     */
    public interface SelectionListener<T> {
        void onItemsSelected(int selectionDialogId, List<T> selectedItems);
    }

    /**
     * One instance serves both buttons and branches on the clicked view's id; clicks on any other
     * id do nothing.
     */
    public class ButtonClickListener implements View.OnClickListener {
        private ButtonClickListener() {
        }

        public void onClick(View v) {
            int id = v.getId();
            if(id == IdRes.dialog_ok) {
                if(ListDialogFragment.this.listener != null) {
                    // The listener receives the fragment's own selectedItems list, not a copy.
                    ListDialogFragment.this.listener.onItemsSelected(ListDialogFragment.this.dialogId, ListDialogFragment.this.selectedItems);
                }

                ListDialogFragment.this.dismiss();
            } else if(id == IdRes.dialog_cancel) {
                ListDialogFragment.this.dismiss();
            }

        }
    }
}
