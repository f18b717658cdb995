package app.settings.api;

/**
 * This interface manages the internal-operations with a data storage responsible for storing
 * an application key-value type data as settings.
 */
public interface LocalStore {

    /**
     * Inserts a record.
     * @param key for the record
     * @return an integer result of the operation
     */
    int insertRecord(String key, int type, String code, String name);

    /**
     * Retrieve a value for the given key parameter.
     * @param key for the corresponding record
     * @param code for a key
     * @param name to specify a column
     * @param defaultValue for the default value if the record is not found.
     * @return the value for the key, or <code>defaultValue</code>.
     */
    String readValue(String key, int code, String name, String defaultValue);

    /**
     * Argument order differs from insertRecord: code comes first and key last, so callers must not
     * reuse insertRecord's order.
     */
    int updateRecord(String code, int type, String name, String value, String key);

    /**
     * Despite the name, the code parameter selects records by type.
     */
    int deleteByType(int code);

    /**
     * The column argument names which column's value is returned.
     */
    String queryValue(String id, int type, String column);

    int deleteRecord(String code);
}
