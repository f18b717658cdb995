/*
 * Shows a task's contacts, details and history as three swipeable tabs, with a floating button
 * that reports readiness to the host. The view pager gets its adapter before the tab layout is
 * attached, so the tab titles come from the adapter. The back action returns to the main activity.
 */
package app.task.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.base.ui.BaseActivity;
import app.forms.util.MobileFormsUtils;
import app.issue.ui.ContactsFragment;
import app.issue.ui.FragmentInfo;
import app.issue.ui.IssueFragmentBase;
import app.ui.ActionListener;

/**
 * Fragment displaying the contacts, task details and history of a task in a tabbed format
 */
public class TabsFragment extends IssueFragmentBase {
    /**
     * Filled in onCreateView; setupViewPager relies on it being set first.
     */
    public ViewPager viewPager;
    public TabsPagerAdapter pagerAdapter;
    public TabLayout tabLayout;

    @Override
    public void onBackRequested() {
        ((BaseActivity) getContext()).navigateTo(MainActivity.class, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tabs_with_fab, container, false);

        viewPager = MobileFormsUtils.requireView(rootView, R.id.viewpager);
        // Called before the tab layout is attached, so the pager already has its adapter when the
        // tabs are built from it.
        setupViewPager(savedInstanceState);

        tabLayout = MobileFormsUtils.requireView(rootView, R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        final FloatingActionButton nextButton = MobileFormsUtils.requireView(rootView, R.id.next_button);
        nextButton.show();
        // The host is cast to ActionListener only on click, so a host that does not implement it
        // fails only when the button is pressed.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActionListener) host).onReady();
            }
        });

        return rootView;
    }

    private void setupViewPager(Bundle savedInstanceState) {
        Bundle savedArguments = getArguments();
        // The child fragment manager keeps the tab fragments nested inside this fragment.
        pagerAdapter = new TabsPagerAdapter(host, getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Select the initial tab only on first creation
        if (savedInstanceState == null) {
            // The tab index comes from the arguments and defaults to 0, the contacts tab.
            int selectedTab = savedArguments.getInt("TASK_TAB_ARG", 0);
            viewPager.setCurrentItem(selectedTab);
        }
    }

    /**
     * Adapter for the viewpager view
     */
    public static class TabsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Context used to instantiate the tab fragments and read their titles
         */
        public final Context context;

        /** The tabs, with their localized titles */
        public final FragmentInfo[] tabs;

        public TabsPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
            // The array order sets the tab order: 0 contacts, 1 task details, 2 history.
            this.tabs = new FragmentInfo[3];
            tabs[0] = new FragmentInfo(ContactsFragment.class, context.getString(R.string.contacts_tab_label));
            tabs[1] = new FragmentInfo(TaskDetailsFragment.class,context.getString(R.string.task_label));
            tabs[2] = new FragmentInfo(TaskHistoryFragment.class, context.getString(R.string.history));
        }

        @Override
        public int getCount() { return tabs.length; }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }

        @Override
        public Fragment getItem(int position) {
            // Each tab fragment is created from its class name with no arguments.
            return Fragment.instantiate(context, tabs[position].fragmentClass.getName());
        }
    }
}
