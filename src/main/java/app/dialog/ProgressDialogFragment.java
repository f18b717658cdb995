/*
 * Shows an indeterminate progress dialog whose message and cancelability come from the fragment
 * arguments, and reports a cancel as a dismissal.
 */
package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends SubTypeDialog<SubTypeOptions> implements SubTypeOptions {
    @Override
    public void onCancel(DialogInterface dialog) {
        this.onDialogDismissed(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dlg = new ProgressDialog(this.getActivity());
        Bundle args = this.getArguments();
        dlg.setMessage(args.getString("message"));
        dlg.setIndeterminate(true);
        // A missing "cancelable" argument reads as false, so the dialog then ignores both back
        // presses and outside touches.
        boolean cancelable = args.getBoolean("cancelable");
        dlg.setCancelable(cancelable);
        dlg.setCanceledOnTouchOutside(cancelable);
        return dlg;
    }
}
