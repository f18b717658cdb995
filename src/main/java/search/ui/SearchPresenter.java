/*
 * Runs the search and filter state for one screen. It loads the saved SearchCriteria for
 * searchInstanceId either through a LoaderManager (SearchCriteriaLoader) or, when none is given,
 * through the view's legacy fetchData call, and falls back to fresh criteria for the search type
 * when none is cached. Loaded criteria go to the view and, while the search panel is open, to
 * searchNavigator. The menu item toggles the panel, and its icon is tinted orange when the
 * criteria differ from the empty criteria and white otherwise. setCriteria saves changes through
 * SaveSearchTask or the legacy saveDataLegacy path, and the deprecated dispatch methods serve that
 * legacy path using numeric method codes. searchNavigator must be assigned by the owner before the
 * panel is toggled.
 */
package search.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.ui.AppConfig;
import app.base.ui.SearchFilterListener;
import app.comm.session.AbstractContextTask;
import app.comm.session.CommunicationHelper;
import app.comm.session.ContentLoader;
import app.comm.session.Response;
import app.model.SearchCriteria;
import app.model.SearchStateInfo;
import app.resources.Colors;
import app.resources.IdRes;
import app.resources.Integers;
import app.resources.Layouts;

import com.belroren.mcare.application.McareApplication;

public class SearchPresenter {

    /**
     * Shared by every instance; used to defer restoring criteria to a later main-thread message.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public SearchViewCallbacks searchView;
    /**
     * Public and not set in the constructor; it is dereferenced without null checks when the panel
     * is toggled or criteria are applied while it is visible.
     */
    public SearchFilterListener searchNavigator;
    public LoaderManager loaderManager;
    public MenuItem searchMenuItem;

    public final SearchStateInfo searchState;
    public SearchCriteria criteria;
    /**
     * Built once from the search type; updateMenuIcon compares against it with equals to decide
     * whether a filter is active.
     */
    public final SearchCriteria emptyCriteria;
    public boolean searchVisible;
    public final int spanCount;
    public final long searchInstanceId;
    public int whiteIconTint;
    public int orangeIconTint;


    public SearchPresenter(SearchViewCallbacks searchView, long searchInstanceId, SearchStateInfo searchType, LoaderManager loaderManager) {
        int mcm_cards_layout_span_count;
        Context context = searchView.getContext();
        this.searchView = searchView;
        this.searchInstanceId = searchInstanceId;
        this.searchState = searchType;
        this.emptyCriteria = new SearchCriteria(searchType);
        this.loaderManager = loaderManager;

        mcm_cards_layout_span_count = Integers.mcm_cards_layout_span_count;
        // Read from an integer resource; negative values are rejected and zero is accepted.
        this.spanCount = context.getResources().getInteger(mcm_cards_layout_span_count);
        if(spanCount < 0) {
            throw new IllegalArgumentException("Invalid value for the spanCountResourceId");
        }

        // Both tints are resolved once so updateMenuIcon needs no Context.
        whiteIconTint = ContextCompat.getColor(context, Colors.coins_white);
        orangeIconTint = ContextCompat.getColor(context, Colors.coins_flat_orange);
    }

    @Deprecated
    public Response dispatchLoadCriteria(CommunicationHelper<?> communicationHelper, Object... params) {
        int method = (Integer) params[0];
        if(method != -2130706428) return null;

        long searchId = (Long) params[1];
        SearchStateInfo defaultSearchType = (SearchStateInfo) params[2];

        SearchCriteria searchCriteria = communicationHelper.cacheHelper.getFilter(searchId);
        if(searchCriteria == null) {
            // No cached filter means a fresh criteria object for the default type, so a successful
            // lookup never yields null.
            searchCriteria = new SearchCriteria(defaultSearchType);
        }

        return new Response(searchCriteria);
    }

    public final void loadSearchCriteria() {

        // A null loaderManager selects the legacy path, which ends in dispatchSearchResult instead
        // of loaderCallbacks.
        if(loaderManager == null) {
            searchView.fetchData(false, -2130706428, searchInstanceId, searchState);

        } else {
            Bundle args = new Bundle();
            args.putLong("search_instance_id", searchInstanceId);
            args.putParcelable("search_state_info", searchState);
            // initLoader reuses a running loader with the same id instead of starting a second
            // one; the id must match the one destroyed in onLoadFinished.
            loaderManager.initLoader(134217729, args, loaderCallbacks);
        }
    }

    public void restoreState(Bundle savedInstanceState) {

        // Enables the options menu so createSearchMenu is invoked.
        searchView.setHasOptionsMenu(true);

        if(savedInstanceState != null) {
            searchVisible = savedInstanceState.getBoolean("mcm:search_visible");

            // When criteria were saved they are applied without reloading; otherwise they are
            // loaded again from the cache.
            criteria = savedInstanceState.getParcelable("mcm:search_criteria");
            if(criteria == null) {
                loadSearchCriteria();
            } else {
                // The runnable reads the criteria field when it runs, not when it is posted.
                mainHandler.post(restoreCriteriaRunnable);
            }

        } else {
            loadSearchCriteria();
        }
    }

    public void createSearchMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(Layouts.mcm_search, menu);
        searchMenuItem = menu.findItem(IdRes.mcm_menu_search);
        // Hidden until criteria are known; applyCriteria makes it visible once they arrive.
        searchMenuItem.setActionView(null);
        if(criteria != null) {
            searchMenuItem.setVisible(true);
        } else {
            searchMenuItem.setVisible(false);
        }
        updateMenuIcon();
    }

    /**
     * Returns true only for the search item, so the caller can hand other items on. Opening passes
     * the current criteria, which are null if none have loaded or been restored yet.
     */
    public boolean onSearchMenuItemClicked(MenuItem item) {
        if(item.getItemId() == IdRes.mcm_menu_search) {
            if(!searchVisible) {
                searchNavigator.onSearchStateChanged(searchState, criteria);
                searchVisible = true;
                searchView.showSearch();

            } else {
                searchVisible = false;
                searchNavigator.onFilterClosed();
                searchView.hideSearch();
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the criteria, retints the icon, then saves them; the legacy code matches the one
     * dispatchSaveCriteria accepts.
     */
    public void setCriteria(SearchCriteria criteria) {
        this.criteria = criteria;
        updateMenuIcon();

        if(loaderManager == null) {
            searchView.saveDataLegacy(-2080374783, searchInstanceId, criteria);
        } else {
            searchView.sendMessage(new SaveSearchTask(searchInstanceId, criteria));
        }
    }

    @Deprecated
    public Response dispatchSaveCriteria(CommunicationHelper<?> communicationHelper, Object... params) {
        int method = (Integer) params[0];
        if(method != -2080374783) return null;

        long searchId = (Long) params[1];
        SearchCriteria criteria = (SearchCriteria) params[2];

        Long count = communicationHelper.cacheHelper.saveFilter(searchId, criteria);

        return new Response(count);
    }

    @Deprecated
    public boolean dispatchSearchResult(int responseCode, int method, Object result) {
        // Only response code -2 is handled; returning false leaves any other result to other
        // handlers.
        if(responseCode != -2) return false;

        if(method == -2130706428) {
            // A null result is passed on as null criteria.
            SearchCriteria criteria = result == null ? null : (SearchCriteria) result;
            applyCriteria(criteria);
            return true;
        }

        return false;
    }

    /**
     * Posted by restoreState so criteria restored from saved state are applied after the current
     * main-thread work finishes.
     */
    public Runnable restoreCriteriaRunnable = new Runnable() {
        @Override
        public void run() {
            applyCriteria(criteria);
        }
    };

    /**
     * Notifies the view first, then the navigator only while the panel is open, then shows the
     * menu item if the menu already exists. The criteria field itself is not assigned here.
     */
    public void applyCriteria(SearchCriteria criteria) {
        searchView.onCriteriaChanged(criteria);

        if(searchVisible) {
            searchNavigator.onSearchStateChanged(searchState, criteria);
        }

        if(searchMenuItem != null) {
            searchMenuItem.setVisible(true);
        }
    }

    public final void updateMenuIcon() {
        // Before createSearchMenu runs there is no item to tint; createSearchMenu calls this again
        // afterwards.
        if(searchMenuItem == null) return;

        // mutate gives this item its own drawable state, so tinting does not change other users of
        // the same icon; wrap allows tinting through DrawableCompat.
        Drawable icon = DrawableCompat.wrap(searchMenuItem.getIcon().mutate());

        // Null criteria count as empty and get the white tint.
        if(criteria == null || criteria.equals(emptyCriteria)) {
            icon.setTint(whiteIconTint);
        } else {
            icon.setTint(orangeIconTint);
        }

        searchMenuItem.setIcon(icon);
    }

    public LoaderManager.LoaderCallbacks<SearchCriteria> loaderCallbacks = new LoaderManager.LoaderCallbacks<SearchCriteria>() {
        @Override
        public Loader<SearchCriteria> onCreateLoader(int id, Bundle args) {
            // Reads back the keys that loadSearchCriteria puts in the args Bundle.
            long searchId = args.getLong("search_instance_id");
            SearchStateInfo defaultSearchType = args.getParcelable("search_state_info");
            return new SearchPresenter.SearchCriteriaLoader(searchView.getContext(), searchId, defaultSearchType);
        }

        @Override
        public void onLoadFinished(Loader<SearchCriteria> loader, SearchCriteria data) {
            applyCriteria(data);

            // Destroys the finished loader so it is not delivered again. The id must match the one
            // used in loadSearchCriteria.
            loaderManager.destroyLoader(134217729);
        }

        @Override
        public void onLoaderReset(Loader<SearchCriteria> loader) {
        }
    };

    /**
     * Performs the same cache lookup and fallback as dispatchLoadCriteria, off the main thread
     * through ContentLoader.
     */
    public static class SearchCriteriaLoader extends ContentLoader<SearchCriteria> {

        public long instanceId;
        public SearchStateInfo state;

        public SearchCriteriaLoader(Context context, long instanceId, SearchStateInfo state) {
            super(context);
            this.instanceId = instanceId;
            this.state = state;
        }

        @Override
        public SearchCriteria loadInBackground() {
            // The application context must be a McareApplication, or this cast throws
            // ClassCastException.
            CommunicationHelper<?> helper = ((McareApplication) (AppConfig) getContext().getApplicationContext()).commHelper;
            long searchId = instanceId;
            SearchStateInfo defaultSearchType = state;
            SearchCriteria searchCriteria = helper.cacheHelper.getFilter(searchId);
            if(searchCriteria == null) {
                searchCriteria = new SearchCriteria(defaultSearchType);
            }

            // Returns the object field of a Response built around the criteria, matching what the
            // legacy path delivers.
            return (SearchCriteria) new Response(searchCriteria).object;
        }
    }

    /**
     * Saves criteria for one search instance through the communication helper's cache; the count
     * returned by saveFilter is not used.
     */
    public static class SaveSearchTask extends AbstractContextTask {

        public long instanceId;
        public SearchCriteria criteria;

        public SaveSearchTask(long instanceId, SearchCriteria criteria) {
            this.instanceId = instanceId;
            this.criteria = criteria;
        }

        @Override
        public void run(Context context) {
            // The context passed to run is cast directly, so it must itself be the
            // McareApplication instance.
            CommunicationHelper<?> helper = ((McareApplication) (AppConfig) context).commHelper;
            long searchId = instanceId;
            SearchCriteria criteria = this.criteria;
            Long count = helper.cacheHelper.saveFilter(searchId, criteria);
            new Response(count);
        }
    }
}
