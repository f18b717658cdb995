/*
 * Holds a plot within a development, identified by development id, code and name. A plot can be
 * built from a cursor row, from JSON with a given development id, from a Parcel, or as a key
 * holding only a code; Factory exposes the cursor path through EntityFactory. Equality and hashing
 * use the same three fields, and toContentValues writes them, adding _id once the plot is saved.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.inspection.util.ArrayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Plot extends McareContent implements Parcelable {


  public static final String[] plotColumns = new String[]{"Plots._id",
          "Plots.development_id", "Plots.vwb_code", "Plots.vud_name",
          "Plots.plot_address_1", "Plots.plot_address_2",
          "Plots.plot_address_3", "Plots.plot_address_4",
          "Plots.post_code", "Plots.sales_status_desc"};

  public String plotCode;

  public long developmentId;

  public String plotName;

  public Plot(Cursor cursor) {
    super(cursor.getInt(0), 0);
    // Columns are found by their unqualified names, while plotColumns lists them with the Plots.
    // prefix; column 0 is read by position as the id.
    developmentId = cursor.getLong(cursor.getColumnIndex("development_id"));
    plotCode = cursor.getString(cursor.getColumnIndex("vwb_code"));
    plotName = cursor.getString(cursor.getColumnIndex("vud_name"));
  }

  public Plot() {

  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Plot)) return false;

    Plot plot = (Plot) o;

    // Compares development id first, then name, with two null names counting as equal, then code.
    // Code is dereferenced directly, so equals and hashCode need a non-null plotCode.
    if (developmentId != plot.developmentId) return false;
    if (plotName != null ? !plotName.equals(plot.plotName) : plot.plotName != null) return false;
    return plotCode.equals(plot.plotCode);

  }

  @Override
  public int hashCode() {
    int result = (int) (developmentId ^ (developmentId >>> 32));
    result = 31 * result + (plotName != null ? plotName.hashCode() : 0);
    result = 31 * result + plotCode.hashCode();
    return result;
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // _id is written only for saved plots (mId > 0), so a JSON-built plot with mId -1 is written
    // without it.
    if (isSaved()) {
      values.put("_id", mId);
    }
    values.put("development_id", developmentId);
    values.put("vwb_code", plotCode);
    values.put("vud_name", plotName);
    return values;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
    // Writes developmentId, then name, then code, and Plot(Parcel) must read them in the same
    // order. mId is not parceled, so a plot read back has mId 0.
    out.writeLong(developmentId);
    out.writeString(plotName);
    out.writeString(plotCode);

  }

  public Plot(long developmentId, JSONObject jsonObject) throws JSONException {
    super(-1L, 0);
    this.developmentId = developmentId;
    this.plotCode = ArrayUtils.getJsonString(jsonObject,
            "vwb_code");
    this.plotName = ArrayUtils.getJsonString(jsonObject,
            "RO_vud_name");
  }

  public Plot(Parcel in) {
    developmentId = in.readLong();
    plotName = in.readString();
    plotCode = in.readString();
  }

  public static final Parcelable.Creator<Plot> CREATOR = new Parcelable.Creator() {
    public Plot createFromParcel(Parcel in) {
      return new Plot(in);
    }

    public Plot[] newArray(int size) {
      return new Plot[size];
    }
  };

  /**
   * Holds only the code, with development id -1 and an empty name; equals matches it only against
   * a Plot with those same three values.
   */
  public Plot(String key) {
    developmentId = -1;
    plotName = "";
    plotCode = key;
  }

  public static class Factory implements EntityFactory {

    @Override
    public Parcelable createEntity(Cursor cursor) {
      return new Plot(cursor);
    }
  }
}
