/*
 * Alert dialog that shows a scrollable message with OK and, unless inform-only, Cancel. The
 * buttons can be given custom yes/no labels. newArguments builds the argument Bundle that onCreate
 * reads. Both buttons go through the shared ButtonClickListener. Back press or an outside tap goes
 * to onDialogDismissed. The message is saved and restored across recreation.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.base.ui.BaseDialogFragment;
import app.forms.util.MobileFormsUtils;

public class MessageDialog extends BaseDialogFragment<MessageOptions> implements MessageOptions {

	public CharSequence alertMessage;
	public int alertType;
	public boolean informOnly;
	public boolean yesNo;
	public TextView messageView;
	public int yesLabelRes, noLabelRes;

	/**
	 * The message passes through MobileFormsUtils.trim before it is stored. titleRes is packed
	 * here, but this class's onCreate does not read it.
	 */
	public static Bundle newArguments(int alertType, int titleRes, CharSequence alertMessage, boolean informOnly, boolean yesNo, int yesLabelRes, int noLabelRes) {

		final Bundle args = new Bundle();
		args.putCharSequence("alertMessage", MobileFormsUtils.trim(alertMessage));
		args.putInt("alertType", alertType);
		args.putBoolean("informOnly", informOnly);
		args.putBoolean("yesNo", yesNo);
		args.putInt("yesLabelRes", yesLabelRes);
		args.putInt("noLabelRes", noLabelRes);
		args.putInt("titleRes", titleRes);
		return args;
	}

	@Override
	public boolean isInformOnly() {
		return informOnly;
	}

	@Override
	public int getAlertType() {
		return alertType;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onDialogDismissed(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		alertType = arguments.getInt("alertType");
		informOnly = arguments.getBoolean("informOnly");
		yesNo = arguments.getBoolean("yesNo");
		yesLabelRes = arguments.getInt("yesLabelRes");
		noLabelRes = arguments.getInt("noLabelRes");

		// The message is restored from saved state when present and otherwise taken from the
		// arguments.
		if (savedInstanceState == null) {
			alertMessage = arguments.getCharSequence("alertMessage");
		} else {
			alertMessage = savedInstanceState.getCharSequence("alertMessage");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(LayoutRes.mcm_alert_dialog, container, false);

		messageView = (TextView) v.findViewById(IdRes.alert_message);
		messageView.setText(alertMessage);
		// ScrollingMovementMethod lets a message longer than the view scroll inside the TextView.
		messageView.setMovementMethod(new ScrollingMovementMethod());

		final Button ok = (Button) v.findViewById(IdRes.dialog_ok);
		final Button cancel = (Button) v.findViewById(IdRes.dialog_cancel);

		final ButtonClickListener listener = new ButtonClickListener<>(this, this);

		ok.setOnClickListener(listener);
		// Inform-only alerts hide Cancel entirely, so OK is the only button and the listener is
		// never attached to Cancel.
		if (informOnly) {
			cancel.setVisibility(View.GONE);
		} else {
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(listener);
		}

		// When yesNo is set, both label resources must be valid string ids, because getString is
		// called on them unconditionally.
		if (yesNo) {
			ok.setText(getString(yesLabelRes));
			cancel.setText(getString(noLabelRes));
		}

		final Dialog d = getDialog();
		// Unlike the exception dialog, this one closes on back press or an outside touch. Both
		// paths reach onCancel.
		setCancelable(true);
		if (d != null) {
			d.setCancelable(true);
		}
		if (d != null) {
			d.setCanceledOnTouchOutside(true);
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("alertMessage", alertMessage);
	}
}
