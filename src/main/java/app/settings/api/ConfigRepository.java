package app.settings.api;

import app.comm.session.Config;
import app.model.ConfigDefinition;
import app.model.ConfigValue;

import java.util.List;
import java.util.Map;

/**
 *
 * Data Access Object interface of {@link Config} equivalent
 * and manages to access the operations with the underlying database.
 *
 */
public interface ConfigRepository {

    /**
     * Load data
     * @param code for an unique code to be loaded
     * @param conId for the contract of the app config
     * @param compId for the company id of the app config
     * @return a {@link Map} of key of name, and value of object of the type
     */
    Map<String, Config> loadConfigs(String code, String conId, int compId);

    /**
     * Save data records
     * @param configDefinitions to be stored in storage
     * @param configValues to be stored
     * @param conId for the contract
     * @param compId for the company id
     */
    int storeRecords(List<ConfigDefinition> configDefinitions,
                     List<ConfigValue> configValues, String conId, int compId);
}
