/*
 * Holds a mutable, parcelable workflow step: its code, group, row, step number, comment text and
 * optional due value. getErrors builds a ValidationResult once and caches it, flagging a blank
 * comment, and setDue clears that cache. fillValues writes the fields to ContentValues for the
 * database. The cached validation is not written to the Parcel.
 */
package app.form.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.forms.util.MobileFormsUtils;
import app.model.ValidationResult;
import app.res.StringIds;

public class WorkflowStep implements Parcelable {

    public int group;
    public int row;
    public String code;
    public String text;
    public int step;
    public Long due;
    /**
     * A cached result; null means the next getErrors call rebuilds it.
     */
    public ValidationResult validation;

    public WorkflowStep(String code, int group, int row, int step, String text, Long due) {
        this.code = code;
        this.group = group;
        this.row = row;
        this.step = step;
        this.text = text;
        this.due = due;
    }

    public boolean hasDue() {
        return due != null;
    }

    public void setDue(Long due) {
        this.due = due;
        // Clears the cache so the next getErrors call validates again. Assigning text directly
        // does not clear it, so reset validation after changing text.
        this.validation = null;
    }

    public ValidationResult getErrors() {
        if (validation == null) {
            validation = new ValidationResult();
            // Null, empty and whitespace-only text all count as missing. For example, "  " trims
            // to "" and adds the error.
            if (TextUtils.isEmpty(text == null ? "" : text.trim())) {
                validation.addError(StringIds.mobile_forms_workflow_no_comment_error);
            }
        }
        return validation;
    }

    public void fillValues(ContentValues values) {
        values.put("wfp_code", this.code);
        values.put("sml_row", this.row);
        values.put("smg_seq", this.group);
        values.put("sme_text", this.text);
        values.put("smw_seq", this.step);
        // due may be null, in which case a null value is stored for this column.
        values.put("smw_due", this.due);
    }

    @Override
    public String toString() {
        return MobileFormsUtils.joinNonEmptyValues(" - ", code, text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(group);
        dest.writeInt(row);
        dest.writeString(code);
        dest.writeString(text);
        dest.writeInt(step);
        // writeValue handles a null due; the Parcel constructor reads it back with readValue in
        // the same position.
        dest.writeValue(due);
    }

    public WorkflowStep(Parcel in) {
        group = in.readInt();
        row = in.readInt();
        code = in.readString();
        text = in.readString();
        step = in.readInt();
        due = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<WorkflowStep> CREATOR = new Creator<WorkflowStep>() {
        @Override
        public WorkflowStep createFromParcel(Parcel source) {
            return new WorkflowStep(source);
        }

        @Override
        public WorkflowStep[] newArray(int size) {
            return new WorkflowStep[size];
        }
    };
}
