/*
 * Code value usable as a ListDialogElem. Both constructors fix the type to HSISSCAT, the same type
 * Category uses, so only the code, description and dormant flag tell instances apart.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

import com.belroren.mcommons.model.ListDialogElem;

public class CancelationReason extends CodeValue implements ListDialogElem {

    public static final String[] COLUMNS = {
            "CancelationReason._id",
            "CancelationReason.kco",
            "CancelationReason.cta_code",
            "CancelationReason.cta_desc",
            "CancelationReason.dormant"
    };

    public CancelationReason(long id, int kco, String code, String desc, boolean dormant) {
        super(id, kco, "HSISSCAT", code, desc, dormant);
    }

    public CancelationReason(Cursor cursor) {
        // Expects cursor columns in COLUMNS order (id, kco, code, description, dormant); any
        // positive dormant value is read as true.
        super(cursor.getLong(0), cursor.getInt(1), "HSISSCAT",
                cursor.getString(2),
                cursor.getString(3),
                cursor.getInt(4) > 0
        );
    }
}
