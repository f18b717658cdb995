/*
 * Shows cursor rows as activated single-line items, both in a RecyclerView and as a Spinner. Each
 * row is read through rowMapper into a FormIdentity and labelled with its toString. RecyclerView
 * holders report clicks as an adapter position to this adapter's onItemSelected, which reads that
 * row, forwards it to callback and, when selectable is false, moves the activated highlight.
 * Spinner views reuse the same holders without click listeners and bind through onBindViewHolder.
 */
package app.forms.section;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.forms.data.DocumentRef;
import app.forms.data.FormIdentity;
import app.res.ResColor;
import app.res.ResDrawable;
import app.ui.list.CursorRecyclerAdapter;
import app.ui.list.ItemSelectListener;

import java.util.Collections;
import java.util.Set;

public class CursorSpinnerAdapter extends CursorRecyclerAdapter
  implements ItemSelectListener, SpinnerAdapter {

  public static class SpinnerHolder extends RecyclerView.ViewHolder {

    public final ItemSelectListener<Integer> callback;
    public final TextView textView;

    /**
     * autoStart decides whether a click listener is installed. The position is read at click time,
     * so it reflects later inserts or moves.
     */
    public SpinnerHolder(View itemView, ItemSelectListener<Integer> activity, boolean autoStart) {
      super(itemView);
      callback = activity;
      textView = (TextView) itemView.findViewById(android.R.id.text1);
      if (autoStart) {
        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            callback.onItemSelected(getAdapterPosition());
          }
        });
      }
    }
  }

  public final DocumentRef rowMapper;
  public final ItemSelectListener<FormIdentity> callback;
  public final boolean selectable;

  /**
   * Adapter position of the highlighted row, or -1 for none. It is only updated when selectable is
   * false.
   */
  public int selectedPosition = -1;

  /**
   * Positions whose label gets a tinted info icon. bindView reads this set on each bind, so
   * replacing it leaves rows already shown unchanged until they are rebound.
   */
  public Set<Integer> flaggedPositions = Collections.emptySet();

  public CursorSpinnerAdapter(Context context, DocumentRef rowMapper, ItemSelectListener<FormIdentity> callback, boolean selectable) {
    super(context, null);
    this.rowMapper = rowMapper;
    this.callback = callback;
    this.selectable = selectable;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return newHolder(parent, true);
  }

  @Override
  public int getCount() {
    return getItemCount();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    SpinnerHolder holder;
    // On the Spinner path, the holder is kept in the view tag so that a recycled convertView can
    // be rebound without inflating again.
    if (convertView == null) {
      holder = newHolder(parent, false);
      holder.itemView.setTag(holder);
    } else {
      holder = (SpinnerHolder) convertView.getTag();
    }

    onBindViewHolder(holder, position);
    return holder.itemView;
  }

  @Override
  public Object getItem(int position) {
    Cursor cursor = this.cursor;
    // Repositions the adapter's cursor before mapping, so a cursor must already have been
    // supplied.
    cursor.moveToPosition(position);
    return rowMapper.read(cursor);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SpinnerHolder holder;

    if (convertView == null) {
      holder = newHolder(parent, false);
      holder.itemView.setTag(holder);
    } else {
      holder = (SpinnerHolder) convertView.getTag();
    }

    onBindViewHolder(holder, position);
    return holder.itemView;
  }

  @Override
  public boolean isEmpty() {
    return getItemCount() == 0;
  }

  @Override
  public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
    SpinnerHolder textHolder = (SpinnerHolder) holder;
    FormIdentity row = rowMapper.read(cursor);
    String label = row.toString();
    CharSequence formatted = label;
    if (!selectable) {
      // The activated state drives the highlight of simple_list_item_activated_1.
      textHolder.itemView.setActivated(selectedPosition == position);
    }

    if (flaggedPositions.contains(position)) {
      // Appends a space for the icon to replace. For a 6-character label, the ImageSpan covers
      // index 6 to 7.
      SpannableString span = new SpannableString(formatted + " ");
      Drawable icon = ContextCompat.getDrawable(context, ResDrawable.mcm_ic_action_info);
      int tint = ContextCompat.getColor(context, ResColor.coins_flat_error);
      // mutate gives this icon its own state, so the tint does not spread to other drawables
      // loaded from the same resource.
      icon = DrawableCompat.wrap(icon.mutate());
      icon.setTint(tint);
      icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      span.setSpan(new ImageSpan(icon), label.length(), label.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      formatted = span;
    }
    textHolder.textView.setText(formatted);
  }

  public SpinnerHolder newHolder(ViewGroup parent, boolean autoStart) {
    View view = LayoutInflater.from(context)
      .inflate(android.R.layout.simple_list_item_activated_1, parent, false);
    return new SpinnerHolder(view, this, autoStart);
  }

  @Override
  public void onItemSelected(Object activity) {
    int position = (Integer) activity;
    Cursor cursor = this.cursor;
    cursor.moveToPosition(position);
    FormIdentity row = rowMapper.read(cursor);

    // Forward the call.
    if (callback != null) {
      callback.onItemSelected(row);
    }

    // Rebinding the old and the new row moves the highlight. Going from 2 to 5 refreshes rows 2
    // and 5, and the first selection refreshes only the new row.
    if (!selectable && selectedPosition != position) {
      int selected = selectedPosition;
      selectedPosition = position;
      if (selected != -1) {
        notifyItemChanged(selected);
      }
      if (selectedPosition != -1) {
        notifyItemChanged(selectedPosition);
      }
    }
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public String getIdColumnName() {
    return "rowid";
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }
}
