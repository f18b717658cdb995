/*
 * Base for dialogs that carry a caller-chosen subType code. Subclasses call super.onCreate first,
 * so subType is set before their own setup runs.
 */
package app.dialog;

import android.os.Bundle;

import app.base.ui.BaseDialogFragment;

public abstract class SubTypeDialog<T> extends BaseDialogFragment<T> {

	public int subType;

	public int getSubType() {
		return subType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing "subType" argument yields -1.
		subType = getArguments().getInt("subType", -1);
	}
}
