package app.dialog;

/**
 * Read side of a list dialog: the chosen code and whether one exists.
 */
public interface ListOptions extends SubTypeOptions {
	String getSelectedCode();
	boolean hasSelection();
}
