/*
 * Projection for Filter table reads; getFilter turns the matching row into a SearchCriteria.
 */
package app.comm.session;

public abstract class FilterColumns {
    public static final String[] filterColumns = {
            "filter_id",
            "search_text",
            "group_by",
            "sort_by",
            "condition",
            "boolean_filter",
            "another_boolean_filter",
    };

}
