/*
 * Shows a filterable checkbox list, checking each row whose element equals selectedItem and
 * unchecking the rest.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import app.resources.IdRes;

import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;

public class SingleChoiceAdapter extends FilterableArrayAdapter<ListDialogElem> {

	public ListDialogElem selectedItem;

	public SingleChoiceAdapter(Context context, int layoutResource,
		ArrayList<ListDialogElem> allItems, ListDialogElem selectedItem) {
		super(context, layoutResource, allItems);

		this.selectedItem = selectedItem;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View itemView = view;
		if (itemView == null) {
			LayoutInflater vi =
				LayoutInflater.from(getContext());
			itemView = vi.inflate(layoutResource, parent, false);
		}

		TextView descView = itemView.findViewById(IdRes.list_dialog_desc);
		Checkable checkBox = (Checkable) itemView.findViewById(IdRes.list_dialog_checked);

		ListDialogElem t = getItem(position);

		if (t != null) {
			// The check state is set both ways on each bind, so a recycled row does not keep the
			// previous row's tick.
			if (t.equals(selectedItem)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			// The row text comes from the element's toString, the same text that ListFilter
			// matches against.
			descView.setText(t.toString());
		}

		return itemView;
	}
}
