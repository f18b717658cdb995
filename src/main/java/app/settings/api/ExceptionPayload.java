package app.settings.api;

/**
 * This interface represents a payload of an exception.
 */
public interface ExceptionPayload {
}
