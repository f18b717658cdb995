package app.dialog;

/**
 * Lets the caller read how an alert dialog was set up.
 */
public interface MessageOptions {
	boolean isInformOnly();
	int getAlertType();
}
