package com.belroren.mcare.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing the inspection history item of an inspection.
 */
public class InspectionHistory extends McareContent {
	/**
	 * Serial version uid
	 */
	public static final long serialVersionUID = 1L;
	
	/**
	 * Order matters: the cursor constructor reads by position, from 0 for _id through 9 for
	 * hin_notes, so the query must list these columns in this order.
	 */
	public static final String[] COLUMNS = new String[] {
		"_id",
		"visit_id",
		"hin_insref",
		"hin_insdate",
		"hin_status",
		"hic_instype",
		"hin_inspector",
		"hin_openIssues",
		"hin_closedIssues",
		"hin_notes"
	};

	/**
	 * Visit id
	 */
	public final long mVisitId;
	
	/**
	 * Inspection reference
	 */
	public final String mInspectionReference;
	/**
	 * Inspection date in milliseconds
	 */
	public final long mInspectionDateMillisec;
	/**
	 * Inspection status
	 */
	public final String mInspectionStatus;
	/**
	 * Inspection type
	 */
	public final String mInspectionType;
	/**
	 * Inspector name
	 */
	public final String mInspector;
	/**
	 * Issue counts
	 */
	public final int mClosedIssues;
	/**
	 * Filled from hin_openIssues (position 7) when read from a cursor.
	 */
	public final int mAllIssues;
	
	/**
	 * Inspection notes
	 */
	public final String mNotes;
	
	/** 
	 * Issues raised on the inspection
	 */
	public final List<Issue> mIssues;
	
	/**
	 * Creates inspection history item from given parameters.
	 * 
	 * @param id the inspection id
	 * @param visitId the visit id
	 * @param inspectionReference the inspection reference
	 * @param inspectionDate the inspection date (millis)
	 * @param status the inspection status
	 * @param type the inspection type
	 * @param inspector the inspector
	 * @param allIssues the all issues count
	 * @param closedIssues the closed issues count
	 * @param notes the notes
	 * @param issues the list of issues
	 */
	public InspectionHistory(long id,
			long visitId,
			String inspectionReference,
			long inspectionDate,
			String status,
			String type,
			String inspector,
			int allIssues,
			int closedIssues,
			String notes,
			List<Issue> issues) {
		super(id);
		
		mVisitId = visitId;
		// The given list is stored as is, not copied.
		mIssues = issues;
		mInspectionReference = inspectionReference;
		mInspectionDateMillisec = inspectionDate;
		mInspectionStatus = status;
		mInspectionType = type;
		mInspector = inspector;
		mAllIssues = allIssues;
		mClosedIssues = closedIssues;
		mNotes = notes;
	}
	
	/**
	 * Creates InspectionHistory object from cursor object 
	 *  
	 * @param c cursor positioned on the row to read
	 */
	public InspectionHistory(Cursor c) {
		// ID column from query string is always first
		super(c.getInt(0));
		// set all others
		mVisitId =  c.getLong(1);
		
		// The row carries no issues, so the list starts empty.
		mIssues =  new ArrayList<>();
		
		mInspectionReference =  c.getString(2);
		mInspectionDateMillisec =  c.getLong(3);
		mInspectionStatus =  c.getString(4);
		mInspectionType =  c.getString(5);
		mInspector =  c.getString(6);
		
		mAllIssues =  c.getInt(7);
		mClosedIssues =  c.getInt(8);
		
		mNotes =  c.getString(9);
	}
}
