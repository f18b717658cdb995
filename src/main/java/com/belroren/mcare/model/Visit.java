/*
 * Holds one visit: its company and user, development, plot, address, dates, status, notes,
 * contacts and signatures. It converts to ContentValues for storage and rebuilds from a cursor.
 * There are two cursor shapes: the plain projection, or joinQuery, which left-joins
 * InspectionTypes for the description and Developments for its id. The cursor constructor looks
 * columns up by name, so it accepts either shape. toContentValues writes only fields that hold a
 * value. A pCSupport object created in each constructor is meant for change listeners.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.ArrayUtils;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

public class Visit extends McareContent {
    /**
     * Plain columns of Visits. hic_desc is read from the Visits table itself here.
     */
    public final static String[] projection = new String[]{
            "Visits._id",
            "Visits.processing_status",
            "Visits.tableRowid",
            "Visits.kco",
            "Visits.user_id",
            "Visits.visit_type",
            "Visits.reference",
            "Visits.job_num",
            "Visits.vsi_name",
            "Visits.vwb_code",
            "Visits.hpg_group",
            "Visits.jph_phase",
            "Visits.vwb_salesclass",
            "Visits.address1",
            "Visits.address2",
            "Visits.address3",
            "Visits.address4",
            "Visits.notes",
            "Visits.reason",
            "Visits.visit_details",
            "Visits.status",
            "Visits.date_time_milliseconds",
            "Visits.start_date",
            "Visits.hta_compdate",
            "Visits.vud_code",
            "Visits.vsi_pcode",
            "Visits.hic_instype",
            "Visits.hic_desc"
    };
    /**
     * Same visit columns, plus the development row id aliased as Developments__id. This version
     * takes hic_desc from InspectionTypes instead. It forms the select list of joinQuery.
     */
    public final static String[] joinProjection = new String[]{
            "Visits._id",
            "Visits.processing_status",
            "Visits.tableRowid",
            "Visits.kco",
            "Visits.user_id",
            "Visits.visit_type",
            "Visits.reference",
            "Developments._id AS Developments__id",
            "Visits.job_num",
            "Visits.vsi_name",
            "Visits.vwb_code",
            "Visits.hpg_group",
            "Visits.jph_phase",
            "Visits.vwb_salesclass",
            "Visits.address1",
            "Visits.address2",
            "Visits.address3",
            "Visits.address4",
            "Visits.notes",
            "Visits.reason",
            "Visits.visit_details",
            "Visits.status",
            "Visits.date_time_milliseconds",
            "Visits.start_date",
            "Visits.hta_compdate",
            "Visits.vud_code",
            "Visits.vsi_pcode",
            "Visits.hic_instype",
            "InspectionTypes.hic_desc"
    };

    /**
     * Only the columns that identify a development, with its row id under the join alias.
     */
    public final static String[] developmentProjection = new String[]{
            "Visits.kco",
            "Visits.user_id",
            "Developments._id AS Developments__id",
            "Visits.job_num",
            "Visits.vsi_name",
            "Visits.jph_phase"
    };

    /**
     * Built once, when the class loads. It has no WHERE clause.
     */
    public final static String joinQuery;

    static {
        StringBuilder sb = new StringBuilder();

        // Both joins are LEFT JOINs, so a visit with no matching inspection type or development
        // still appears, with nulls in the joined columns. An inspection type is matched on kco
        // and hic_instype. A development is matched on kco, user_id, job_num and jph_phase. A NULL
        // in any of these compared columns prevents a match.
        sb.append("SELECT ")
                .append(ArrayUtils.join(joinProjection))
                .append(" FROM ").append("Visits")
                .append(" LEFT JOIN ")
                .append("InspectionTypes")
                .append(" ON ").append("Visits").append(".").append("kco")
                .append(" = ").append("InspectionTypes").append(".").append("kco")
                .append(" AND ").append("Visits").append(".").append("hic_instype")
                .append(" = ").append("InspectionTypes").append(".").append("hic_instype")
                .append(" LEFT JOIN Developments ON Visits.kco = Developments.kco AND Visits.user_id = Developments.user_id AND Visits.job_num = Developments.job_num AND Visits.jph_phase = Developments.jph_phase");

        joinQuery = sb.toString();
    }

    public final static long serialVersionUID = 1;
    public final int mKco;
    public final String mUserId;
    public final int mVisitType;
    public final String mReference;
    /**
     * -1 unless the cursor carried the joined development id. toContentValues never writes it.
     */
    public final long mDevelopmentId;
    public final String mDevelopmentNumber;
    public final String mDevelopmentName;
    public final String mDevelopmentPhase;
    public final String mPlotCode;
    public final String mPlotGroup;
    public final String mPlotSalesClass;
    public final String mHouseType;
    public final String mPostCode;
    public final long mDateMilliseconds;
    /**
     * Not final, so it can be set after construction. 0 means unset and is not written.
     */
    public long mStartDateMilliseconds;
    public long mCompleteDateMilliseconds;
    public String mNotes;
    public String mReason;
    public final String mDetails;
    public final int mStatus;
    public final String mAddress1;
    public final String mAddress2;
    public final String mAddress3;
    public final String mAddress4;
    /**
     * Not final; replaced by callers. getContacts copies from it.
     */
    public List<Contact> mContacts;
    public final List<Signature> mSignatures;
    public final String mInspectionType;
    public final String mInspectionDesc;

    /**
     * Every constructor makes a new one with this visit as its source. Listeners are not carried
     * into the copy built by the copying constructor.
     */
    public PropertyChangeSupport pCSupport;

    public static Uri getContentUri() {
        return Uri.parse("content://com.belroren.mcare/visit");
    }

    /**
     * Appends the id as the last path segment of the visit URI. For example, id 42 adds "/42".
     */
    public static Uri getContentUriForId(long id) {
        return Uri.parse("content://com.belroren.mcare/visit/" + id);
    }

    /**
     * The development id starts at -1 and the start date at 0, which toContentValues leaves
     * unwritten. mInspectionDesc starts null.
     */
    public Visit(long id, int processingStatus, String tableRowId, String userId, int kco, int visitType, String reference,
                 String developmentNumber, String developmentName, String developmentPhase, String plotCode, String plotGroup, String plotSalesClass,
                 String houseType, String postCode, long dateMilliseconds, String notes, String reason, String details,
                 String address1, String address2, String address3, String address4, int status, long completeDateMilliseconds,
                 List<Contact> contacts, List<Signature> signatures, String inspectionType) {
        super(id, processingStatus);

        // mTableRowId is inherited, not declared here, and is set in every constructor.
        mTableRowId = tableRowId;
        mKco = kco;
        mUserId = userId;
        mVisitType = visitType;
        mReference = reference;
        mDevelopmentId = -1;
        mDevelopmentNumber = developmentNumber;
        mDevelopmentName = developmentName;
        mDevelopmentPhase = developmentPhase;
        mPlotCode = plotCode;
        mPlotGroup = plotGroup;
        mPlotSalesClass = plotSalesClass;
        mHouseType = houseType;
        mPostCode = postCode;
        mDateMilliseconds = dateMilliseconds;
        mStartDateMilliseconds = 0;
        mCompleteDateMilliseconds = completeDateMilliseconds;
        mNotes = notes;
        mReason = reason;
        mDetails = details;
        mStatus = status;
        mAddress1 = address1;
        mAddress2 = address2;
        mAddress3 = address3;
        mAddress4 = address4;
        mContacts = contacts;
        mSignatures = signatures;
        mInspectionDesc = null;
        mInspectionType = inspectionType;

        pCSupport = new PropertyChangeSupport(this);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();

        // Only a positive kco is written. visit_type and status are always written, even when they
        // are 0.
        if (mKco > 0) {
            values.put("kco", mKco);
        }
        if (mUserId != null) {
            values.put("user_id", mUserId);
        }
        values.put("visit_type", mVisitType);
        if (mReference != null) {
            values.put("reference", mReference);
        }
        if (mDevelopmentNumber != null) {
            values.put("job_num", mDevelopmentNumber);
        }
        if (mDevelopmentName != null) {
            values.put("vsi_name", mDevelopmentName);
        }
        if (mDevelopmentPhase != null) {
            values.put("jph_phase", mDevelopmentPhase);
        }
        if (mPlotCode != null) {
            values.put("vwb_code", mPlotCode);
        }
        if (mPlotGroup != null) {
            values.put("hpg_group", mPlotGroup);
        }
        if (mPlotSalesClass != null) {
            values.put("vwb_salesclass", mPlotSalesClass);
        }
        if (mHouseType != null) {
            values.put("vud_code", mHouseType);
        }
        if (mPostCode != null) {
            values.put("vsi_pcode", mPostCode);
        }
        // The three dates are written only when positive. An unset date stays out of the values
        // rather than being stored as 0.
        if (mDateMilliseconds > 0) {
            values.put("date_time_milliseconds", mDateMilliseconds);
        }
        if (mStartDateMilliseconds > 0) {
            values.put("start_date", mStartDateMilliseconds);
        }
        if (mCompleteDateMilliseconds > 0) {
            values.put("hta_compdate", mCompleteDateMilliseconds);
        }
        if (mNotes != null) {
            values.put("notes", mNotes);
        }
        if (mReason != null) {
            values.put("reason", mReason);
        }
        // Unlike the other strings, details are also left out when empty.
        if (mDetails != null && !mDetails.isEmpty()) {
            values.put("visit_details", mDetails);
        }
        if (mAddress1 != null) {
            values.put("address1", mAddress1);
        }
        if (mAddress2 != null) {
            values.put("address2", mAddress2);
        }
        if (mAddress3 != null) {
            values.put("address3", mAddress3);
        }
        if (mAddress4 != null) {
            values.put("address4", mAddress4);
        }
        if (mInspectionType != null) {
            values.put("hic_instype", mInspectionType);
        }
        values.put("status", mStatus);

        return values;
    }

    public List<Contact> getContacts() {
        // Returns a new list, so adding or removing entries does not change mContacts. The Contact
        // objects themselves are shared. A null mContacts makes addAll throw.
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.addAll(mContacts);
        return contacts;
    }

    public String getFullAddress() {
        // Passes the four address lines and the postcode, in that order, with a comma and newline
        // as the separator.
        return MobileFormsUtils.joinNonEmptyValues(",\n", new String[]{mAddress1, mAddress2, mAddress3, mAddress4, mPostCode});
    }

    public String getSalesClassOrEmpty() {
        // Turns a null sales class into an empty string. Other values pass through unchanged.
        return mPlotSalesClass == null ? "" : mPlotSalesClass;
    }

    public boolean isVisitTypeOne() {
        return mVisitType == 1;
    }

    /**
     * Copies every scalar field from the given visit, including the development id and dates.
     * Contacts and signatures are replaced by the arguments. The inspection type and description
     * become null, so toContentValues on the copy leaves out hic_instype.
     */
    public Visit(Visit visit, List<Contact> contacts, List<Signature> signatures) {
        super(visit.mId, visit.mProcessingStatus);

        mKco = visit.mKco;
        mTableRowId = visit.mTableRowId;
        mUserId = visit.mUserId;
        mVisitType = visit.mVisitType;
        mReference = visit.mReference;
        mDevelopmentId = visit.mDevelopmentId;
        mDevelopmentNumber = visit.mDevelopmentNumber;
        mDevelopmentName = visit.mDevelopmentName;
        mDevelopmentPhase = visit.mDevelopmentPhase;
        mPlotCode = visit.mPlotCode;
        mPlotGroup = visit.mPlotGroup;
        mPlotSalesClass = visit.mPlotSalesClass;
        mHouseType = visit.mHouseType;
        mPostCode = visit.mPostCode;
        mDateMilliseconds = visit.mDateMilliseconds;
        mStartDateMilliseconds = visit.mStartDateMilliseconds;
        mCompleteDateMilliseconds = visit.mCompleteDateMilliseconds;
        mNotes = visit.mNotes;
        mReason = visit.mReason;
        mDetails = visit.mDetails;
        mStatus = visit.mStatus;
        mAddress1 = visit.mAddress1;
        mAddress2 = visit.mAddress2;
        mAddress3 = visit.mAddress3;
        mAddress4 = visit.mAddress4;
        mSignatures = signatures;
        mContacts = contacts;
        mInspectionDesc = null;
        mInspectionType = null;

        pCSupport = new PropertyChangeSupport(this);
    }

    /**
     * The base fields are read by the superclass. Every other column is found by name, so column
     * order does not matter. SQLite names a column such as "Visits.kco" by its bare name "kco".
     */
    public Visit(Cursor cursor) {
        super(cursor);

        mKco = cursor.getInt(cursor.getColumnIndex("kco"));
        mTableRowId = cursor.getString(cursor.getColumnIndex("tableRowid"));
        mUserId = cursor.getString(cursor.getColumnIndex("user_id"));
        mVisitType = cursor.getInt(cursor.getColumnIndex("visit_type"));
        mReference = cursor.getString(cursor.getColumnIndex("reference"));
        // the development id is only present when the cursor comes from the join query
        int develColInd = cursor.getColumnIndex("Developments__id");
        mDevelopmentId = develColInd == -1 ? -1 : cursor.getLong(develColInd);
        mDevelopmentNumber = cursor.getString(cursor.getColumnIndex("job_num"));
        mDevelopmentName = cursor.getString(cursor.getColumnIndex("vsi_name"));
        mDevelopmentPhase = cursor.getString(cursor.getColumnIndex("jph_phase"));
        mPlotCode = cursor.getString(cursor.getColumnIndex("vwb_code"));
        mPlotGroup = cursor.getString(cursor.getColumnIndex("hpg_group"));
        mPlotSalesClass = cursor.getString(cursor.getColumnIndex("vwb_salesclass"));
        mHouseType = cursor.getString(cursor.getColumnIndex("vud_code"));
        mPostCode = cursor.getString(cursor.getColumnIndex("vsi_pcode"));
        mDateMilliseconds = cursor.getLong(cursor.getColumnIndex("date_time_milliseconds"));
        mStartDateMilliseconds = cursor.getLong(cursor.getColumnIndex("start_date"));
        mCompleteDateMilliseconds = cursor.getLong(cursor.getColumnIndex("hta_compdate"));
        mNotes = cursor.getString(cursor.getColumnIndex("notes"));
        mReason = cursor.getString(cursor.getColumnIndex("reason"));
        mDetails = cursor.getString(cursor.getColumnIndex("visit_details"));
        mStatus = cursor.getInt(cursor.getColumnIndex("status"));
        mAddress1 = cursor.getString(cursor.getColumnIndex("address1"));
        mAddress2 = cursor.getString(cursor.getColumnIndex("address2"));
        mAddress3 = cursor.getString(cursor.getColumnIndex("address3"));
        mAddress4 = cursor.getString(cursor.getColumnIndex("address4"));
        // The cursor carries no contacts or signatures, so both start as empty lists.
        mContacts = new ArrayList<Contact>();
        mSignatures = new ArrayList<Signature>();
        // hic_desc is in both projections: from Visits in the plain one and from InspectionTypes
        // in the join.
        mInspectionDesc = cursor.getString(cursor.getColumnIndex("hic_desc"));
        mInspectionType = cursor.getString(cursor.getColumnIndex("hic_instype"));

        pCSupport = new PropertyChangeSupport(this);
    }
}
