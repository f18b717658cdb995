/*
 * Immutable description of one form item: form and item codes, a type, calculation expressions,
 * mobile and read-only flags, a list of next codes and a sequence. It is built from a database
 * Cursor, a JSONObject or a Parcel, and written to ContentValues or a Parcel. Cursor, JSON and
 * ContentValues all use the same column keys. nextCodes is stored as one comma-separated string
 * and split back into a list on reading.
 */
package app.form.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.forms.util.MobileFormsUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormItem implements Parcelable {

    /**
     * Sentinel with empty strings and a null nextCodes list, so code that reads nextCodes from
     * this instance must handle null.
     */
    public static final FormItem EMPTY = new FormItem(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            false,
            null,
            false,
            0
    );

    public final String formCode;
    public final String code;
    public final String description;
    public final String formType;
    public final String circuit;
    public final String inputCalc;
    public final String printCalc;
    public final boolean mobile;
    /**
     * The fields are final but the list is not frozen: from the cursor or JSON it is a fixed-size
     * Arrays.asList view, whose add and remove throw, and from a parcel it is a resizable list.
     */
    public final List<String> nextCodes;
    public final boolean readOnly;
    public final int sequence;

    public FormItem(String formCode, String code, String description, String formType,
            String circuit, String inputCalc, String printCalc, boolean mobile,
            List<String> nextCodes, boolean readOnly, int sequence) {
        this.formCode = formCode;
        this.code = code;
        this.description = description;
        this.formType = formType;
        this.circuit = circuit;
        this.inputCalc = inputCalc;
        this.printCalc = printCalc;
        this.mobile = mobile;
        this.nextCodes = nextCodes;
        this.readOnly = readOnly;
        this.sequence = sequence;
    }

    public static FormItem fromCursor(Cursor cursor) {
        String formCode = cursor.getString(cursor.getColumnIndex("smf_code"));
        String code = cursor.getString(cursor.getColumnIndex("smz_code"));
        String description = cursor.getString(cursor.getColumnIndex("smz_desc"));
        String formType = cursor.getString(cursor.getColumnIndex("sfs_form"));
        String circuit = cursor.getString(cursor.getColumnIndex("smz_circ"));
        String inputCalc = cursor.getString(cursor.getColumnIndex("smz_icalc"));
        String printCalc = cursor.getString(cursor.getColumnIndex("smz_pcalc"));
        // Any positive stored integer reads as true, matching the 1/0 that writeValues stores.
        boolean mobile = cursor.getInt(cursor.getColumnIndex("smz_mob")) > 0;
        // The smz_next column must not be null, since split is called on it directly. "a,b" gives
        // ["a", "b"], and "" gives a one-element list holding "".
        List<String> nextCodes = Arrays.asList(cursor.getString(cursor.getColumnIndex("smz_next")).split(","));
        boolean readOnly = cursor.getInt(cursor.getColumnIndex("smz_ro")) > 0;
        int sequence = cursor.getInt(cursor.getColumnIndex("smz_seq"));
        return new FormItem(formCode, code, description, formType, circuit, inputCalc, printCalc, mobile, nextCodes, readOnly, sequence);
    }

    public static FormItem fromJson(JSONObject json) throws JSONException {
        String formCode = MobileFormsUtils.getStringOrNull(json, "smf_code");
        String code = MobileFormsUtils.getStringOrNull(json, "smz_code");
        String description = MobileFormsUtils.getStringOrNull(json, "smz_desc");
        String formType = MobileFormsUtils.getStringOrNull(json, "sfs_form");
        String circuit = MobileFormsUtils.getStringOrNull(json, "smz_circ");
        String inputCalc = MobileFormsUtils.getStringOrNull(json, "smz_icalc");
        String printCalc = MobileFormsUtils.getStringOrNull(json, "smz_pcalc");
        // getBoolean and getInt throw JSONException when the key is missing, so these three keys
        // are required while the string keys may be absent.
        boolean mobile = json.getBoolean("smz_mob");
        // Unlike fromCursor, a missing or null smz_next is read as "", giving a one-element list
        // holding "".
        List<String> nextCodes = Arrays.asList(MobileFormsUtils.getStringNullAsEmpty(json, "smz_next").split(","));
        boolean readOnly = json.getBoolean("smz_ro");
        int sequence = json.getInt("smz_seq");
        return new FormItem(formCode, code, description, formType, circuit, inputCalc, printCalc, mobile, nextCodes, readOnly, sequence);
    }

    public void writeValues(ContentValues values) {
        values.put("smf_code", this.formCode);
        values.put("smz_code", this.code);
        values.put("smz_desc", this.description);
        values.put("sfs_form", this.formType);
        values.put("smz_circ", this.circuit);
        values.put("smz_icalc", this.inputCalc);
        values.put("smz_pcalc", this.printCalc);
        values.put("smz_mob", this.mobile ? 1 : 0);
        // The list is stored as one comma-joined string, which both readers split back on commas.
        values.put("smz_next", MobileFormsUtils.joinNonEmpty(",", this.nextCodes));
        values.put("smz_ro", this.readOnly ? 1 : 0);
        values.put("smz_seq", this.sequence);
    }

    @Override
    public String toString() {
        // Falls back to the code when the description is null or empty.
        if (TextUtils.isEmpty(description)) {
            return code;
        } else {
            return description;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.formCode);
        dest.writeString(this.code);
        dest.writeString(this.description);
        dest.writeString(this.formType);
        dest.writeString(this.circuit);
        dest.writeString(this.inputCalc);
        dest.writeString(this.printCalc);
        // The booleans are written as single bytes; the write order must match the reads in the
        // Parcel constructor below.
        dest.writeByte(this.mobile ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.nextCodes);
        dest.writeByte(this.readOnly ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sequence);
    }

    public FormItem(Parcel in) {
        this.formCode = in.readString();
        this.code = in.readString();
        this.description = in.readString();
        this.formType = in.readString();
        this.circuit = in.readString();
        this.inputCalc = in.readString();
        this.printCalc = in.readString();
        this.mobile = in.readByte() != 0;
        // Reads back the list written by writeStringList as a new resizable list.
        this.nextCodes = in.createStringArrayList();
        this.readOnly = in.readByte() != 0;
        this.sequence = in.readInt();
    }

    public static final Creator<FormItem> CREATOR = new Creator<FormItem>() {
        @Override
        public FormItem createFromParcel(Parcel source) {
            return new FormItem(source);
        }

        @Override
        public FormItem[] newArray(int size) {
            return new FormItem[size];
        }
    };
}
