/*
 * Filters a FilterableArrayAdapter by case-insensitive substring match on each item's toString.
 * performFiltering works on a copy of allItems taken under the adapter's lock, and publishResults
 * stores a copy of the result as filteredItems before notifying the adapter.
 */
package app.ui.list;

import android.text.TextUtils;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Default implementation of {@link Filter} for
 * {@link FilterableArrayAdapter}.
 *
 * @param <T> data type.
 */

public class ListFilter<T> extends Filter {

	public final FilterableArrayAdapter<T> adapter;

	public ListFilter(FilterableArrayAdapter<T> adapter) {
		this.adapter = adapter;
	}

	@Override
	public FilterResults performFiltering(CharSequence prefix) {
		final List<T> items;

		// An empty or null prefix keeps the full list. For example the prefix "Ab" keeps an item
		// whose text is "CAB", since the two are lowercased to "ab" and "cab".
		if (!TextUtils.isEmpty(prefix)) {
			String lowerCasePrefix = prefix.toString().toLowerCase(Locale.US);
			final List<T> tmp = new ArrayList<>();

			final List<T> copy;
			// Copying under the lock lets the matching loop run without holding it.
			synchronized (adapter) {
				copy = new ArrayList<T>(adapter.allItems);
			}

			for (T t : copy) {
				String lowerCaseKey = t.toString()
					.toLowerCase(Locale.US);
				if (lowerCaseKey.contains(lowerCasePrefix)) {
					tmp.add(t);
				}
			}
			items = tmp;
		} else {
			synchronized (adapter) {
				items = adapter.allItems;
			}
		}

		final FilterResults results = new FilterResults();

		results.count = items.size();
		results.values = items;

		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void publishResults(CharSequence prefix, FilterResults fr) {
		List<T> filters = (List<T>) fr.values;

		synchronized (adapter) {
			adapter.filteredItems = new ArrayList<T>(filters);
		}

		adapter.notifyDataSetChanged();
	}
}
