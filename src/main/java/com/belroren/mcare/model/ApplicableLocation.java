/*
 * Immutable ApplicableLocation row holding a company code, development number, phase, house type,
 * location code, retired flag and visit reference. It is built either from explicit values or from
 * a cursor projected with COLUMNS. QUERY does not return these rows: it returns the matching
 * Locations rows.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

import app.inspection.util.ArrayUtils;

public class ApplicableLocation extends McareContent {

    public final int mKco;

    public final String mDevelopmentNumber;

    public final String mDevelopmentPhase;

    public final String mHouseType;

    public final String mLocationCode;

    public final boolean mRetired;

    public final String mVisitRef;
    
    public ApplicableLocation(long id, int kco, String development, String phase, String houseType,
                              String locationCode, boolean retired, String visitRef) {
        // Processing status is fixed at 0 here; only the cursor constructor reads a stored status.
        super(id, 0);
        this.mKco = kco;
        this.mDevelopmentNumber = development;
        this.mDevelopmentPhase = phase;
        this.mHouseType = houseType;
        this.mLocationCode = locationCode;
        this.mRetired = retired;
        this.mVisitRef = visitRef;
    }

    public ApplicableLocation(Cursor cursor) {
        // Reads by position, so the cursor must be projected with COLUMNS in exactly this order:
        // index 0 is the id and index 1 the processing status.
        super(cursor.getLong(0), cursor.getInt(1));
        mKco = cursor.getInt(2);
        mDevelopmentNumber = cursor.getString(3);
        mDevelopmentPhase = cursor.getString(4);
        mHouseType = cursor.getString(5);
        mLocationCode = cursor.getString(6);
        // Any positive stored value counts as retired; 0 means not retired.
        mRetired = cursor.getInt(7) > 0;
        mVisitRef = cursor.getString(8);
    }

    public static final String[] COLUMNS = {
            "ApplicableLocation._id",
            "ApplicableLocation.processing_status",
            "ApplicableLocation.kco",
            "ApplicableLocation.job_num",
            "ApplicableLocation.jph_phase",
            "ApplicableLocation.vud_code",
            "ApplicableLocation.vlo_code",
            "ApplicableLocation.retired",
            "ApplicableLocation.visitRef"
    };

    /**
     * Joins on vlo_code = cta_code and selects Location.locationColumns, so each row is read as a
     * Location. The four placeholders bind kco, job number, phase and house type, in that order.
     */
    public static final String QUERY = "SELECT " + ArrayUtils.join(Location.locationColumns) +
            " FROM " + "ApplicableLocation" + " INNER JOIN " +
            "Locations" + " ON " + "ApplicableLocation" +
            '.' + "vlo_code" + " = " +
            "Locations" + '.' + "cta_code" +
            " WHERE " + "ApplicableLocation" + ".kco = ? AND " +
            "ApplicableLocation" + ".job_num = ? AND " +
            "ApplicableLocation" + ".jph_phase = ? AND " +
            "ApplicableLocation" + ".vud_code = ?";
}
