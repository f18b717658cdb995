package app.ui.list;

import app.model.ListItem;

import java.util.Comparator;

/**
 * Comparator that compares {@link ListItem} from internal adapter allItems list
 * by an index in this list.
 */

public class IndexComparator implements Comparator<ListItem> {

	public final CheckableListAdapter adapter;

	public IndexComparator(CheckableListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compare(ListItem lhs, ListItem rhs) {
		// Orders items by their index in allItems. An item not found gets -1 and sorts before all
		// found ones, e.g. indexes -1 and 3 give -1.
		int leftIdx = adapter.allItems.indexOf(lhs);
		int rightIdx = adapter.allItems.indexOf(rhs);

		return leftIdx < rightIdx ? -1 :
			leftIdx == rightIdx ? 0 : 1;
	}
}
