/*
 * Contact person attached to a visit, with a role, full name, mobile phone and another phone
 * number. A Contact can be built from values, from a cursor or from a Parcel. writeToParcel and
 * the Parcel constructor must read and write the fields in the same order.
 */
package com.belroren.mcare.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Contact extends McareContent implements Parcelable {

    public static final long serialVersionUID = 1L;

    public final long mVisitId;
    public final String mRole;
    public final String mFullName;
    public final String mMobilePhone;
    public final String mPhone;

    public Contact(long id, long visitId, String role, String fullName, String mobilePhone, String phone) {
        // Contacts built from values always start with processing status 0.
        super(id, 0);
        this.mVisitId = visitId;
        this.mRole = role;
        this.mFullName = fullName;
        this.mMobilePhone = mobilePhone;
        this.mPhone = phone;
    }

    public static final String[] COLUMNS = {
            "_id",
            "visit_id",
            "personRole",
            "ppp_fullname",
            "ppp_mphone",
            "ppp_hphone"
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel output, int i) {
        // The order is shared with Contact(Parcel): parent id, processing status and table row id
        // come first, then visit id, role, name, mobile and phone. Any change must be made on both
        // sides.
        output.writeLong(mId);
        output.writeInt(mProcessingStatus);
        output.writeString(mTableRowId);
        output.writeLong(mVisitId);
        output.writeString(mRole);
        output.writeString(mFullName);
        output.writeString(mMobilePhone);
        output.writeString(mPhone);
    }

    /**
     * Parcelable requires this static creator to rebuild Contacts, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact(Cursor cursor) {
        // The cursor must follow COLUMNS order; index 0 is handed to the parent and the own fields
        // start at index 1.
        super(cursor);
        mVisitId = cursor.getInt(1);
        mRole = cursor.getString(2);
        mFullName = cursor.getString(3);
        mMobilePhone = cursor.getString(4);
        mPhone = cursor.getString(5);
    }

    public Contact(Parcel in) {
        // The Parcel is passed to the parent first, then the five own fields are read in the order
        // writeToParcel wrote them.
        super(in);
        mVisitId = in.readLong();
        mRole = in.readString();
        mFullName = in.readString();
        mMobilePhone = in.readString();
        mPhone = in.readString();
    }
}
