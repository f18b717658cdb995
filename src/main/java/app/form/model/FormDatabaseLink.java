/*
 * Links a form row to a record in a named table, identified by up to three keys, with a mutable
 * order that is stored as the row value. The main constructor passes the table and first key to
 * checkStringNotEmpty and stores null second and third keys as empty strings. fillValues copies
 * all five fields into ContentValues under fixed column names for a database write. Equality and
 * hash cover every field, including order.
 */
package app.form.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import app.support.AppUtilsKt;

public class FormDatabaseLink implements Parcelable {

    public int order;
    public final String table;
    public final String key1;
    public final String key2;
    public final String key3;

    public FormDatabaseLink(String table, String key1, String key2, String key3, int order) {
        // Checks only the table and the first key; the second and third keys are optional.
        AppUtilsKt.checkStringNotEmpty(table);
        AppUtilsKt.checkStringNotEmpty(key1);
        this.table = table;
        this.key1 = key1;
        // Replacing null with "" means the second and third key columns receive empty strings
        // rather than null.
        this.key2 = key2 == null ? "" : key2;
        this.key3 = key3 == null ? "" : key3;
        this.order = order;
    }

    /**
     * Copies the four link fields from FormLink and runs the same checks and null replacement.
     */
    public FormDatabaseLink(FormLink link, int order) {
        this(link.table, link.key1, link.key2, link.key3, order);
    }

    public void fillValues(ContentValues values) {
        // The order field is written to the row column.
        values.put("sml_row", this.order);
        values.put("sml_table", this.table);
        values.put("sml_key1", this.key1);
        values.put("sml_key2", this.key2);
        values.put("sml_key3", this.key3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FormDatabaseLink.class != o.getClass()) return false;

        FormDatabaseLink that = (FormDatabaseLink) o;

        // order is mutable and takes part in equals and hashCode. Remove a link from any hashed
        // collection before changing its order, or later lookups won't find it.
        if (order != that.order) return false;
        if (!table.equals(that.table)) return false;
        if (!key1.equals(that.key1)) return false;
        if (key2 != null ? !key2.equals(that.key2) : that.key2 != null) return false;
        return key3 != null ? key3.equals(that.key3) : that.key3 == null;
    }

    @Override
    public int hashCode() {
        int result = order;
        result = 31 * result + table.hashCode();
        result = 31 * result + key1.hashCode();
        result = 31 * result + (key2 != null ? key2.hashCode() : 0);
        result = 31 * result + (key3 != null ? key3.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FormDatabaseLink{");
        sb.append("order=").append(order);
        sb.append(", table='").append(table).append('\'');
        sb.append(", key1='").append(key1).append('\'');
        sb.append(", key2='").append(key2).append('\'');
        sb.append(", key3='").append(key3).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor. That constructor skips the checks
        // and null replacement and takes the values as written.
        dest.writeInt(order);
        dest.writeString(table);
        dest.writeString(key1);
        dest.writeString(key2);
        dest.writeString(key3);
    }

    public FormDatabaseLink(Parcel in) {
        order = in.readInt();
        table = in.readString();
        key1 = in.readString();
        key2 = in.readString();
        key3 = in.readString();
    }

    /**
     * Built through ParcelableCompat; the class loader argument is not used.
     */
    public static final Parcelable.Creator<FormDatabaseLink> CREATOR = androidx.core.os.ParcelableCompat.newCreator(new androidx.core.os.ParcelableCompatCreatorCallbacks<FormDatabaseLink>() {
        @Override
        public FormDatabaseLink createFromParcel(Parcel source, ClassLoader loader) {
            return new FormDatabaseLink(source);
        }

        @Override
        public FormDatabaseLink[] newArray(int size) {
            return new FormDatabaseLink[size];
        }
    });
}
