/*
 * Stores three text values per entity key in a SQLite table and maps each row to an
 * AnalyticsEvent. createTable and dropTable assign the database field that the query, save and
 * delete methods use. Each of those methods checks enabled first. When it is off, they log and
 * return a neutral result: null, false or 0. Keys match case-insensitively because of COLLATE
 * NOCASE on the primary key.
 */
package app.comm.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.Logger;
import app.model.AnalyticsEvent;
import app.settings.api.EntityAssocStore;

public class EntityAssocDelegate extends BaseDao implements EntityAssocStore, TableSchema
{
    private final static String TAG = "EntityAssocDelegate";
    private final static String TABLE_ENTITY_ASSOCIATION = "Entity_Associated_Data";

    private final static String WHERE_CLAUSE__ENTITY_ASSOC_KEY = "entity_key=?";

    /**
     * Because entity_key is a NOCASE primary key, "ABC" and "abc" address the same row. value1 is
     * required, while value2 and value3 may be null.
     */
    private final static String FRAGMENT__CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS Entity_Associated_Data (entity_key TEXT COLLATE NOCASE PRIMARY KEY,"
            + "value1 TEXT NOT NULL,value2 TEXT NULL,value3 TEXT NULL);";

    public EntityAssocDelegate() {
        super(EntityAssocStore.class, true);
    }

    @Override
    public int deleteRows(int accountId) {
        int status = 0;

        // Rows are cleared only when the table is enabled and accountId is 3. Any other id returns
        // 0.
        if (enabled) {
            if (accountId == 3) {
                if (enabled) {
                    // The where clause "1" matches every row, so the whole table is emptied and
                    // the deleted count is returned.
                    status = database.delete(TABLE_ENTITY_ASSOCIATION, "1", null);
                }
                else {
                    Logger.log(TAG, "Entity map data is not enabled");
                }
            }
        }

        return status;
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        this.database = db;
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTITY_ASSOCIATION);
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        this.database = db;
        db.execSQL(FRAGMENT__CREATE_TABLE);
    }

    @Override
    public AnalyticsEvent getAssociation(String entityKey)
    {
        AnalyticsEvent event = null;

        if (enabled) {
            Cursor cursor = null;
            try {
                // The key is the primary key, so at most one row matches. Columns are read by
                // position in SampleValues.values order.
                cursor = database.query(TABLE_ENTITY_ASSOCIATION,
                        SampleValues.values,
                        WHERE_CLAUSE__ENTITY_ASSOC_KEY,
                        new String[]{entityKey}, null, null, null);

                // On a fresh cursor, moveToNext lands on the first row. It returns false when no
                // key matched, which leaves event null.
                if (cursor != null && cursor.moveToNext()) {
                    event = new AnalyticsEvent(cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2));
                }
            }
            finally {
                // Closing in finally releases the cursor even if the query or a column read
                // throws.
                closeCursor(cursor);
            }
        }
        else {
            Logger.log(TAG, "Entity map data is not enabled");
        }
        return event;
    }

    @Override
    public boolean saveAssociation(String entityKey, AnalyticsEvent event) {
        boolean saved = false;

        if (enabled) {
            ContentValues values = new ContentValues();
            values.put("entity_key", entityKey);
            values.put("value1", event.value1);
            values.put("value2", event.value2);
            values.put("value3", event.value3);

            // With CONFLICT_REPLACE, saving a key that already exists overwrites its row instead
            // of failing. A row id of -1 marks a failed insert.
            long rowId = database.insertWithOnConflict(TABLE_ENTITY_ASSOCIATION, null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            saved = rowId != -1;
        }
        else {
            Logger.log(TAG, "Entity map data is not enabled");
        }
        return saved;
    }

    @Override
    public int deleteAssociation(String entityKey)
    {
        int deletedId = 0;

        if (enabled) {
            // Since the key is the primary key, this removes at most one row and returns 0 when
            // the key is absent.
            deletedId = database.delete(TABLE_ENTITY_ASSOCIATION,
                    WHERE_CLAUSE__ENTITY_ASSOC_KEY, new String[]{entityKey});
        }
        else {
            Logger.log(TAG, "Entity map data is not enabled");
        }

        return deletedId;
    }
}
