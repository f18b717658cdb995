/*
 * Holds a coded checklist header (code, description, method, score) with its ordered CheckListItem
 * entries, and exposes those entries through the Collection interface by forwarding every
 * collection call to the items list. Instances come from a JSON record, which brings its items
 * along, from the current row of a cursor, which brings none, or from the constructors.
 * filterByScore then picks items by exact score. Equality and hashing rest on code alone, so two
 * checklists with the same code but different items compare equal.
 */
package app.form.model;

import android.database.Cursor;

import app.forms.util.MobileFormsUtils;

import com.belroren.mcommons.mforms.model.CheckListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckList implements Collection<CheckListItem> {
    /**
     * Shared placeholder with code "-none-" and empty header strings; its items list is an
     * ordinary mutable ArrayList, so anything added through it is seen by every user of NONE.
     */
    public static final CheckList NONE;
    public String code;
    public String description;
    public String method;
    public String score;
    /**
     * Backing store for every Collection method below; the List passed in decides whether adding
     * or removing is allowed.
     */
    public List<CheckListItem> items;

    static {
        NONE = new CheckList("-none-");
    }

    public CheckList(String code, String description, String method, String score, List<CheckListItem> items) {
        // The caller's list is kept as is, not copied, so changes made through this checklist and
        // through the caller's reference are shared.
        List<CheckListItem> newItems = items;
        this.code = code;
        this.description = description;
        this.method = method;
        this.score = score;
        this.items = newItems;
    }

    @Override
    public boolean add(CheckListItem object) {
        return this.items.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends CheckListItem> collection) {
        return this.items.addAll(collection);
    }

    /**
     * Returns a new list of the items whose trueScore equals score exactly, in the input's
     * iteration order; the input is left untouched and an empty input gives an empty list. With
     * score 1.0, an item scored 1.0 is kept and one scored 0.999 is not, since == on doubles
     * allows no tolerance.
     */
    public static Collection<CheckListItem> filterByScore(Collection<CheckListItem> itemList, double score) {
        ArrayList outCollection = new ArrayList(itemList.size());
        Iterator iterator = itemList.iterator();
        while(iterator.hasNext()) {
            Object item = iterator.next();
            if(((CheckListItem)item).trueScore == score) {
                outCollection.add(((CheckListItem)item));
            }
        }

        return ((Collection<CheckListItem>)outCollection);
    }

    @Override
    public void clear() {
        this.items.clear();
    }

    @Override
    public boolean contains(Object object) {
        return this.items.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return this.items.containsAll(collection);
    }

    /**
     * Reads the cursor's current row, so the caller must move it to a row first; the result starts
     * with an empty items list.
     */
    public static CheckList fromCursor(Cursor cursor) {
        return new CheckList(cursor.getString(cursor.getColumnIndex("smx_code")), cursor.getString(cursor.getColumnIndex("smx_desc")), cursor.getString(cursor.getColumnIndex("smx_method")), cursor.getString(cursor.getColumnIndex("smx_score")));
    }

    public static CheckList fromJson(JSONObject jsonRecord) throws JSONException {
        String code = MobileFormsUtils.getStringOrNull(jsonRecord, "smx_code");
        String description = MobileFormsUtils.getStringOrNull(jsonRecord, "smx_desc");
        String method = MobileFormsUtils.getStringOrNull(jsonRecord, "smx_method");
        String score = MobileFormsUtils.getStringOrNull(jsonRecord, "smx_score");
        List items = new ArrayList();

        // optJSONArray yields null when checkListItem is missing, which ends the loop at once and
        // gives a checklist with no items; each element needs numeric smq_seq and smq_true, or
        // getInt and getDouble throw JSONException.
        for (int idx = 0; jsonRecord.optJSONArray("checkListItem") != null && idx < jsonRecord.optJSONArray("checkListItem").length(); ++idx) {
            JSONObject item = jsonRecord.optJSONArray("checkListItem").getJSONObject(idx);
            String itemCode = MobileFormsUtils.getStringOrNull(item, "smq_code");
            int itemSeq = item.getInt("smq_seq");
            String text = MobileFormsUtils.getStringOrNull(item, "smq_text");
            items.add(new CheckListItem(itemCode, itemSeq, text, item.getDouble("smq_true")));
        }

        return new CheckList(code, description, method, score, items);
    }

    public CheckList(String code, String description, String method, String score) {
        this.items = new ArrayList();
        this.code = code;
        this.description = description;
        this.method = method;
        this.score = score;
    }

    public CheckList(String code) {
        this.items = new ArrayList();
        this.code = code;
        this.description = "";
        this.method = "";
        this.score = "";
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        // Exact class comparison means a subclass instance never equals a CheckList; a null code
        // throws NullPointerException here and in hashCode.
        if(obj != null && CheckList.class == obj.getClass() && this.code.equals(((CheckList)obj).code)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.code.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override
    public Iterator<CheckListItem> iterator() {
        return this.items.iterator();
    }

    @Override
    public boolean remove(Object object) {
        return this.items.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return this.items.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return this.items.retainAll(collection);
    }

    @Override
    public int size() {
        return this.items.size();
    }

    @Override
    public Object[] toArray() {
        return this.items.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return this.items.toArray(array);
    }
}
