package com.belroren.mcommons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar whose navigation button can be taken over: while a preferential listener is set it gets
 * the navigation clicks instead of the listener installed by the drawer toggle.
 */
public class CustomToolbar extends Toolbar {
    private View.OnClickListener navigationListener;
    private View.OnClickListener preferentialListener;

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setNavigationOnClickListener(View.OnClickListener listener) {
        navigationListener = listener;
        super.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener target = preferentialListener != null ? preferentialListener : navigationListener;
                if (target != null) {
                    target.onClick(v);
                }
            }
        });
    }

    /** A null listener gives the navigation clicks back to the normal listener. */
    public void setPreferentialNavigationListener(View.OnClickListener listener) {
        preferentialListener = listener;
        if (navigationListener == null && listener != null) {
            setNavigationOnClickListener(null);
        }
    }
}
