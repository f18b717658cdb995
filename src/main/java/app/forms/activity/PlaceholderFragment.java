/*
 * Adds nothing to FormFragment except a public no-argument constructor.
 */
package app.forms.activity;

public class PlaceholderFragment extends FormFragment {

    public PlaceholderFragment() {
    }

}
