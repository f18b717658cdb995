/*
 * Hosts a scrollable tab strip above a ViewPager with one VisitListFragment per day, page 0 being
 * today. onCreate reads the page count from configuration, onCreateView builds the views and opens
 * the page saved as the visit span, and onPageSelected saves the span again as the user moves.
 * DayPagerAdapter tracks which pages currently exist so reloadVisits restarts only their loaders.
 */
package app.issue.ui;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belroren.mcare.application.McareApplication;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import app.forms.util.MobileFormsUtils;

/**
 * The visit list: one page of visits per day, starting today. The number of days comes from the
 * CCVISTLISTNUMBEROFDAYS setting and the selected day is kept as the session's visit span.
 */
public class VisitsFragment extends Fragment implements ViewPager.OnPageChangeListener {

    public static final String TAG = "VisitsFragment";

    public McareApplication app;
    public int pageCount;
    public DayPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    /** Pager of the day pages; it keeps the pages that exist so they can be refreshed. */
    public class DayPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps position to page, filled in instantiateItem and emptied in destroyItem; the state
         * pager destroys pages away from the current one, so only pages near it are held.
         */
        public final SparseArray<VisitListFragment> registeredFragments = new SparseArray<>();

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return VisitListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return DateUtils.formatDateTime(getContext(), VisitListFragment.dayStart(position),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns a fragment the manager restored from saved state as well as a new one
            // from getItem, so registration belongs here and not in getItem.
            VisitListFragment fragment = (VisitListFragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Unregistered first so reloadVisits never reaches a page that is being destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public VisitListFragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (McareApplication) getContext().getApplicationContext();
        updatePageCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        tabLayout = new TabLayout(getContext());
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        layout.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        viewPager = new ViewPager(getContext());
        // The state pager adds its pages to the container by view id, so the pager needs a unique
        // one.
        viewPager.setId(View.generateViewId());
        layout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The child fragment manager ties the day pages to this fragment's lifecycle.
        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
        // A saved span that no longer fits falls back to today: with the setting lowered to 3 days
        // and a span of 5, 3 <= 5 resets it to 0.
        if (pageCount <= app.getVisitSpan()) {
            app.setVisitSpan(0);
        }
        viewPager.setCurrentItem(app.getVisitSpan());
        return layout;
    }

    /** Days shown, from the CCVISTLISTNUMBEROFDAYS setting; at least today. */
    public void updatePageCount() {
        int days = MobileFormsUtils.parseIntOrZero(app.getConfigString("CCVISTLISTNUMBEROFDAYS", null));
        // Any value below 1 still gives one page: "0" or "-2" show only today, while "7" shows a
        // week.
        pageCount = Math.max(days, 1);
    }

    /** Reloads the visits of every page that exists. */
    public void reloadVisits() {
        if (pagerAdapter == null) {
            return;
        }
        for (int page = 0; page < pageCount; page++) {
            VisitListFragment list = pagerAdapter.getRegisteredFragment(page);
            // Only an added fragment can use its LoaderManager; registered pages that are not
            // added are skipped.
            if (list != null && list.isAdded()) {
                list.reload();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the choice so a rebuilt view opens the same day.
        app.setVisitSpan(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** Start of the day the given number of days after today, in local time. */
    static long startOfDay(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Truncating to midnight first and then adding days keeps the wall-clock time at 00:00
        // across month and year ends and daylight saving changes; at 15:40 on the last day of a
        // month, 1 gives 00:00 on the first of the next.
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return calendar.getTimeInMillis();
    }
}
