/*
 * Backs a RecyclerView with a database cursor and leaves binding one row to subclasses through
 * bindView. dataValid records whether a cursor is attached, and getItemCount, getItemId and
 * onBindViewHolder check it before they touch the cursor. swapCursor replaces the cursor, resets
 * dataValid, recomputes the id column and notifies the view, and changeCursor also closes the
 * cursor it replaced.
 */
package app.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
	extends RecyclerView.Adapter<VH> {

	public final Context context;

	public Cursor cursor;

	public boolean dataValid;

	public int idColumn;

	public DataSetObserver observer;

	public CursorRecyclerAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
		// A null cursor starts the adapter empty: getItemCount returns 0 and the id column becomes
		// -1.
		dataValid = cursor != null;

		if (this.cursor != null && this.observer != null)
			this.cursor.registerDataSetObserver(observer);

		updateColumnIndex();
	}

	public abstract void bindView(VH holder, int position,
		Cursor cursor);

	@Override
	public int getItemCount() {
		if (dataValid && cursor != null)
			return cursor.getCount();

		return 0;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		if (!dataValid)
			throw new IllegalStateException("this should only be called when the cursor is valid");

		// Each bind moves the one shared cursor to the row, so bindView must read that row's
		// columns before anything else repositions the cursor.
		if (!cursor.moveToPosition(position))
			throw new IllegalStateException("couldn't move cursor to position " + position);

		bindView(holder, position, cursor);
	}

	@Override
	public long getItemId(int position) {
		if (dataValid && cursor != null && cursor.moveToPosition(position))
			return cursor.getLong(idColumn);

		// -1 stands for no id when no valid cursor is attached or the cursor cannot move to the
		// position.
		return -1;
	}

	/**
	 * Change cursor and close old one.
	 * @param cursor New cursor.
	 */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);

		if (old != null)
			old.close();
	}

	/**
	 * Switch cursor and return old one.
	 * @param newCursor New cursor.
	 * @return Same as old cursor. Should be closed.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		// Swapping in the cursor already held returns null, so changeCursor does not close the
		// cursor that is still in use.
		if (newCursor == cursor)
			return null;

		Cursor oldCursor = cursor;
		if (oldCursor != null && observer != null)
			oldCursor.unregisterDataSetObserver(observer);

		cursor = newCursor;
		if (newCursor != null) {
			if (observer != null)
				newCursor.registerDataSetObserver(observer);

			// update variables
			dataValid = true;
			updateColumnIndex();
			notifyDataSetChanged();
		} else {
			// update variables
			dataValid = false;
			updateColumnIndex();
			notifyDataSetChanged();
		}

		return oldCursor;
	}

	public void updateColumnIndex() {
		// getColumnIndex gives -1 when the cursor has no column of that name, the same value used
		// when no cursor is attached.
		idColumn = dataValid ? cursor.getColumnIndex(getIdColumnName()) : -1;
	}

	public String getIdColumnName() {
		return "_id";
	}
}
