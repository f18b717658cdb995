/*
 * A Document for photos that adds a photo type, an editable description, tag and text info, a
 * fixed tag-required flag and a switcher flag. A photo is built from one of three sources: a new
 * image file plus its parent info, a database row read through ColumnIndexes, or a parcel. Every
 * path ends in the eleven-argument constructor, which also lets Document derive name and extension
 * from the local path. writeToParcel and CREATOR must keep the same field order.
 */
package com.belroren.mcommons.model;

import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;

import java.io.File;

/**
 * Photo, including description, tag and other attributes.
 */
public class Photo extends Document {
  public static final long serialVersionUID = 1L;

  public final int photoType;
  public String description;
  public String tag;
  public final boolean tagRequired;
  public boolean switcherChecked;
  public String textInfo;

  /**
   * A new photo gets id -1, so Document.equals compares it by local path. Its creation date is the
   * current time, its description, tag and row id start null, and its switcher starts off with
   * empty text info.
   */
  public Photo(PhotoParentInfo photoParentInfo, File imageFile, boolean isTagRequired) {
    this(
            -1
            , photoParentInfo.id
            , photoParentInfo.type
            , imageFile.getAbsolutePath()
            , System.currentTimeMillis()
            , null
            , null
            , isTagRequired
            , null);
  }

  public Photo(long id, String parentId, int type, String localPath, long creationDate, String description, String tag, boolean isTagRequired, String rowId, boolean switcherChecked, String textInfo) {
    super(id, parentId, rowId, localPath, creationDate);

    photoType = type;
    this.description = description;
    this.tag = tag;
    tagRequired = isTagRequired;
    this.switcherChecked = switcherChecked;
    this.textInfo = textInfo;
  }

  /**
   * Defaults the switcher to unchecked and textInfo to an empty string.
   */
  public Photo(long id, String parentId, int type, String localPath, long creationDate, String description, String tag, boolean isTagRequired, String rowId) {
    this(id, parentId, type, localPath, creationDate, description, tag, isTagRequired, rowId, false, "");
  }

  /**
   * Column indexes of a photo cursor, looked up once
   */
  public static class ColumnIndexes {
    public final int idIndex;
    public final int parentIdIndex;
    public final int typeIndex;
    public final int pathIndex;
    public final int creationDateIndex;
    public final int descriptionIndex;
    public final int tagIndex;
    public final int tagRequiredIndex;
    public final int rowIdIndex;
    public final int switcherIndex;
    public final int textInfoIndex;

    /**
     * Each lookup returns -1 when the cursor has no column of that name. Building the indexes once
     * lets fromCursor read many rows without repeating the name lookups.
     */
    public ColumnIndexes(Cursor cursor) {
      idIndex = cursor.getColumnIndex("Photo__id");
      parentIdIndex = cursor.getColumnIndex("parent_id");
      typeIndex = cursor.getColumnIndex("type");
      pathIndex = cursor.getColumnIndex("path");
      creationDateIndex = cursor.getColumnIndex("creation_date");
      descriptionIndex = cursor.getColumnIndex("description");
      tagIndex = cursor.getColumnIndex("tag");
      tagRequiredIndex = cursor.getColumnIndex("is_tag_required");
      rowIdIndex = cursor.getColumnIndex("dm_pagelistRowid");
      switcherIndex = cursor.getColumnIndex("switcher");
      textInfoIndex = cursor.getColumnIndex("text_info");
    }
  }

  /**
   * Reads the row at the cursor's current position. Integer flag columns count as true only when
   * greater than zero: 1 gives true, while 0 or a negative value gives false.
   */
  public static Photo fromCursor(Cursor cursor, ColumnIndexes columnIndexes) {
    return new Photo(
            cursor.getLong(columnIndexes.idIndex)
            , cursor.getString(columnIndexes.parentIdIndex)
            , cursor.getInt(columnIndexes.typeIndex)
            , cursor.getString(columnIndexes.pathIndex)
            , cursor.getLong(columnIndexes.creationDateIndex)
            , cursor.getString(columnIndexes.descriptionIndex)
            , cursor.getString(columnIndexes.tagIndex)
            , cursor.getInt(columnIndexes.tagRequiredIndex) > 0
            , cursor.getString(columnIndexes.rowIdIndex)
            , cursor.getInt(columnIndexes.switcherIndex) > 0
            , cursor.getString(columnIndexes.textInfoIndex));
  }

  /**
   * A photo has no separate thumbnail or parent folder, so both of these methods return an empty
   * string.
   */
  @Override
  public String getThumbnailPath() {
    return "";
  }

  @Override
  public String getParentFolder() {
    return "";
  }

  /**
   * Falls back to the literal "Photo" when the description is null or empty.
   */
  @Override
  public String getDisplayName() {
    return TextUtils.isEmpty(description) ? "Photo" : description;
  }

  /**
   * Always reports "jpeg", whatever extension Document parsed from the file name; a path ending
   * "a.png" still reports "jpeg".
   */
  @Override
  public String getExtension() {
    return "jpeg";
  }

  /**
   * True only for a null or empty tag; a tag made of spaces counts as present.
   */
  public boolean hasNoTag() {
    return tag == null || "".equals(tag);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // This order must match createFromParcel exactly. Each boolean is written as a single byte, 1
    // for true and 0 for false.
    parcel.writeLong(id);
    parcel.writeString(parentId);
    parcel.writeInt(photoType);
    parcel.writeString(localPath);
    parcel.writeLong(creationDate);
    parcel.writeByte((byte) (tagRequired ? 1 : 0));
    parcel.writeString(remoteId);
    parcel.writeString(description);
    parcel.writeString(tag);
    parcel.writeByte((byte) (switcherChecked ? 1 : 0));
    parcel.writeString(textInfo);
  }

  public static final Creator<Photo> CREATOR = new Creator<Photo>() {
    @Override
    public Photo createFromParcel(Parcel parcel) {
      // read in the order written by writeToParcel
      long id = parcel.readLong();
      String parentId = parcel.readString();
      int type = parcel.readInt();
      String localPath = parcel.readString();
      long creationDate = parcel.readLong();
      // Any non-zero byte reads back as true.
      boolean isTagRequired = parcel.readByte() != 0;
      String rowId = parcel.readString();
      String description = parcel.readString();
      String tag = parcel.readString();
      boolean switcherChecked = parcel.readByte() != 0;
      String textInfo = parcel.readString();
      // Going through the constructor derives name and extension again from localPath instead of
      // reading them from the parcel.
      return new Photo(id, parentId, type, localPath, creationDate, description, tag, isTagRequired, rowId, switcherChecked, textInfo);
    }

    @Override
    public Photo[] newArray(int i) {
      return new Photo[i];
    }
  };
}
