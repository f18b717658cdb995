package app.settings.api;

/**
 * Data Access Object interface for filter settings.
 */
public interface FilterStore {
}
