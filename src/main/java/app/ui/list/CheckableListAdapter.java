/*
 * Shows a checkbox list over the filterable item list, ticking each row whose item is in a
 * selection set that the adapter owns. getView takes the item at each position from the base
 * class, which serves the filtered list once a filter has run, and sets the row's text and check
 * state from it.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.collection.ArraySet;

import app.model.ListItem;
import app.resources.IdRes;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CheckableListAdapter<T extends ListItem> extends FilterableArrayAdapter<T> {

	public Set<T> selectedItems;

	public CheckableListAdapter(Context context, int layout, List<T> items,
		Collection<T> selection) {
		super(context, layout, items);

		// A null selection leaves the set empty, and a given one is copied, so later edits to
		// selectedItems stay off the caller's collection.
		Set<T> sel = new ArraySet<>(0);
		if (selection != null) {
			sel.addAll(selection);
		}

		selectedItems = sel;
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

		ListItem t = getItem(position);

		if (t != null) {
			if (selectedItems.contains(t)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			descView.setText(t.toString());
		}

		return itemView;
	}
}
