/*
 * FormGateway backed by the local form database: it is enabled only for the "sy_mobfel" option,
 * and hands out TableLinkFragment instances for section requests and a fresh FormFieldCursorReader
 * for document lookups. Its session, DatabaseFormDataSource, looks up the current user through
 * MobileFormsHelper on every call and queries or links forms for that user's domain and kco.
 */
package app.forms.data;

import android.content.Context;
import android.database.Cursor;

import app.form.model.FormDatabaseLink;
import app.form.model.FormLink;
import app.form.model.FormData;
import app.forms.activity.FormSectionBase;
import app.forms.activity.TableLinkFragment;
import app.logging.Logger;

import com.belroren.mcommons.model.User;

public class MobileFormResolver implements FormGateway {

    public FormRef dataSource;

    public MobileFormResolver(Context context) {
        dataSource = new DatabaseFormDataSource(context);
    }

    @Override
    public boolean isEnabled(String option) {
        // Case is ignored, so "SY_MOBFEL" also matches.
        return "sy_mobfel".equalsIgnoreCase(option);
    }

    @Override
    public FormRef getSession() {
        return dataSource;
    }

    @Override
    public FormSectionBase createRequest(FormLink link, String formCode, String key, int sectionCode, String locator) {
        return TableLinkFragment.newInstance(key, link, formCode, sectionCode, locator);
    }

    @Override
    public DocumentRef findDocument(String prefix, String id, String postfix) {
        // The three lookup values are not used; every call gets a new reader.
        return new FormFieldRow.FormFieldCursorReader();
    }

    public static class DatabaseFormDataSource implements FormRef {

        public final Context context;

        public DatabaseFormDataSource(Context context) {
            this.context = context;
        }

        @Override
        public Cursor queryForms(String formCode, FormLink criteria, String key, int expectedFormCount, String parentCode) {
            Cursor result = null;
            final MobileFormsHelper mobileFormsHelper = MobileFormsHelper.getInstance(context);
            final User user = mobileFormsHelper.user;
            // With no user set this logs an error and returns null, so callers must handle a null
            // cursor; the same holds for loadForm.
            if (user != null) {
                result = mobileFormsHelper.formService.queryForms(
                        user.domain, user.kco, formCode, expectedFormCount);
            } else {
                Logger.error("MobileFormsCHelper", "No user defined");
            }
            return result;
        }

        @Override
        public FormDatabaseLink loadForm(String formCode, FormLink criteria, String key) {
            FormDatabaseLink result = null;
            final MobileFormsHelper mobileFormsHelper = MobileFormsHelper.getInstance(context);
            final User user = mobileFormsHelper.user;
            if (user != null) {
                result = mobileFormsHelper.formService.insertPageLink(user.domain, user.kco, key, formCode, criteria, 2);
            } else {
                Logger.error("MobileFormsCHelper", "No user defined");
            }
            return result;
        }

        @Override
        public FormData wrapForm(FormDatabaseLink databaseLink) {
            // Only links to the "sy_mobfel" table are wrapped; any other table gets the shared
            // FormData.EMPTY.
            if (databaseLink.table.equalsIgnoreCase("sy_mobfel"))
                return new FormData(databaseLink, null);
            else {
                return FormData.EMPTY;
            }
        }
    }
}
