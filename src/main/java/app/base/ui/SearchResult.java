package app.base.ui;

/**
 * Result of the list-with-search dialog (type -15): the picked element, or null when the dialog
 * reported without a selection (its other action).
 */
public class SearchResult {
    public final Object result;

    public SearchResult() {
        this(null);
    }

    public SearchResult(Object result) {
        this.result = result;
    }
}
