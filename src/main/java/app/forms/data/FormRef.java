package app.forms.data;

import android.database.Cursor;

import app.form.model.FormData;
import app.form.model.FormDatabaseLink;
import app.form.model.FormLink;

/**
 * Source of the rows a table section links to; FormGateway.getSession returns it.
 */
public interface FormRef {
    public Cursor queryForms(String formCode, FormLink criteria, String key, int expectedFormCount, String parentCode);
    public FormDatabaseLink loadForm(String formCode, FormLink criteria, String key);
    public FormData wrapForm(FormDatabaseLink databaseLink);
}
