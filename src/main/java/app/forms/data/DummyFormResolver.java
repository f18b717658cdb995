/*
 * A FormGateway that provides nothing: every option is disabled, there is no session or document,
 * and createRequest only logs a warning before returning null, so callers must handle null
 * results.
 */
package app.forms.data;

import app.form.model.FormLink;
import app.forms.activity.FormSectionBase;
import app.logging.Logger;

public class DummyFormResolver implements FormGateway {

    @Override
    public boolean isEnabled(String option) {
        return false;
    }

    @Override
    public FormRef getSession() {
        return null;
    }

    @Override
    public FormSectionBase createRequest(FormLink link, String key, String formCode, int formSeq, String parentTable) {
        Logger.warn("DummyMFormsResolver", "This is a dummy mobile form resolver");
        return null;
    }

    @Override
    public DocumentRef findDocument(String formCode, String key, String parentKey) {
        return null;
    }

}
