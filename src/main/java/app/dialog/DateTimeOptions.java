/*
 * Contract that lets a date-time dialog's owner read the selected value as text.
 */
package app.dialog;

public interface DateTimeOptions extends SubTypeOptions {
	String formatValue();
}
