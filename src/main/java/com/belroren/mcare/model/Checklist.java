/*
 * Checklist header holding a company code, checklist code and description. It is built from
 * explicit values or from a cursor projected with COLUMNS. QUERY lists the checklists linked to an
 * inspection type and sale class through InspectionTypeToChecklists.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

import app.inspection.util.ArrayUtils;

public class Checklist extends McareContent {

    public final int mKco;

    public final String mChecklistCode;

    public final String mChecklistDescription;

    public Checklist(int kco, String checklistCode, String checklistDescription) {
        // Id -1 and status 0 are used because these values do not come from a table row.
        super(-1L, 0);
        this.mKco = kco;
        this.mChecklistCode = checklistCode;
        this.mChecklistDescription = checklistDescription;
    }

    public Checklist(Cursor cursor) {
        super(cursor);
        // Own fields start at index 1, following COLUMNS, where index 0 is the id column.
        this.mKco = cursor.getInt(1);
        this.mChecklistCode = cursor.getString(2);
        this.mChecklistDescription = cursor.getString(3);
    }

    public static final String[] COLUMNS = {
            "Checklists._id",
            "Checklists.kco",
            "Checklists.hih_chklist",
            "Checklists.hih_desc"
    };

    /**
     * Joins on both kco and checklist code. The placeholders bind kco, inspection type and sale
     * class, in that order.
     */
    public static final String QUERY = "SELECT " + ArrayUtils.join(COLUMNS) +
            " FROM " + "Checklists" + " INNER JOIN " +
            "InspectionTypeToChecklists" + " ON " + "Checklists" + '.' + "kco" +
            " = " + "InspectionTypeToChecklists" + ".kco AND " +
            "Checklists" + '.' + "hih_chklist" +
            " = " + "InspectionTypeToChecklists" + ".hih_chklist" +
            " WHERE " + "Checklists" + ".kco = ? AND " +
            "InspectionTypeToChecklists" + '.' + "hic_instype" + " = ?" +
            " AND " + "InspectionTypeToChecklists" + '.' + "hil_saleclass" + " = ?";

}
