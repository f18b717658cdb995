/*
 * Immutable coded value holding a company code, type, code, description and dormant flag, with
 * subclasses fixing the type. toContentValues maps the fields to the table's column names,
 * including cta_rtype for the type. toString returns the description, so string conversion shows
 * the description rather than the code.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

public abstract class CodeValue extends McareContent {

    public final int mKco;

    public final String mType;

    public final String mCode;

    public final String mDescription;

    public final boolean mDormant;

    public CodeValue(long id, int kco, String type, String code, String description, boolean dormant) {
        // Processing status is always 0 for coded values.
        super(id, 0);
        this.mKco = kco;
        this.mType = type;
        this.mCode = code;
        this.mDescription = description;
        this.mDormant = dormant;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCode() {
        return mCode;
    }


    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // _id is written only when isSaved() reports true, so a new value leaves the id to the
        // database on insert.
        if (isSaved()) {
            values.put(BaseColumns._ID, mId);
        }

        values.put("kco", mKco);
        values.put("cta_rtype", mType);

        values.put("cta_code", mCode);
        values.put("cta_desc", mDescription);
        values.put("dormant", mDormant);

        return values;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
