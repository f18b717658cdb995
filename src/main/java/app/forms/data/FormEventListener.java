/*
 * Callbacks for an answer being recorded or saved against a form link, and for a reset.
 */
package app.forms.data;

import app.form.model.FormLink;

public interface FormEventListener {
    void onAnswerRecorded(String formId, FormLink link, String sequence, int answer);

    void onAnswerSaved(String formId, FormLink link, String sequence, String referenceId);

    void onReset();
}
