package app.dialog;

/**
 * Gives the caller the subType code of the dialog that produced a result.
 */
public interface SubTypeOptions {
	int getSubType();
}
