/*
 * Defines the Terminology table and clears it together with the matching update stamps. The table
 * is keyed by domain and code, and domains compare without regard to case. The kind given at
 * construction is the type passed to LocalStore.deleteByType when rows are cleared.
 */
package app.comm.session;

import android.database.sqlite.SQLiteDatabase;

import app.base.ui.AppConfig;
import app.logging.Logger;
import app.settings.api.CacheMarker;
import app.settings.api.LocalStore;

public class TerminologyDao extends BaseDao implements CacheMarker, TableSchema {
    public final int kind;

    public TerminologyDao(int kind) {
        super(CacheMarker.class, AppConfig.domainSettingsEnabled);
        this.kind = kind;
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        this.database = db;
        database.execSQL("DROP TABLE IF EXISTS Terminology");
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        this.database = db;
        database.execSQL(""
            + "CREATE TABLE IF NOT EXISTS Terminology ("
            + "domain TEXT NOT NULL COLLATE NOCASE,"
            + "code TEXT NOT NULL,"
            + "text TEXT NOT NULL,"
            + "PRIMARY KEY (domain, code)"
            + ");"
        );
    }
    
    @Override
    public int deleteRows(int what) {
        int rowsDeleted = 0;
        switch (what) {
            case 3:
                if (!enabled)
                    Logger.warn("TerminologyDAO", "Terminology is not enabled");
                else {
                    // The store is looked up only when clearing. If it resolves to TimeStampDao,
                    // kind -2 deletes the Last_Updates rows of type "-2".
                    LocalStore localStore = registry.resolve(LocalStore.class);

                    // Both deletes run inside one transaction on this connection; if deleteByType
                    // throws, setTransactionSuccessful is skipped and the terminology delete rolls
                    // back.
                    database.beginTransaction();
                    try {
                        rowsDeleted = database.delete("Terminology", "1", null);

                        localStore.deleteByType(kind);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }

            break;
        }
        return rowsDeleted;
    }
}
