/*
 * Adapts a SectionRow to the FormIdentity and PropertyMap views, mapping its columns onto the
 * identity getters, and rebuilds such rows from a database Cursor through the nested reader.
 */
package app.forms.data;

import android.database.Cursor;

import app.form.model.PropertyMap;
import app.form.model.SectionRow;

import java.util.Collections;
import java.util.Map;

public class FormFieldRow implements FormIdentity, PropertyMap {
    public final SectionRow row;

    public FormFieldRow(SectionRow row) {
        this.row = row;
    }

    /**
     * Returns the row's completedSequence; getFormName below returns formCode.
     */
    @Override
    public String getFormCode() {
        return row.completedSequence;
    }

    @Override
    public String getFormName() {
        return row.formCode;
    }

    @Override
    public Map<String, String> getAttributes() {
        // Holds one fixed entry under "smx_code"; singletonMap is immutable, so callers cannot add
        // to it.
        return Collections.singletonMap("smx_code", row.extensionCode);
    }

    @Override
    public String getStatusCode() {
        return row.sectionSequence;
    }

    @Override
    public String toString() {
        return row.sectionSequence + " - " + row.sectionDescription;
    }

    /**
     * Builds a FormFieldRow from the cursor's current position.
     */
    public static class FormFieldCursorReader implements DocumentRef {
        @Override
        public FormIdentity read(Cursor c) {
            // The cursor must hold all five columns, because getColumnIndex returns -1 for an
            // absent one. Indexes are looked up again on every read.
            int smf_codeIdx = c.getColumnIndex("smf_code");
            int smg_seqIdx = c.getColumnIndex("smg_seq");
            int smy_seqIdx = c.getColumnIndex("smy_seq");
            int smy_descIdx = c.getColumnIndex("smy_desc");
            int smx_codeIdx = c.getColumnIndex("smx_code");

            String smf_code = c.getString(smf_codeIdx);
            String smg_seq = c.getString(smg_seqIdx);
            String smy_seq = c.getString(smy_seqIdx);
            String smy_desc = c.getString(smy_descIdx);
            String smx_code = c.getString(smx_codeIdx);

            SectionRow sectionRow = new SectionRow(smf_code, smg_seq, smy_seq, smy_desc, smx_code);
            return new FormFieldRow(sectionRow);
        }
    }
}
