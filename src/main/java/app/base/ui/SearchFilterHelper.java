/*
 * Shows and hides a SearchFilterFragment inside a container view through one FragmentManager,
 * finding it by the tag "SearchFilterFragment". showFilter makes the container visible and adds
 * the fragment with the search state and criteria as arguments, but only when no fragment with
 * that tag exists, so repeated calls do not stack copies. hideFilter removes the fragment, runs
 * the removal at once, hides the container and tells the search callbacks to hide the search.
 */
package app.base.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.model.SearchCriteria;
import app.model.SearchStateInfo;
import search.ui.SearchFilterFragment;
import search.ui.SearchViewCallbacks;

public class SearchFilterHelper<T extends BaseActivity<?, ?>> {
    public FragmentManager fragmentManager;
    public SearchViewCallbacks callbacks;
    /**
     * The container's id is used as the fragment container id, so the view must have an id that
     * the FragmentManager can resolve.
     */
    public View container;

    public SearchFilterHelper(FragmentManager fragmentManager, SearchViewCallbacks searchViewCallbacks, View view) {
        this.fragmentManager = fragmentManager;
        this.callbacks = searchViewCallbacks;
        this.container = view;
    }

    public void hideFilter() {
        Fragment fragment = this.fragmentManager.findFragmentByTag("SearchFilterFragment");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
        // Run the pending removal right away before hiding the container.
        this.fragmentManager.executePendingTransactions();
        this.container.setVisibility(View.GONE);
        // Callbacks may be null; then only the fragment and the container are hidden.
        SearchViewCallbacks searchViewCallbacks = this.callbacks;
        if (searchViewCallbacks != null) {
            searchViewCallbacks.hideSearch();
        }
    }

    public void showFilter(SearchStateInfo searchStateInfo, SearchCriteria searchCriteria) {
        this.container.setVisibility(View.VISIBLE);
        if (this.fragmentManager.findFragmentByTag("SearchFilterFragment") == null) {
            SearchFilterFragment searchFilterFragment = new SearchFilterFragment();
            Bundle bundle = new Bundle();
            // The two values are read back by SearchFilterFragment under these argument keys.
            bundle.putParcelable("SEARCH_STATE_INFO_ARG", searchStateInfo);
            bundle.putParcelable("SEARCH_CRITERIA_ARG", searchCriteria);
            searchFilterFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
            fragmentTransaction.add(this.container.getId(), searchFilterFragment, "SearchFilterFragment");
            fragmentTransaction.commit();
        }
    }
}
