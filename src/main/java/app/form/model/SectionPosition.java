/*
 * Records a section's id and its sequence position, with flags set to 0 by the public constructor,
 * and carries them as a Parcelable.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SectionPosition implements Parcelable {
  public final int sectionId;
  public final int sequence;
  public final int flags;

  /**
   * Takes the sequence first and the section id second, the reverse of the field order.
   */
  public SectionPosition(int sequence, int sectionId) {
    this.sectionId = sectionId;
    this.sequence = sequence;
    this.flags = 0;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The Parcel constructor reads back in this same order: id, sequence, flags.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.sectionId);
    dest.writeInt(this.sequence);
    dest.writeInt(this.flags);
  }

  public static final Creator<SectionPosition> CREATOR = new Creator<SectionPosition>() {
    public SectionPosition createFromParcel(Parcel source) {
      return new SectionPosition(source);
    }

    public SectionPosition[] newArray(int size) {
      return new SectionPosition[size];
    }
  };

  public SectionPosition(Parcel in) {
    this.sectionId = in.readInt();
    this.sequence = in.readInt();
    this.flags = in.readInt();
  }
}
