/*
 * Cursor-backed RecyclerView list of code and description rows, in which one row at a time is
 * highlighted as selected. Each bound ViewHolder gets the adapter as its click listener, so a tap
 * reports the holder's position to onItemSelected. That method moves the highlight through
 * setSelectedPosition and, when a listener is set, passes the chosen row on as a list element.
 * Replacing the cursor clears the selection, and the code and description column indexes are
 * refreshed whenever the cursor changes.
 */
package app.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.FormsHelper;
import app.resources.IdRes;
import app.resources.LayoutRes;

import com.belroren.mcommons.mforms.ui.issues.UserListDialogElem;

public class SelectableCursorAdapter<VH extends SelectableCursorAdapter.ViewHolder>
	extends CursorRecyclerAdapter implements ItemSelectListener {

	public int selectedPosition = -1;

	public final int layoutRes;

	public final String codeColumnName;

	public final String descColumnName;

	public int codeColumn;

	public int descColumn;

	public SelectionListener listener;

	public SelectableCursorAdapter(Context context, String codeColumn_,
		String descColumn_) {
		// Starts without a cursor; rows appear only after swapCursor or changeCursor supplies one,
		// which also resolves the code and description columns.
		super(context, null);

		codeColumnName = codeColumn_;
		descColumnName = descColumn_;
		layoutRes = LayoutRes.mcm_list_dialog_item;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context)
			.inflate(layoutRes, parent, false);
		return new ViewHolder(itemView);
	}

	/**
	 * Detaching the listener from a recycled holder keeps a click on it from reporting a position
	 * until it is bound again.
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		((ViewHolder) holder).listener = null;
	}

	@Override
	public void bindView(RecyclerView.ViewHolder viewHolder, int position, Cursor cursor) {
		ViewHolder holder = (ViewHolder) viewHolder;
		if (holder.codeView != null)
			holder.codeView.setText(cursor.getString(codeColumn));

		if (holder.descView != null)
			holder.descView.setText(cursor.getString(descColumn));

		// The highlight uses the activated state, and the check runs on every bind so a reused
		// holder loses an old highlight.
		boolean act = position == selectedPosition;
		holder.rootView.setActivated(act);
		holder.listener = this;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		// Positions from the old cursor do not carry over to the new one, so the selection resets
		// to none.
		selectedPosition = -1;
		return old;
	}

	@Override
	public void updateColumnIndex() {
		super.updateColumnIndex();

		super.updateColumnIndex();
		if (cursor != null) {
			codeColumn = cursor.getColumnIndex(codeColumnName);
			descColumn = cursor.getColumnIndex(descColumnName);
		} else {
			codeColumn = -1;
			descColumn = -1;
		}
	}

	public void setSelectedPosition(int position) {
		// A change redraws the old row, if there was one, and the new row; picking the same row
		// again redraws only that row. For example, moving from 2 to 5 notifies rows 2 and 5.
		if (selectedPosition != position) {
			int old = selectedPosition;
			if (old != -1)
				notifyItemChanged(old);
			this.selectedPosition = position;
			notifyItemChanged(position);
		} else {
			if (selectedPosition != -1)
				notifyItemChanged(selectedPosition);
		}
	}

	@Override
	public void onItemSelected(Object position) {
		setSelectedPosition(((Integer) position).intValue());

		if (listener != null) {
			// hand the selected row over to the helper as a list element
			int selected = selectedPosition;
			FormsHelper helper = (FormsHelper) listener;
			helper.selectedPosition = selected;
			if (selected == -1) {
				helper.selectedItem = null;
			} else {
				// The helper's cursor is moved to the chosen row so that the list element is built
				// from that row's columns.
				helper.cursor.moveToPosition(selected);
				helper.selectedItem = new UserListDialogElem(helper.cursor);
			}
			helper.selection.setValue(helper.selectedItem);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener {

		public final TextView descView;

		public final TextView codeView;

		public final View rootView;

		public ItemSelectListener<Integer> listener;

		public ViewHolder(View itemView) {
			super(itemView);

			rootView = itemView;
			codeView = itemView.findViewById(IdRes.list_dialog_code);
			descView = itemView.findViewById(IdRes.list_dialog_desc);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (listener != null)
				listener.onItemSelected(getAdapterPosition());
		}
	}

	public interface SelectionListener {
	}
}
