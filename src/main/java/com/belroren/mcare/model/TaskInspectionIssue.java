/*
 * Extends a stored issue with three task columns: instructions, an incomplete flag and comments.
 * It also builds the projections used to read issues, including one that adds joined code
 * descriptions and a note count. New issues come from create, and edited ones from copyWith, which
 * builds a fresh instance instead of changing the old one. toContentValues and the cursor
 * constructor share a three-state encoding of the incomplete flag, so the two must change
 * together. The cursor must list its columns in issueProjection order.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.inspection.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskInspectionIssue extends Issue {
    /**
     * Appends the three task columns after the base issue columns. The cursor constructor depends
     * on this order.
     */
    public static final String[] issueProjection = ArrayUtils.concat(issueColumns, new String[]{
            "Issues.hit_inst",
            "Issues.hit_incomplete",
            "Issues.hit_comments"
    });
    /**
     * Each joined description gets a table-prefixed alias, so the identically named cta_desc
     * columns stay apart in the result. COUNT is an aggregate over the notes joined to each result
     * row.
     */
    public static final String[] inspectionProjection = ArrayUtils
            .concat(TaskInspectionIssue.issueProjection, new String[]{
                    "Locations.cta_desc AS Locations_cta_desc",
                    "SubLocation.cta_desc AS SubLocation_cta_desc",
                    "Category.cta_desc AS Category_cta_desc",
                    "SubCategory.cta_desc AS SubCategory_cta_desc",
                    "Priority.cta_desc AS Priority_cta_desc",
                    " COUNT(TaskIssueNotes._id) AS TaskIssueNotes_notes_count"
            });

    /**
     * Id and incomplete flag of an issue already stored, read by position when a synced task issue
     * is saved: column 0 is the row id, and a 1 in column 1 keeps the local edits.
     */
    public static final String[] existingIssueColumns = {"Issues._id", "Issues.hit_incomplete", "Issues.uuid"};

    /**
     * No constructor here sets this list, so it starts null.
     */
    public ArrayList<TaskIssueNote> taskIssueNotes;
    public final String mTaskInst;
    /**
     * Not final and may be null, which means the state is unknown; copyWith can replace it.
     */
    public Boolean mIssueIncomplete;
    public final String mTaskComments;
    public final List<TaskThumbnail> mThumbnails;

    /**
     * Builds a new issue from an existing one. A null priority, location, category, subcategory or
     * sub-location keeps the old value. Summary and the incomplete flag are always taken as
     * passed.
     */
    public static TaskInspectionIssue copyWith(TaskInspectionIssue instance,
                                               String description, String summary, String priority,
                                               String location, String category, String subcategory,
                                               String subLocation, Boolean issue_incomplete) {
        String update_description = instance.mDescription;
        // An empty description keeps the old one. description must not be null, or isEmpty throws.
        if (!description.isEmpty()) {
            update_description = description;
        }

        String update_priority = instance.mPriority;
        if (priority != null) {
            update_priority = priority;
        }

        String update_location = instance.mLocation;
        if (location != null) {
            update_location = location;
        }

        String update_category = instance.mCategory;
        if (category != null) {
            update_category = category;
        }

        String update_subcategory = instance.mSubcategory;
        if (subcategory != null) {
            update_subcategory = subcategory;
        }

        String update_subLocation = instance.mSubLocation;
        if (subLocation != null) {
            update_subLocation = subLocation;
        }

        // The chosen description fills both the description and the notes argument. Extra info and
        // extra notes are reset to null.
        TaskInspectionIssue updated_instance = new TaskInspectionIssue(instance.mId,
                instance.mIssueType, instance.mProcessingStatus, instance.mCallReference,
                instance.mReference, instance.mParentId, instance.mRaisedDate, instance.mStatus,
                instance.mEmployee, update_description, update_description,
                instance.mClosedDateMilliseconds, summary, null, null, update_priority,
                update_location, update_category, update_subcategory, update_subLocation,
                instance.mThumbnails, instance.mTaskInst, issue_incomplete, instance.mTaskComments,
                instance.mUuid, instance.mM1xRef);

        // The constructor does not take photos or the photo and note counts, so they are carried
        // over afterwards.
        updated_instance.mPhotos.addAll(instance.mPhotos);
        updated_instance.mPhotosCount = instance.mPhotosCount;
        updated_instance.mNotesCount = instance.mNotesCount;

        return updated_instance;
    }

    /**
     * A new local issue gets id -1, processing status 0, the current time as raised date, -1 as
     * closed date, an empty thumbnail list and an empty m1xRef. visit_id becomes the parent id.
     */
    public static TaskInspectionIssue create(int issue_type, long visit_id, String uuid,
                                             String reporter, String description, String summary,
                                             String priority, String location, String category,
                                             String subcategory, String sub_location,
                                             Boolean issue_incomplete) {
        return new TaskInspectionIssue(
                -1, issue_type, 0, null, null, visit_id,
                System.currentTimeMillis(), null, reporter, description, description, -1, summary,
                null, null, priority, location, category, subcategory, sub_location,
                new ArrayList<TaskThumbnail>(), null, issue_incomplete, null, uuid, "");
    }

    public TaskInspectionIssue(long id, int issueType, int processingStatus, String callReference,
                               String reference, long parentId, long raisedDate, String status,
                               String employee, String description, String notes,
                               long closedDateMilliseconds, String summary, String extraInfo,
                               String extraNotes, String priority, String location, String category,
                               String subcategory, String subLocation, List<TaskThumbnail> thumbnails,
                               String taskInst, Boolean issueIncomplete, String taskComments,
                               String uuid, String m1xRef) {
        super(id, processingStatus, uuid,
                parentId, -1, issueType, reference, callReference, raisedDate, status, employee,
                description, notes, closedDateMilliseconds, summary, extraInfo, extraNotes,
                priority, location, category, subcategory, subLocation, m1xRef);
        mThumbnails = thumbnails;
        mTaskInst = taskInst;
        mIssueIncomplete = issueIncomplete;
        mTaskComments = taskComments;
    }

    @Override
    public String getDescription() {
        String desc =
                ((mReference != null && !mReference.isEmpty()) ? mReference + " - " + mDescription : mDescription);

        return desc;
    }

    public boolean isSpecialIssueType() {
        return mIssueType == 5 ||
                mIssueType == 6;
    }

    @Override
    public ContentValues toContentValues() {
        // The task columns are added to the base values under the same names that issueProjection
        // reads.
        ContentValues values = super.toContentValues();

        values.put("hit_inst", mTaskInst);
        // -1 when unknown, 1 when incomplete, 0 when complete
        values.put("hit_incomplete",
                (mIssueIncomplete == null ? -1 : mIssueIncomplete ? 1 : 0));
        values.put("hit_comments", mTaskComments);

        return values;
    }

    /**
     * The base issue columns are read first. The task columns follow at 25, 26 and 27, in the
     * order issueProjection appends them.
     */
    public TaskInspectionIssue(Cursor cursor) {
        super(cursor);

        mTaskInst = cursor.getString(25);

        // Reverses the encoding in toContentValues. A positive value means incomplete, 0 means
        // complete, and any negative value such as -1 gives null.
        int flag = cursor.getInt(26);
        if (flag > 0) {
            mIssueIncomplete = Boolean.valueOf(true);
        } else if (flag == 0) {
            mIssueIncomplete = Boolean.valueOf(false);
        } else {
            mIssueIncomplete = null;
        }

        mTaskComments = cursor.getString(27);

        // Thumbnails are not part of the cursor, so a read issue starts with an empty, modifiable
        // list.
        mThumbnails = new ArrayList<TaskThumbnail>();
    }
}
