/*
 * Stores per-domain configuration in two SQLite tables: definitions with default values, and
 * values scoped globally, by company, by job key or by user. loadConfigs merges both into one
 * Config per code for a user, and storeRecords upserts or deletes batches atomically. deleteRows
 * clears both tables along with the local store's records for this company. Work runs only when
 * enabled, which the constructor fixes to true.
 */
package app.comm.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import app.logging.Logger;
import app.model.ConfigDefinition;
import app.model.ConfigValue;
import app.settings.api.ConfigRepository;
import app.settings.api.LocalStore;

public class ConfigDao extends BaseDao implements ConfigStore {
    public final int companyId;

    /**
     * Registers this instance under ConfigRepository; companyId is assigned only after that
     * registration in the base constructor.
     */
    public ConfigDao(int companyId) {
        super(ConfigRepository.class, true);
        this.companyId = companyId;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        this.database = db;
        db.execSQL("CREATE TABLE IF NOT EXISTS Config_Definitions (domain TEXT NOT NULL COLLATE NOCASE,mcd_code TEXT NOT NULL,mcd_datatype TEXT NULL,mcd_default TEXT NULL,PRIMARY KEY (domain, mcd_code));");
        // A value row is unique per domain, company, code, key1 and record type; key2 and key3 are
        // stored but not part of the key, so a replace overwrites them.
        db.execSQL("CREATE TABLE IF NOT EXISTS Config_Values (domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NULL,mcd_code TEXT NOT NULL,mcv_key1 TEXT NOT NULL,mcv_key2 TEXT NULL,mcv_key3 TEXT NULL,mcv_rtype TEXT NOT NULL,mcv_value TEXT NOT NULL,PRIMARY KEY (domain, kco, mcd_code, mcv_key1, mcv_rtype));");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        this.database = db;
        db.execSQL("DROP TABLE IF EXISTS Config_Definitions");
        db.execSQL("DROP TABLE IF EXISTS Config_Values");
    }

    @Override
    public Map<String, Config> loadConfigs(String user, String domain, int kco) {
        Map<String, Config> configMap = new androidx.collection.ArrayMap<>();
        Config configRecord;

        if (enabled) {
            String query = "SELECT mcd_code, mcd_default FROM Config_Definitions WHERE domain=?";
            Cursor c = database.rawQuery(query, new String[]{domain});
            try {
                if (c != null) {
                    while (c.moveToNext()) {
                        String mcd_code = c.getString(0);
                        String mcd_default = c.getString(1);
                        configRecord = new Config(mcd_code, null, mcd_default, null, null);
                        configMap.put(mcd_code, configRecord);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            query = "SELECT mcd_code, mcv_value, mcv_key1, mcv_rtype  FROM Config_Values WHERE domain=? AND kco=?";
            // kco is bound as text; the column's INTEGER affinity makes SQLite compare it
            // numerically.
            String[] params = new String[]{domain, Integer.toString(kco)};
            c = database.rawQuery(query, params);
            try {
                if (c != null) {
                    while (c.moveToNext()) {
                        String mcd_code = c.getString(0);
                        String mcv_value = c.getString(1);
                        String mcv_key1 = c.getString(2);
                        String mcv_rtype = c.getString(3);
                        configRecord = configMap.get(mcd_code);
                        // A value whose code has no definition still gets a Config, with a null
                        // default, after a warning.
                        if (configRecord == null) {
                            Logger.warn("MobileSetupDAO", "Missing configuration definition for: " + mcd_code);
                            configRecord = new Config(mcd_code, null, null, null, null);
                            configMap.put(mcd_code, configRecord);
                        }

                        // Record types match case-insensitively; mcv_rtype is NOT NULL in the
                        // schema, so this call always has a receiver. Unknown types, and USER rows
                        // for another user, are skipped.
                        if (mcv_rtype.equalsIgnoreCase("G")) {
                            configRecord.globalValue = mcv_value;
                        } else if (mcv_rtype.equalsIgnoreCase("CO")) {
                            configRecord.companyValue = mcv_value;
                        } else if (mcv_rtype.equalsIgnoreCase("JOB")) {
                            // JOB values accumulate per key1, so several jobs can hold different
                            // values for one code.
                            configRecord.contractValues.put(mcv_key1, mcv_value);
                        } else if (mcv_rtype.equalsIgnoreCase("USER") &&
                                mcv_key1.equalsIgnoreCase(user)) {
                            configRecord.userValue = mcv_value;
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            Logger.info("MobileSetupDAO", "Mobile setup is not enabled");
        }
        return configMap;
    }

    @Override
    public int storeRecords(List<ConfigDefinition> configs, List<ConfigValue> values, String domain, int action) {
        int rows = 0;
        if (enabled) {
            database.beginTransaction();

            try {
                // Action 0 upserts with CONFLICT_REPLACE and counts each insert that returned a
                // row id rather than -1; two definitions and three values give 5.
                if (action == 0) {
                    for (ConfigDefinition item : configs) {
                        ContentValues cv = new ContentValues();
                        cv.put("domain", domain);
                        cv.put("mcd_code", item.code);
                        cv.put("mcd_datatype", item.dataType);
                        cv.put("mcd_default", item.defaultValue);
                        long cursor = database.insertWithOnConflict("Config_Definitions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cursor != -1) {
                            rows += 1;
                        }
                    }

                    // insert valueRecords
                    for (ConfigValue item : values) {
                        ContentValues cv = new ContentValues();
                        cv.put("domain", domain);
                        cv.put("kco", item.companyId);
                        cv.put("mcd_code", item.code);
                        cv.put("mcv_key1", item.key1);
                        cv.put("mcv_key2", item.key2);
                        cv.put("mcv_key3", item.key3);
                        cv.put("mcv_rtype", item.rtype);
                        cv.put("mcv_value", item.value);
                        long cursor = database.insertWithOnConflict("Config_Values", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cursor != -1) {
                            rows += 1;
                        }
                    }
                } else if (action == 1) {
                    // Action 1 removes each listed definition together with all its values, then
                    // each listed value by its full key; the return sums every deleted row.
                    for (ConfigDefinition item : configs) {
                        rows += database.delete("Config_Definitions", "domain=? AND mcd_code=?", new String[]{domain, item.code});
                        rows += database.delete("Config_Values", "domain=? AND mcd_code=?", new String[]{domain, item.code});
                    }

                    for (ConfigValue item : values) {
                        rows += database.delete("Config_Values", "domain=? AND kco=? AND mcd_code=? AND mcv_key1=? AND mcv_rtype=?",
                                new String[]{domain, Integer.toString(item.companyId), item.code, item.key1, item.rtype});
                    }
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            Logger.info("MobileSetupDAO", "Mobile setup is not enabled");
        }

        return rows;
    }

    @Override
    public int deleteRows(int which) {
        LocalStore localStore = registry.resolve(LocalStore.class);
        database.beginTransaction();
        int rows = 0;

        try {
            if (enabled) {
                // Passing 1 as the where clause deletes all rows and still reports how many went.
                rows += database.delete("Config_Definitions", "1", null);
                rows += database.delete("Config_Values", "1", null);
            }

            if (enabled) {
                // An exception from the local store's deletion skips setTransactionSuccessful, so
                // the two table clears are rolled back too.
                rows += localStore.deleteByType(companyId);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return rows;
    }
}
