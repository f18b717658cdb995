/*
 * Holds a dated note attached to a visit. It is built either from values or from a cursor read in
 * projection's column order, with processing status fixed at 0.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

public class TaskNote extends McareContent {
    public static final String[] projection = {"TaskNotes._id", "TaskNotes.visit_id",
            "TaskNotes.hsn_sysdate", "TaskNotes.hsn_note"};
    public final String mNote;
    public final String mSysDate;
    public final long mVisitId;

    public TaskNote(long id, long visit_id, String sys_date, String note) {
        super(id, 0);
        mVisitId = visit_id;
        mSysDate = sys_date;
        mNote = note;
    }

    public TaskNote(Cursor cursor) {
        super(cursor.getLong(0), 0);
        mVisitId = cursor.getLong(1);
        mSysDate = cursor.getString(2);
        mNote = cursor.getString(3);
    }
}
