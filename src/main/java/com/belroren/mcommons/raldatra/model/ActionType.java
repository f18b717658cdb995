/*
 * An item with a code, a description and a dormant flag, which can be built from a database
 * cursor, a JSON object or a Parcel and written back to a Parcel. Each source uses its own names:
 * the cursor columns are code, description and dormant, and the JSON keys are cta_code, cta_desc
 * and cta_dormant.
 */
package com.belroren.mcommons.raldatra.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.forms.util.MobileFormsUtils;
import com.belroren.mcommons.model.AbstractItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionType extends AbstractItem {
    public boolean dormant;

    public ActionType(Cursor cursor) {
        super(cursor.getString(cursor.getColumnIndex("code")), cursor.getString(cursor.getColumnIndex("description")));
        // Any integer above zero counts as dormant, so 0 or -1 does not. Each column must exist,
        // because getColumnIndex returns -1 for a missing one.
        this.dormant = cursor.getInt(cursor.getColumnIndex("dormant")) > 0;
    }

    public ActionType(JSONObject json) throws JSONException {
        super(MobileFormsUtils.getStringNullAsEmpty(json, "cta_code"), MobileFormsUtils.getStringNullAsEmpty(json, "cta_desc"));
        // A missing cta_dormant key reads as false.
        this.dormant = json.optBoolean("cta_dormant", false);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor: code, then description, then one flag
        // byte.
        parcel.writeString(super.code);
        parcel.writeString(super.description);
        parcel.writeByte((byte) (this.dormant ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ActionType> CREATOR = new Parcelable.Creator<ActionType>() {
        @Override
        public ActionType createFromParcel(Parcel parcel) {
            return new ActionType(parcel);
        }

        @Override
        public ActionType[] newArray(int size) {
            return new ActionType[size];
        }
    };

    public ActionType(Parcel parcel) {
        super(parcel);
        boolean isDormant = false;
        // The flag byte is read after the fields that super(parcel) consumes, and any nonzero byte
        // counts as dormant.
        if (parcel.readByte() != 0) {
            isDormant = true;
        }
        this.dormant = isDormant;
    }
}
