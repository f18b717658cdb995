package app.settings.api;

import app.model.AnalyticsEvent;

/**
 * Abstract away the storage of data associated to an entity.
 */
public interface EntityAssocStore {

    /**
     * Retrieves the associated data for an entity.
     *
     * @param entityKey
     *         the key of the entity
     * @return the data associated to the entity. Null if there is not data for
     *         the given entity
     */
    AnalyticsEvent getAssociation(String entityKey);

    /**
     * Clears the associated data of an entity.
     *
     * @param entityKey
     *         the key of the entity
     * @return the number of rows deleted.
     */
    int deleteAssociation(String entityKey);

    /**
     * Stores the data associated to an entity.
     *
     * @param entityKey
     *         used for map the entity
     * @param event
     *         The data to store
     * @return true if the operation succeeded.
     */
    boolean saveAssociation(String entityKey, AnalyticsEvent event);
}
