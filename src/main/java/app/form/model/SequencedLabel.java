/*
 * Adds an integer index to a LinkBase built from a label; toString appends the index after " - ".
 */
package app.form.model;

/**
 * A label paired with an index.
 */
public final class SequencedLabel extends LinkBase {
    public final int index;

    public SequencedLabel(String newLabel, int newIndex) {
        super(newLabel);
        index = newIndex;
    }

    @Override
    public String toString() {
        return value + " - " + index;
    }
}
