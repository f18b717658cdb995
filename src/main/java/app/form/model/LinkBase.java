/*
 * Abstract base class holding a single immutable string value for its subclasses.
 */
package app.form.model;

public abstract class LinkBase {
    public final String value;

    public LinkBase(String value) {
        this.value = value;
    }
}
