/*
 * Maps a sub-location code row between a database cursor and ContentValues, tagging every instance
 * with the fixed code type "HS_SUBLOC" and adding the code of its parent location. The cursor
 * constructor reads by position, so the cursor must follow projection's column order.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;

public class SubLocation extends CodeValue {
    public static final String[] projection = new String[]{
            "SubLocation._id",
            "SubLocation.kco",
            "SubLocation.location",
            "SubLocation.cta_code",
            "SubLocation.cta_desc",
            "SubLocation.dormant"};
    public final String mLocationCode;

    public SubLocation(long id, int kco, String locationCode, String code, String description,
                       boolean dormant) {
        super(id, kco, "HS_SUBLOC", code, description, dormant);

        mLocationCode = locationCode;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();

        values.put("location",
                mLocationCode);

        return values;
    }

    /**
     * The location sits at index 2, before the code and description at 3 and 4. The reads skip
     * over it, and the field is filled after the super call. Dormant is any value above zero at
     * index 5.
     */
    public SubLocation(Cursor cursor) {
        super(cursor.getLong(0),
                cursor.getInt(1),
                "HS_SUBLOC",
                cursor.getString(3),
                cursor.getString(4),
                cursor.getInt(5) > 0
        );

        mLocationCode = cursor.getString(2);
    }
}
