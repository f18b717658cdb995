/*
 * Tracks two flags, loading and empty, and mirrors them onto a progress indicator, an optional
 * empty-text label and the content view. wrap must run before the flags show on screen: it builds
 * a spinner or a SwipeRefreshLayout, rearranges the view tree around container and content, and
 * stores the new views in the fields the update methods read. showLoading and setEmpty change the
 * flags and then call the three update methods, each of which does nothing while its view field is
 * null. restoreState reads both flags from a Bundle under the keys "loading" and "empty".
 */
package app.support;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resources.Colors;
import app.Dimens;
import app.resources.Strings;

public final class LoadingStateManager implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read only inside wrap, so it must be set before wrap is called; changing it later adds or
     * removes no label.
     */
    public boolean showEmptyText;
    /**
     * Chooses a SwipeRefreshLayout instead of a centred spinner; like showEmptyText, it only
     * matters when wrap runs.
     */
    public boolean useSwipeRefresh;

    public SwipeRefreshLayout refreshLayout;
    public ProgressBar progressBar;
    public TextView emptyView;
    public View contentView;

    /**
     * The content is hidden while either flag is true.
     */
    public boolean empty;
    public boolean loading;

    /**
     * Always builds the spinner variant, never the swipe layout.
     */
    public static LoadingStateManager create(boolean showEmptyText) {
        return new LoadingStateManager(showEmptyText, false);
    }

    public LoadingStateManager(boolean showEmptyText, boolean swipeRefresh) {
        this.showEmptyText = showEmptyText;
        this.useSwipeRefresh = swipeRefresh;
    }

    /**
     * A pull gesture stops the refresh animation at once and changes neither flag, so it never
     * starts a load here.
     */
    @Override public void onRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * With a null bundle both flags stay as they are. No view is updated here, so the restored
     * values appear at the next update call, such as the ones at the end of wrap.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean("loading");
            empty = savedInstanceState.getBoolean("empty");
        }
    }

    /**
     * Repeated calls while loading do nothing. Clearing empty hides the empty label for as long as
     * loading lasts.
     */
    public void showLoading() {
        if (!loading) {
            loading = true;
            empty = false;
            updateProgressVisibility();
            updateEmptyVisibility();
            updateContentVisibility();
        }
    }

    /**
     * This call always ends loading. For example, if loading is true, setEmpty(true) sets loading
     * to false and hides the progress, then shows the empty label and makes the content INVISIBLE.
     */
    public void setEmpty(boolean isEmpty) {
        if (loading) {
            loading = false;
            updateProgressVisibility();
        }
        empty = isEmpty;
        updateEmptyVisibility();
        updateContentVisibility();
    }

    public final void updateContentVisibility() {
        if (contentView != null) {
            // INVISIBLE keeps the content's layout space, so the frame does not resize between
            // states.
            contentView.setVisibility(empty||loading?View.INVISIBLE:View.VISIBLE);
        }
    }

    public final void updateEmptyVisibility() {
        if (emptyView != null) {
            emptyView.setVisibility(empty?View.VISIBLE:View.GONE);
        }
    }

    public final void updateProgressVisibility() {
        if (progressBar != null) {
            progressBar.setVisibility(loading?View.VISIBLE:View.GONE);
        }
        final SwipeRefreshLayout layout = refreshLayout;
        if (layout != null) {
            // setRefreshing is posted to the layout's queue. The runnable reads loading when it
            // runs, not when it is posted, so the latest flag value is the one applied.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    layout.setRefreshing(loading);
                }
            });

        }
    }

    /**
     * Wraps the given views with a progress indicator (or a swipe refresh layout) and an optional
     * empty text. Returns the frame that holds {@code container}.
     */
    public View wrap(View container, View content) {
        Context context = container.getContext();
        contentView = content;
        // True when content is a separate view inside container. False means both arguments are
        // the same view.
        final boolean wrapped = container != content;

        if (useSwipeRefresh) {
            refreshLayout = new SwipeRefreshLayout(context);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(
                    Colors.coins_flat_blue,
                    Colors.coins_flat_orange,
                    Colors.coins_flat_purple,
                    Colors.coins_flat_light_blue
            );
        } else {
            // The spinner's padding on each side is twice the vertical activity margin.
            int padding = 2*content.getResources().getDimensionPixelSize(Dimens.mcm_activity_vertical_margin);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.setPadding(padding, padding, padding, padding);
            progressBar.setIndeterminate(true);
        }

        FrameLayout newContainer = new FrameLayout(context);
        // The returned frame takes over container's layout params. When container has none, it
        // falls back to match_parent in both directions.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params == null) {
            newContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            newContainer.setLayoutParams(params);
        }
        newContainer.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup viewParent = (ViewGroup) content.getParent();
        // Group that receives the empty text view
        ViewGroup target;
        if (wrapped) {
            params = content.getLayoutParams();
            int idx = viewParent.indexOfChild(content);
            // The parent's transition is removed while content is swapped out, so the removal and
            // re-insert are not animated, and it is restored afterwards.
            LayoutTransition lt = viewParent.getLayoutTransition();
            if (lt != null) {
                viewParent.setLayoutTransition(null);
            }
            viewParent.removeViewAt(idx);

            // The new frame takes content's old index and layout params, so it fills the slot
            // content had.
            target = new FrameLayout(context);
            target.setLayoutParams(params);
            if (useSwipeRefresh) {
                refreshLayout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                target.addView(refreshLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                target.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                target.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.TOP));
            }
            viewParent.addView(target, idx);
            if (lt != null) {
                viewParent.setLayoutTransition(lt);
            }
        } else {
            // Here content is container itself, so the indicator goes into the outer frame instead
            // of content's parent.
            if (useSwipeRefresh) {
                newContainer.removeView(container);
                refreshLayout.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                newContainer.addView(refreshLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                target = newContainer;
            } else {
                newContainer.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.TOP));
                target = newContainer;
            }
        }

        // The label is added after the content and indicator, so it draws above them. Its padding
        // uses the same doubled margin as the spinner.
        if (showEmptyText) {
            int padding = 2*content.getResources().getDimensionPixelSize(Dimens.mcm_activity_vertical_margin);
            TextView textView = new TextView(context);
            textView.setText(Strings.no_items_to_display);
            textView.setPadding(0, padding, 0, 0);
            target.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.TOP));
            emptyView = textView;
            updateEmptyVisibility();
        }

        // These calls apply the current flags, including restored ones, to the views just built.
        updateProgressVisibility();
        updateContentVisibility();

        if (refreshLayout != null) {
            // Pull-to-refresh is switched off, so the swipe layout serves only as a refresh
            // indicator.
            refreshLayout.setEnabled(false);
        }
        return newContainer;
    }
}
