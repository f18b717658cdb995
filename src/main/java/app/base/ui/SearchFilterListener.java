/*
 * Callbacks through which a search filter reports changed criteria, changed search state and its
 * closing.
 */
package app.base.ui;

import app.model.SearchCriteria;
import app.model.SearchStateInfo;

public interface SearchFilterListener {
    void onCriteriaChanged(SearchCriteria searchCriteria);

    void onFilterClosed();

    void onSearchStateChanged(SearchStateInfo searchStateInfo, SearchCriteria searchCriteria);
}
