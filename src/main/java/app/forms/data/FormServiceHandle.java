/*
 * Empty marker type; FormNavigator holds one and casts it to FormFragment.
 */
package app.forms.data;

public interface FormServiceHandle {
}
