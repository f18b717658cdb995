package com.belroren.mcommons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container of a floating action button and its speed-dial actions; subclasses inflate the
 * content.
 */
public class FabWithSpeedDial extends FrameLayout {
    public FabWithSpeedDial(Context context) {
        super(context);
    }

    public FabWithSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FabWithSpeedDial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A tap on the inner button is a tap on this container, so listeners compare with it. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(l == null ? null : v -> performClick());
        }
    }
}
