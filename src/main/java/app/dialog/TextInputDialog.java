/*
 * Shared base for single-field text dialogs. onCreate reads editType, value, hint and maxLength
 * from the arguments. onViewCreated then finds the EditText, and this step must come first. It
 * next applies the input mode, fills the text, posts a task that shows the keyboard, and attaches
 * the subclass's listener to OK and Cancel. Subclasses supply the listener and may extend
 * configureInput.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.base.ui.BaseDialogFragment;

public abstract class TextInputDialog<T> extends BaseDialogFragment<T> {

	public String value;
	public String hint;
	public int editType;
	public int maxLength;
	public EditText editText;
	/**
	 * Holds the listener from createClickListener once the view exists. Subclasses can attach it
	 * to extra buttons.
	 */
	public View.OnClickListener clickListener;

	@SuppressLint("SwitchIntDef")
	public void configureInput(View v) {

		// -1 gives decimal number input; -2 gives a wider, multi-line text field with no
		// select-all on focus; -3 gives integer input. Any other code keeps the layout's input
		// settings.
		switch (editType) {
			case -1:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;

			case -2:
				v.setMinimumWidth(1000);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editText.setSingleLine(false);
				editText.setSelectAllOnFocus(false);
				break;

			case -3:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
		}

		// A maxLength of 0 or less means no limit. With 10, typing or pasting is cut off at 10
		// characters.
		if (maxLength > 0) {
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		}
	}

	public void populateText() {
		if (editText != null) {

			if (!TextUtils.isEmpty(hint)) {
				editText.setHint(hint);
			}

			// The cursor is placed after the existing text instead of at the start. An empty or
			// null value leaves the field blank.
			if (!TextUtils.isEmpty(value)) {
				editText.setText(value);
				editText.setSelection(value.length());
			}

			// Showing the keyboard is posted, so it runs after the field is attached and laid out.
			editText.post(new ShowKeyboardTask(editText));
		}
	}

	public String getValue() {
		return value;
	}

	public int getEditType() {
		return editType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		editType = arguments.getInt("editType");
		value = arguments.getString("value");
		hint = arguments.getString("hint");
		maxLength = arguments.getInt("maxLength");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(LayoutRes.mcm_edit_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// configureInput and populateText both use editText, so the lookup has to come before
		// them.
		editText = (EditText) view.findViewById(IdRes.edit_text);
		configureInput(view);
		populateText();

		final View ok = view.findViewById(IdRes.dialog_ok);
		final View cancel = view.findViewById(IdRes.dialog_cancel);
		// createClickListener is called once per view creation. One listener instance serves both
		// buttons.
		ok.setOnClickListener(clickListener = createClickListener());
		cancel.setOnClickListener(clickListener);
	}

	public abstract View.OnClickListener createClickListener();

	public static final class ShowKeyboardTask implements Runnable {

		public final EditText editText;

		public ShowKeyboardTask(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void run() {
			final Context context = editText.getContext();
			final EditText v = editText;
			// requestFocus returns false when the field cannot take focus. In that case the soft
			// keyboard is not requested.
			if (v.requestFocus()) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
}
