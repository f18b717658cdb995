/*
 * Turns whole-set and range-change events from an adapter into a single onChanged call on the
 * owning SectionAdapter's observer. Inserts, removes and moves keep the base class's empty
 * handling.
 */
package app.forms.section;

import androidx.recyclerview.widget.RecyclerView;

public class DataObserver extends RecyclerView.AdapterDataObserver {

  public final SectionAdapter owner;

  public DataObserver(SectionAdapter owner) {
    this.owner = owner;
  }

  @Override
  public void onChanged() {
    owner.observer.onChanged();
  }

  @Override
  public void onItemRangeChanged(int positionStart, int itemCount) {
    owner.observer.onChanged();
  }
}
