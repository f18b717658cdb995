/*
 * A reusable issue description for a company, tied to a category, built either from values or from
 * a row.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

public class StandardIssueDescription extends McareContent {

  public static final String[] standardIssueDescriptionColumns = new String[]{
          "StandardIssueDescriptions._id",
          "StandardIssueDescriptions.kco",
          "StandardIssueDescriptions.issue_description_code",
          "StandardIssueDescriptions.issue_description",
          "StandardIssueDescriptions.category",
          "StandardIssueDescriptions.retired"
  };
  public final int mKco;
  public final String mCode;
  public final String mDescription;
  public final String mCategory;
  public final boolean mRetired;

  public StandardIssueDescription(
          long recId, int kco, String code, String description, String category, boolean retired) {
    super(recId, 0);
    mKco = kco;
    mCode = code;
    mDescription = description;
    mCategory = category;
    mRetired = retired;
  }

  public StandardIssueDescription(Cursor cursor) {
    // Reads by position, so the row must follow standardIssueDescriptionColumns order. Processing
    // status is always 0, and any positive retired value means retired.
    super(cursor.getLong(0), 0);
    mKco = cursor.getInt(1);
    mCode = cursor.getString(2);
    mDescription = cursor.getString(3);
    mCategory = cursor.getString(4);
    mRetired = cursor.getInt(5) > 0;
  }
}
