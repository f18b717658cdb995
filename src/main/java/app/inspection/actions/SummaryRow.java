/*
 * Immutable value holding a summary row's title, subtitle and completion flag, all set once by the
 * constructor.
 */
package app.inspection.actions;

public class SummaryRow {

    public final String title;
    public final String subtitle;
    public final boolean complete;

    public SummaryRow(String id, String title, String subtitle, boolean complete) {
        this.title = title;
        this.subtitle = subtitle;
        this.complete = complete;
    }
}
