package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belroren.mcommons.model.SearchConditionEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * One multi-value filter of a search: the values it offers ({@link #entries}) and the value
 * selected when nothing else is chosen ({@link #defaultValue}).
 */
public final class SearchCondition implements Parcelable {

    /**
     * The "additional conditions" filter that SearchStateInfo.Builder fills when additional
     * conditions are enabled.
     */
    public static final SearchCondition ADDITIONAL = new SearchCondition();

    public final List<SearchConditionEntry> entries;
    /**
     * Set when entries were added to the condition after it was created.
     */
    public boolean modified;
    public String defaultValue;

    public SearchCondition() {
        this.entries = new ArrayList<>();
        this.modified = false;
        this.defaultValue = "";
    }

    public SearchCondition(Parcel in) {
        this.entries = in.createTypedArrayList(SearchConditionEntry.CREATOR);
        this.modified = in.readByte() != 0;
        this.defaultValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeTypedList(entries);
        dest.writeByte((byte) (modified ? 1 : 0));
        dest.writeString(defaultValue);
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
        if (!(o instanceof SearchCondition)) {
            return false;
        }
        SearchCondition that = (SearchCondition) o;
        return modified == that.modified
                && entries.equals(that.entries)
                && (defaultValue == null ? that.defaultValue == null : defaultValue.equals(that.defaultValue));
    }

    @Override
    public int hashCode() {
        int result = entries.hashCode();
        result = 31 * result + (modified ? 1 : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        return result;
    }

    public static final Parcelable.Creator<SearchCondition> CREATOR = new Parcelable.Creator<SearchCondition>() {
        @Override
        public SearchCondition createFromParcel(Parcel source) {
            return new SearchCondition(source);
        }

        @Override
        public SearchCondition[] newArray(int size) {
            return new SearchCondition[size];
        }
    };
}
