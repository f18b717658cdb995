/*
 * Pairs an int-to-int SparseIntArray with a BitSet and parcels both. The map travels as two
 * parallel int arrays of keys and values and the BitSet by Java serialization, and the private
 * Parcel constructor reads them back in that same order.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.BitSet;

public class SparseCounterSet implements Parcelable {
    public final SparseIntArray indexMap;
    public final BitSet flags;

    public SparseCounterSet() {
        this.indexMap = new SparseIntArray();
        this.flags = new BitSet();
    }

    private SparseCounterSet(Parcel in) {
        // keys and values must have the same length, because values is indexed up to keys.length
        // and a shorter values array would throw.
        final int[] keys = in.createIntArray();
        final int[] values = in.createIntArray();
        final int size = keys.length;
        this.indexMap = new SparseIntArray(size);
        for (int i=0; i<size; i++){
            this.indexMap.put(keys[i], values[i]);
        }
        this.flags = (BitSet)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        final int size = this.indexMap.size();
        final int[] keys = new int[size],
                values = new int[size];

        for (int i=0; i<size; i++){
            // keyAt walks the keys in ascending order, so the puts in the reader rebuild the same
            // mapping.
            keys[i] = this.indexMap.keyAt(i);
            values[i] = this.indexMap.valueAt(i);
        }

        out.writeIntArray(keys);
        out.writeIntArray(values);
        // BitSet is Serializable, which writeSerializable requires.
        out.writeSerializable(this.flags);
    }

    public static final Parcelable.Creator<SparseCounterSet> CREATOR = new Parcelable.Creator<SparseCounterSet>() {

        @Override
        public SparseCounterSet createFromParcel(Parcel source) {
            return new SparseCounterSet(source);
        }

        @Override
        public SparseCounterSet[] newArray(int size) {
            return new SparseCounterSet[size];
        }
    };
}
