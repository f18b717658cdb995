/*
 * Holds immutable, parcelable layout settings for a form field: width and height strings, an
 * append flag, column and row spans for the field and its label, and the label's position.
 * Instances come from a cursor row (using column indexes resolved once by FieldStyleColumns), from
 * a JSON object with the same key names, or from a Parcel. The cursor and JSON paths go through
 * the main constructor, which raises every span to at least 1 and turns an empty position into
 * "side". getTotalColumns then adds the label's columns when the label sits at the side.
 */
package app.form.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.forms.util.MobileFormsUtils;

public class FieldStyle implements Parcelable {

    /**
     * After clamping, NONE ends with every span at 1 and position "none", so its total is 1
     * column. SIDE keeps 12 label columns and 1 label row, so its total is 1 + 12 = 13.
     */
    public static final FieldStyle NONE = new FieldStyle("", "", false, 0, 0, 0, 0, "none");
    public static final FieldStyle SIDE = new FieldStyle("", "", false, 0, 0, 12, 1, "side");

    public final String width;
    public final String height;
    public final boolean append;
    public final int columns;
    public final int rows;
    public final int labelColumns;
    public final int labelRows;
    public final String labelPosition;

    public FieldStyle(String width, String height, boolean append, int columns, int rows, int labelColumns, int labelRows, String labelPosition) {
        this.width = width;
        this.height = height;
        this.append = append;
        // Zero or negative spans become 1 (for example -3 gives 1), so layout code never sees an
        // empty span.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.labelColumns = Math.max(1, labelColumns);
        this.labelRows = Math.max(1, labelRows);
        // A null or empty position falls back to "side", which widens getTotalColumns. NONE and
        // the no-argument constructor pass "none" to avoid this.
        this.labelPosition = TextUtils.isEmpty(labelPosition) ? "side" : labelPosition;
    }

    public FieldStyle() {
        this("", "", false, 0, 0, 0, 0, "none");
    }

    /**
     * Expects the cursor to be positioned on a row, and ids to be built from the same query's
     * columns.
     */
    public static FieldStyle fromCursor(Cursor cursor, FieldStyleColumns ids) {
        String width = cursor.getString(ids.widthIndex);
        String height = cursor.getString(ids.heightIndex);
        // Any positive stored integer counts as true. Zero and negatives count as false.
        boolean append = cursor.getInt(ids.appendIndex) > 0;
        int cols = cursor.getInt(ids.columnsIndex);
        int rows = cursor.getInt(ids.rowsIndex);
        int labelCols = cursor.getInt(ids.labelColumnsIndex);
        int labelRows = cursor.getInt(ids.labelRowsIndex);
        String labelView = cursor.getString(ids.labelPositionIndex);
        return new FieldStyle(width, height, append, cols, rows, labelCols, labelRows, labelView);
    }

    /**
     * getBoolean and getInt throw JSONException when a key is missing or can't be converted. The
     * three string keys are read through the getStringOrNull helper instead.
     */
    public static FieldStyle fromJson(JSONObject json) throws JSONException {
        String width = MobileFormsUtils.getStringOrNull(json, "smh_width");
        String height = MobileFormsUtils.getStringOrNull(json, "smh_height");
        boolean append = json.getBoolean("smh_append");
        int cols = json.getInt("smh_cols");
        int rows = json.getInt("smh_rows");
        int labelCols = json.getInt("smh_lcols");
        int labelRows = json.getInt("smh_lrows");
        String labelView = MobileFormsUtils.getStringOrNull(json, "smh_lview");
        return new FieldStyle(width, height, append, cols, rows, labelCols, labelRows, labelView);
    }

    // A label placed at the side takes its own columns next to the field
    public int getTotalColumns() {
        // The position is matched without regard to case. For example, columns 4 with labelColumns
        // 2 gives 6 for "SIDE", but 4 for "top".
        return "side".equalsIgnoreCase(labelPosition) ? columns + labelColumns : columns;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FieldStyle{");
        sb.append("width='");
        sb.append(width).append('\'');
        sb.append(", height='");
        sb.append(height).append('\'');
        sb.append(", append=").append(append);
        sb.append(", columns=").append(columns);
        sb.append(", rows=").append(rows);
        sb.append(", labelColumns=").append(labelColumns);
        sb.append(", labelRows=").append(labelRows);
        sb.append(", labelPosition='").append(labelPosition).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, field for field.
        dest.writeString(width);
        dest.writeString(height);
        dest.writeByte(append ? (byte) 1 : 0);
        dest.writeInt(columns);
        dest.writeInt(rows);
        dest.writeInt(labelColumns);
        dest.writeInt(labelRows);
        dest.writeString(labelPosition);
    }

    /**
     * Doesn't clamp again. It relies on the values having been clamped when the object that was
     * written was built.
     */
    public FieldStyle(Parcel in) {
        width = in.readString();
        height = in.readString();
        append = in.readByte() != 0;
        columns = in.readInt();
        rows = in.readInt();
        labelColumns = in.readInt();
        labelRows = in.readInt();
        labelPosition = in.readString();
    }

    public static final Creator<FieldStyle> CREATOR = new Creator<FieldStyle>() {
        @Override
        public FieldStyle createFromParcel(Parcel source) {
            return new FieldStyle(source);
        }

        @Override
        public FieldStyle[] newArray(int size) {
            return new FieldStyle[size];
        }
    };

    /**
     * Looks up each column index once per cursor, so fromCursor can read many rows without
     * repeating name lookups. A missing column gives index -1.
     */
    public static final class FieldStyleColumns {
        public final int widthIndex;
        public final int heightIndex;
        public final int appendIndex;
        public final int columnsIndex;
        public final int rowsIndex;
        public final int labelColumnsIndex;
        public final int labelRowsIndex;
        public final int labelPositionIndex;

        public FieldStyleColumns(Cursor cursor) {
            widthIndex = cursor.getColumnIndex("smh_width");
            heightIndex = cursor.getColumnIndex("smh_height");
            appendIndex = cursor.getColumnIndex("smh_append");
            columnsIndex = cursor.getColumnIndex("smh_cols");
            rowsIndex = cursor.getColumnIndex("smh_rows");
            labelColumnsIndex = cursor.getColumnIndex("smh_lcols");
            labelRowsIndex = cursor.getColumnIndex("smh_lrows");
            labelPositionIndex = cursor.getColumnIndex("smh_lview");
        }
    }
}
