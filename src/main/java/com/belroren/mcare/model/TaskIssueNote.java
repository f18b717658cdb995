/*
 * Holds a dated note attached to an issue, together with the provider URI for issue notes. It is
 * built either from values or from a cursor in projection's column order. Processing status is
 * always 0 here.
 */
package com.belroren.mcare.model;

import android.database.Cursor;
import android.net.Uri;

public class TaskIssueNote extends McareContent {
    public static final String[] projection = new String[]{
            "TaskIssueNotes._id",
            "TaskIssueNotes.issue_id",
            "TaskIssueNotes.hsn_sysdate",
            "TaskIssueNotes.hsn_note"
    };
    public static final Uri CONTENT_URI = Uri.parse("content://com.belroren.mcare/issue_notes");
    public final long issueId;
    public final String mSysDate;
    public final String mNote;

    public TaskIssueNote(long id, long issueId, String sysDate, String note) {
        super(id, 0);
        this.issueId = issueId;
        this.mSysDate = sysDate;
        this.mNote = note;
    }

    /**
     * Reads by position: id, issue id, sysdate, then note text.
     */
    public TaskIssueNote(Cursor cursor) {
        super(cursor.getLong(0), 0);
        this.issueId = cursor.getLong(1);
        this.mSysDate = cursor.getString(2);
        this.mNote = cursor.getString(3);
    }
}
