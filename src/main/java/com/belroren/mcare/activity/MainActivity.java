/*
 * Main screen with a navigation drawer that always lists visits and offers add-call when the
 * application allows it. fetchFromComm runs a full sync for action 2. handleAction then rebuilds
 * the visit pages when the sync result is positive, or just stops each page's refresh indicator.
 * canHandle reloads pages for code 0 and rebuilds the drawer for its other listed code. Drawer
 * state is saved and restored across the activity lifecycle.
 */
package com.belroren.mcare.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.ui.BaseActivity;
import app.sync.CommunicationHelper;
import app.issue.ui.VisitListFragment;
import app.issue.ui.VisitsFragment;
import app.base.ui.DrawerController;
import app.base.ui.DrawerItem;
import app.comm.session.Response;
import app.m1x.submit.WebServiceConsumer;

import com.belroren.mcare.R;

public class MainActivity extends BaseActivity {

    /**
     * Created in onCreate; the other lifecycle methods use it and depend on onCreate having run
     * first.
     */
    public DrawerController drawerController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showLoading(this, false, null, 0);

        drawerController = new DrawerController(this, true);
        drawerController.setup(savedInstanceState);
        addMenuItems();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Restoration runs after onCreate has already added the menu items.
        drawerController.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        drawerController.saveState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerController.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public Response fetchFromComm(Object... params) {
        final CommunicationHelper helper = (CommunicationHelper) application.commHelper;
        // params[0] must be a non-null Integer; only action 2 returns a response, and every other
        // action returns null.
        final int action = (Integer) params[0];
        Response response = null;
        switch (action) {
            case 2:
                response = helper.syncAll();
                break;
            default:
        }
        return response;
    }

    @Override
    public boolean handleAction(int status, int action, Object result) {
        // Switches on the second argument; any action other than 0 or 2 is ignored, and the method
        // always returns true.
        switch (action) {
            case 0:
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(VisitsFragment.TAG);
                if (fragment != null) {
                    VisitsFragment visits = (VisitsFragment) fragment;
                    visits.updatePageCount();
                }
                break;
            case 2:
                // result is cast to Integer: a positive value such as 3 rebuilds all pages, while
                // 0 or less only clears the refresh state of existing pages.
                if (((Integer) result) > 0) {
                    loadPages();
                } else {
                    fragment = getSupportFragmentManager().findFragmentByTag(VisitsFragment.TAG);
                    if (fragment != null) {
                        VisitsFragment visits = (VisitsFragment) fragment;
                        // Pending child transactions are run first so the page fragments are
                        // registered before the loop looks them up.
                        visits.getChildFragmentManager().executePendingTransactions();
                        // Stop the refresh indicator on every loaded page
                        for (int page = 0; page < visits.pageCount; page++) {
                            VisitListFragment list = visits.pagerAdapter.getRegisteredFragment(page);
                            if (list != null && list.isAdded()) {
                                list.swipeRefreshLayout.setRefreshing(false);
                                list.loading = false;
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        ActionBar actionBar = getSupportActionBar();
        boolean handled = (actionBar != null && actionBar.collapseActionView());
        // Back first collapses an expanded action view, then pops the back stack, and exits the
        // app only when neither did anything.
        if (!handled && !getSupportFragmentManager().popBackStackImmediate()) {
            exitApp();
        }
    }

    @Override
    public boolean canHandle(int code, boolean happened) {
        // The superclass result is discarded, and this method always reports true.
        super.canHandle(code, happened);
        switch (code) {
            case -2147483645:
                // Rebuild the drawer menu
                drawerController.clearItems();
                addMenuItems();
                drawerController.restoreStateLater();
                break;
            case 0:
                loadPages();
                break;
        }
        return true;
    }

    /**
     * Does nothing unless the visits fragment is attached. Otherwise it refreshes the page count,
     * installs a new pager adapter, wires the tabs and listener, moves to the stored visit span
     * and reloads visits.
     */
    public void loadPages() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(VisitsFragment.TAG);
        if (fragment != null) {
            final VisitsFragment visits = (VisitsFragment) fragment;
            visits.updatePageCount();
            try {
                visits.pagerAdapter = visits.new DayPagerAdapter(visits.getChildFragmentManager());
                visits.viewPager.setAdapter(visits.pagerAdapter);
                visits.viewPager.setOnPageChangeListener(visits);
                visits.tabLayout.setupWithViewPager(visits.viewPager);
                // A stored span at or past the page count is reset to 0; with 5 pages, a span of 5
                // becomes 0 while a span of 4 stays.
                if (visits.pageCount <= visits.app.getVisitSpan()) {
                    visits.app.setVisitSpan(0);
                }
                visits.viewPager.setCurrentItem(visits.app.getVisitSpan());
                visits.reloadVisits();
            } catch (IllegalStateException e) {
                final String TAG = VisitsFragment.TAG;
                final String msg = "Some fragment doesn't exist";
                String stack = Log.getStackTraceString(e);
                Log.e(TAG, msg);
                Log.e(TAG, stack);
                WebServiceConsumer.logMessage(TAG, "ERROR", msg, stack);
            }
        }
    }

    /**
     * The visit-list item is always added first; the add-call item passes CALL_SOURCE_KEY 0, which
     * AddCallActivity reads into its call source.
     */
    public final void addMenuItems() {
        DrawerController controller = drawerController;
        DrawerItem.Builder drawerBuilder;
        drawerBuilder = new DrawerItem.Builder(this);
        drawerBuilder.tag = VisitsFragment.TAG;
        drawerBuilder.setTitle(R.string.visit_list);
        drawerBuilder.setSubtitle(R.string.visit_list);
        drawerBuilder.setTargetFragment(VisitsFragment.class);
        controller.addItem(drawerBuilder.build());
        if (application.isAddCallAllowed()) {
            Bundle bundle = new Bundle();
            bundle.putInt("CALL_SOURCE_KEY", 0);
            controller = drawerController;
            drawerBuilder = new DrawerItem.Builder(this);
            drawerBuilder.setTitle(R.string.add_call);
            drawerBuilder.setSubtitle(R.string.add_call);
            drawerBuilder.setTargetActivity(AddCallActivity.class);
            drawerBuilder.setArguments(bundle);
            controller.addItem(drawerBuilder.build());
        }
    }
}
