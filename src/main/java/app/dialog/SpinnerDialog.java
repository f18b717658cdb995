/*
 * Shows a message above a drop-down spinner and records the chosen position in selectedItemPos.
 * The message and the items come from the arguments, and the position is saved and restored across
 * recreation. OK and cancel clicks go to a shared BaseDialogFragment.ButtonClickListener, which
 * receives this fragment both as the dialog and as the contract. Callers read the result via
 * getSelectedItemPos.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.base.ui.AppConfig;
import app.base.ui.BaseDialogFragment;
import app.resources.IdRes;
import app.resources.LayoutRes;

public class SpinnerDialog extends SubTypeDialog<SpinnerDialogContract> implements SpinnerDialogContract {
    public String message;
    public CharSequence[] items;
    /**
     * Zero means the first item, the same as the spinner's default selection.
     */
    public int selectedItemPos = 0;

    public SpinnerDialog() {
        super();
    }

    @Override
    public int getSelectedItemPos() {
        return this.selectedItemPos;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.onDialogDismissed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        this.message = args.getString("message");
        this.items = args.getCharSequenceArray("list");
        if (savedInstanceState != null) {
            // A missing key reads as 0, the same default as the field.
            this.selectedItemPos = savedInstanceState.getInt("selectedItemPos");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.mcm_spinner_dialog, container, false);
        TextView messageText = v.findViewById(IdRes.spinner_message);
        Spinner spinner = v.findViewById(IdRes.spinner_list);
        // requireContext throws if the fragment is detached, rather than handing a null context to
        // the adapter.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(requireContext(),
                LayoutRes.mcm_simple_spinner_item, this.items);
        adapter.setDropDownViewResource(LayoutRes.mcm_simple_spinner_item_dropdown);
        messageText.setText(this.message);
        spinner.setAdapter(adapter);
        // The spinner reports its current selection through this listener once the adapter is set,
        // so the field follows whatever row is shown.
        spinner.setOnItemSelectedListener(this.new SpinnerItemSelectedListener());
        View ok = v.findViewById(IdRes.dialog_ok);
        View cancel = v.findViewById(IdRes.dialog_cancel);
        BaseDialogFragment.ButtonClickListener<SpinnerDialog, SpinnerDialogContract> listener = new BaseDialogFragment.ButtonClickListener<>(this, this);
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedItemPos", this.selectedItemPos);
    }

    public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public SpinnerItemSelectedListener() {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            SpinnerDialog.this.selectedItemPos = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Falls back to the first position when the spinner reports no selection.
            SpinnerDialog.this.selectedItemPos = 0;
        }
    }
}
