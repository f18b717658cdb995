/*
 * Base for RecyclerView adapters backed by a plain list indexed by adapter position, with count
 * and item lookup guarded by one shared lock object.
 */
package app.ui.list;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract adapter for simple list-index-based {@link RecyclerView}.
 *
 * @param <VH> {@link RecyclerView.ViewHolder} implementation.
 * @param <E> data type.
 */
public abstract class ListRecyclerAdapter<VH extends RecyclerView.ViewHolder, E>
		extends RecyclerView.Adapter<VH> {

	public List<E> items;

	public final boolean copyList;

	public final Object lock = new Object();

	public ListRecyclerAdapter(List<E> items, boolean copyList, boolean detectMoves) {
		this.copyList = copyList;
		// With copyList set the adapter keeps its own copy, so later edits to the caller's list do
		// not reach it; otherwise the caller's list is held directly.
		if (copyList)
			this.items = new ArrayList<>(items);
		else
			this.items = items;
	}

	@Override
	public int getItemCount() {
		synchronized (lock) {
			return items.size();
		}
	}

	public E getItem(int position) {
		synchronized (lock) {
			return items.get(position);
		}
	}
}
