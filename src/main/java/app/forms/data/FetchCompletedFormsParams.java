/*
 * Fixed parameters for a completed-forms fetch: callers fill the public lists of a Builder, whose
 * subject table must be non-empty, then pass it to the constructor. The constructor wraps the
 * builder's lists as read-only views, not copies, so items added to the builder afterwards still
 * show through.
 */
package app.forms.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.form.model.FormLink;
import app.support.AppUtilsKt;

/**
 * A FetchCompletedFormsParams is a request data class of {@link FetchCompletedFormsRequest}
 */
public final class FetchCompletedFormsParams {
    final public List<String> formTypes;
    final public String subjectTable;
    final public List<FormLink> formLinks;

    public FetchCompletedFormsParams(Builder builder) {
        formTypes = Collections.unmodifiableList(builder.formTypes);
        subjectTable = builder.subjectTable;
        formLinks = Collections.unmodifiableList(builder.formLinks);
    }

    @Override
    public String toString() {
        // Gives text such as FetchCompletedFormsParams{formTypes=[A], subjectTable='WO',
        // formLinks=[]}.
        final StringBuilder sb = new StringBuilder("FetchCompletedFormsParams{");

        sb.append("formTypes=").append(formTypes);
        sb.append(", subjectTable='").append(subjectTable).append('\'');
        sb.append(", formLinks=").append(formLinks);
        sb.append('}');

        return sb.toString();
    }

    public static final class Builder {
        public List<String> formTypes;
        public String subjectTable;
        public List<FormLink> formLinks;

        public Builder(@NonNull String subjectTable) {
            AppUtilsKt.checkStringNotEmpty(subjectTable);
            formTypes = new ArrayList<>();
            this.subjectTable = subjectTable;
            formLinks = new ArrayList<>();
        }
    }
}
