/*
 * Models one inspection together with its visit. SELECT_WITH_VISIT reads the inspection columns
 * and the visit projection in one joined row. The Cursor constructor turns that row into an
 * Inspection plus a nested Visit built from the same row, and toContentValues writes the
 * inspection's own columns back for storage. The related lists reach the object through the full
 * constructor; the cursor path starts them empty. toContentValues reads mVisit, and
 * getProcessingStatus falls back to 0 when it is null. The list getters hand out copies.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.inspection.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class Inspection extends McareContent {
	/* Columns for select */
	public static final String[] COLUMNS = new String[] { 
			"Inspection._id AS Inspection__id",
			"Inspection.visit_id",
			"Inspection.hin_ref",
			"Inspection.is_reinspection",
			"Inspection.hic_instype",
			"Inspection.hin_status",
			"Inspection.hin_inspector",
			"Inspection.FirstInsDate",
			"Inspection.SecondInsDate",
			"Inspection.CMLDate",
			"Inspection.RO_vwb_salesStatusDesc",
			"Inspection.RO_vud_catDesc",
			"Inspection.hin_drawno",
			"Inspection.hin_drawrev" 
	};

	/**
	 * Visit.projection comes first and the inspection columns follow. The Inspection._id alias
	 * keeps the inspection id apart from Visits._id in a joined row, and the Cursor constructor
	 * reads it back as Inspection__id.
	 */
	public static final String[] ALL_COLUMNS = ArrayUtils.concat(Visit.projection, COLUMNS); 
	
	/**
	 * The INNER JOIN drops any inspection whose visit_id has no matching Visits row. The statement
	 * has no WHERE, so it covers every inspection that joins.
	 */
	public static final String SELECT_WITH_VISIT = new StringBuilder("SELECT ")
		.append(ArrayUtils.join(ALL_COLUMNS))
		.append(" FROM ")
		.append("Inspection")
		.append(" INNER JOIN ")
		.append("Visits")
		.append(" ON ")
		.append("Inspection.visit_id")
		.append(" = ")
		.append("Visits._id")
		.toString();

	/**
	 * Inspection reference
	 */
	public final String mInspectionReference;

	/**
	 * Is reinspection flag
	 */
	public final boolean mIsReinspection;
	
	/**
	 * Sales status
	 */
	public final String mSalesStatus;
	
	/**
	 * Category description 
	 */
	public final String mCategoryDescription;
	
	/**
	 * CML date (if present).
	 */
	public final String mCmlDate;
	
	/**
	 * Last inspection date (if present).
	 */
	public final String mLastInspectionDate;

	/**
	 * First inspection date (if present).
	 */
	public final String mFirstInspectionDate;
	
	/**
	 * Inspector
	 */
	public final String mInspector;
	
	/**
	 * Inspection status
	 */
	public String mStatus;
	
	/**
	 * Inspection type
	 */
	public final String mInspectionType;
	
	/**
	 * Inspection history
	 */
	public final List<InspectionHistory> mInspectionHistoryItems;
	
	/**
	 * Inspection items
	 */
	public final List<InspectionItem> mInspectionItems;

	/**
	 * Meter readings
	 */
	public final List<MeterReading> mMeterReadings;

	/**
	 * Related checklists
	 */
	public final List<Checklist> mInspectionChecklists;
	
	/**
	 * Applicable locations
	 */
	public final List<ApplicableLocation> mApplicableLocations;

	/**
	 * Task inspection issues 
	 */
	public final List<TaskInspectionIssue> mTaskInspectionIssues;

	/**
	 * Drawing number and revision, stored in hin_drawno and hin_drawrev.
	 */
	public final String drawingNumber;
	public final String drawigRevision;

	/**
	 * Not final, so it can be replaced after construction; toContentValues reads its id, so it
	 * must be non-null there.
	 */
	public Visit mVisit;

	/**
	 * Returns the content URI of the inspection with the given id.
	 */
	public static Uri getInspectionUri(long visitId) {
		// The id is appended as the last path segment, so id 42 gives a URI ending in
		// /inspection/42.
		return Uri.parse("content://com.belroren.mcare/inspection/" + visitId);
	}

	public Inspection(
			long visitId,
			int processingStatus,
			String inspectionReference,
			String salesStatus,
			String categoryDescription,
			String cmlDate,
			String lastInsDate,
			String firstInsDate,
			String inspector,
			String status,
			Visit visit,
			String inspectionType,
			List<InspectionHistory> inspectionHistory,
			List<InspectionItem> inspectionItems,
			List<MeterReading> meterReadings,
			List<Checklist> checklists,
			List<ApplicableLocation> applicableLocations,
			boolean isReinspection,
			List<TaskInspectionIssue> taskIssues,
			String drawingNumber,
			String drawigRevision) {

		// visitId and processingStatus go to the base class; getProcessingStatus does not read
		// them and reports the visit's status instead.
		super(visitId, processingStatus);
		
		mInspectionReference = inspectionReference;
		mIsReinspection = isReinspection;
		mSalesStatus = salesStatus;
		mCategoryDescription = categoryDescription;
		mCmlDate = cmlDate;
		mLastInspectionDate = lastInsDate;
		mFirstInspectionDate = firstInsDate;
		mInspector = inspector;
		mStatus = status;
		
		mInspectionType = inspectionType;
		mVisit = visit;
		// The lists are stored as given, not copied, so caller and object share them;
		// getInspectionItems and getMeterReadings need these lists non-null because addAll is
		// called on them.
		mInspectionHistoryItems = inspectionHistory;
		mInspectionItems = inspectionItems;
		mMeterReadings = meterReadings;
		mInspectionChecklists = checklists;
		mApplicableLocations = applicableLocations;
		mTaskInspectionIssues = taskIssues;

		this.drawingNumber = drawingNumber;
		this.drawigRevision = drawigRevision;
	}

	/**
	 * Creates ContentValues based on the object.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();

		long visitId = mVisit.mId;
		// visit_id is put only for a positive visit id, so a visit with id 0 or below leaves the
		// column out instead of writing that value.
		if (visitId > 0) {
			values.put("visit_id", visitId);
		}

		values.put("hin_ref", mInspectionReference);
		// Stored as 1 or 0; the Cursor constructor maps any value above 0 back to true.
		values.put("is_reinspection", mIsReinspection ? 1 : 0);
		values.put("hic_instype", mInspectionType);
		values.put("hin_inspector", mInspector);
		values.put("hin_status", mStatus);
		values.put("FirstInsDate", mFirstInspectionDate);
		// The last inspection date goes to SecondInsDate, the same column the Cursor constructor
		// reads it from, so the value survives a write and read.
		values.put("SecondInsDate", mLastInspectionDate);
		values.put("CMLDate", mCmlDate);
		values.put("RO_vwb_salesStatusDesc", mSalesStatus);
		values.put("RO_vud_catDesc", mCategoryDescription);
		values.put("hin_drawno", drawingNumber);
		values.put("hin_drawrev", drawigRevision);
		return values;
	}

	/**
	 * Returns list of all inspection items.
	 * 
	 * @return list of all inspection items.
	 */
	public List<InspectionItem> getInspectionItems() {
		// Returns a fresh ArrayList, so callers can add or remove entries without touching
		// mInspectionItems; the item objects themselves are shared.
		List<InspectionItem> modifiableList = new ArrayList<>();
		modifiableList.addAll(mInspectionItems);
		
		return modifiableList;
	}

	/**
	 * Returns list of all meter readings
	 * 
	 * @return list of all meter readings
	 */
	public List<MeterReading> getMeterReadings() {
		List<MeterReading> modifiableList = new ArrayList<>();
		modifiableList.addAll(mMeterReadings);
		
		return modifiableList;
	}

	public int getProcessingStatus() {
		// Returns 0 when no visit is attached.
		return mVisit != null ? mVisit.mProcessingStatus
				: 0;
	}

	public boolean isStatusClear() {
		// True for a null or empty status and for any value other than exactly Subject To or
		// Failed. The match is case-sensitive; for example, Passed counts as clear.
		return TextUtils.isEmpty(mStatus)
				|| (!mStatus.equals("Subject To") && !mStatus
						.equals("Failed"));
	}

	/**
	 * Creates Inspection object from cursor.
	 * 
	 * @param cursor
	 *           Cursor object
	 */
	public Inspection(Cursor cursor) {
		// The id comes from the aliased Inspection__id column so it is not mixed up with the
		// visit's _id in the same joined row.
		super(cursor.getLong(cursor.getColumnIndex("Inspection__id")));

		mStatus = cursor.getString(cursor
				.getColumnIndex("hin_status"));
		/*
		 * SQLite has no boolean type, so booleans are stored as 1 and 0.
		 */
		int insReferenceColumn = cursor
				.getColumnIndex("hin_ref");
		mInspectionReference = cursor.getString(insReferenceColumn);
		mIsReinspection = cursor.getInt(cursor.getColumnIndex(
				"is_reinspection")) > 0;
		mInspector = cursor.getString(cursor
				.getColumnIndex("hin_inspector"));
		mFirstInspectionDate = cursor.getString(cursor
				.getColumnIndex("FirstInsDate"));
		mLastInspectionDate = cursor.getString(cursor
				.getColumnIndex("SecondInsDate"));
		mCmlDate = cursor.getString(cursor
				.getColumnIndex("CMLDate"));
		mSalesStatus = cursor.getString(cursor
				.getColumnIndex("RO_vwb_salesStatusDesc"));
		mCategoryDescription = cursor.getString(cursor
				.getColumnIndex("RO_vud_catDesc"));

		// The Visit is built from this same row, so the cursor must carry the Visit.projection
		// columns, as SELECT_WITH_VISIT provides.
		mVisit = new Visit(cursor);

		mInspectionType = cursor.getString(cursor.getColumnIndex("hic_instype"));
		// Inspection's associated data is initialized with empty lists as default.
		mInspectionHistoryItems = new ArrayList<>();
		mInspectionItems = new ArrayList<>();
		mMeterReadings = new ArrayList<>();
		mInspectionChecklists = new ArrayList<>();
		mApplicableLocations = new ArrayList<>();
		mTaskInspectionIssues = new ArrayList<>();
		drawingNumber = cursor.getString(cursor
				.getColumnIndex("hin_drawno"));
		drawigRevision = cursor.getString(cursor
				.getColumnIndex("hin_drawrev"));
	}
}
