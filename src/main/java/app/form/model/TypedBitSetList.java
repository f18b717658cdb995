/*
 * Extends ValidationResult with a grid size and a BitSet selection, all carried through a Parcel.
 * The inherited values are written here field by field, so their order must match what
 * ValidationResult's Parcel constructor reads before this class reads columns, rows and selection.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.ValidationResult;

import java.util.BitSet;

public class TypedBitSetList extends ValidationResult {
    public final int columns, rows;
    public BitSet selection;

    public TypedBitSetList(java.lang.String source, long sourceId, int columns, int rows) {
        super(source, sourceId);
        this.columns = columns;
        this.rows = rows;
        // Starts empty; nothing ties its size to columns or rows.
        this.selection = new BitSet();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(this.messages);
        out.writeInt(this.errorCount);
        out.writeInt(this.warningCount);
        out.writeString(this.source);
        out.writeLong(this.sourceId);
        out.writeInt(this.columns);
        out.writeInt(this.rows);
        out.writeSerializable(this.selection);
    }

    public TypedBitSetList(Parcel in) {
        super(in);
        this.columns = in.readInt();
        this.rows = in.readInt();
        // Deserialization yields a fresh BitSet, and a null selection that was written earlier
        // comes back as null.
        this.selection = (BitSet)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TypedBitSetList> CREATOR = new Parcelable.Creator<TypedBitSetList>() {

        @Override
        public TypedBitSetList createFromParcel(Parcel source) {
            return new TypedBitSetList(source);
        }

        @Override
        public TypedBitSetList[] newArray(int size) {
            return new TypedBitSetList[size];
        }
    };
}
