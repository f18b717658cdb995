/*
 * Maps a sub-category code row between a database cursor and ContentValues, tagging every instance
 * with the fixed code type "HS_SUBCAT" and adding the issue category it belongs to. The cursor
 * constructor reads columns by position, so the cursor must be built from projection in its listed
 * order.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;

public class SubCategory extends CodeValue {
    public static final String[] projection = new String[]{
            "SubCategory._id",
            "SubCategory.kco",
            "SubCategory.cta_code",
            "SubCategory.cta_desc",
            "SubCategory.issue_category",
            "SubCategory.dormant"};
    public final String mIssueCategory;

    public SubCategory(long id, int kco, String issueCategory, String code, String description,
                       boolean dormant) {
        super(id, kco, "HS_SUBCAT", code, description, dormant);

        mIssueCategory = issueCategory;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();

        values.put("issue_category",
                mIssueCategory);

        return values;
    }

    /**
     * Positions follow projection: 0 is the id, 1 is kco, 2 is the code, 3 is the description and
     * 5 is dormant. Any value above zero counts as dormant. Index 4, the issue category, can only
     * be read after the super call.
     */
    public SubCategory(Cursor cursor) {
        super(cursor.getLong(0),
                cursor.getInt(1),
                "HS_SUBCAT",
                cursor.getString(2),
                cursor.getString(3),
                cursor.getInt(5) > 0
        );

        mIssueCategory = cursor.getString(4);
    }
}
