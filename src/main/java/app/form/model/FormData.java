/*
 * Holds the context of a form section: a map of variable values, an optional database link with
 * its table name, a metadata counter set and a linked flag. Instances are built empty, from a
 * database link plus variables, or read back from a Parcel. The Parcel constructor must read
 * fields in the exact order writeToParcel writes them. equals and hashCode use only variables,
 * tableName and databaseLink, so metadata and linked never affect equality. EMPTY is a shared
 * instance whose putVariables ignores its input.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import app.support.AppUtilsKt;

import app.util.StringUtils;

import java.util.Map;
import java.util.regex.Pattern;

public class FormData implements Parcelable {
    public static final Creator<FormData> CREATOR = ParcelableCompat.newCreator(
            new ParcelableCompatCreatorCallbacks<FormData>() {
                @Override
                public FormData createFromParcel(Parcel in, ClassLoader loader) {

                    return new FormData(in);
                }

                @Override
                public FormData[] newArray(int size) {
                    return new FormData[size];
                }
            }
    );
    public static final FormData EMPTY = new EmptyFormData();
    /**
     * Needs a lowercase letter after the brace and at least one more lowercase letter, digit, dot
     * or underscore, so "{ab}" matches but "{a}" and "{Ab}" do not.
     */
    public static Pattern VARIABLE_PATTERN = Pattern.compile("\\{[a-z][a-z0-9._]+\\}");
    public final FormDatabaseLink databaseLink;
    public final SparseCounterSet metadata;
    public final String tableName;
    public final Map<String, String> variables;
    public final boolean linked;

    public FormData() {
        Map<String, String> variables = new ArrayMap<>();

        this.linked = false;
        this.variables = variables;
        this.tableName = null;
        this.metadata = new SparseCounterSet();
        this.databaseLink = null;
    }

    /**
     * dbLink must not be null. The variables are copied into a new map, so later changes to the
     * caller's map are not seen here, and a null map gives an empty one.
     */
    public FormData(FormDatabaseLink dbLink, Map<String, String> variables) {
        AppUtilsKt.checkNotNull(dbLink);
        this.linked = true;
        this.tableName = dbLink.table;

        Map<String, String> tempVariables = new ArrayMap<>();
        if (variables != null) {
            tempVariables.putAll(variables);
        }
        this.variables = tempVariables;

        this.databaseLink = dbLink;
        this.metadata = new SparseCounterSet();
    }

    public FormData(Parcel in) {
        // The size written first only sets the initial capacity; readMap then adds the entries.
        // Reads follow writeToParcel's order: size, map, table name, link, metadata, linked byte.
        Map<String, String> variables = new ArrayMap<>(in.readInt());

        in.readMap(variables, String.class.getClassLoader());
        this.variables = variables;
        this.tableName = in.readString();
        this.databaseLink = in.readParcelable(FormDatabaseLink.class.getClassLoader());
        this.metadata = in.readParcelable(SparseCounterSet.class.getClassLoader());
        boolean linked = true;

        // writeToParcel writes 1 or 0, and any byte of 0 or below reads as not linked.
        if (in.readByte() <= 0) {
            linked = false;
        }

        this.linked = linked;
    }

    /**
     * Checks only the first and last characters, which is looser than VARIABLE_PATTERN: "{X Y}"
     * and "{}" return true, while null or "" return false.
     */
    public static boolean isVariableName(String name) {
        boolean bVar = false;

        if (!TextUtils.isEmpty(name)) {
            if (name.charAt(0) == '{' && name.charAt(name.length() - 1) == '}') {
                bVar = true;
            }
        }

        return bVar;
    }

    public void putVariables(Map<String, String> variables) {
        this.variables.putAll(variables);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj == null||
                    getClass() != obj.getClass()) {
                return false;
            }

            FormData sectionContext = (FormData) obj;

            if(!this.variables.equals(sectionContext.variables)) {
                return false;
            }

            if (this.tableName != null ?
                    !this.tableName.equals(sectionContext.tableName) :
                    sectionContext.tableName != null) {
                return false;
            }

            // Two instances with null links are equal on this field.
            return this.databaseLink != null ?
                    this.databaseLink.equals(sectionContext.databaseLink) :
                    sectionContext.databaseLink == null;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int iHashCode = this.variables.hashCode();

        // The result is (variables*31 + table)*31 + link; for hashes 1, 2 and 3 that is
        // (31+2)*31+3 = 1026.
        iHashCode =  (iHashCode*31 + (this.tableName != null  ?
                this.tableName.hashCode() :
                0)) * 31;

        return iHashCode + ((this.databaseLink != null ?
                this.databaseLink.hashCode() :
                0));
    }

    @Override
    public String toString() {
        StringBuilder sb =
                StringUtils.newBuilder("FormData{variables=");
        sb.append(this.variables);
        sb.append(", tableName='");
        StringUtils.appendParts(sb, this.tableName, '\'', ", databaseLink=");
        sb.append(this.databaseLink);
        sb.append('}');

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Made with the no-argument constructor, so it is unlinked, has no table, and its variable map
     * stays empty through putVariables.
     */
    public static class EmptyFormData
            extends FormData {

        @Override
        public void putVariables(Map<String, String> variables) {}
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.variables.size());
        out.writeMap(this.variables);
        out.writeString(this.tableName);
        out.writeParcelable(this.databaseLink, flags);
        out.writeParcelable(this.metadata, flags);
        out.writeByte((byte) (this.linked ? 1 : 0));
    }
}
