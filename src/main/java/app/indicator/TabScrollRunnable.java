/*
 * Scrolls a TabPageIndicator so that the given tab view is centred, then sets the indicator's
 * mTabSelector to null.
 */
package app.indicator;

import android.view.View;

import com.viewpagerindicator.TabPageIndicator;

public class TabScrollRunnable implements Runnable {

    public final TabPageIndicator indicator;
    public final View tabView;

    public TabScrollRunnable(TabPageIndicator indicator, View v) {
        this.indicator = indicator;
        this.tabView = v;
    }

    @Override
    public void run() {
        // Example: tab left 400, tab width 100 and indicator width 300 give 400 - 100 = 300.
        final int scrollPos = tabView.getLeft() - (indicator.getWidth() - tabView.getWidth()) / 2;
        indicator.smoothScrollTo(scrollPos, 0);
        indicator.mTabSelector = null;
    }
}
