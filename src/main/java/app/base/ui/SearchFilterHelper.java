package app.base.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.model.SearchCriteria;
import app.model.SearchStateInfo;
import search.ui.SearchFilterFragment;
import search.ui.SearchViewCallbacks;

/**
 * Shows and hides the one filter fragment kept under the "SearchFilterFragment" tag inside the
 * container view.
 */
public class SearchFilterHelper<T extends BaseActivity<?, ?>> {
    public b.l.d.p fragmentManager;
    public SearchViewCallbacks callbacks;
    public View container;

    public SearchFilterHelper(b.l.d.p fragmentManager, SearchViewCallbacks searchViewCallbacks, View view) {
        this.fragmentManager = fragmentManager;
        this.callbacks = searchViewCallbacks;
        this.container = view;
    }

    public void hideFilter() {
        Fragment fragment = this.fragmentManager.I("SearchFilterFragment");
        // When no filter fragment is present, the container is still hidden and callbacks still
        // notified.
        if (fragment != null) {
            b.l.d.z fragmentTransaction = new b.l.d.a_2(this.fragmentManager);
            fragmentTransaction.i(fragment);
            fragmentTransaction.e();
        }
        // Run the pending removal right away before hiding the container.
        this.fragmentManager.C(true);
        this.fragmentManager.K();
        this.container.setVisibility(View.GONE);
        SearchViewCallbacks searchViewCallbacks = this.callbacks;
        // Callbacks may be null; hiding then finishes without notifying anyone.
        if (searchViewCallbacks != null) {
            searchViewCallbacks.onFilterHidden();
        }
    }

    public void showFilter(SearchStateInfo searchStateInfo, SearchCriteria searchCriteria) {
        this.container.setVisibility(View.VISIBLE);
        // The tag check stops repeat calls from adding a second fragment. An existing fragment
        // keeps the arguments it was first given.
        if (this.fragmentManager.I("SearchFilterFragment") == null) {
            SearchFilterFragment searchFilterFragment = new SearchFilterFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("SEARCH_STATE_INFO_ARG", searchStateInfo);
            bundle.putParcelable("SEARCH_CRITERIA_ARG", searchCriteria);
            searchFilterFragment.setArguments(bundle);
            b.l.d.z fragmentTransaction = new b.l.d.a_2(this.fragmentManager);
            fragmentTransaction.h(this.container.getId(), searchFilterFragment, "SearchFilterFragment", 1);
            fragmentTransaction.e();
        }
    }
}
