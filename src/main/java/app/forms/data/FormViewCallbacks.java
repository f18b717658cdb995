/*
 * View-side callbacks for a form screen. Two checks let the view veto a section move or a section
 * display. The others notify it to redraw, report a section change, finished form, loaded data or
 * a set value, and show loading, errors or messages.
 */
package app.forms.data;

import app.form.model.FormSection;
import app.form.model.TypedBitSetList;

public interface FormViewCallbacks {
    boolean isSectionAllowed(int sectionId, int targetId, boolean checkInvalid);

    void hideLoading();

    void bindData(TypedBitSetList maskedSequence);

    void onFormFinished();

    boolean isSectionAvailable(FormSection baseSection);

    void onSectionChanged(int targetSectionId, String targetSectionTitle, boolean isTable);

    void onFieldsLoaded(String fieldsFormId, FormIdentity rowFilter);

    void refreshView();

    void showError();

    void onSectionSaved();

    void showLoading();

    void refreshForm();

    void onValueSet(final String formId, final int rowId);

    void showMessage(int code, String message, boolean blocking);
}
