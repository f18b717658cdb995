/*
 * Identifies a document's parent by a string id that can be passed both through Java serialization
 * and through Android parcels, where it is written and read as one string. Equality ignores case.
 * The hash folds each character to upper and then lower case, so ids that differ only in case get
 * the same hash.
 */
package com.belroren.mcommons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * {@link Parcelable} identifier of a document's parent object
 */
public class DocumentParentInfo implements Serializable, Parcelable {
  public static final long serialVersionUID = 1L;
  public static final Creator<DocumentParentInfo> CREATOR = new Creator<DocumentParentInfo>() {
    @Override
    public DocumentParentInfo createFromParcel(Parcel parcel) {
      return new DocumentParentInfo(parcel);
    }

    @Override
    public DocumentParentInfo[] newArray(int i) {
      return new DocumentParentInfo[i];
    }
  };

  public final String id;

  /**
   * A numeric id is stored as its decimal string, so new DocumentParentInfo(42) equals new
   * DocumentParentInfo("42").
   */
  public DocumentParentInfo(long id) {
    this.id = String.valueOf(id);
  }

  public DocumentParentInfo(String id){
    this.id = id;
  }

  public DocumentParentInfo(Parcel in) {
    id = in.readString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DocumentParentInfo that = (DocumentParentInfo) o;
    return id.equalsIgnoreCase(that.id);
  }

  @Override
  public int hashCode() {
    // Worked example: "Ab" and "aB" both fold to 'a','b', so h goes 97, then 31*97+98=3105, and
    // the result is 3105*31=96255.
    int h = 0;
    for (int k = 0; k < id.length(); k++) {
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(k)));
    }
    return h * 31;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(id);
  }
}
