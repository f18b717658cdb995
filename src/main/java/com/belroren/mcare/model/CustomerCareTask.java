/*
 * Customer care task belonging to a visit, holding references, instructions, reason, note, ETA
 * values and lists of issues and notes. One cursor row from QUERY carries both the visit and its
 * task. The cursor constructor builds the Visit from the same row. toContentValues adds the task
 * fields and the visit link to the parent's values.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.inspection.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerCareTask extends McareContent {

    public final Visit visit;
    public final String taskReference;
    public final String instructions;
    public final String callReference;
    public String reason;
    public String note;
    public List<TaskInspectionIssue> taskInspectionIssues;
    public final List<Issue> customerCareTaskHistoryIssues;
    public final List<TaskNote> notes;
    public long eTADateSeconds;
    public long reviseETADateSeconds;
    public String eTAfromServer;

    /**
     * The task id is aliased to CustomerCareTask__id so it does not clash with the visit's _id in
     * the joined row.
     */
    public static final String[] COLUMNS = {
            "CustomerCareTask._id AS CustomerCareTask__id",
            "CustomerCareTask.visit_id",
            "CustomerCareTask.hta_ref",
            "CustomerCareTask.hta_inst",
            "CustomerCareTask.hta_key1",
            "CustomerCareTask.hta_reason",
            "CustomerCareTask.hta_eta",
            "CustomerCareTask.etaFromServer",
            "CustomerCareTask.hta_etarevise",
            "CustomerCareTask.hcm_notes"
    };

    /**
     * Visit.projection comes first, so each joined row holds every column Visit(Cursor) needs
     * alongside the task columns.
     */
    public static final String[] PROJECTION_COLUMNS = ArrayUtils.concat(Visit.projection, COLUMNS);

    /**
     * The join is written as a WHERE condition between the two tables, giving one row per task
     * with its visit; the query takes no arguments.
     */
    public static final String QUERY = "SELECT " + ArrayUtils.join(PROJECTION_COLUMNS) +
            " FROM " + "Visits" + " , " +
            "CustomerCareTask" + " WHERE " +
            "CustomerCareTask" + '.' + "visit_id" +
            " = " + "Visits" + '.' +
            "_id";

    public CustomerCareTask(long id, int processingStatus, String taskReference,
                            String instructions, String callReference, String reason, Visit visit, String note,
                            List<TaskInspectionIssue> taskInspectionIssues, List<TaskNote> notes,
                            List<Issue> customerCareTaskHistoryIssues) {
        super(id, processingStatus);
        this.taskReference = taskReference;
        this.instructions = instructions;
        this.callReference = callReference;
        this.reason = reason;
        this.note = note;
        this.visit = visit;
        this.taskInspectionIssues = taskInspectionIssues;
        this.customerCareTaskHistoryIssues = customerCareTaskHistoryIssues;
        this.notes = notes;
        // A task built from values has no ETA (both second counts are 0) and an empty server ETA
        // until these public fields are set.
        this.eTADateSeconds = 0;
        this.reviseETADateSeconds = 0;
        this.eTAfromServer = "";
    }

    /**
     * Appends the task id to the fixed customercaretask content URI; for example, id 42 gives a
     * URI ending in /customercaretask/42.
     */
    public static Uri buildUri(long taskId) {
        return Uri.parse("content://com.belroren.mcare/customercaretask/" + taskId);
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the parent's values and adds the task columns on top.
        ContentValues values = super.toContentValues();

        // visit_id is written only for a visit with a positive id. visit must not be null here,
        // unlike in getVisitProcessingStatus.
        if (visit.mId > 0) {
            values.put("visit_id", visit.mId);
        }

        values.put("hta_ref", taskReference);
        values.put("hta_inst", instructions);
        values.put("hta_key1", callReference);
        values.put("hta_reason", reason);
        values.put("hcm_notes", note);
        // eTAfromServer is not written back; only the two ETA second counts are stored.
        values.put("hta_eta", eTADateSeconds);
        values.put("hta_etarevise", reviseETADateSeconds);
        return values;
    }

    public int getVisitProcessingStatus() {
        // Returns 0 when the task has no visit.
        return visit != null ? visit.mProcessingStatus : 0;
    }

    public CustomerCareTask(Cursor cursor) {
        // Uses the alias, so the task's id, not the visit's _id, becomes this object's id.
        super(cursor.getLong(cursor.getColumnIndex("CustomerCareTask__id")));
        taskReference = cursor.getString(cursor.getColumnIndex("hta_ref"));
        instructions = cursor.getString(cursor.getColumnIndex("hta_inst"));
        callReference = cursor.getString(cursor.getColumnIndex("hta_key1"));
        reason = cursor.getString(cursor.getColumnIndex("hta_reason"));
        note = cursor.getString(cursor.getColumnIndex("hcm_notes"));
        eTAfromServer = cursor.getString(cursor.getColumnIndex("etaFromServer"));
        // Visit reads its own columns from the same row, which is why PROJECTION_COLUMNS includes
        // Visit.projection.
        visit = new Visit(cursor);
        eTADateSeconds = cursor.getLong(cursor.getColumnIndex("hta_eta"));
        reviseETADateSeconds = cursor.getLong(cursor.getColumnIndex("hta_etarevise"));
        // The lists are not held in the task row, so a task read from a cursor starts with empty,
        // mutable lists.
        taskInspectionIssues = new ArrayList<TaskInspectionIssue>();
        notes = new ArrayList<TaskNote>();
        customerCareTaskHistoryIssues = new ArrayList<Issue>();
    }
}
