/*
 * Adds a photo type to the parent identifier. Two instances are equal only when both are exactly
 * PhotoParentInfo, their ids match ignoring case, and their types are equal. The hash mixes the
 * type into the parent's case-folded hash. The parcel form writes the type before the id, and this
 * class's own CREATOR reads them back in that order.
 */
package com.belroren.mcommons.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} information on a photo's parent object, with the photo type
 */
public class PhotoParentInfo extends DocumentParentInfo implements Parcelable {
  public static final long serialVersionUID = 2L;
  public final int type;

  public PhotoParentInfo(long id, int type) {
    super(id);
    this.type = type;
  }

  public PhotoParentInfo(String id, int type){
    super(id);
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || PhotoParentInfo.class != o.getClass()) return false;
    // Runs the parent's case-insensitive id comparison before the type comparison.
    if (!super.equals(o)) return false;

    PhotoParentInfo that = (PhotoParentInfo) o;
    return type == that.type;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Example: id "1" with type 2 gives super.hashCode() 49*31=1519, then 31*1519+2=47091.
    result = 31 * result + type;
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(type);
    // The type is written before the id, the reverse of the constructor's argument order;
    // createFromParcel below depends on this.
    parcel.writeString(id);
  }

  public static final Creator<PhotoParentInfo> CREATOR = new Creator<PhotoParentInfo>() {
    @Override
    public PhotoParentInfo createFromParcel(Parcel parcel) {
      int type = parcel.readInt();
      String id = parcel.readString();
      return new PhotoParentInfo(id, type);
    }

    @Override
    public PhotoParentInfo[] newArray(int i) {
      return new PhotoParentInfo[i];
    }
  };
}
