/*
 * Exposes the spinner position chosen in the spinner dialog to its listener.
 */
package app.dialog;

public interface SpinnerDialogContract extends SubTypeOptions {
    int getSelectedItemPos();
}
