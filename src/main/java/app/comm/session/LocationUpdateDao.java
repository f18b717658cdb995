/*
 * Defines the Location_Updates table of location fixes with event details and five untyped
 * reference columns. The DAO is built disabled, so it is never bound in the registry and
 * deleteRows always returns 0.
 */
package app.comm.session;

import android.database.sqlite.SQLiteDatabase;

import app.settings.api.ExceptionPayload;

public class LocationUpdateDao extends BaseDao implements ExceptionPayload, TableSchema {
    public LocationUpdateDao() {
        super(ExceptionPayload.class, false);
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        this.database = db;
        // No primary key is declared, so identical fixes can be stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS Location_Updates (domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NULL,latitude REAL,longitude REAL,fixDT INTEGER,eventType TEXT NOT NULL,altitude REAL,speed REAL,acceleration REAL,fixQuality REAL,fixAccuracy REAL,eventDT INTEGER,ref1 NULL,ref2 NULL,ref3 NULL,ref4 NULL,ref5 NULL);");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        this.database = db;
        db.execSQL("DROP TABLE IF EXISTS Location_Updates");
    }

    @Override
    public int deleteRows(int which) {
        int rows = 0;
        // Only which equal to 3 would clear the table, and only when enabled.
        switch (which) {
            case 3:
                if (enabled) {
                    rows += database.delete("Location_Updates", "1", null);
                }
        }

        return rows;
    }
}
