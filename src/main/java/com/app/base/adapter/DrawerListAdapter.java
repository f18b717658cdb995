/*
 * Shows drawer rows from the rows list as plain TextViews built in code, each with a title and a
 * left icon. onBindViewHolder marks a row activated only when it is checkable and its position
 * equals selected, and setSelected rebinds the old and new rows so the highlight moves. A click
 * goes through RowHolder, which reports the clicked position to the listener as an Integer.
 */
package com.app.base.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.ItemSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the navigation drawer. A click reports the row position (as an Integer) to the listener
 * while the adapter is enabled; the selected row is shown activated.
 */
public class DrawerListAdapter extends RecyclerView.Adapter<DrawerListAdapter.RowHolder> {
    public final Context context;
    public final ItemSelectListener listener;
    public final boolean enabled;
    public final List<DrawerListRow> rows = new ArrayList<>();
    /**
     * -1 means no selection, and any other value is kept as given, so a position outside rows
     * simply matches no row when binding.
     */
    public int selected = -1;

    public DrawerListAdapter(Context context, ItemSelectListener listener, boolean enabled) {
        this.context = context;
        this.listener = listener;
        this.enabled = enabled;
    }

    /** Marks the row at position as selected; -1 clears the selection. */
    public void setSelected(int position) {
        int old = selected;
        selected = position;
        // The old and new rows are both rebound so the highlight moves; the range checks skip -1
        // and positions left stale after rows shrank.
        if (old >= 0 && old < rows.size()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < rows.size()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // 16 dp in pixels, truncated: at density 2.0 this gives 32 px of padding on each side and
        // between icon and text.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setCompoundDrawablePadding(pad);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        DrawerListRow row = rows.get(position);
        holder.textView.setText(row.title);
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(row.icon, null, null, null);
        // Selecting a row whose checked flag is false leaves no row activated.
        holder.textView.setActivated(row.checked && position == selected);
        // The same enabled flag applies to every row; it is fixed at construction.
        holder.textView.setEnabled(enabled);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView textView;

        public RowHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the row is being removed or the data is pending
            // layout, so such clicks are ignored.
            int position = getAdapterPosition();
            if (enabled && listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemSelected(Integer.valueOf(position));
            }
        }
    }
}
