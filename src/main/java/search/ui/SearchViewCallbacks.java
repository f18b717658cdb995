/*
 * View side of SearchPresenter: it receives criteria changes, shows and hides the search panel,
 * and enables the options menu, on top of the DataHost methods.
 */
package search.ui;

import app.base.ui.DataHost;
import app.model.SearchCriteria;

public interface SearchViewCallbacks extends DataHost {

    void onCriteriaChanged(SearchCriteria criteria);

    void hideSearch();

    void setHasOptionsMenu(boolean hasMenu);

    void showSearch();
}
