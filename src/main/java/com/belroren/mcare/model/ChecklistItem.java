/*
 * One checklist item with its checklist, location, sublocation, category, subcategory, sequence
 * number, notes and subject flag. The cursor constructor looks columns up by name, so any
 * projection that contains those names works in any order. QUERY binds kco, sale class and
 * inspection type, in that order, which differs from the order Checklist.QUERY uses.
 * LOCATION_QUERY appends location as the fourth argument. SUBJECT_LOCATION_QUERY adds no argument.
 * SUBLOCATION_QUERY appends sublocation as the fifth argument and keeps only subject items.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

import app.inspection.util.ArrayUtils;

public class ChecklistItem extends McareContent {

    public final String checklistItem;

    public final String description;

    public final String notes;

    public final boolean isSubject;

    public final String category;

    public final String subcategory;

    public final String checklist;

    public final String sublocation;

    public final int kco;

    public final int sequenceNum;

    public final String mLocationCode;

    public ChecklistItem(long id, int kco, String location, String sublocation, String checklist, String checklistItem, String description, String notes, boolean isSubject, String category, String subcategory, int sequence) {
        // Items built from values always start with processing status 0.
        super(id, 0);
        this.mLocationCode = location;
        this.kco = kco;
        this.sublocation = sublocation;
        this.checklist = checklist;
        this.checklistItem = checklistItem;
        this.description = description;
        this.notes = notes;
        this.isSubject = isSubject;
        this.category = category;
        this.subcategory = subcategory;
        sequenceNum = sequence;
    }

    public ChecklistItem(Cursor cursor) {
        // Cursor.getColumnIndex returns -1 for a name missing from the projection, so every name
        // read below must be present in the cursor.
        super(cursor);
        kco = cursor.getInt(cursor.getColumnIndex("kco"));
        mLocationCode = cursor.getString(cursor.getColumnIndex("location"));
        checklist = cursor.getString(cursor.getColumnIndex("hih_chklist"));
        checklistItem = cursor.getString(cursor.getColumnIndex("him_chkitem"));
        description = cursor.getString(cursor.getColumnIndex("him_desc"));
        notes = cursor.getString(cursor.getColumnIndex("him_notes"));
        // Any positive stored value marks the item as a subject item; 0 marks a plain item.
        isSubject = cursor.getInt(cursor.getColumnIndex("him_subject")) > 0;
        category = cursor.getString(cursor.getColumnIndex("category"));
        subcategory = cursor.getString(cursor.getColumnIndex("subcategory"));
        sequenceNum = cursor.getInt(cursor.getColumnIndex("him_seq"));
        sublocation = cursor.getString(cursor.getColumnIndex("sublocation"));
    }

    /**
     * The order here does not matter to the cursor constructor, since it reads by name, but every
     * query built from QUERY projects exactly these columns.
     */
    public static final String[] COLUMNS = new String[]{
            "ChecklistItems._id",
            "ChecklistItems.kco",
            "ChecklistItems.hih_chklist",
            "ChecklistItems.him_chkitem",
            "ChecklistItems.him_desc",
            "ChecklistItems.him_seq",
            "ChecklistItems.category",
            "ChecklistItems.subcategory",
            "ChecklistItems.location",
            "ChecklistItems.sublocation",
            "ChecklistItems.him_subject",
            "ChecklistItems.him_notes"
    };

    // Items of the checklists linked to a company, sale class and inspection type
    public static final String QUERY = "SELECT " + ArrayUtils.join(COLUMNS) +
            " FROM " + "ChecklistItems" + " INNER JOIN "
            + "InspectionTypeToChecklists" +
            " ON " + "ChecklistItems" + '.' + "kco"
            + " = " + "InspectionTypeToChecklists" + '.' + "kco" +
            " AND " + "ChecklistItems" + '.' + "hih_chklist" + " = " + "InspectionTypeToChecklists" + '.' + "hih_chklist"
            + " WHERE " + "InspectionTypeToChecklists" + '.' + "kco" + " = ?" +
            " AND " + "InspectionTypeToChecklists" + '.' + "hil_saleclass" + " = ?" +
            " AND " + "InspectionTypeToChecklists" + '.' + "hic_instype" + " = ?";

    // Same as QUERY, restricted to one location
    public static final String LOCATION_QUERY = QUERY +
            " AND " + "ChecklistItems" + '.' + "location" + " = ?";

    // Subject items of one location
    public static final String SUBJECT_LOCATION_QUERY = LOCATION_QUERY +
            " AND " + "ChecklistItems" + '.' + "him_subject" + " = 1";

    // Subject items of one location and sublocation
    public static final String SUBLOCATION_QUERY = LOCATION_QUERY +
            " AND " + "ChecklistItems" + '.' + "sublocation" +
            " = ? AND " + "ChecklistItems" + '.' + "him_subject" + " = 1";
}
