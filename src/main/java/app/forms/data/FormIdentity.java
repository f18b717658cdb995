/*
 * Read-only view of a form's code, name and status code.
 */
package app.forms.data;

public interface FormIdentity {
    public String getFormCode();
    public String getFormName();
    public String getStatusCode();
}
