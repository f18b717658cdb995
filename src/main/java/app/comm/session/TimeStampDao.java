/*
 * Keeps one date_time text per domain, kco, type and id in the Last_Updates table, gated by the
 * updates feature flag. Writes are upserts, reads return the stored text, and deletes go by type
 * or clear the whole table. When the flag is off, each method logs a warning and returns 0 or an
 * empty string without touching the database. A null id counts as the empty string on both write
 * and read, so insertRecord and queryValue address the same rows.
 */
package app.comm.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.base.ui.AppConfig;
import app.logging.Logger;
import app.settings.api.LocalStore;

public class TimeStampDao extends BaseDao implements LocalStore, TableSchema {

    public TimeStampDao() {
        super(LocalStore.class, AppConfig.updatesEnabled);
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        this.database = db;
        database.execSQL("DROP TABLE IF EXISTS Last_Updates");
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        this.database = db;
        // The four-column primary key allows one stamp per key; NOCASE on domain makes "Orders"
        // and "orders" the same key.
        database.execSQL(""
            + "CREATE TABLE IF NOT EXISTS Last_Updates ("
            + "domain TEXT NOT NULL COLLATE NOCASE,"
            + "kco INTEGER NULL,"
            + "type TEXT NOT NULL,"
			+ "id TEXT NOT NULL,"
            + "date_time TEXT NOT NULL,"
            
            + "PRIMARY KEY (domain, kco, type, id)"
            + ");"
        );
    }

    @Override
    public int updateRecord(String domain, int kco, String forType, String id, String dateTime) {
        int updated = 0;
        if (enabled) {
            // A null id is stored as the empty string, because the id column is NOT NULL and part
            // of the key.
            if (id == null)
                id = "";
            database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("domain", domain);
                values.put("kco", kco);
                values.put("type", forType);
                values.put("id", id);
                values.put("date_time", dateTime);

                // REPLACE deletes any row with the same key before inserting, so two calls with
                // dates t1 and then t2 leave only t2. The method returns 1 unless the insert
                // reports -1.
                long affectedId = database.insertWithOnConflict("Last_Updates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (affectedId != -1)
                    updated = 1;
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else
            Logger.warn("TimeStampDAO", "Last updates is not enabled");
        return updated;
    }

    @Override
    public int insertRecord(String domain, int kco, String type, String dateTime) {
        return updateRecord(domain, kco, type, "", dateTime);
    }

    @Override
    public int deleteRecord(String type) {
        int rows = 0;
        // Removes rows of this type across all domains, kco values and ids.
        if (enabled)
            rows = database.delete("Last_Updates", "type=?", new String[]{type});
        else
            Logger.warn("TimeStampDAO", "Last updates is not enabled");
        return rows;
    }

    @Override
    public int deleteByType(int type) {
        // deleteByType(7) deletes the rows whose type text is "7".
        return deleteRecord(Integer.toString(type));
    }

    @Override
    public String readValue(String domain, int kco, String forType, String id) {
        String lastUpdated = "";
        if (enabled) {
            if (id == null) id = "";
            // kco is bound as text, such as "5"; the column's INTEGER affinity converts it for the
            // comparison, so it still matches a stored 5.
            Cursor cursor = database.rawQuery(
                "SELECT date_time FROM Last_Updates WHERE domain=? AND kco=? AND type=? AND id=? LIMIT 1",
                new String[]{domain, Integer.toString(kco), forType, id}
            );
            if (cursor != null) {
                try {
                    // When no row matches, the result stays the empty string, the same value a
                    // disabled table returns, so callers cannot tell the two cases apart.
                    if (cursor.moveToNext())
                        lastUpdated = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } else
            Logger.warn("TimeStampDAO", "Last updates is not enabled");
        return lastUpdated;
    }

    @Override
    public String queryValue(String domain, int kco, String type) {
        return readValue(domain, kco, type, "");
    }

    @Override
    public int deleteRows(int what) {
        int rowsDeleted = 0;
        switch (what) {
            case 3:
                // Code 3 clears the whole table; any other code deletes nothing.
                if (enabled)
                    rowsDeleted = database.delete("Last_Updates", "1", null);
                else
                    Logger.warn("TimeStampDAO", "Last updates is not enabled");
            break;
        }
        return rowsDeleted;
    }

}
