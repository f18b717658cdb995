package app.dialog;

/**
 * Generic contract for a dialog that may carry a typed result alongside its subType.
 */
public interface ResultOptions<T> extends SubTypeOptions {
	boolean hasResult();
	T getResult();
}
