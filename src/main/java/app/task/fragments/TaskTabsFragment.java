/*
 * Hosts the task screen's four tabs (issues, notes, signatures, complete) in a ViewPager with a
 * TabLayout, plus one floating add button. The selected tab is kept in TaskActionsActivity's
 * currentTab field. restoreTab moves the pager to it, onSaveInstanceState writes the current page
 * back, and TaskCompleteFragment sets it before calling restoreTab. onPageSelected shows the add
 * button on the issues tab when CCADDNEWISSUE is on and on the signatures tab, and hides it
 * elsewhere; what a tap opens depends on the current page.
 */
package app.task.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;


import app.issue.ui.FragmentInfo;
import app.issue.ui.IssueFragmentBase;
import app.issue.ui.TaskIssuesFragment;
import app.ui.BaseActivity;
import app.forms.util.MobileFormsUtils;

import com.google.android.material.tabs.TabLayout;
import com.belroren.mcare.R;
import com.belroren.mcare.activity.SummaryAndSignActivity;
import com.belroren.mcare.activity.TaskDetailsActivity;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import com.belroren.mcare.activity.taskactions.TaskIssueActivity;
import com.belroren.mcare.application.McareApplication;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TaskTabsFragment extends IssueFragmentBase {

    public TabPagerAdapter pagerAdapter;

    public ViewPager pager;

    public TabLayout tabLayout;

    public FragmentInfo[] tabs;

    public FloatingActionButton addButton;

    public McareApplication app;

    /**
     * Creates a new fragment for each tab based on its FragmentInfo class. The issues tab gets a
     * TaskIssuesFragment from createIssueQuery, and a class not listed here yields null.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {

        public final FragmentInfo[] tabs;

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm, FragmentInfo[] tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            if (tabs[position].fragmentClass == TaskIssueListFragment.class) {
                return TaskIssuesFragment.createIssueQuery();
            } else if (tabs[position].fragmentClass == VisitNotesFragment.class) {
                return new VisitNotesFragment();
            } else if (tabs[position].fragmentClass == SignatureListFragment.class) {
                return new SignatureListFragment();
            } else if (tabs[position].fragmentClass == TaskCompleteFragment.class) {
                return new TaskCompleteFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }
    }

    public TaskActionsActivity getTaskActivity() {
        return (TaskActionsActivity) getActivity();
    }

    public void restoreTab() {
        int page = getTaskActivity().currentTab;
        // setCurrentItem can fire onPageSelected, which reads app and addButton.
        pager.setCurrentItem(page);
    }

    @Override
    public void onBackRequested() {
        host.navigateTo(TaskDetailsActivity.class, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Tab order matters: the add button's click handler checks pages 0 and 2 by index, and
        // TaskCompleteFragment's Task messages use 0 and 1 as tab indices.
        tabs = new FragmentInfo[4];
        tabs[0] = new FragmentInfo(TaskIssueListFragment.class, context.getString(R.string.capital_issues));
        tabs[1] = new FragmentInfo(VisitNotesFragment.class, context.getString(R.string.notes_tab_label));
        tabs[2] = new FragmentInfo(SignatureListFragment.class, context.getString(R.string.sign_tab_label));
        tabs[3] = new FragmentInfo(TaskCompleteFragment.class, context.getString(R.string.complete_tab_label));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.tabs_with_fab, container, false);
        pager = (ViewPager) MobileFormsUtils.requireView(mainView, R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabs);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) MobileFormsUtils.requireView(mainView, R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Same visibility rule as the check after restoreTab, applied on every page
                // change.
                if ((tabs[i].fragmentClass == TaskIssueListFragment.class && app.getConfigBoolean("CCADDNEWISSUE", null))
                || tabs[i].fragmentClass == SignatureListFragment.class)
                    addButton.show();
                else
                    addButton.hide();
            }
        });
        this.app = host.application;
        addButton = (FloatingActionButton) MobileFormsUtils.requireView(mainView, R.id.add_button);
        // app and addButton are set before restoreTab, because moving the pager can call
        // onPageSelected, which reads both. The explicit check below is still needed, since
        // ViewPager does not call onPageSelected when the page stays the same.
        restoreTab();
        // Show the add button on the issues tab when adding new issues is enabled,
        // or on the signatures tab.
        int selectedTab = getTaskActivity().currentTab;
        if ((tabs[selectedTab].fragmentClass == TaskIssueListFragment.class && app.getConfigBoolean("CCADDNEWISSUE", null))
                || tabs[selectedTab].fragmentClass == SignatureListFragment.class) {
            addButton.show();
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pager.getCurrentItem() == 0) {
                    // The current issue is cleared before TaskIssueActivity opens, whereas
                    // TaskCompleteFragment's handleAction sets it to an existing issue first.
                    app.setCurrentIssue(null);
                    ((BaseActivity) getContext()).navigateTo(TaskIssueActivity.class, false);
                } else if (pager.getCurrentItem() == 2) {
                    // The stored signature is cleared, and FROM_TASK_ARG tells the summary screen
                    // it was started from the task tabs.
                    getTaskActivity().application.setSignature(null);
                    Intent intent = new Intent(host, SummaryAndSignActivity.class);
                    intent.putExtra("FROM_TASK_ARG", true);
                    ((BaseActivity) getContext()).startActivity(intent);
                }
            }
        });
        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TaskActionsActivity activity = getTaskActivity();
        // The page is kept on the activity rather than in outState, and restoreTab reads it from
        // there when the view is rebuilt.
        activity.currentTab = pager.getCurrentItem();
    }

}
