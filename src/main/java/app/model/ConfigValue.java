package app.model;

/**
 * A mobile setup value (Config_Values row) of one company. The short form names only the key
 * columns, as used to delete a value.
 */
public class ConfigValue {

    public final int companyId;
    public final String code;
    public final String key1;
    public final String key2;
    public final String key3;
    public final String rtype;
    public final String value;

    public ConfigValue(int companyId, String code, String key1, String key2, String key3, String rtype, String value) {
        this.companyId = companyId;
        this.code = code;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.rtype = rtype;
        this.value = value;
    }

    public ConfigValue(int companyId, String code, String key1, String rtype) {
        this(companyId, code, key1, null, null, rtype, null);
    }
}
