package com.belroren.mcommons.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the list elements made of a code and a description. Two items are equal when they are
 * of the same class and have the same code; they are displayed by their description.
 */
public abstract class AbstractItem implements ListDialogElem, Parcelable {
    private static final long serialVersionUID = 1L;

    public final String code;
    public final String description;

    public AbstractItem(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Reads the code, then the description, as {@link #writeToParcel} writes them.
     */
    public AbstractItem(Parcel in) {
        this.code = in.readString();
        this.description = in.readString();
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(description);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AbstractItem item = (AbstractItem) other;
        return code == null ? item.code == null : code.equals(item.code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return description;
    }
}
