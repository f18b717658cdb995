package app.toggle;

import android.graphics.drawable.Drawable;

/**
 * One button of a ToggleButtonLayout: its id (ids are chosen by the caller, 0 means none), an
 * optional icon and its title.
 */
public class ToggleItem {
    public final int id;
    public final Drawable icon;
    public final CharSequence title;

    public ToggleItem(int id, Drawable icon, CharSequence title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }
}
