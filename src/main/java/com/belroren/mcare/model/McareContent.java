/*
 * Base for stored records. It keeps the row id, processing status and table row id and turns them
 * into ContentValues that subclasses extend.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.io.Serializable;

public abstract class McareContent implements Serializable {

  public long mId;

  public int mProcessingStatus;

  public String mTableRowId;

  public McareContent() {}

  public boolean isSaved() {
    return mId > 0;
  }

  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // An id of 0 is still written here, even though isSaved treats only ids above 0 as saved; an
    // id of -1 leaves _id out.
    if (mId > -1) {
      values.put("_id", mId);
    }
    if (mProcessingStatus > 0) {
      values.put("processing_status", mProcessingStatus);
    }
    if (mTableRowId != null) {
      values.put("tableRowid", mTableRowId);
    }
    return values;
  }

  public McareContent(Cursor cursor) {
    this(cursor.getInt(0), cursor.getInt(1));
  }

  public McareContent(Parcel parcel) {
    mId = parcel.readLong();
    mProcessingStatus = parcel.readInt();
    mTableRowId = parcel.readString();
  }

  public McareContent(long mId, int mProcessingStatus) {
    this.mId = mId;
    this.mProcessingStatus = mProcessingStatus;
  }

  public McareContent(long mId) {
    this.mId = mId;
  }
}
