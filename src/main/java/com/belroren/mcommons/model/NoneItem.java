/*
 * A list item that means "no selection". Its only state is the localized "none" description, and
 * it has no code. Equality, hash and toString all use that description. A parcel carries just that
 * one string, so a copy read back from a parcel equals the original.
 */
package com.belroren.mcommons.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.resources.Strings;
import app.model.ListItem;

import java.io.Serializable;

/**
 * A list item standing for no selection, described by the
 * localized "none" string.
 */
public final class NoneItem implements ListItem, Serializable, Parcelable {
  public final String description;

  public NoneItem(Context context) {
    description = context.getString(Strings.none);
  }

  @Override
  public String getCode() {
    // no code applicable
    return null;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other == null || NoneItem.class != other.getClass()) {
      // The exact class is compared rather than using instanceof, so only another NoneItem can
      // match.
      return false;
    }

    NoneItem o = (NoneItem) other;
    return description.equals(o.description);
  }

  @Override
  public int hashCode() {
    return description.hashCode();
  }

  @Override
  public String toString() {
    return description;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(description);
  }

  public static final Creator<NoneItem> CREATOR = new Creator<NoneItem>() {
    public NoneItem createFromParcel(Parcel in) {
      return new NoneItem(in);
    }

    public NoneItem[] newArray(int size) {
      return new NoneItem[size];
    }
  };

  /**
   * Reads back the single string written by writeToParcel. No Context is needed because the
   * description was already resolved when the item was written.
   */
  public NoneItem(Parcel in) {
    description = in.readString();
  }
}
