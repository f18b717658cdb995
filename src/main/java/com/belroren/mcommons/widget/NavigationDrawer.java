/*
 * A DrawerLayout under its own name: all three constructors pass their arguments straight to the
 * superclass and nothing is overridden, so it behaves as DrawerLayout.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer layout of the drawer screens (mcm_drawer_activity).
 */
public class NavigationDrawer extends DrawerLayout {
    public NavigationDrawer(Context context) {
        super(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
