/*
 * Mutable record of a development and phase for a company and user, with a millisecond timestamp.
 * It is stored through toContentValues, read from a cursor mostly by column name, and passed
 * between components as a Parcelable. equals and hashCode compare all six data fields but never
 * the id or processing status. Two objects with the same data are therefore equal even when they
 * come from different rows. Factory lets generic code turn cursor rows into Development objects
 * through EntityFactory.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.forms.util.MobileFormsUtils;

public class Development extends McareContent implements Parcelable {

    public static final String[] COLUMNS = {
            "Developments._id",
            "Developments.kco",
            "Developments.user_id",
            "Developments.job_num",
            "Developments.jph_phase",
            "Developments.vsi_name",
            "Developments.date_time_milliseconds"
    };

    public int kco;
    public String userId;
    public String developmentNumber;
    public String developmentPhase;
    public String developmentName;
    public long dateTimeMilliseconds;

    public Development(long id, int kco, String userId, String developmentNumber, String developmentPhase, String developmentName, long dateTimeMilliseconds) {
        super(id, 0);
        this.kco = kco;
        this.userId = userId;
        this.developmentNumber = developmentNumber;
        this.developmentPhase = developmentPhase;
        this.developmentName = developmentName;
        this.dateTimeMilliseconds = dateTimeMilliseconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Development)) return false;

        Development that = (Development) o;

        if (kco != that.kco) return false;
        if (dateTimeMilliseconds != that.dateTimeMilliseconds) return false;
        // userId, developmentNumber and developmentName must be non-null, since equals is called
        // on them directly. Only developmentPhase may be null, and two null phases count as equal.
        if (!userId.equals(that.userId)) return false;
        if (!developmentNumber.equals(that.developmentNumber)) return false;
        if (developmentPhase != null ? !developmentPhase.equals(that.developmentPhase) : that
                .developmentPhase != null) return false;
        return developmentName.equals(that.developmentName);
    }

    @Override
    public int hashCode() {
        int result = kco;
        result = 31 * result + userId.hashCode();
        result = 31 * result + developmentNumber.hashCode();
        // A null phase adds 0, matching equals, which treats two null phases as equal.
        result = 31 * result + (developmentPhase != null ? developmentPhase.hashCode() : 0);
        result = 31 * result + developmentName.hashCode();
        // Folds the 64-bit time into 32 bits by XOR of its two halves. For example, 4294967297
        // (2^32 + 1) gives high half 1 XOR low half 1, so it contributes 0.
        result = 31 * result + (int) (dateTimeMilliseconds ^ (dateTimeMilliseconds >>> 32));
        return result;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // _id is written only when isSaved() reports true, so inserting a new development leaves
        // the id to the database.
        if (isSaved()) {
            values.put("_id", mId);
        }

        values.put("kco", kco);
        values.put("user_id", userId);
        values.put("job_num", developmentNumber);
        values.put("jph_phase", developmentPhase);
        values.put("vsi_name", developmentName);
        values.put("date_time_milliseconds", dateTimeMilliseconds);

        return values;
    }

    public String getDevelopmentKey() {
        // Passes the number before the phase, so the key starts with the development number and
        // the two are joined with a colon.
        return MobileFormsUtils.joinNonEmptyValues(":", new String[]{developmentNumber, developmentPhase});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the six data fields are written, so a Development rebuilt from a Parcel does not
        // carry its row id or processing status. The field order must match Development(Parcel).
        dest.writeInt(kco);
        dest.writeString(userId);
        dest.writeString(developmentNumber);
        dest.writeString(developmentPhase);
        dest.writeString(developmentName);
        dest.writeLong(dateTimeMilliseconds);
    }

    public static final Creator<Development> CREATOR = new Creator<Development>() {
        public Development createFromParcel(Parcel in) {
            return new Development(in);
        }

        public Development[] newArray(int size) {
            return new Development[size];
        }
    };

    public Development(Cursor cursor) {
        // The id is read from index 0, so the projection must start with _id; the other fields are
        // looked up by name and may come in any order.
        super(cursor.getInt(0), 0);
        kco = cursor.getInt(cursor.getColumnIndex("kco"));
        userId = cursor.getString(cursor.getColumnIndex("user_id"));
        developmentNumber = cursor.getString(cursor.getColumnIndex
                ("job_num"));
        developmentPhase = cursor.getString(cursor.getColumnIndex("jph_phase"));
        developmentName = cursor.getString(cursor.getColumnIndex("vsi_name"));
        dateTimeMilliseconds = cursor.getLong(cursor.getColumnIndex("date_time_milliseconds"));
    }

    public Development(Parcel in) {
        // Reads the fields in exactly the order writeToParcel wrote them.
        kco = in.readInt();
        userId = in.readString();
        developmentNumber = in.readString();
        developmentPhase = in.readString();
        developmentName = in.readString();
        dateTimeMilliseconds = in.readLong();
    }

    public Development() {
    }

    /**
     * Has no fields, so it can be serialized as an EntityFactory with nothing beyond its class.
     */
    public static class Factory implements EntityFactory {

        @Override
        public Parcelable createEntity(Cursor cursor) {
            // The cursor row must hold _id at index 0 plus the named Development columns.
            return new Development(cursor);
        }
    }
}
