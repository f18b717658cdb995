// Stand-in for ViewPagerIndicator's com.viewpagerindicator.IconPageIndicator (library published only as an apklib):
// one icon per page from an IconPageProvider adapter, the selected icon centred.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.indicator.IconPageProvider;
import app.indicator.IconScrollRunnable;

public class IconPageIndicator extends HorizontalScrollView {
    /** Pending runnable that centres the selected icon (the library's icon selector). */
    public Runnable mIconSelector;
    private final LinearLayout iconsLayout;
    private ViewPager viewPager;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        iconsLayout = new LinearLayout(context);
        addView(iconsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Unlike the library, an already bound pager is not skipped and a missing adapter is not
     * rejected; the adapter must be an IconPageProvider.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }
        });
        iconsLayout.removeAllViews();
        IconPageProvider provider = (IconPageProvider) pager.getAdapter();
        int count = provider.getCount();
        for (int i = 0; i < count; i++) {
            ImageView view = new ImageView(getContext());
            view.setImageResource(provider.iconResIdAt(i));
            iconsLayout.addView(view);
        }
        setCurrentItem(pager.getCurrentItem());
    }

    /**
     * The library throws IllegalStateException when no pager is bound; this stub has no such
     * check.
     */
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        for (int i = 0; i < iconsLayout.getChildCount(); i++) {
            View child = iconsLayout.getChildAt(i);
            child.setSelected(i == item);
            if (i == item) {
                if (mIconSelector != null) {
                    removeCallbacks(mIconSelector);
                }
                mIconSelector = new IconScrollRunnable(this, child);
                post(mIconSelector);
            }
        }
    }
}
