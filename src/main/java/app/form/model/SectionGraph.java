/*
 * Maps section sequence numbers to entries that name the next section, an optional error section
 * and whether the section is retired, and answers navigation queries over that graph. findIndex
 * walks from a section to the next one to show, skipping over retired sections, and isVisible
 * builds on it. The graph can be printed as a Graphviz digraph. It passes between components as a
 * Parcelable, with each SectionEntry parcelling itself field by field.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import app.logging.Logger;

public final class SectionGraph implements ViewOptions {

  /**
   * Keyed by section sequence. Key 0 is treated as the start and a next section of 0 as the end,
   * as toString shows.
   */
  public SparseArray<SectionEntry> sections;

  public SectionGraph() {
    sections = new SparseArray<>();
  }

  @Override public boolean isVisible(int sequence, boolean afterError) {
    // True only when the walk from this sequence yields 0, meaning the sequence has no entry or
    // the walk reaches the end.
    return findIndex(sequence, afterError) == 0;
  }

  /**
   * Follows links until it reaches a non-retired entry or a missing key, and returns that key; 0
   * means the walk ended. E.g. 1 (next 2) -> 2 (retired, next 5) -> 5 returns 5; with afterError
   * and error section 3 on entry 1, it returns 3 instead. Retired entries must not form a cycle.
   */
  @Override public int findIndex(int sequence, boolean afterError) {
    // walk down the tree
    SectionEntry entry = sections.get(sequence);
    // Stays 0 when the starting sequence has no entry, so an unknown sequence reports the end of
    // the walk.
    int index = 0;
    while (entry != null) {
      if (entry.retired) {
        index = entry.nextSection;
        if (index == 0) {
          // a retired section with no next section ends the walk
          return 0;
        }
        entry = sections.get(index);
        // Stops on a missing key or on the first non-retired section. Another retired section goes
        // round the loop again.
        if (entry == null || !entry.retired) break;
      } else {
        // Only a non-retired entry follows its error target; a retired one takes its next section.
        if (afterError && entry.errorSection != 0) {
          index = entry.errorSection;
        } else {
          index = entry.nextSection;
        }
        entry = sections.get(index);
        // Keeps looping only when the target is itself retired, which the retired branch then
        // steps past.
        if (index == 0 || entry == null || !entry.retired) break;
      }
    }
    // Logged whenever the loop stops on a key with no entry, including a target of 0 when nothing
    // is stored at key 0.
    if (entry == null) Logger.warn("FormGraph", "Missing section entry for sequence " + sequence);
    return index;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o != null && getClass() == o.getClass()) {
      SectionGraph that = (SectionGraph) o;
      // Entries are compared position by position in ascending key order. Equal sizes and equal
      // entries at each position are enough, because the keys themselves are not compared.
      if (this.sections.size() != that.sections.size()) {
        return false;
      }

      for (int i = 0; i < sections.size(); i++) {
        if (!this.sections.valueAt(i).equals(that.sections.valueAt(i))) {
          return false;
        }
      }

      return true;
    } else {
      return false;
    }
  }

  @Override public int hashCode() {
    int result = 1;
    for (int i = 0; i < sections.size(); i++) {
      // Combines the entries in key order and, like equals, leaves out the keys.
      result = 31 * result + sections.valueAt(i).hashCode();
    }
    return result;
  }

  // Graphviz description of the section graph
  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("digraph G {\n");

    for (int i = 0; i < sections.size(); i++) {
      SectionEntry entry = sections.valueAt(i);
      int seq = sections.keyAt(i);

      // Key 0 is drawn as Begin and a next section of 0 as End. For example, entry 3 with next 0
      // and error 7 prints "Section 3" -> "End" plus an Error-labelled edge to "Section 7".
      if (seq == 0) {
        sb.append("  ").append("\"Begin\"");
      } else {
        sb.append("  ").append("\"Section ").append(seq).append("\"");
      }
      sb.append(" -> ");
      if (entry.nextSection == 0) {
        sb.append("  ").append("\"End\"");
      } else {
        sb.append("  ").append("\"Section ").append(entry.nextSection).append("\"");
      }
      sb.append(";\n");

      if (entry.errorSection != 0) {
        sb.append("  ").append("\"Section ").append(seq).append("\"")
            .append(" -> ")
            .append("\"Section ").append(entry.errorSection).append("\"")
            .append(" [ label = \"Error\" ]; \n");
      }
    }

    sb.append("}");
    return sb.toString();
  }

  // Parcelable

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeSparseArray(sections);
  }

  public static final Parcelable.Creator<SectionGraph> CREATOR =
      new Parcelable.Creator<SectionGraph>() {
        @SuppressWarnings("unchecked") @Override public SectionGraph createFromParcel(Parcel source) {
          return new SectionGraph(source);
        }

        @Override public SectionGraph[] newArray(int size) {
          return new SectionGraph[size];
        }
      };

  private SectionGraph(Parcel in) {
    // Passes SectionEntry's class loader so the parcel can rebuild each entry through its CREATOR.
    @SuppressWarnings("unchecked") SparseArray<SectionEntry> temp = in.readSparseArray(SectionEntry.class.getClassLoader());
    sections = temp;
  }

  public static final class SectionEntry implements Parcelable, ListMarker {
    public final int nextSection;
    public final int errorSection;
    public final boolean isValidated;
    public final boolean retired;
    public final String conditionKey;
    public final String conditionValue;

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.nextSection);
      dest.writeInt(this.errorSection);
      // Booleans are written as byte 1 or 0 and read back as true for any positive byte. The field
      // order must match the Parcel constructor.
      dest.writeByte((byte) (this.isValidated ? 1 : 0));
      dest.writeByte((byte) (this.retired ? 1 : 0));
      dest.writeString(this.conditionKey);
      dest.writeString(this.conditionValue);
    }

    public static final Creator<SectionEntry> CREATOR =
        new Creator<SectionEntry>() {
          @Override public SectionEntry createFromParcel(Parcel source) {
            return new SectionEntry(source);
          }

          @Override public SectionEntry[] newArray(int size) {
            return new SectionEntry[size];
          }
        };

    /**
     * Builds a plain forward link with no error target, not validated, not retired and with empty
     * condition strings.
     */
    public SectionEntry(int nextSection) {
      this.nextSection = nextSection;
      this.errorSection = 0;
      this.isValidated = false;
      this.retired = false;
      conditionKey = "";
      conditionValue = "";
    }

    public SectionEntry(FormSection section) {
      super();
      this.nextSection = section.nextSection;
      this.errorSection = section.errorSection;
      // isValidated comes from whether the section is a table, and the condition key and value
      // come from its table type and table name.
      this.isValidated = section.isTable();
      this.retired = section.retired;
      conditionKey = section.tableType;
      conditionValue = section.table;
    }

    public SectionEntry(Parcel source) {
      this.nextSection = source.readInt();
      this.errorSection = source.readInt();
      this.isValidated = source.readByte() > 0;
      this.retired = source.readByte() > 0;
      this.conditionKey = source.readString();
      this.conditionValue = source.readString();
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o != null && getClass() == o.getClass()) {
        SectionEntry that = (SectionEntry) o;
        if (this.nextSection != that.nextSection) {
          return false;
        } else if (this.errorSection != that.errorSection) {
          return false;
        } else if (this.isValidated != that.isValidated) {
          return false;
        } else if (this.retired != that.retired) {
          return false;
        } else {
          if (this.conditionKey != null ? !this.conditionKey.equals(that.conditionKey) : that.conditionKey != null) {
            return false;
          } else {
            return this.conditionValue != null ? this.conditionValue.equals(that.conditionValue) : that.conditionValue == null;
          }
        }
      } else {
        return false;
      }
    }

    @Override public int hashCode() {
      int result = this.nextSection;
      result = 31 * result + this.errorSection;
      result = 31 * result + (this.isValidated ? 1 : 0);
      result = 31 * result + (this.retired ? 1 : 0);
      result = 31 * result + (this.conditionKey != null ? this.conditionKey.hashCode() : 0);
      result = 31 * result + (this.conditionValue != null ? this.conditionValue.hashCode() : 0);
      return result;
    }
  }
}
