/*
 * Combines the settings PhotoStore contract with TableSchema under the same simple name.
 */
package app.comm.session;

public interface PhotoStore extends app.settings.api.PhotoStore, TableSchema {
}
