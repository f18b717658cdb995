/*
 * Defines the Signatures table and clears it. createTable and dropTable store the connection they
 * receive in the database field, and deleteRows then works on that field.
 */
package app.comm.session;

import android.database.sqlite.SQLiteDatabase;

import app.logging.Logger;
import app.settings.api.SyncMarker;

public class SignatureDao extends BaseDao implements SyncMarker, TableSchema {

    public SignatureDao() {
        // Passes false where the other table classes pass a feature flag.
        super(SyncMarker.class, false);
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        this.database = db;
        database.execSQL("DROP TABLE IF EXISTS Signatures");
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        this.database = db;
        database.execSQL(""
            + "CREATE TABLE IF NOT EXISTS Signatures ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "kco INTEGER NULL,"
            + "parent_id TEXT NULL COLLATE NOCASE,"
            + "localPath TEXT NULL,"
            + "creation_date INTEGER NULL,"
            + "signatory TEXT NULL,"
            + "tag TEXT NULL,"
            + "remoteId TEXT NULL"
            + ");"
        );
    }
    
    @Override
    public int deleteRows(int what) {
        int rowsDeleted = 0;
        // Only code 3 clears the table; any other code deletes nothing and returns 0.
        switch (what) {

            case 3:
                if (!enabled)
                    Logger.warn("DefaultSignDatabase", "Signatures is not enabled");
                else {
                    database.beginTransaction();
                    try {
                        // The "1" where clause deletes every row and makes delete return the
                        // count.
                        rowsDeleted = database.delete("Signatures", "1", null);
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
