/*
 * Pairs LinkBase's value with a subtitle; toString yields "value - subtitle", such as "x - y".
 */
package app.form.model;

public final class LabeledValue extends LinkBase {
    public final String subtitle;

    public LabeledValue(String value, String subtitle) {
        super(value);
        this.subtitle = subtitle;
    }

    @Override
    public String toString() {
        return this.value + " - " + this.subtitle;
    }
}
