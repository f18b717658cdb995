/*
 * Carries a link record of nine values between Android components as a Parcelable. The only
 * constructor reads from a Parcel, so writeToParcel must write the values in exactly the order
 * that constructor reads them. tableName, field1, field2, field3 and entityName are required to be
 * non-null on read, while key1 to key3 may be null. equals and hashCode cover all nine values.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringUtils;
import java.util.Objects;

public final class DocumentLink implements Parcelable {

    public final int kco;
    public final String tableName;
    public final String key1;
    public final String key2;
    public final String key3;
    public final String field1;
    public final String field2;
    public final String field3;
    public final String entityName;

    public static final DocumentLinkCreator CREATOR = new DocumentLinkCreator();

    /**
     * All nine values are read before any check, so a failed check throws NullPointerException
     * naming the first null field in check order, tableName first, after the parcel has already
     * been consumed.
     */
    public DocumentLink(Parcel parcel) {
        Objects.requireNonNull(parcel, "parcel");
        int kco = parcel.readInt();
        String tableName = parcel.readString();
        String key1 = parcel.readString();
        String key2 = parcel.readString();
        String key3 = parcel.readString();
        String field1 = parcel.readString();
        String field2 = parcel.readString();
        String field3 = parcel.readString();
        String entityName = parcel.readString();
        Objects.requireNonNull(tableName, "tableName");
        Objects.requireNonNull(field1, "field1");
        Objects.requireNonNull(field2, "field2");
        Objects.requireNonNull(field3, "field3");
        Objects.requireNonNull(entityName, "entityName");
        this.kco = kco;
        this.tableName = tableName;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.entityName = entityName;
    }

    /**
     * Writes in the constructor's read order. Since every instance is built by that constructor,
     * the required fields are non-null here, so a written parcel can always be read back.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel, "parcel");
        parcel.writeInt(this.kco);
        parcel.writeString(this.tableName);
        parcel.writeString(this.key1);
        parcel.writeString(this.key2);
        parcel.writeString(this.key3);
        parcel.writeString(this.field1);
        parcel.writeString(this.field2);
        parcel.writeString(this.field3);
        parcel.writeString(this.entityName);
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DocumentLink) {
                DocumentLink documentLink = (DocumentLink) obj;
                // Equal only when all nine values match; Objects.equals lets the nullable key1 to
                // key3 compare equal when both are null.
                return this.kco == documentLink.kco && Objects.equals(this.tableName, documentLink.tableName) && Objects.equals(this.key1, documentLink.key1) && Objects.equals(this.key2, documentLink.key2) && Objects.equals(this.key3, documentLink.key3) && Objects.equals(this.field1, documentLink.field1) && Objects.equals(this.field2, documentLink.field2) && Objects.equals(this.field3, documentLink.field3) && Objects.equals(this.entityName, documentLink.entityName);
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // A 31-multiplier hash seeded with kco: for kco = 1 it starts at 31 plus the tableName
        // hash, then each later field multiplies the result by 31 and adds its own hash, or 0 for
        // null.
        int result = (this.kco * 31) + (this.tableName != null ? this.tableName.hashCode() : 0);
        result = result * 31 + (this.key1 != null ? this.key1.hashCode() : 0);
        result = result * 31 + (this.key2 != null ? this.key2.hashCode() : 0);
        result = result * 31 + (this.key3 != null ? this.key3.hashCode() : 0);
        result = result * 31 + (this.field1 != null ? this.field1.hashCode() : 0);
        result = result * 31 + (this.field2 != null ? this.field2.hashCode() : 0);
        result = result * 31 + (this.field3 != null ? this.field3.hashCode() : 0);
        result = result * 31 + (this.entityName != null ? this.entityName.hashCode() : 0);
        return result;
    }

    public String toString() {
        StringBuilder builder = StringUtils.newBuilder("DocumentLink(kco=");
        builder.append(this.kco);
        builder.append(", tableName=");
        builder.append(this.tableName);
        builder.append(", key1=");
        builder.append(this.key1);
        builder.append(", key2=");
        builder.append(this.key2);
        builder.append(", key3=");
        builder.append(this.key3);
        builder.append(", field1=");
        builder.append(this.field1);
        builder.append(", field2=");
        builder.append(this.field2);
        builder.append(", field3=");
        builder.append(this.field3);
        builder.append(", entityName=");
        return StringUtils.appendToString(builder, this.entityName, ")");
    }

    public static final class DocumentLinkCreator implements Parcelable.Creator<DocumentLink> {
        public DocumentLinkCreator() {
        }

        @Override // android.os.Parcelable.Creator
        public DocumentLink createFromParcel(Parcel parcel) {
            // Delegates to the Parcel constructor, which holds all the read logic and the non-null
            // checks.
            Objects.requireNonNull(parcel, "parcel");
            return new DocumentLink(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DocumentLink[] newArray(int i) {
            // Creator contract for unparcelling arrays; the returned slots are null.
            return new DocumentLink[i];
        }
    }
}
