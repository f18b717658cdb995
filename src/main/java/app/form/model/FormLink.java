/*
 * Identifies a linked row by a non-empty table name plus one to three keys. Equality and hashing
 * cover all four fields, and the object travels between Android components as a Parcelable. The
 * constructor requires key1 and allows key3 only together with key2, so the keys fill from the
 * front. toKeys relies on that to return just the keys in use.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import app.support.AppUtilsKt;

public final class FormLink implements Parcelable {
  public final String table;
  public final String key1;
  public final String key2;
  public final String key3;

  public FormLink(String table, String key1, String key2, String key3) {
    AppUtilsKt.checkStringNotEmpty(table);
    AppUtilsKt.checkNotNull(key1);
    if (key3 != null) {
      // key3 requires key2
      AppUtilsKt.checkNotNull(key2);
    }

    this.table = table;
    this.key1 = key1;
    this.key2 = key2;
    this.key3 = key3;
  }

  /**
   * Packs the non-null keys in order into an array cut to fit. For example, key1 "A", key2 "B" and
   * key3 null give ["A", "B"], and key1 alone gives a one-element array.
   */
  public String[] toKeys() {
    String[] keys = new String[3];
    int count = 0;
    keys[count++] = key1;
    if (key2 != null) keys[count++] = key2;
    if (key3 != null) keys[count++] = key3;
    return Arrays.copyOf(keys, count);
  }

  // equality related

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FormLink formLink = (FormLink) o;

    if (!table.equals(formLink.table)) return false;
    if (!key1.equals(formLink.key1)) return false;
    // key2 and key3 may be null, so they are compared null-safely, while table and key1 are
    // dereferenced directly.
    if (key2 != null ? !key2.equals(formLink.key2) : formLink.key2 != null) return false;
    return key3 != null ? key3.equals(formLink.key3) : formLink.key3 == null;
  }

  @Override public int hashCode() {
    int result = table.hashCode();
    result = 31 * result + key1.hashCode();
    // A null optional key contributes 0, which fits equals treating two nulls as equal.
    result = 31 * result + (key2 != null ? key2.hashCode() : 0);
    result = 31 * result + (key3 != null ? key3.hashCode() : 0);
    return result;
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("FormLink{");
    sb.append("table='").append(table).append('\'');
    sb.append(", key1='").append(key1).append('\'');
    sb.append(", key2='").append(key2).append('\'');
    sb.append(", key3='").append(key3).append('\'');
    sb.append('}');
    return sb.toString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.table);
    dest.writeString(this.key1);
    dest.writeString(this.key2);
    dest.writeString(this.key3);
  }

  public static final Creator<FormLink> CREATOR =
      new Creator<FormLink>() {
        @Override public FormLink createFromParcel(Parcel source) {
          return new FormLink(source);
        }

        @Override public FormLink[] newArray(int size) {
          return new FormLink[size];
        }
      };

  /**
   * Reads the four strings in the order writeToParcel writes them, so changing one side alone
   * would swap fields.
   */
  private FormLink(Parcel in) {
    this.table = in.readString();
    this.key1 = in.readString();
    this.key2 = in.readString();
    this.key3 = in.readString();
  }
}
