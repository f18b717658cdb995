/*
 * Array adapter that keeps the full list in allItems and, once a filter has run, serves count and
 * items from filteredItems instead. The list is not handed to ArrayAdapter, so getCount and
 * getItem read these fields, locking on the adapter as ListFilter does when it replaces
 * filteredItems.
 */
package app.ui.list;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

public abstract class FilterableArrayAdapter<T> extends ArrayAdapter<T>
	implements Filterable {

	public ListFilter<T> filter;

	public List<T> allItems;

	public List<T> filteredItems;

	public int layoutResource;

	public FilterableArrayAdapter(Context context, int layoutRes, List<T> items) {
		super(context, layoutRes, (List<T>) null);
		this.layoutResource = layoutRes;
		allItems = items;
	}

	@Override
	public int getCount() {
		synchronized (this) {
			return filteredItems != null ? filteredItems.size() :
				allItems.size();
		}
	}

	@Override
	public Filter getFilter() {
		// The filter is created on first request and reused afterwards.
		if (filter == null)
			filter = new ListFilter<>(this);
		return filter;
	}

	@Override
	public T getItem(int position) {
		synchronized (this) {
			return filteredItems != null ? filteredItems.get(position) :
				allItems.get(position);
		}
	}
}
