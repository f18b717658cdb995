/*
 * Represents a location code for a company (kco) and builds it from cursor rows of two shapes. A
 * short row from locationQuery carries id, kco, code, description and retired. A full row with
 * exactly the ten aliases of locationColumnNames also carries status, issue, item and sublocation
 * counts. The Cursor constructor tells the two shapes apart by column count, so the column arrays
 * and the query text must stay in step with it.
 */
package com.belroren.mcare.model;

import android.database.Cursor;
import android.net.Uri;

import app.inspection.util.ArrayUtils;

import java.io.Serializable;

public class Location implements Serializable {

  public static final long serialVersionUID = 1L;
  /**
   * Aliased names of the full row. The Cursor constructor compares only its length against the
   * row; the values themselves are looked up by name.
   */
  public static final String[] locationColumnNames = new String[]{
          "_id",
          "Locations_kco",
          "Locations_cta_code",
          "Locations_cta_desc",
          "Locations_status",
          "Locations_issues_amount",
          "Locations_items_amount",
          "Locations_not_set_items_amount",
          "Locations_sublocation_amount",
          "Locations_retired",
  };

  /**
   * Projection for locationQuery. Every column except _id is aliased, so the Cursor constructor
   * finds them under the same names as in the full row.
   */
  public static final String[] locationColumns = new String[]{
          "Locations._id",
          "Locations.kco AS Locations_kco",
          "Locations.cta_code AS Locations_cta_code",
          "Locations.cta_desc AS Locations_cta_desc",
          "Locations.retired AS Locations_retired"
  };

  public long id;
  public int kco;
  public String code;
  public String description;
  public int issuesAmount;

  public int notSetItemsAmount;
  public int itemsAmount;
  public int satus;
  public boolean retired;
  public boolean hasJustOneSubLocation;

  public Location(long id, int kco, String code, String description, boolean retired) {
    this.id = id;
    this.kco = kco;
    this.code = code;
    this.description = description;
    this.retired = retired;
  }

  /**
   * Appends hic_instype to the path as given, without encoding it.
   */
  public static Uri locationUri(String hic_instype) {
    return Uri.parse("content://com.belroren.mcare/location/" + hic_instype);
  }

  @Override
  public String toString() {
    return description;
  }

  /**
   * Lists each location that has checklist items on a checklist linked to an inspection type. The
   * three ? placeholders bind, in order, kco, hil_saleclass and hic_instype, and GROUP BY cta_code
   * returns one row per location however many items match. It must stay below locationColumns,
   * because static fields initialize in textual order and locationColumns would otherwise still be
   * null here.
   */
  public static final String locationQuery =
          new StringBuilder("SELECT ")
                  .append(ArrayUtils.join(locationColumns))
                  .append(" FROM ")
                  .append("Locations")
                  .append(" INNER JOIN ")
                  .append("ChecklistItems")
                  .append(" ON ")
                  .append("Locations").append('.').append("kco").append(" = ").append("ChecklistItems").append('.').append("kco")
                  .append(" AND ")
                  .append("Locations").append('.').append("cta_code").append(" = ").append("ChecklistItems").append('.').append("location")
                  .append(" INNER JOIN ")
                  .append("InspectionTypeToChecklists")
                  .append(" ON ")
                  .append("ChecklistItems").append('.').append("kco").append(" = ").append("InspectionTypeToChecklists").append('.').append("kco")
                  .append(" AND ")
                  .append("ChecklistItems").append('.').append("hih_chklist").append(" = ").append("InspectionTypeToChecklists").append('.').append("hih_chklist")
                  .append(" WHERE ")
                  .append("Locations").append('.').append("kco").append(" = ?")
                  .append(" AND ")
                  .append("InspectionTypeToChecklists").append('.').append("hil_saleclass").append(" = ?")
                  .append(" AND ")
                  .append("InspectionTypeToChecklists").append('.').append("hic_instype").append(" = ?")
                  .append(" GROUP BY ")
                  .append("Locations").append('.').append("cta_code")
                  .toString();

  public Location(Cursor cursor) {
    // Uses the _id column when present and otherwise looks for a column named Locations._id.
    id = cursor.getLong(cursor.getColumnIndex(cursor.getColumnIndex("_id") == -1 ? "Locations._id" : "_id"));
    kco = cursor.getInt(cursor.getColumnIndex("Locations_kco"));
    code = cursor.getString(cursor.getColumnIndex("Locations_cta_code"));
    description = cursor.getString(cursor.getColumnIndex("Locations_cta_desc"));

    // Counts are read only for the ten-column shape; with locationQuery's five columns they stay 0
    // and hasJustOneSubLocation stays false.
    if (cursor.getColumnCount() == locationColumnNames.length) {
      satus = cursor.getInt(cursor.getColumnIndex("Locations_status"));
      issuesAmount = cursor.getInt(cursor.getColumnIndex("Locations_issues_amount"));
      itemsAmount = cursor.getInt(cursor.getColumnIndex("Locations_items_amount"));
      notSetItemsAmount = cursor.getInt(cursor.getColumnIndex("Locations_not_set_items_amount"));
      // True only when the sublocation count is exactly 1; a count of 0 or 2 gives false.
      hasJustOneSubLocation = cursor.getInt(cursor.getColumnIndex("Locations_sublocation_amount")) == 1;
    }

    // Any positive retired value means retired, and 0 means active.
    retired = cursor.getInt(cursor.getColumnIndex("Locations_retired")) > 0;

  }
}
