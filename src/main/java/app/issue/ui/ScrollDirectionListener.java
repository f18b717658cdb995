/*
 * Tracks a list's first visible row and calls onScrollUp or onScrollDown when it moves; subclasses
 * override either hook.
 */
package app.issue.ui;

import android.widget.AbsListView;

public abstract class ScrollDirectionListener implements AbsListView.OnScrollListener {

    public int firstVisibleItem;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
        // Compares with the previous index: from 3 to 5 calls onScrollDown, from 5 to 3 calls
        // onScrollUp, and no change calls neither.
        if (this.firstVisibleItem < firstVisibleItem) {
            onScrollDown();
        }

        if (this.firstVisibleItem > firstVisibleItem) {
            onScrollUp();
        }

        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    public void onScrollUp() { }

    public void onScrollDown() { }
}
