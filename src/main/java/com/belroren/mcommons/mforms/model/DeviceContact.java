/*
 * Holds a device contact as a code-and-description item that can be passed between Android
 * components in a Parcel. The private Parcel constructor and writeToParcel form a matched pair,
 * and CREATOR rebuilds each instance through that constructor.
 */
package com.belroren.mcommons.mforms.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belroren.mcommons.model.AbstractItem;

public class DeviceContact extends AbstractItem implements Parcelable {

    public static final Creator<DeviceContact> CREATOR = new Creator<DeviceContact>() {
        @Override
        public DeviceContact createFromParcel(Parcel in) {
            return new DeviceContact(in);
        }

        @Override
        public DeviceContact[] newArray(int size) {
            return new DeviceContact[size];
        }
    };


    /**
     * The arguments are passed on in swapped order: name goes to the superclass first and id
     * second.
     */
    public DeviceContact(String id, String name) {
        super(name, id);
    }

    private DeviceContact(Parcel in) {
        super(in);
    }

    /**
     * The text is the description followed by the code in angle brackets, so description Ann with
     * code 42 prints as Ann <42>.
     */
    @Override
    public String toString() {
        return description + " <" + code + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor reads these back through super(in) as (code, description), so this
        // write order must stay in step with it.
        parcel.writeString(code);
        parcel.writeString(description);
    }
}
