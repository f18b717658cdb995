/*
 * Carries one filled-in form instance: its header (form code, sequence, entry time, serial,
 * status, security details, user), a transit flag, an original sequence and the lists of field
 * responses and database links. It is built from a cursor row, which fills only the header, from a
 * JSON response, which also fills fields and links, or from a Parcel. fillValues writes the header
 * back as ContentValues. writeToParcel and the Parcel constructor must keep the same field order,
 * since a Parcel is read back strictly in the order it was written.
 */
package app.form.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.forms.util.MobileFormsUtils;
import app.util.StringUtils;

import com.belroren.mcommons.model.SecurityDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompletedForm implements Parcelable {
    public static final Parcelable.Creator<CompletedForm> CREATOR;
    public List<FieldResponse> fields;
    public final String formCode;
    public final long entered;
    public final String serial;
    public final String sequence;
    public final SecurityDetails securityDetails;
    public final String statusCode;
    public List<FormDatabaseLink> links;
    public final boolean inTransit;
    public final String userId;
    public final String originalSequence;

    static {
        // Android looks up this static CREATOR when unparcelling, so it must stay public and keep
        // exactly this name.
        CREATOR = new Parcelable.Creator<CompletedForm>() {

            @Override
            public CompletedForm createFromParcel(Parcel parcel) {
                return new CompletedForm(parcel);
            }

            @Override
            public CompletedForm[] newArray(int size) {
                return new CompletedForm[size];
            }
        };
    }

    /**
     * Starts with empty, mutable fields and links lists that fromJson later replaces.
     */
    public CompletedForm(String formCode, String sequence, long entered, String serial, String statusCode, SecurityDetails securityDetails, String userId, boolean inTransit, String originalSequence) {
        this.fields = new ArrayList<>();
        this.links = new ArrayList<>();
        this.formCode = formCode;
        this.sequence = sequence;
        this.entered = entered;
        this.serial = serial;
        this.statusCode = statusCode;
        this.securityDetails = securityDetails;
        this.userId = userId;
        this.inTransit = inTransit;
        this.originalSequence = originalSequence;
    }

    /**
     * Reads only the cursor's current row and leaves fields and links empty; the hyphenated
     * su-userid and su-security columns are looked up by their plain names here.
     */
    public static CompletedForm fromCursor(Cursor data) {
        Cursor cursor = data;
        String newFormCode = data.getString(data.getColumnIndex("smf_code"));
        String newSequence = cursor.getString(data.getColumnIndex("smk_seq"));
        long newEntered = cursor.getLong(data.getColumnIndex("smk_entered"));
        String newSerial = cursor.getString(data.getColumnIndex("smk_serial"));
        String newStatusCode = cursor.getString(data.getColumnIndex("smz_code"));
        String newUserId = cursor.getString(data.getColumnIndex("su-userid"));
        int column = cursor.getInt(data.getColumnIndex("su-security"));
        // the prime group is also the only entry of the group list
        SecurityDetails securityDetails = new SecurityDetails(cursor.getString(data.getColumnIndex("sur_primegroup")), Collections.singletonList(cursor.getString(data.getColumnIndex("sur_primegroup"))), column);
        String originalSequence = cursor.getString(cursor.getColumnIndex("originalSequence"));
        // Any positive stored integer counts as in transit, and 0 reads as false.
        boolean inTransit = cursor.getInt(cursor.getColumnIndex("inTransit")) > 0;

        return new CompletedForm(newFormCode, newSequence, newEntered, newSerial, newStatusCode, securityDetails, newUserId, inTransit, originalSequence);
    }

    public static CompletedForm fromJson(JSONObject response) throws JSONException {
        JSONObject jsonObject = response;
        // JSON forms always start out not in transit with an empty originalSequence; smk_seq must
        // be a JSON int and is kept as its decimal string, so 42 becomes "42".
        CompletedForm completedForm = new CompletedForm(MobileFormsUtils.getStringOrNull(jsonObject, "smf_code"), String.valueOf(jsonObject.getInt("smk_seq")), MobileFormsUtils.parseEpochDay("yyyy-MM-dd", MobileFormsUtils.getStringNullAsEmpty(jsonObject, "smk_entered")), MobileFormsUtils.getStringNullAsEmpty(jsonObject, "smk_serial"), MobileFormsUtils.getStringNullAsEmpty(jsonObject, "smz_code"), SecurityDetails.fromJson(jsonObject), MobileFormsUtils.getStringNullAsEmpty(jsonObject, "su-userid"), false, "");

        JSONArray fieldsArray = jsonObject.optJSONArray("fields");
        ArrayList<FieldResponse> list = new ArrayList<>();
        if (fieldsArray != null) {
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject fieldObject = fieldsArray.getJSONObject(i);
                String value = MobileFormsUtils.getStringNullAsEmpty(fieldObject, "sme_value");
                int row = fieldObject.getInt("sml_row");
                // Each response gets an empty string as its third argument; sml_row, smg_seq and
                // smh_seq are required ints and throw JSONException when missing or not numeric.
                list.add(new FieldResponse(fieldObject.getInt("smg_seq"), fieldObject.getInt("smh_seq"), "", value, row, MobileFormsUtils.getStringNullAsEmpty(fieldObject, "sme_text"), MobileFormsUtils.getStringNullAsEmpty(fieldObject, "sme_xlist")));
            }
        }

        JSONArray linksArray = jsonObject.optJSONArray("links");
        ArrayList<FormDatabaseLink> linkList = new ArrayList<>();
        if (linksArray != null) {
            for (int i = 0; i < linksArray.length(); i++) {
                JSONObject jsonObjectLink = linksArray.getJSONObject(i);
                int row = jsonObjectLink.getInt("sml_row");
                // Unlike the field text, every link column is read with getString, so a link
                // missing sml_table or any of its three keys fails the whole parse with
                // JSONException.
                linkList.add(new FormDatabaseLink(jsonObjectLink.getString("sml_table"), jsonObjectLink.getString("sml_key1"), jsonObjectLink.getString("sml_key2"), jsonObjectLink.getString("sml_key3"), row));
            }
        }

        completedForm.fields = (list);
        completedForm.links = (linkList);

        return completedForm;
    }

    public int getSequenceNumber() {
        // Only whole-string digits count: "42" gives 42, while "", "-3" or "A1" give -1. A digit
        // run beyond int range, such as "99999999999", still matches and makes parseInt throw
        // NumberFormatException; a null sequence throws NullPointerException.
        return this.sequence.matches("\\d+") ? Integer.parseInt(this.sequence) : -1;
    }

    /**
     * Writes the header columns only; fields, links and the security group list are not stored,
     * and fromCursor rebuilds the group list from the prime group alone.
     */
    public void fillValues(ContentValues values) {
        values.put("smf_code", this.formCode);
        values.put("smk_seq", this.sequence);
        values.put("smk_entered", Long.valueOf(this.entered));
        values.put("smk_serial", this.serial);
        values.put("smz_code", this.statusCode);
        // The hyphenated column names are wrapped in quotes so the generated SQL takes each as one
        // identifier rather than a subtraction.
        values.put("'su-security'", Integer.valueOf(this.securityDetails.securityLevel));
        values.put("sur_primegroup", this.securityDetails.primeGroup);
        values.put("'su-userid'", this.userId);
        values.put("inTransit", Boolean.valueOf(this.inTransit));
        values.put("originalSequence", this.originalSequence);
    }

    @Override
    public String toString() {
        // Only formCode, sequence and statusCode appear in the text.
        StringBuilder builder = StringUtils.newBuilder("CompletedForm{formCode='");
        StringUtils.appendParts(builder, this.formCode, '\'', ", sequence='");
        StringUtils.appendParts(builder, this.sequence, '\'', ", statusCode='");
        return StringUtils.appendPartsToString(builder, this.statusCode, '\'', '}');
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.formCode);
        parcel.writeString(this.sequence);
        parcel.writeLong(this.entered);
        parcel.writeString(this.serial);
        parcel.writeString(this.statusCode);
        // SecurityDetails travels by Java serialization, so the Parcel constructor must cast
        // readSerializable back in this same slot.
        parcel.writeSerializable(this.securityDetails);
        parcel.writeString(this.userId);
        parcel.writeTypedList(this.fields);
        parcel.writeTypedList(this.links);
        // The boolean goes out as a single byte, 1 or 0, which the constructor reads back with
        // readByte.
        parcel.writeByte(((byte)(this.inTransit ? 1 : 0)));
        parcel.writeString(this.originalSequence);
    }

    public CompletedForm(Parcel parcel) {
        this.fields = new ArrayList<>();
        this.links = new ArrayList<>();
        this.formCode = parcel.readString();
        this.sequence = parcel.readString();
        this.entered = parcel.readLong();
        this.serial = parcel.readString();
        this.statusCode = parcel.readString();
        this.securityDetails = (SecurityDetails) parcel.readSerializable();
        this.userId = parcel.readString();
        // createTypedArrayList reads back what writeTypedList wrote and replaces the empty lists
        // set above; a null list written out comes back as null.
        this.fields = parcel.createTypedArrayList(FieldResponse.CREATOR);
        this.links = parcel.createTypedArrayList(FormDatabaseLink.CREATOR);
        boolean transitFlag = false;
        if (parcel.readByte() > 0) {
            transitFlag = true;
        }
        this.inTransit = transitFlag;
        this.originalSequence = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
