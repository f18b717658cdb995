/*
 * Holds one meter reading for a visit and maps it to and from rows. The Cursor constructor reads
 * columns by position in meterReadingColumns order, passes an empty photo list and then sets
 * mPhotosCount from the last column. toContentValues adds the reading's own columns to the
 * inherited id and status values and leaves out the photos and their count.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belroren.mcommons.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class MeterReading extends McareContent {

  public static final long serialVersionUID = 1L;
  /**
   * The Cursor constructor relies on these positions: 8 is sequence_number, 9 reading, 10
   * reading2, 13 notes, 14 created_date_time and 15 photos_count.
   */
  public static final String[] meterReadingColumns = new String[]{
          "_id",
          "processing_status" ,
          "tableRowid",
          "uuid",
          "visit_id",
          "meter_code",
          "meter_name",
          "serial_number",
          "sequence_number",
          "reading",
          "reading2",
          "mpan",
          "mprn",
          "notes",
          "created_date_time",
          "MeterReadingItems.photos_count"
  };
  /**
   * Builds an item URI by appending the id to the meterReadings path.
   */
  public static Uri meterReadingUri(long id) {
    return Uri.parse("content://com.belroren.mcare/meterReadings/" + id);
  }
  public final String mUuid;
  public final long mVisitId;
  public final String mMeterCode;
  public final String mMeterName;
  public final String mSerialNumber;
  public final int mSequenceNumber;
  public final String mMpan;
  public final String mMprn;
  public final String mReading;
  public final String mReading2;
  public final String mNotes;
  public final long mDatetime;
  /**
   * The list is stored as passed, not copied; when built from a cursor it starts empty.
   */
  public final List<Photo> mPhotos;
  public int mPhotosCount;

  public MeterReading(long id,
                      int processingStatus,
                      String uuid,
                      long visitId,
                      String meterCode,
                      String meterName,
                      String serialNumber,
                      String reading,
                      String reading2,
                      String mpan,
                      String mprn,
                      int sequenceNumber,
                      long datetime,
                      List<Photo> photos,
                      String notes) {
    super(id, processingStatus);
    this.mUuid = uuid;
    this.mVisitId = visitId;
    this.mMeterCode = meterCode;
    this.mMeterName = meterName;
    this.mSerialNumber = serialNumber;
    this.mSequenceNumber = sequenceNumber;
    this.mMpan = mpan;
    this.mMprn = mprn;
    this.mReading = reading;
    this.mReading2 = reading2;
    this.mNotes = notes;
    this.mDatetime = datetime;
    this.mPhotos = photos;
    this.mPhotosCount = 0;
  }


  @Override
  public ContentValues toContentValues() {
    ContentValues values = super.toContentValues();
    values.put("uuid", mUuid);
    values.put("visit_id", mVisitId);
    values.put("meter_code", mMeterCode);
    values.put("meter_name", mMeterName);
    values.put("sequence_number", mSequenceNumber);
    values.put("serial_number", mSerialNumber);
    values.put("mpan", mMpan);
    values.put("mprn", mMprn);
    values.put("reading", mReading);
    values.put("reading2", mReading2);
    values.put("notes", mNotes);
    values.put("created_date_time", mDatetime);
    return values;
  }

  /**
   * Arguments follow the main constructor's parameter order, not column order. So sequence_number
   * (8) is passed after mprn (12), and notes (13) after created_date_time (14); column 2,
   * tableRowid, is not read.
   */
  public MeterReading(Cursor cursor) {
    this(
            cursor.getLong(0),
            cursor.getInt(1),
            cursor.getString(3),
            cursor.getLong(4),
            cursor.getString(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
            cursor.getInt(8),
            cursor.getLong(14),
            new ArrayList<Photo>(),
            cursor.getString(13));

    // Set after this() because the main constructor always sets mPhotosCount to 0.
    mPhotosCount = cursor.getInt(15);
  }
}
