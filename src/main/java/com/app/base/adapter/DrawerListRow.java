package com.app.base.adapter;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer list: title, icon and whether it is checkable as selected.
 */
public class DrawerListRow {
    public final String title;
    public final Drawable icon;
    public final boolean checked;

    public DrawerListRow(String title, Drawable icon, boolean checked) {
        this.title = title;
        this.icon = icon;
        this.checked = checked;
    }
}
