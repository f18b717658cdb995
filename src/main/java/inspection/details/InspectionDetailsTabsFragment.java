package inspection.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.forms.util.MobileFormsUtils;
import app.ui.ActionListener;
import app.inspection.history.InspectionHistoryFragment;
import app.issue.ui.ContactsFragment;
import app.issue.ui.FragmentInfo;
import app.issue.ui.IssueFragmentBase;
import app.ui.BaseActivity;
import app.comm.session.Response;

import com.google.android.material.tabs.TabLayout;
import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.model.Visit;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Hosts the contacts, inspection and history tabs for the current visit. The host must be an
 * InspectionDetailsActivity.
 */
public class InspectionDetailsTabsFragment extends IssueFragmentBase {

    /**
     * The {@link androidx.viewpager.widget.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link androidx.fragment.app.FragmentPagerAdapter} derivative, which will
     * keep every loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link androidx.fragment.app.FragmentStatePagerAdapter}.
     */
    public TabsPagerAdapter pagerAdapter;

    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public boolean handleAction(int id, int command, Object o) {
        // Consumes no actions, so every action stays unhandled here.
        return false;
    }

    @Override
    public Response fetchFromComm(Object... parameters) {
        return null;
    }

    /**
     * Tab order is fixed: contacts 0, inspection 1, history 2. The activity's currentTab indexes
     * into this order.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public final FragmentInfo[] tabs;
        public final Context context;

        public TabsPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;

            tabs = new FragmentInfo[]{
                    new FragmentInfo(ContactsFragment.class, context.getString(R.string.contacts_tab_label)),
                    new FragmentInfo(InspectionDetailsFragment.class, context.getString(R.string.inspection)),
                    new FragmentInfo(InspectionHistoryFragment.class, context.getString(R.string.history))
            };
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
            // Creates the tab fragment by class name with no arguments. FragmentPagerAdapter calls
            // this only when no fragment exists yet for the position.
            return Fragment.instantiate(context, tabs[position].fragmentClass.getName());
        }

    }

    @Override
    public void onBackRequested() {
        ((BaseActivity) getContext()).navigateTo(MainActivity.class, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tabs_with_fab, container, false);

        McareApplication application = ((InspectionDetailsActivity) host).application;
        // A current visit must be set before this view is created, because visit is dereferenced
        // immediately.
        Visit visit = application.getCurrentVisit();

        host.showMessage(visit.mReference);

        viewPager = (ViewPager) MobileFormsUtils.requireView(rootView, R.id.viewpager);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        pagerAdapter = new TabsPagerAdapter((InspectionDetailsActivity) host, getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(pagerAdapter);
        // Restores the page saved in onSaveInstanceState. It is kept on the activity instance
        // rather than in the bundle, so it lasts only as long as that instance.
        final int currentTab = ((InspectionDetailsActivity) host).currentTab;
        viewPager.setCurrentItem(currentTab);

        // Set up the tab layout with the view pager.
        tabLayout = (TabLayout) MobileFormsUtils.requireView(rootView, R.id.sliding_tabs);
        // Must follow setAdapter so the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        FloatingActionButton nextButton = (FloatingActionButton) MobileFormsUtils.requireView(rootView, R.id.next_button);
        nextButton.show();
        // The host activity must implement ActionListener. getHostActivity is used because host is
        // protected.
        nextButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActionListener) getHostActivity(InspectionDetailsTabsFragment.this)).onReady();
                }
            }
        );

        return rootView;
    }

    /**
     * Gives inner classes access to the protected host activity.
     * 
     * @param fragment the fragment whose host is returned
     * @return the host activity
     */
    public static BaseActivity getHostActivity(InspectionDetailsTabsFragment fragment) {
        return fragment.host;
    }

    /**
     * Records the visible page on the activity so a recreated view reopens the same tab.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((InspectionDetailsActivity) host).currentTab = viewPager.getCurrentItem();

    }
}
