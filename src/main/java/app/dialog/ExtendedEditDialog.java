/*
 * Text-entry dialog with a caller-defined subType and an extras Bundle that it hands back
 * untouched. editType -4 gives a wide single-line text field plus a Scan button. The Scan button
 * shares the OK/Cancel listener and reports the neutral result. All other edit types behave as in
 * TextInputDialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import app.resources.IdRes;
import app.resources.Strings;

public class ExtendedEditDialog extends TextInputDialog<ExtendedEditOptions> implements ExtendedEditOptions {

	public int subType;
	public Bundle extras;

	@Override
	public int getSubType() {
		return subType;
	}

	@Override
	public View.OnClickListener createClickListener() {
		return new ExtendedEditButtonListener();
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void configureInput(View v) {
		// The base switch has no case for -4, so it only applies the maxLength filter here. The
		// override below then sets the input type.
		super.configureInput(v);

		if (editType == -4) {
			v.setMinimumWidth(1000);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setSingleLine(true);
		}
	}

	@Override
	public Bundle getExtras() {
		return extras;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onDialogDismissed(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getArguments();
		subType = arguments.getInt("subType");
		extras = arguments.getBundle("extras");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (editType == -4) {
			final Button other = (Button) view.findViewById(IdRes.dialog_other);
			other.setText(Strings.dialog_scan);
			other.setVisibility(View.VISIBLE);
			other.setOnClickListener(clickListener);
		}
	}

	public class ExtendedEditButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
            int id = v.getId();
            if (id == IdRes.dialog_ok) {
                // As in the plain edit dialog, only OK commits the typed text. Scan and Cancel
                // leave value as it was.
                value = editText.getText().toString();
                onDialogResult(ExtendedEditDialog.this, DialogInterface.BUTTON_POSITIVE);
            } else if (id == IdRes.dialog_cancel) {
                onDialogResult(ExtendedEditDialog.this, DialogInterface.BUTTON_NEGATIVE);
            } else if (id == IdRes.dialog_other) {
                onDialogResult(ExtendedEditDialog.this, DialogInterface.BUTTON_NEUTRAL);
            }
		}
	}
}
