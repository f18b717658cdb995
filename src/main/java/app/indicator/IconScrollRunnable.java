/*
 * Scrolls an IconPageIndicator so that the given view is centred, then sets the indicator's
 * mIconSelector to null.
 */
package app.indicator;

import android.view.View;

import com.viewpagerindicator.IconPageIndicator;

public class IconScrollRunnable implements Runnable {

    public final IconPageIndicator indicator;
    public final View tabView;

    public IconScrollRunnable(IconPageIndicator indicator, View v) {
        this.indicator = indicator;
        this.tabView = v;
    }

    @Override
    public void run() {
        // Example: view left 400, view width 100 and indicator width 300 give 400 - 100 = 300.
        final int scrollPos = tabView.getLeft() - (indicator.getWidth() - tabView.getWidth()) / 2;
        indicator.smoothScrollTo(scrollPos, 0);
        indicator.mIconSelector = null;
    }
}
