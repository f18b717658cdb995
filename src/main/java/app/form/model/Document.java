/*
 * Holds one document record, built three ways: field by field, from the current row of a database
 * Cursor with named columns, or from a Parcel through CREATOR. writeToParcel and
 * DocumentCreator.createFromParcel are a pair that must write and read the same seventeen values
 * in the same order. In both the cursor and parcel paths the download type is carried as its code
 * string and mapped back to a DownloadType by a case-insensitive scan, with UNKNOWN as the
 * fallback. Every field is final except download, and equals and hashCode cover all seventeen
 * fields, download included.
 */
package app.form.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.belroren.mcommons.mforms.model.DownloadType;

import app.util.StringUtils;
import java.util.Objects;

public final class Document implements Parcelable {

    /**
     * Android finds the unmarshalling factory through this public static field, which must be
     * named CREATOR.
     */
    public static final DocumentCreator CREATOR = new DocumentCreator();

    public final int kco;
    public final long docId;
    public final String description;
    public final long pagelistId;
    public final boolean updatable;
    public final boolean isExtension;
    public final DownloadType downloadType;
    public final String tableName;
    public final String key1;
    public final String key2;
    public final String key3;
    public final String field1;
    public final String field2;
    public final String field3;
    /**
     * Boxed so that an absent date can be null; the cursor path maps a NULL column to null, and
     * the parcel path keeps null through writeValue and readValue.
     */
    public final Long date;
    /**
     * The only mutable field. Because equals and hashCode include it, flipping it while the object
     * sits in a HashSet or is a HashMap key leaves it filed under the old hash.
     */
    public boolean download;
    public final String userName;

    /**
     * Stores its arguments without checks; downloadType should be non-null, since writeToParcel
     * reads downloadType.code.
     */
    public Document(int kco, long docId, String description, long pagelistId, boolean updatable, boolean isExtension, DownloadType downloadType, String tableName, String key1, String key2, String key3, String field1, String field2, String field3, Long date, boolean download, String userName) {
        this.kco = kco;
        this.docId = docId;
        this.description = description;
        this.pagelistId = pagelistId;
        this.updatable = updatable;
        this.isExtension = isExtension;
        this.downloadType = downloadType;
        this.tableName = tableName;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.date = date;
        this.download = download;
        this.userName = userName;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel, "parcel");
        parcel.writeInt(kco);
        parcel.writeLong(docId);
        parcel.writeString(description);
        parcel.writeLong(pagelistId);
        // Each boolean takes one byte, 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte(updatable ? (byte) 1 : 0);
        parcel.writeByte(isExtension ? (byte) 1 : 0);
        // The enum goes out as its code string; on read, a null code throws NullPointerException
        // and a code that matches no constant becomes UNKNOWN.
        parcel.writeString(downloadType.code);
        parcel.writeString(tableName);
        parcel.writeString(key1);
        parcel.writeString(key2);
        parcel.writeString(key3);
        parcel.writeString(field1);
        parcel.writeString(field2);
        parcel.writeString(field3);
        // writeValue tags the value's type, so a null date is written as a null marker and reads
        // back as null rather than 0.
        parcel.writeValue(date);
        parcel.writeByte(download ? (byte) 1 : 0);
        // Last of the writes; the order here is the contract with createFromParcel, so a new field
        // must be added at the same position in both.
        parcel.writeString(userName);
    }

    /**
     * Reads the row the cursor is positioned on. Every named column must exist, because
     * getColumnIndex returns -1 for a missing name.
     */
    public Document(Cursor cursor) {
        Objects.requireNonNull(cursor, "cursor");
        int kco = cursor.getInt(cursor.getColumnIndex("kco"));
        long docId = cursor.getLong(cursor.getColumnIndex("docId"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        long pagelistId = cursor.getLong(cursor.getColumnIndex("pagelistId"));
        // Booleans are stored as integers; any value above 0 is true, so 1 gives true and 0 or a
        // negative number gives false.
        boolean updatable = cursor.getInt(cursor.getColumnIndex("updatable")) > 0;
        String downloadTypeCode = cursor.getString(cursor.getColumnIndex("downloadType"));
        // A NULL downloadType column throws here with the message "code" instead of falling back
        // to UNKNOWN.
        Objects.requireNonNull(downloadTypeCode, "code");
        // Case-insensitive lookup of the stored code, falling back to UNKNOWN
        DownloadType[] types = DownloadType.values();
        int length = types.length;
        int index = 0;
        DownloadType type;
        while (true) {
            // Running past the last constant means no code matched; type is set to null so that
            // the UNKNOWN fallback below applies.
            if (index >= length) {
                type = null;
                break;
            }
            type = types[index];
            String code = type.code;
            // Constants whose code is null are skipped. The first match wins, so a stored "abc"
            // selects the first constant whose code is "ABC" or "abc".
            if (code != null && code.equalsIgnoreCase(downloadTypeCode)) {
                break;
            }
            index++;
        }
        DownloadType downloadType = type != null ? type : DownloadType.UNKNOWN;
        String tableName = cursor.getString(cursor.getColumnIndex("tableName"));
        String key1 = cursor.getString(cursor.getColumnIndex("key1"));
        String key2 = cursor.getString(cursor.getColumnIndex("key2"));
        String key3 = cursor.getString(cursor.getColumnIndex("key3"));
        String field1 = cursor.getString(cursor.getColumnIndex("field1"));
        String field2 = cursor.getString(cursor.getColumnIndex("field2"));
        String field3 = cursor.getString(cursor.getColumnIndex("field3"));
        // isNull is checked first because the result of getLong on a NULL column is
        // implementation-defined and could turn an absent date into a value such as 0.
        Long date = cursor.isNull(cursor.getColumnIndex("date")) ? null : Long.valueOf(cursor.getLong(cursor.getColumnIndex("date")));
        boolean download = cursor.getInt(cursor.getColumnIndex("download")) > 0;
        String userName = cursor.getString(cursor.getColumnIndex("userName"));
        this.kco = kco;
        this.docId = docId;
        this.description = description;
        this.pagelistId = pagelistId;
        this.updatable = updatable;
        // No isExtension column is read, so every cursor-built Document has isExtension false;
        // only the field constructor and the parcel path can yield true.
        this.isExtension = false;
        this.downloadType = downloadType;
        this.tableName = tableName;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.date = date;
        this.download = download;
        this.userName = userName;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Document) {
                Document other = (Document) obj;
                // All seventeen fields must match; reference fields use Objects.equals, so two
                // nulls count as equal.
                return this.kco == other.kco && this.docId == other.docId && Objects.equals(this.description, other.description) && this.pagelistId == other.pagelistId && this.updatable == other.updatable && this.isExtension == other.isExtension && Objects.equals(this.downloadType, other.downloadType) && Objects.equals(this.tableName, other.tableName) && Objects.equals(this.key1, other.key1) && Objects.equals(this.key2, other.key2) && Objects.equals(this.key3, other.key3) && Objects.equals(this.field1, other.field1) && Objects.equals(this.field2, other.field2) && Objects.equals(this.field3, other.field3) && Objects.equals(this.date, other.date) && this.download == other.download && Objects.equals(this.userName, other.userName);
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Standard 31-multiplier hash. Each long is folded by XOR of its high and low halves, so
        // docId = (1L << 32) | 5 gives 1 ^ 5 = 4.
        int result = this.kco * 31 + (int) (this.docId ^ (this.docId >>> 32));
        // A null reference contributes 0, which is consistent with equals treating two nulls as
        // equal.
        result = result * 31 + (this.description != null ? this.description.hashCode() : 0);
        result = result * 31 + (int) (this.pagelistId ^ (this.pagelistId >>> 32));
        result = result * 31 + (this.updatable ? 1 : 0);
        result = result * 31 + (this.isExtension ? 1 : 0);
        result = result * 31 + (this.downloadType != null ? this.downloadType.hashCode() : 0);
        result = result * 31 + (this.tableName != null ? this.tableName.hashCode() : 0);
        result = result * 31 + (this.key1 != null ? this.key1.hashCode() : 0);
        result = result * 31 + (this.key2 != null ? this.key2.hashCode() : 0);
        result = result * 31 + (this.key3 != null ? this.key3.hashCode() : 0);
        result = result * 31 + (this.field1 != null ? this.field1.hashCode() : 0);
        result = result * 31 + (this.field2 != null ? this.field2.hashCode() : 0);
        result = result * 31 + (this.field3 != null ? this.field3.hashCode() : 0);
        result = result * 31 + (this.date != null ? this.date.hashCode() : 0);
        result = result * 31 + (this.download ? 1 : 0);
        result = result * 31 + (this.userName != null ? this.userName.hashCode() : 0);
        return result;
    }

    public String toString() {
        StringBuilder builder = StringUtils.newBuilder("Document(kco=");
        builder.append(this.kco);
        builder.append(", docId=");
        builder.append(this.docId);
        builder.append(", description=");
        builder.append(this.description);
        // The label printed for pagelistId is pagelistIdSequence, which is the text to search for
        // in logs.
        builder.append(", pagelistIdSequence=");
        builder.append(this.pagelistId);
        builder.append(", updatable=");
        builder.append(this.updatable);
        builder.append(", isExtension=");
        builder.append(this.isExtension);
        builder.append(", downloadType=");
        builder.append(this.downloadType);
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
        builder.append(", date=");
        builder.append(this.date);
        builder.append(", download=");
        builder.append(this.download);
        builder.append(", userName=");
        return StringUtils.appendToString(builder, this.userName, ")");
    }

    /**
     * Rebuilds a Document from a Parcel by reading values in the order writeToParcel wrote them
     * and passing them to the field constructor.
     */
    public static final class DocumentCreator implements Parcelable.Creator<Document> {
        public DocumentCreator() {
        }

        @Override // android.os.Parcelable.Creator
        public Document createFromParcel(Parcel parcel) {
            Objects.requireNonNull(parcel, "parcel");
            Objects.requireNonNull(parcel, "parcel");
            int kco = parcel.readInt();
            long docId = parcel.readLong();
            String description = parcel.readString();
            long pagelistId = parcel.readLong();
            boolean updatable = parcel.readByte() != 0;
            boolean isExtension = parcel.readByte() != 0;
            String downloadTypeCode = parcel.readString();
            // A null parcelled code throws NullPointerException here, so the scan below only ever
            // compares against a non-null code.
            Objects.requireNonNull(downloadTypeCode, "code");
            // Case-insensitive lookup of the parcelled code, falling back to UNKNOWN
            DownloadType[] types = DownloadType.values();
            int length = types.length;
            int index = 0;
            DownloadType type;
            while (true) {
                if (index >= length) {
                    type = null;
                    break;
                }
                type = types[index];
                String code = type.code;
                if (code != null && code.equalsIgnoreCase(downloadTypeCode)) {
                    break;
                }
                index++;
            }
            DownloadType downloadType = type == null ? DownloadType.UNKNOWN : type;
            String tableName = parcel.readString();
            String key1 = parcel.readString();
            String key2 = parcel.readString();
            String key3 = parcel.readString();
            String field1 = parcel.readString();
            String field2 = parcel.readString();
            String field3 = parcel.readString();
            // Long.TYPE is the primitive long class, whose getClassLoader returns null, so
            // readValue uses its default loader, which is enough for java.lang.Long.
            Object dateValue = parcel.readValue(Long.TYPE.getClassLoader());
            // Anything other than a Long, including the null marker, becomes a null date.
            Long date = (Long) (dateValue instanceof Long ? dateValue : null);
            boolean download = parcel.readByte() != 0;
            String userName = parcel.readString();
            // Unlike the cursor constructor, this path keeps the parcelled isExtension value.
            return new Document(kco, docId, description, pagelistId, updatable, isExtension, downloadType, tableName, key1, key2, key3, field1, field2, field3, date, download, userName);
        }

        @Override // android.os.Parcelable.Creator
        public Document[] newArray(int i) {
            // Part of the Creator contract, used when arrays of Document are unparcelled; the
            // slots start null.
            return new Document[i];
        }
    }
}
