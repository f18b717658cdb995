package app.form.model;

/**
 * A named, indexed item with an additional position
 */
public final class PositionedItem extends IndexedItem {
  public final int position;

  public PositionedItem(String name, int seq, int position) {
    super(name, seq);
    this.position = position;
  }

  @Override
  public String toString() {
    // Prints value, index and position, for example "A - 2 - 5".
    return value + " - " + index + " - " + position;
  }
}
