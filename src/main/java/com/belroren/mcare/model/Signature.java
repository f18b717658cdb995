/*
 * A signature document tied to a parent record, carrying the contact's role. It is built either
 * from values or from a row selected with signatureColumns.
 */
package com.belroren.mcare.model;

import android.database.Cursor;

import com.belroren.mcommons.model.CoinsDocument;

import java.util.Date;

public class Signature extends CoinsDocument {

  public static final long serialVersionUID = 1L;

  public final String mContactRole;
  public final long mId;
  public final long mParentId;

  public Signature(
          long id,
          long parentId,
          String filePath,
          String extension,
          String reference,
          Date creationDate,
          String fileName,
          String contactRole) {
    // The parent receives fileName second, before extension and reference, which differs from this
    // constructor's parameter order.
    super(filePath, fileName, extension, reference, creationDate);
    mId = id;
    mParentId = parentId;
    mContactRole = contactRole;
  }

  public static final String[] signatureColumns = new String[] {
          "Signature._id",
          "Signature.parent_id",
          "Signature.path",
          "Signature.referenceNumber",
          "Signature.extension",
          "Signature.creation_milliseconds",
          "Signature.name",
          "Signature.role"
  };

  public Signature(Cursor cursor) {
    // Looks up columns by their unqualified names, so the order of signatureColumns does not
    // matter; creation_milliseconds is turned into a Date.
    this(cursor.getLong(cursor.getColumnIndex("_id")),
            cursor.getLong(cursor.getColumnIndex("parent_id")),
            cursor.getString(cursor.getColumnIndex("path")),
            cursor.getString(cursor.getColumnIndex("extension")),
            cursor.getString(cursor.getColumnIndex("referenceNumber")),
            new Date(cursor.getLong(cursor.getColumnIndex("creation_milliseconds"))),
            cursor.getString(cursor.getColumnIndex("name")),
            cursor.getString(cursor.getColumnIndex("role")));
  }
}
