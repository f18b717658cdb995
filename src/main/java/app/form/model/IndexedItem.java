/*
 * Adds a fixed integer index to a LinkBase built from a label.
 */
package app.form.model;

public abstract class IndexedItem extends LinkBase {
    public final int index;

    public IndexedItem(String label, int index) {
        super(label);
        this.index = index;
    }
}
