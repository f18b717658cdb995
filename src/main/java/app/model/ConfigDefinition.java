package app.model;

/**
 * A mobile setup definition (Config_Definitions row): code, data type and default value.
 */
public class ConfigDefinition {

    public final String code;
    public final String dataType;
    public final String defaultValue;

    public ConfigDefinition(String code, String dataType, String defaultValue) {
        this.code = code;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }
}
