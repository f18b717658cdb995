/*
 * Adds a position to IndexedItem's value and index; toString prints all three joined by " - ",
 * such as "a - 2 - 5".
 */
package app.form.model;

public final class IndexedValue extends IndexedItem {

    public final int position;

    public IndexedValue(String value, int index, int position) {
        super(value, index);
        this.position = position;
    }

    @Override
    public String toString() {
        return this.value + " - " + this.index + " - " + this.position;
    }
}
