/*
 * Dialog that shows an error message with an OK button and an optional extra action button. The
 * arguments set the message, whether the action button appears with its label, and an OK type. It
 * cannot be cancelled by back press or outside touch, so the user must leave through one of its
 * buttons.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.Strings;

public class ExceptionDialog extends SubTypeDialog<ExceptionOptions> implements ExceptionOptions {

	public String exceptionMessage;
	public boolean hasAction;
	public String actionName;
	/**
	 * Read from the "okTypeAction" argument; the value 2 relabels the OK button with the logout
	 * string.
	 */
	public int okType;

	@Override
	public int getOkType() {
		return okType;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onDialogDismissed(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		exceptionMessage = arguments.getString("exceptionMessage");
		hasAction = arguments.getBoolean("hasAction");
		actionName = arguments.getString("actionName");
		okType = arguments.getInt("okTypeAction");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(LayoutRes.mcm_exception_dialog, container, false);

		final TextView message = (TextView) v.findViewById(IdRes.exception_message);
		message.setText(exceptionMessage);

		final Button ok = (Button) v.findViewById(IdRes.dialog_ok);
		final Button other = (Button) v.findViewById(IdRes.dialog_other);

		ok.setOnClickListener(new ExceptionButtonListener());
		if (okType == 2) {
			ok.setText(Strings.mcm_logout);
		}
		if (hasAction) {
			other.setVisibility(View.VISIBLE);
			// When actionName is null or empty, the action button keeps its layout text.
			if (!TextUtils.isEmpty(actionName)) {
				other.setText(actionName);
			}

			other.setOnClickListener(new ExceptionButtonListener());
		} else {
			other.setVisibility(View.GONE);
		}

		final Dialog d = getDialog();
		// Both the fragment and its Dialog are made non-cancelable, and outside touches are
		// ignored. The dialog can close only through the buttons, each of which reports a result.
		setCancelable(false);
		if (d != null) {
			d.setCancelable(false);
		}
		if (d != null) {
			d.setCanceledOnTouchOutside(false);
		}
		return v;
	}

	public class ExceptionButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The action button reports BUTTON_POSITIVE and OK reports BUTTON_NEUTRAL, so callers
			// tell them apart by these codes.
			if (id == IdRes.dialog_other) {
				onDialogResult(ExceptionDialog.this, android.content.DialogInterface.BUTTON_POSITIVE);
			} else if (id == IdRes.dialog_ok) {
				onDialogResult(ExceptionDialog.this, android.content.DialogInterface.BUTTON_NEUTRAL);
			}
		}
	}
}
