/*
 * Joins the settings ConfigRepository contract with TableSchema for the configuration DAO.
 */
package app.comm.session;

import app.settings.api.ConfigRepository;

public interface ConfigStore extends ConfigRepository, TableSchema {
}
