/*
 * No-op FormViewCallbacks used by FormSectionFragment when no parent fragment is attached: every
 * void notification and display call is ignored. Its two answers are fixed, reporting no section
 * as available while allowing every section, so code can call it without checking for an attached
 * parent.
 */
package app.forms.data;

import app.form.model.FormSection;
import app.form.model.TypedBitSetList;

public class EmptyFormSectionCallback implements FormViewCallbacks {
    @Override
    public boolean isSectionAvailable(FormSection section) {
        return false;
    }

    @Override
    public void onSectionChanged(int sectionCode, String sectionTitle, boolean isReadOnly) {
        //nothing
    }

    @Override
    public void onFieldsLoaded(String path, FormIdentity result) {
        // Nothing to do
    }

    @Override
    public void refreshForm() {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public boolean isSectionAllowed(int current, int total, boolean isComplete) {
        return true;
    }

    @Override
    public void onSectionSaved() {
    }

    @Override
    public void onFormFinished() {
    }

    @Override
    public void onValueSet(String columnPath, int rowSeq) {
    }

    @Override
    public void showError() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void bindData(TypedBitSetList result) {
    }

    @Override
    public void showMessage(int code, String message, boolean blocking) {
    }
}
