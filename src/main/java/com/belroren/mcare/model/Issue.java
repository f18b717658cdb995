/*
 * Holds one issue record and converts it to and from database rows. Rows come in through the
 * Cursor constructor. It reads the fixed positions of issueColumns, then reads the description,
 * notes-count and item-status columns only when a wider projection supplies them, and falls back
 * to raw codes when descriptions are missing. Changes go back out through toContentValues, which
 * adds Issues table columns to the inherited values. Photos are held in mPhotos and counted
 * separately in mPhotosCount, which toContentValues does not write.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.inspection.util.ArrayUtils;

import com.belroren.mcommons.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class Issue extends AbstractIssue {

  public static final long serialVersionUID = 1L;

  public final String mUuid;
  public final long mParentId;
  public final long mSourceId;

  public String mReference;
  public final String mCallReference;

  public final int mIssueType;

  public final long mRaisedDate;
  public final String mStatus;
  public final String mPriority;

  public final String mLocation;
  public final String mSubLocation;
  public final String mCategory;
  public final String mSubcategory;

  public final String mEmployee;
  public final String mDescription;
  public final String mAbstractString;
  public final long mClosedDateMilliseconds;

  public String mNotes;
  public int mNotesCount;

  public final String mTime;
  public final List<Photo> mPhotos = new ArrayList<>();
  public final String mLogUser;
  public int mPhotosCount;
  public final String mM1xRef;

  public boolean mSubLocationRequired;
  public boolean mSubCategotyRequired;

  public String locationDescription;
  public String sublocationDescription;
  public String categoryDescription;
  public String subcategoryDescription;
  public String priorityDescription;

  public String itemStatus;

  /**
   * Order matters here. The Cursor constructor reads these by position: index 0 is _id, 3 is uuid,
   * 13 is category, 14 is subcategory_code, 15 is sublocation and 24 is m1xRef. Inserting or
   * reordering an entry shifts every later read.
   */
  public static final String[] issueColumns =
          {"Issues._id", "Issues.processing_status" ,"Issues.tableRowid", "Issues.uuid","Issues.parent_id",
                  "Issues.source_id", "Issues.his_ref","Issues.hcm_ref", "Issues.issue_type",
                  "Issues.his_raised", "Issues.his_status", "Issues.priority", "Issues.location", "Issues.category",
                  "Issues.subcategory_code", "Issues.sublocation", "Issues.his_employee",
                  "Issues.his_desc", "Issues.his_abstract", "Issues.his_closed", "Issues.his_notes",
                  "Issues.his_time", "Issues.his_loguser", "Issues.photos_count", "Issues.m1xRef"};

  /**
   * Appends the joined description aliases after the 25 base columns, so the base positions stay
   * valid and the constructor can find the aliases by name rather than position.
   */
  public static final String[] issueDescriptionColumns =
          ArrayUtils.concat(issueColumns, new String[]{"Locations.cta_desc AS Locations_cta_desc",
                  "SubLocation.cta_desc AS SubLocation_cta_desc",
                  "Category.cta_desc AS Category_cta_desc",
                  "SubCategory.cta_desc AS SubCategory_cta_desc",
                  "Priority.cta_desc AS Priority_cta_desc"});

  /**
   * Used for issues listed under an inspection. It adds the location and sublocation description
   * aliases and hii_status, which is read into itemStatus; the Cursor constructor here does not
   * read the hit_* columns.
   */
  public static final String[] inspectionIssueColumns = ArrayUtils.concat(issueColumns, new String[]{
          "Issues.hit_inst", "Issues.hit_incomplete", "Issues.hit_comments",
          "InspectionItems.hii_status AS hii_status", "Locations.cta_desc AS Locations_cta_desc",
          "SubLocation.cta_desc AS SubLocation_cta_desc"
  });

  public Issue(
          long id,
          int processingStatus,
          String uuid,
          long parentId, long sourceId,
          int issueType,
          String reference,
          String callReference,
          long raisedDate,
          String status,
          String employee,
          String desc,
          String abstractStr,
          long closedDateMilliseconds,
          String notes,
          String time,
          String logUser,
          String priority,
          String location,
          String category,
          String subcategory,
          String subLocation,
          String m1xRef) {
    super(id, processingStatus);
    mUuid = uuid;
    mParentId = parentId;
    mSourceId = sourceId;
    mReference = reference;
    mCallReference = callReference;
    mIssueType = issueType;
    mRaisedDate = raisedDate;
    mStatus = status;
    mPriority = priority;
    mLocation = location;
    mSubLocation = subLocation;
    mCategory = category;
    mSubcategory = subcategory;
    mEmployee = employee;
    mDescription = desc;
    mAbstractString = abstractStr;
    mClosedDateMilliseconds = closedDateMilliseconds;
    mNotes = notes;
    mTime = time;
    mLogUser = logUser;
    // The photo count starts at zero here; only the Cursor constructor sets it, from photos_count.
    mPhotosCount = 0;
    // m1xRef must be non-null because isEmpty is called on it. An empty value is replaced by
    // ArrayUtils.generateReference(), and a non-empty one is kept as given.
    mM1xRef = m1xRef.isEmpty() ? ArrayUtils.generateReference() : m1xRef;

    toString();
  }

  /**
   * Reads a row projected with issueColumns or one of its extensions; column 0 is read with
   * getInt, so the id comes in as an int value.
   */
  public Issue(Cursor cursor) {
    super(cursor.getInt(0), cursor.getInt(1));

    mUuid = cursor.getString(3);
    mParentId = cursor.getLong(4);
    mSourceId = cursor.getLong(5);
    mIssueType = cursor.getInt(8);

    mReference = cursor.getString(6);
    mCallReference = cursor.getString(7);
    mRaisedDate = cursor.getLong(9);
    mStatus = cursor.getString(10);
    mPriority = cursor.getString(11);
    mLocation = cursor.getString(12);
    mSubLocation = cursor.getString(15);
    mSubcategory = cursor.getString(14);
    mCategory = cursor.getString(13);
    mEmployee = cursor.getString(16);
    mDescription = cursor.getString(17);
    mAbstractString = cursor.getString(18);
    mClosedDateMilliseconds = cursor.getLong(19);
    mNotes = cursor.getString(20);
    mTime = cursor.getString(21);
    mLogUser = cursor.getString(22);
    mPhotosCount = cursor.getInt(23);
    mM1xRef = cursor.getString(24);

    // Each optional alias is looked up by name and read only if the projection includes it;
    // getColumnIndex returns -1 for an absent column, which leaves the field null.
    int locationIdx = cursor.getColumnIndex("Locations_cta_desc");
    if (locationIdx >= 0) locationDescription = cursor
            .getString(locationIdx);
    int subLocationIdx = cursor.getColumnIndex("SubLocation_cta_desc");
    if (subLocationIdx >= 0) sublocationDescription = cursor
            .getString(subLocationIdx);
    int categoryIdx = cursor.getColumnIndex("Category_cta_desc");
    if (categoryIdx >= 0) categoryDescription = cursor
            .getString(categoryIdx);
    int subcategoryIdx = cursor.getColumnIndex("SubCategory_cta_desc");
    if (subcategoryIdx >= 0) subcategoryDescription = cursor
            .getString(subcategoryIdx);

    int priorityIdx = cursor.getColumnIndex("Priority_cta_desc");
    if (priorityIdx >= 0) priorityDescription = cursor
            .getString(priorityIdx);

    // mNotesCount keeps 0 unless the query supplies this alias, and none of the column arrays in
    // this class adds it.
    int notesCountIdx = cursor.getColumnIndex("TaskIssueNotes_notes_count");
    if (notesCountIdx >= 0) mNotesCount = cursor.getInt(notesCountIdx);

    // Blank or absent descriptions fall back to the stored codes. For example, a location code
    // "L01" with no Locations_cta_desc gives locationDescription "L01".
    if (TextUtils.isEmpty(locationDescription)) locationDescription = mLocation;
    if (TextUtils.isEmpty(sublocationDescription)) sublocationDescription = mSubLocation;
    if (TextUtils.isEmpty(categoryDescription)) categoryDescription = mCategory;
    if (TextUtils.isEmpty(subcategoryDescription)) subcategoryDescription = mSubcategory;
    if (TextUtils.isEmpty(priorityDescription)) priorityDescription = mPriority;

    // itemStatus is set only for projections that include hii_status, such as
    // inspectionIssueColumns; otherwise it stays null.
    int statusIdx = cursor.getColumnIndex("hii_status");
    if (statusIdx >= 0) itemStatus = cursor.getString(statusIdx);
  }

  public String getDescription() {
    return mDescription;
  }

  /**
   * Fixed content URI for the whole issues collection, with no id appended.
   */
  public static Uri issuesUri() {
    return Uri.parse("content://com.belroren.mcare/issues/");
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = super.toContentValues();
    values.put("uuid", mUuid);
    values.put("parent_id", mParentId);
    values.put("source_id", mSourceId);

    values.put("issue_type", mIssueType);
    values.put("his_ref", mReference);
    values.put("hcm_ref", mCallReference);
    values.put("his_raised", mRaisedDate);
    values.put("his_status", mStatus);
    values.put("priority", mPriority);
    values.put("location", mLocation);
    values.put("sublocation", mSubLocation);
    values.put("category", mCategory);
    values.put("subcategory_code", mSubcategory);
    values.put("his_employee", mEmployee);
    values.put("his_desc", mDescription);
    values.put("his_abstract", mAbstractString);
    values.put("his_closed", mClosedDateMilliseconds);
    values.put("his_loguser", mLogUser);
    values.put("his_notes", mNotes);
    values.put("his_time", mTime);
    values.put("m1xRef", mM1xRef);
    return values;
  }

  /**
   * Gives the editable text fields that are still unset their empty defaults before the issue is
   * saved.
   */
  public void applyDefaults() {
    // Only notes is defaulted here, so a later toContentValues writes his_notes as an empty string
    // rather than null.
    if (mNotes == null) {
      mNotes = "";
    }
  }

  public List<Photo> getPhotos() {
    // Shallow copy of the photo list.
    ArrayList<Photo> photoList = new ArrayList<Photo>();
    // Callers can add or remove entries in the returned list without changing mPhotos, but the
    // Photo objects themselves are shared.
    photoList.addAll(mPhotos);
    return photoList;
  }

  /**
   * Only null counts as having no reference, so an empty string still reports true. mReference is
   * not final, so the answer can change after construction.
   */
  public boolean hasReference() {
    return this.mReference != null;
  }

  @Override
  public String toString() {
    // Joins the identifying fields in a fixed order. The abstract, closed date, time, log user,
    // photos and the description fields are left out.
    String builder = "m1xref=" + mM1xRef +
            ", id=" + mId +
            ", reference=" + mReference +
            ", employee=" + mEmployee +
            ", uuid=" + mUuid +
            ", parentId=" + mParentId +
            ", sourceId=" + mSourceId +
            ", callReference=" + mCallReference +
            ", issueType=" + mIssueType +
            ", raisedDate=" + mRaisedDate +
            ", status=" + mStatus +
            ", priority=" + mPriority +
            ", location=" + mLocation +
            ", subcategory=" + mSubcategory +
            ", sublocation=" + mSubLocation +
            ", category=" + mCategory +
            ", description=" + mDescription +
            ", notes=" + mNotes;
    return builder;
  }

}
