/*
 * Hosts the inspection action screens as swipeable tabs and keeps a floating add button in step
 * with the selected tab. onCreate picks the tab list from the current visit's inspection type and
 * the ad-hoc issue configuration, and onCreateView builds a pager over that list. The selected tab
 * is kept on the InspectionActionsActivity: onSaveInstanceState writes currentTab and
 * selectSavedTab reads it back when the view is rebuilt. The add button opens the sign screen on
 * the signature tab and the issue screen on the issue tab, and is hidden on every other tab.
 */
package app.inspection.actions;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.forms.util.MobileFormsUtils;

import app.issue.ui.FragmentInfo;
import app.issue.ui.IssueFragmentBase;
import app.ui.BaseActivity;
import app.comm.session.Response;

import com.google.android.material.tabs.TabLayout;
import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcommons.widget.BaseViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class InspectionActionsFragment extends IssueFragmentBase {

    public TabLayout tabLayout;

    public BaseViewPager viewPager;

    public FloatingActionButton addButton;

    public FragmentInfo[] tabs;

    public TabsPagerAdapter pagerAdapter;

    /**
     * Reads the tab index that onSaveInstanceState stored on the activity; the host must be an
     * InspectionActionsActivity.
     */
    public void selectSavedTab() {
        int currentTab = ((InspectionActionsActivity) host).currentTab;
        viewPager.setCurrentItem(currentTab);
    }

    /**
     * Static accessor for a fragment's host, used by SummaryButtonListener.
     */
    public static BaseActivity getActivityOf(InspectionActionsFragment fragment) {
        return fragment.host;
    }

    /**
     * Ad-hoc issues need the CCINSPADDHOCISSUES flag on. With the flag on, an empty type list
     * allows every inspection type, while a non-empty list allows only a listed type, compared
     * ignoring case.
     */
    public static boolean isAddHocIssueType(McareApplication app, String inspectionType) {
        boolean addHocEnabled = app.getConfigBoolean("CCINSPADDHOCISSUES", null);
        String addHocIssueTypeString = app.getConfigString("CCINSPADDHOCTYPES", null);
        String[] addHocIssueTypeList = addHocIssueTypeString.split(",");
        List<String> addHocIssueTypes = new ArrayList<>();
        boolean isAddHocIssueType = false;
        // Blank entries from the split are skipped, so "A,,B" yields [A, B], and "" yields no
        // entries at all, which counts as allowing every type. Once a match is found, later
        // entries cannot reset it.
        for (String issueType : addHocIssueTypeList) {
            if (!TextUtils.isEmpty(issueType)) {
                addHocIssueTypes.add(issueType);
                if (!isAddHocIssueType) {
                    isAddHocIssueType = inspectionType.equalsIgnoreCase(issueType);
                }
            }
        }
        return addHocEnabled
                && (addHocIssueTypes.isEmpty() || isAddHocIssueType);
    }

    /**
     * Two when ad-hoc issues apply to the inspection type, otherwise one.
     */
    public static int countTabs(McareApplication app, String inspectionType) {
        return isAddHocIssueType(app, inspectionType) ? 2 : 1;
    }

    /**
     * Creates each tab's fragment from the class recorded in its FragmentInfo. Titles come from
     * the same array, so each position pairs the title and fragment of one entry.
     */
    public static class TabsPagerAdapter extends FragmentPagerAdapter
    {

        public final FragmentInfo[] tabs;

        public TabsPagerAdapter(FragmentManager fm, FragmentInfo[] tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment itemFragment = null;
            // Compares class objects exactly, so only these five fragment classes are recognised.
            if (tabs[position].fragmentClass == InspectionLocationsFragment.class) {
                itemFragment =  new InspectionLocationsFragment();
            }
            else if(tabs[position].fragmentClass == NotesFragment.class){
                itemFragment =  new NotesFragment();
            }
            else if(tabs[position].fragmentClass == SignatureListFragment.class){
                itemFragment =  new SignatureListFragment();
            }
            else if(tabs[position].fragmentClass == InspectionCompleteFragment.class){
                itemFragment =  new InspectionCompleteFragment();
            }
            else if(tabs[position].fragmentClass == IssueListFragment.class){
                itemFragment =  new IssueListFragment();
            }
            return itemFragment;
        }
    }

    @Override
    public Response fetchFromComm(Object... args) {
        return null;
    }

    @Override
    public boolean handleAction(int id, int buttonNo, Object arg) {
        return false;
    }

    @Override
    public void onBackRequested() {
        host.navigateTo(InspectionDetailsActivity.class, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getContext();
        McareApplication app = ((InspectionActionsActivity) host).application;

        // A current visit must be set before this fragment is created, because its inspection type
        // picks the list. The ad-hoc list inserts an Issues tab at position 1, giving five tabs
        // instead of four and shifting the later tabs by one, so code that needs a particular tab
        // checks fragmentClass, not an index.
        if (isAddHocIssueType(app, app.getCurrentVisit().mInspectionType)) {
            tabs = new FragmentInfo[] {
                    new FragmentInfo(InspectionLocationsFragment.class, context.getString(R.string.locations_tab_label)),
                    new FragmentInfo(IssueListFragment.class, context.getString(R.string.issues)),
                    new FragmentInfo(NotesFragment.class, context.getString(R.string.notes_tab_label)),
                    new FragmentInfo(SignatureListFragment.class, context.getString(R.string.sign_tab_label)),
                    new FragmentInfo(InspectionCompleteFragment.class, context.getString(R.string.complete_tab_label))
            };
        } else {
            tabs = new FragmentInfo[] {
                    new FragmentInfo(InspectionLocationsFragment.class, context.getString(R.string.locations_tab_label)),
                    new FragmentInfo(NotesFragment.class, context.getString(R.string.notes_tab_label)),
                    new FragmentInfo(SignatureListFragment.class, context.getString(R.string.sign_tab_label)),
                    new FragmentInfo(InspectionCompleteFragment.class, context.getString(R.string.complete_tab_label))
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabs_with_fab_with_swipe_control, container, false);
        viewPager = (BaseViewPager) MobileFormsUtils.requireView(view, R.id.viewpager);
        // tabs must already be built by onCreate; the child fragment manager makes the tab
        // fragments children of this fragment.
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), tabs);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                InspectionActionsFragment fragment = InspectionActionsFragment.this;
                // For example, with the ad-hoc list, positions 1 (Issues) and 3 (Sign) show the
                // button with the matching listener, while positions 0, 2 and 4 hide it and clear
                // its listener.
                if (fragment.tabs[position].fragmentClass == SignatureListFragment.class ||
                        fragment.tabs[position].fragmentClass == IssueListFragment.class) {
                    fragment.addButton.show();
                }
                else {
                    fragment.addButton.hide();
                }
                if (fragment.tabs[position].fragmentClass == SignatureListFragment.class) {
                    fragment.addButton.setOnClickListener(new SummaryButtonListener(fragment));
                }
                else if (fragment.tabs[position].fragmentClass == IssueListFragment.class) {
                    fragment.addButton.setOnClickListener(new IssueButtonListener(fragment));
                }
                else {
                    fragment.addButton.setOnClickListener(null);
                }

            }
        });

        // Looked up before selectSavedTab, because moving to the saved tab can fire
        // onPageSelected, which uses addButton.
        addButton = (FloatingActionButton) MobileFormsUtils.requireView(view, R.id.add_button );

        selectSavedTab();

        tabLayout = (TabLayout) MobileFormsUtils.requireView(view, R.id.sliding_tabs);
        // Linked after the pager has its adapter, so the tab strip takes its titles from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index goes on the activity rather than into outState; selectSavedTab reads it from
        // there when the view is rebuilt.
        int currentTab = viewPager.getCurrentItem();
        ((InspectionActionsActivity) host).currentTab = currentTab;
    }

}
