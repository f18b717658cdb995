package app.comm.session;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * Application Config Entry Descriptor as known as application variable.<br>
 *
 * Config Entry is a key-value pair and stores configuration of the application.<br>
 *
 * <div>The application variables are like the following:</div>
 * <ul>
 *     <li>Default value</li>
 *     <li>Global variable</li>
 *     <li>Company variable</li>
 *     <li>Contract variable</li>
 *     <li>User-level variable</li>
 * </ul>
 */
public final class Config
{
    /** Config key */
    public final String key;

    /** an user value */
    public String userValue;
    /** a contract value */
    public final Map<String, String> contractValues;
    /** a company value */
    public String companyValue;
    /** a global value */
    public String globalValue;
    /** a default value to fallback for resolution */
    public String defaultValue;

    /**
     * Create config. Only the default value is taken over; the other levels start empty.
     * @param key for the identifier
     * @param userValue for an user-value
     * @param defaultValue the default value to fallback for value resolution
     * @param companyValue for a company value
     * @param globalValue for a global value
     */
    public Config(final String key, final String userValue, final String defaultValue, final String companyValue, final String globalValue)
    {
        // TextUtils.isEmpty treats null and "" alike, so both are rejected. The key is the only
        // input equals and hashCode use, and it can never be reassigned.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Code need to be not empty");
        }

        this.key = key;

        this.userValue = null;
        this.companyValue = null;
        this.globalValue = null;
        this.defaultValue = defaultValue;

        // Starts empty and is filled per contract key by the caller. A missing or empty entry
        // falls through to the company, global and default levels in resolve.
        this.contractValues = new ArrayMap<>();
    }

    /**
     * Resolve a config value by the given context.<br>
     * This method applies the following prioritised strategy:
     * <ol>
     *     <li>User level</li>
     *     <li>Contract level</li>
     *     <li>Company level</li>
     *     <li>Global level</li>
     *     <li>Default</li>
     * </ol>
     * @param contractKey for the contract identifier.
     * @return a config value or an empty string if resolution fails.
     */
    public String resolve(final String contractKey)
    {
        // The contract value is read first but only survives when userValue is empty. With
        // userValue "" and contract value "a", the result is "a". With userValue "u", the result
        // is "u" whatever the contract holds.
        String value = null;
        // An empty or null contractKey skips the contract level entirely and goes straight to the
        // company, global and default levels.
        if (!TextUtils.isEmpty(contractKey)) {
            value = contractValues.get(contractKey);
        }

        if (!TextUtils.isEmpty(userValue)) {
            value = userValue;
        }
        else if (TextUtils.isEmpty(value)) {
            if (!TextUtils.isEmpty(companyValue)) {
                value = companyValue;
            }
            else if (!TextUtils.isEmpty(globalValue)) {
                value = globalValue;
            }
            else if (!TextUtils.isEmpty(defaultValue)) {
                value = defaultValue;
            }
            else {
                // Never returns null: when every level is empty the result is "", so callers need
                // no null check.
                value = "";
            }
        }

        return value;
    }

    /**
     * Identity is the key alone. Two configs with the same key but different values are equal, so
     * sets and maps keep only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Config config = (Config) o;

        return key.equals(config.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Config{")
                .append("code='")
                .append(key)
                .append('\'')
                .append(", userValue='")
                .append(userValue)
                .append('\'')
                .append(", contractValues=")
                .append(contractValues)
                .append(", companyValue='")
                .append(companyValue)
                .append('\'')
                .append(", globalValue='")
                .append(globalValue)
                .append('\'')
                .append(", defaultValue='")
                .append(defaultValue)
                .append('\'')
                .append('}')
                .toString();
    }
}
