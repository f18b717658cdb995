package app.forms.section;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Both callbacks report a full change to the owner's observer, and any range is dropped.
 */
public class DataObserver extends RecyclerView.g_2 {

  public final SectionAdapter owner;

  public DataObserver(SectionAdapter owner) {
    this.owner = owner;
  }

  @Override
  public void a() {
    owner.observer.onChanged();
  }

  @Override
  public void b(int positionStart, int itemCount) {
    owner.observer.onChanged();
  }
}
