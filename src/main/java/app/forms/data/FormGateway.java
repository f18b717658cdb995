/*
 * Gateway contract for finding a document reference, creating a section request from a link,
 * checking a feature code and returning the FormRef session.
 */
package app.forms.data;

import app.form.model.FormLink;
import app.forms.activity.FormSectionBase;

public interface FormGateway {
    public DocumentRef findDocument(String formCode, String formName, String sequence);
    public FormSectionBase createRequest(FormLink link, String formCode, String keyName, int rowNumber, String txInput);
    public boolean isEnabled(String featureCode);
    public FormRef getSession();

}
