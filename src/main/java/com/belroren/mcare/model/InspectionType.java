/*
 * Models an inspection type row with its sign-off settings. It is built either from arguments or
 * from a cursor whose columns follow the COLUMNS order. The checklist code and checklist item
 * lists start empty, and neither constructor fills them.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class InspectionType extends McareContent {	
	/* Columns for select */
	public static final String[] COLUMNS = new String[] {
			"_id",
			"kco",
			"hic_instype",
			"hic_desc",
			"hic_signrequired",
			"hic_whosign"
	};
	
	
	public final int mKco;

	public final String mInspectionType;

	public final String mDescription;

	public final boolean mSignRequired;

	public final String mWhoSign;
	
	/**
	 * Checklists of the inspection type
	 */
	public final List<String> mInspectionTypeChecklists = new ArrayList<>();
	
	/**
	 * Checklist items for this inspection type
	 */
	public final List<ChecklistItem> mChecklistItems = new ArrayList<>();

	public InspectionType(long id, int kco, String inspectionType,
			String description, boolean signRequired, String whoSign) {
		// Processing status is passed as 0.
		super(id, 0);
		
		mKco = kco;
		mInspectionType = inspectionType;
		mDescription = description;
		mSignRequired = signRequired;
		mWhoSign = whoSign;
	}
	
	public InspectionType(Cursor cursor) {
		super(cursor);
		
		// Columns are read by position, so indexes 1 to 5 must follow the COLUMNS order of kco,
		// hic_instype, hic_desc, hic_signrequired, hic_whosign; reordering COLUMNS would misread
		// these fields.
		mKco = cursor.getInt(1);
		mInspectionType = cursor.getString(2);
		mDescription = cursor.getString(3);
		// Any positive value means a signature is required.
		mSignRequired = cursor.getInt(4)>0;
		mWhoSign = cursor.getString(5);
	}
}
