/*
 * Lets the caller read the OK type that was used to configure an exception dialog.
 */
package app.dialog;

public interface ExceptionOptions extends SubTypeOptions {
	int getOkType();
}
