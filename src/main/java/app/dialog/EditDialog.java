/*
 * Plain text-entry dialog. It builds on TextInputDialog's layout and input setup and adds an
 * OK/Cancel listener. Only OK copies the typed text into value, so after a Cancel, getValue still
 * returns the argument text.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.resources.IdRes;

public class EditDialog extends TextInputDialog<EditOptions> implements EditOptions {

	/**
	 * Packs the four arguments that TextInputDialog.onCreate reads. editType selects the input
	 * mode, and a maxLength of 0 or less means no limit.
	 */
	public static Bundle newArguments(int editType, String value, String hint, int maxLength) {
		final Bundle args = new Bundle();
		args.putInt("editType", editType);
		args.putString("value", value);
		args.putString("hint", hint);
		args.putInt("maxLength", maxLength);
		return args;
	}

	@Override
	public View.OnClickListener createClickListener() {
		return new EditButtonListener();
	}

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside tap reports a dismissal, not a button result.
        onDialogDismissed(this);
    }

	public class EditButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
            int id = v.getId();
            if (id == IdRes.dialog_ok) {
                // The edit field is read only on OK, so typed text is discarded on Cancel.
                value = editText.getText().toString();
                onDialogResult(EditDialog.this, DialogInterface.BUTTON_POSITIVE);
            } else if (id == IdRes.dialog_cancel) {
                onDialogResult(EditDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
		}
	}
}
