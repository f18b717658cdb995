/*
 * A parcelable item that holds only a code and a description and has no fields of its own.
 * writeToParcel writes the code and then the description, and the Parcel constructor hands the
 * parcel to AbstractItem, so both must use that same order.
 */
package com.belroren.mcommons.raldatra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belroren.mcommons.model.AbstractItem;

public final class Priority extends AbstractItem {
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(super.code);
        parcel.writeString(super.description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls CREATOR to rebuild Priority objects and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<Priority> CREATOR = new Parcelable.Creator<Priority>() {
        @Override
        public Priority createFromParcel(Parcel parcel) {
            return new Priority(parcel);
        }

        @Override
        public Priority[] newArray(int size) {
            return new Priority[size];
        }
    };

    public Priority(String code, String description) {
        super(code, description);
    }

    public Priority(Parcel parcel) {
        super(parcel);
    }
}
