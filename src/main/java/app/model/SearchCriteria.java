package app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a user chose in a search panel: the search text, the grouping, the sort fields, the value
 * picked for each multi-value filter and two on/off filters. Stored per search instance in the
 * Filter table (AppDatabase.saveFilter / getFilter) and read back with {@link #SearchCriteria(Cursor)}.
 */
public final class SearchCriteria implements Parcelable {

    public String searchText;
    public GroupBy groupBy;
    /**
     * Selected value per multi-value filter, keyed by the filter's index in
     * SearchStateInfo.multiFilters. Kept in key order, which is the order the values are stored in.
     */
    public final Map<Integer, String> conditions;
    public boolean booleanFilter;
    public boolean anotherBooleanFilter;
    /**
     * Sort fields (column names, optionally followed by ASC or DESC), most significant first.
     */
    public final List<String> sortBy;

    public SearchCriteria() {
        this.searchText = "";
        this.groupBy = GroupBy.NONE;
        this.conditions = new TreeMap<>();
        this.booleanFilter = false;
        this.anotherBooleanFilter = false;
        this.sortBy = new ArrayList<>();
    }

    /**
     * Default criteria of a search: no text, no grouping, the state's default sort fields and
     * each filter's default value.
     */
    public SearchCriteria(SearchStateInfo state) {
        this();
        if (state.defaultSortFields != null) {
            sortBy.addAll(Arrays.asList(state.defaultSortFields));
        }
        if (state.multiFilters != null) {
            for (int i = 0; i < state.multiFilters.length; i++) {
                String value = state.multiFilters[i].defaultValue;
                conditions.put(i, value == null ? "" : value);
            }
        }
    }

    /**
     * Reads a row of the Filter table (columns as in FilterColumns.filterColumns).
     */
    public SearchCriteria(Cursor cursor) {
        this();
        String text = cursor.getString(cursor.getColumnIndex("search_text"));
        searchText = text == null ? "" : text;
        groupBy = GroupBy.parse(cursor.getString(cursor.getColumnIndex("group_by")));
        String[] values = TextUtils.split(nullToEmpty(cursor.getString(cursor.getColumnIndex("condition"))), ",");
        for (int i = 0; i < values.length; i++) {
            conditions.put(i, values[i]);
        }
        booleanFilter = cursor.getInt(cursor.getColumnIndex("boolean_filter")) != 0;
        anotherBooleanFilter = cursor.getInt(cursor.getColumnIndex("another_boolean_filter")) != 0;
        for (String field : TextUtils.split(nullToEmpty(cursor.getString(cursor.getColumnIndex("sort_by"))), ",")) {
            if (!TextUtils.isEmpty(field)) {
                sortBy.add(field);
            }
        }
    }

    public SearchCriteria(Parcel in) {
        this();
        searchText = in.readString();
        groupBy = GroupBy.parse(in.readString());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int key = in.readInt();
            conditions.put(key, in.readString());
        }
        booleanFilter = in.readByte() != 0;
        anotherBooleanFilter = in.readByte() != 0;
        in.readStringList(sortBy);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public boolean hasSearchText() {
        return !TextUtils.isEmpty(searchText);
    }

    /**
     * @return the most significant sort field, or null when there is none
     */
    public String getSortColumn() {
        return sortBy.isEmpty() ? null : sortBy.get(0);
    }

    /**
     * @return the sort fields as the body of an ORDER BY clause, e.g. "name, date DESC"; "" when
     * there are none
     */
    public String buildOrderClause() {
        return TextUtils.join(", ", sortBy);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(searchText);
        dest.writeString(groupBy.serialize());
        dest.writeInt(conditions.size());
        for (Map.Entry<Integer, String> entry : conditions.entrySet()) {
            dest.writeInt(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeByte((byte) (booleanFilter ? 1 : 0));
        dest.writeByte((byte) (anotherBooleanFilter ? 1 : 0));
        dest.writeStringList(sortBy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchCriteria)) {
            return false;
        }
        SearchCriteria that = (SearchCriteria) o;
        return booleanFilter == that.booleanFilter
                && anotherBooleanFilter == that.anotherBooleanFilter
                && TextUtils.equals(searchText, that.searchText)
                && groupBy.equals(that.groupBy)
                && conditions.equals(that.conditions)
                && sortBy.equals(that.sortBy);
    }

    @Override
    public int hashCode() {
        int result = searchText != null ? searchText.hashCode() : 0;
        result = 31 * result + groupBy.hashCode();
        result = 31 * result + conditions.hashCode();
        result = 31 * result + (booleanFilter ? 1 : 0);
        result = 31 * result + (anotherBooleanFilter ? 1 : 0);
        result = 31 * result + sortBy.hashCode();
        return result;
    }

    public static final Parcelable.Creator<SearchCriteria> CREATOR = new Parcelable.Creator<SearchCriteria>() {
        @Override
        public SearchCriteria createFromParcel(Parcel source) {
            return new SearchCriteria(source);
        }

        @Override
        public SearchCriteria[] newArray(int size) {
            return new SearchCriteria[size];
        }
    };

    /**
     * The group field chosen from SearchStateInfo.groupFields; {@link #NONE} (field "") for no
     * grouping. Stored as the field name.
     */
    public static final class GroupBy {
        public static final GroupBy NONE = new GroupBy("");

        public final String field;

        public GroupBy(String field) {
            this.field = field == null ? "" : field;
        }

        public static GroupBy parse(String value) {
            return TextUtils.isEmpty(value) ? NONE : new GroupBy(value);
        }

        public String serialize() {
            return field;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof GroupBy && field.equals(((GroupBy) o).field));
        }

        @Override
        public int hashCode() {
            return field.hashCode();
        }
    }
}
