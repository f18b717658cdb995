/*
 * Single-choice list dialog. It receives a serializable list of coded elements and tracks the code
 * the user taps. It keeps that code across recreation. The adapter is built with the current
 * selectedCode and is updated in place on each tap. OK and Cancel go through the shared
 * ButtonClickListener.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.ui.list.ListDialogAdapter;
import app.support.AppUtilsKt;

public class ListDialog extends SubTypeDialog<ListOptions> implements ListOptions {

	public ArrayList<ListDialogElem> options;
	public ListDialogAdapter adapter;
	/**
	 * Null means nothing is selected, which is what hasSelection tests. The code is restored from
	 * saved state but is never taken from the arguments.
	 */
	public String selectedCode;

	@Override
	public String getSelectedCode() {
		return selectedCode;
	}

	@Override
	public boolean hasSelection() {
		return selectedCode != null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onDialogDismissed(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getArguments();
		options = (ArrayList<ListDialogElem>) arguments.getSerializable("options");

		if (savedInstanceState != null) {
			selectedCode = savedInstanceState.getString("selectedElemCode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(LayoutRes.mcm_list_dialog, container, false);

		final ListView list = (ListView) v.findViewById(IdRes.mcm_list_dialog_list);
		// The adapter keeps its own copy of the selected code as selectedText. The click handler
		// updates both the field and the adapter so they stay equal.
		list.setAdapter(adapter = new ListDialogAdapter(getContext(), LayoutRes.mcm_list_dialog_item, IdRes.list_dialog_code, IdRes.list_dialog_desc, options, selectedCode));
		list.setOnItemClickListener(new ListItemClickListener());

		final Button ok = (Button) v.findViewById(IdRes.dialog_ok);
		final Button cancel = (Button) v.findViewById(IdRes.dialog_cancel);

		final ButtonClickListener listener = new ButtonClickListener<>(this, this);

		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The refresh is posted to the view's queue, so it runs after the resume pass instead of
		// during it.
		getView().post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selectedElemCode", selectedCode);
	}

	public class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			final ListDialogAdapter a = (ListDialogAdapter) adapterView.getAdapter();
			final ListDialogElem el = a.getItem(position);
			final String code = el.getCode();
			// Tapping the already-selected item does nothing. A different code updates the field
			// and the adapter, and then invalidates the list so rows redraw their selection state.
			if (!AppUtilsKt.isSameOrEqual(selectedCode, code)) {
				selectedCode = code;
				adapter.selectedText = code;
				adapter.notifyDataSetInvalidated();
			}
		}
	}
}
