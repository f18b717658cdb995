package app.dialog;

/**
 * Read side of a text-entry dialog: the committed text and the edit mode it used.
 */
public interface EditOptions {
	String getValue();
	int getEditType();
}
