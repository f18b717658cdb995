/*
 * Pairs an integer id with a display label for list use. getCode exposes the id as text, and
 * addToMap builds an item from a string resource and keys it by that id.
 */
package app.tasks.model;

import android.content.Context;

import app.model.ListItem;

import java.util.Map;

public class OptionItem implements ListItem {

    public int id;
    public String label;

    public OptionItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String getDescription() {
        return label;
    }

    @Override
    public String getCode() {
        return String.valueOf(id);
    }

    @Override
    public String toString() {
        return label;
    }

    public static void addToMap(Context ctx, Map<Integer, OptionItem> map, int konst, int resId) {
        String label = ctx.getString(resId);
        OptionItem item = new OptionItem(konst, label);
        // An existing entry with the same id is replaced by the new item.
        map.put(item.id, item);
    }
}
