/*
 * Holds one section row as five strings and copies them into ContentValues for a database write;
 * every value is a string, including the sequences.
 */
package app.form.model;

import android.content.ContentValues;

import app.forms.util.MobileFormsUtils;

public class SectionRow {
    public final java.lang.String formCode, completedSequence, sectionSequence, sectionDescription, extensionCode;

    public SectionRow(java.lang.String formCode,
                      java.lang.String completedSequence,
                      java.lang.String sectionSequence,
                      java.lang.String sectionDescription,
                      java.lang.String extensionCode) {
        this.formCode = formCode;
        this.completedSequence = completedSequence;
        this.sectionSequence = sectionSequence;
        this.sectionDescription = sectionDescription;
        this.extensionCode = extensionCode;

        MobileFormsUtils.splitAndTrim(extensionCode, ',');
    }

    /**
     * Puts five entries keyed by column name. A key already present in contentValues is replaced,
     * other entries are left alone, and null fields are stored as null.
     */
    public void fillContentValues(ContentValues contentValues) {
        contentValues.put("smf_code", this.formCode);
        contentValues.put("smg_seq", this.completedSequence);
        contentValues.put("smy_seq", this.sectionSequence);
        contentValues.put("smy_desc", this.sectionDescription);
        contentValues.put("smx_code", this.extensionCode);
    }

    @Override
    public String toString() {
        // Shows only the form code, completed sequence and section sequence; the description and
        // extension code are left out.
        return this.formCode + " - " + this.completedSequence + " - " + this.sectionSequence;
    }
}
