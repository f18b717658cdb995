/*
 * Stores action types and activities in two SQLite tables, scoped by domain and kco. The
 * action-type sync token is kept in LocalStore under the table name. saveActivity updates a row by
 * local id, else by server ref, else inserts, all in one transaction. deleteRows clears both
 * tables and their LocalStore records for storage types 2 and 3.
 */
package raldatra.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.ArrayMap;

import app.comm.session.BaseDao;
import app.settings.api.LocalStore;
import app.tasks.model.Task;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcommons.raldatra.model.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RaldaTraDao extends BaseDao implements RaldaTraStore {

    public RaldaTraDao() {
        super(RaldaTraStore.class, true);
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // NOCASE on the key columns makes codes differing only in letter case collide on the
        // primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS RaldaTra_ActionTypes(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,code TEXT NOT NULL COLLATE NOCASE,description TEXT NOT NULL COLLATE NOCASE,dormant INTEGER NOT NULL DEFAULT 0,PRIMARY KEY (domain, kco, code));");
        // The UNIQUE on domain, kco and ref means a CONFLICT_REPLACE write that repeats an
        // existing ref deletes the other row holding it.
        db.execSQL("CREATE TABLE IF NOT EXISTS RaldaTra_Activity(id INTEGER PRIMARY KEY AUTOINCREMENT,domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,type TEXT NOT NULL COLLATE NOCASE,ref INTEGER,dateTime INTEGER NOT NULL,key1 TEXT NOT NULL COLLATE NOCASE,key2 TEXT NOT NULL COLLATE NOCASE,key3 TEXT NOT NULL COLLATE NOCASE,userId TEXT NOT NULL COLLATE NOCASE,userName TEXT NOT NULL COLLATE NOCASE,subject TEXT NOT NULL COLLATE NOCASE,description TEXT NOT NULL COLLATE NOCASE,actionType TEXT NOT NULL COLLATE NOCASE,todo INTEGER NOT NULL DEFAULT 0,dueDateTime INTEGER,status INTEGER NOT NULL DEFAULT -1,priority TEXT NOT NULL COLLATE NOCASE,progressNotes TEXT NOT NULL COLLATE NOCASE,isInserting INTEGER NOT NULL DEFAULT 0,updated INTEGER NOT NULL DEFAULT 0,UNIQUE (domain, kco, ref));");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS RaldaTra_ActionTypes");
        db.execSQL("DROP TABLE IF EXISTS RaldaTra_Activity");
    }

    @Override
    public String getSyncToken(String domain, int kco) {
        // Reads the value saveActionTypesSyncToken writes under the same key.
        return registry.resolve(LocalStore.class).queryValue(domain, kco, "RaldaTra_ActionTypes");
    }

    @Override
    public void insertActionType(String domain, int companyId, ActionType actionType) {
        ContentValues values = new ContentValues();
        values.put("code", actionType.code);
        values.put("description", actionType.description);
        values.put("dormant", actionType.dormant ? 1 : 0);
        values.put("domain", domain);
        values.put("kco", companyId);

        // CONFLICT_REPLACE turns this into an upsert on domain, kco and code.
        database.insertWithOnConflict("RaldaTra_ActionTypes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void deleteActionType(String domain, int companyId, String code) {
        String whereClause = "domain=? AND kco=? AND code=?";

        String[] whereArgs = {domain, String.valueOf(companyId), code};

        database.delete("RaldaTra_ActionTypes", whereClause, whereArgs);
    }

    @Override
    public void saveActionTypesSyncToken(String domain, int companyId, String code) {
        LocalStore localStore = registry.resolve(LocalStore.class);
        localStore.insertRecord(domain, companyId, "RaldaTra_ActionTypes", code);
    }

    @Override
    public Map<String, ActionType> loadActionTypes() {
        ArrayMap<String, ActionType> data = new ArrayMap<>();

        // Dormant types are left out and no domain filter is applied, so if two domains share a
        // code the row read last wins in the map.
        String whereClause = "dormant=0";

        Cursor cursor = database.query("RaldaTra_ActionTypes",
                null, whereClause, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                ActionType item = new ActionType(cursor);
                data.put(item.code, item);
            }
        } finally {
            closeCursor(cursor);
        }

        return data;
    }

    @Override
    public long saveActivity(String domain, Task task) {
        if (task == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }

        ContentValues values = new ContentValues();
        values.put("kco", task.kindCode);
        values.put("ref", task.ref);
        values.put("type", task.type);
        values.put("key1", task.keyPart1);
        values.put("key2", task.keyPart2);
        values.put("key3", task.keyPart3);
        values.put("dateTime", task.dateTime);
        values.put("userId", task.userId);
        values.put("userName", task.userName);
        values.put("subject", task.subject);
        values.put("description", task.description);
        values.put("actionType", task.actionType);
        values.put("dueDateTime", task.dueDateTime);
        values.put("status", task.status);
        values.put("priority", task.priority);
        values.put("progressNotes", task.progressNotes);
        values.put("todo", task.todo ? 1 : 0);
        values.put("isInserting", task.isInserting ? 1 : 0);
        values.put("updated", task.updated ? 1 : 0);
        values.put("domain", domain);

        // Stays -1 only if the final insert fails, since every path without an update reaches it.
        long activityId = -1;
        boolean updated = false;

        try {
            database.beginTransaction();

            // An id of -1 marks a task never stored locally.
            if (task.id != -1) { // update by local id
                String whereClause = "id=?";
                String[] whereArgs = {String.valueOf(task.id)};

                // If no row has this id, for example id 7 was deleted meanwhile, the task falls
                // through to an insert and gets a new autoincrement id, because values carries no
                // id.
                updated = database.updateWithOnConflict("RaldaTra_Activity", values, whereClause, whereArgs,
                        SQLiteDatabase.CONFLICT_REPLACE) > 0;

                if (updated) {
                    activityId = task.id;
                }
            } else if (task.hasRef()) {
                String whereClause = "domain=? AND kco=? AND ref=?";
                String[] whereArgs = {
                        domain,
                        String.valueOf(task.kindCode),
                        String.valueOf(task.ref)
                };

                updated = database.updateWithOnConflict("RaldaTra_Activity", values, whereClause, whereArgs,
                        SQLiteDatabase.CONFLICT_REPLACE) > 0;

                if (updated) {
                    String query = "SELECT id FROM RaldaTra_Activity WHERE domain=? AND kco=? AND ref=?";
                    String[] selectionArgs = {
                            domain,
                            String.valueOf(task.kindCode),
                            String.valueOf(task.ref)
                    };

                    // updateWithOnConflict returns only a row count, so the id is queried back
                    // inside the same transaction.
                    activityId = DatabaseUtils.longForQuery(database, query, selectionArgs);
                }
            }

            if (!updated) {
                activityId = database.insertWithOnConflict("RaldaTra_Activity", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return activityId;
    }

    @Override
    public void deleteActivityByRef(String domain, int companyId, long dseRef) {
        String whereClause = "domain=? AND kco=? AND ref=?";
        String[] whereArgs = {domain, String.valueOf(companyId), String.valueOf(dseRef)};
        database.delete("RaldaTra_Activity", whereClause, whereArgs);
    }

    @Override
    public Cursor queryActivities(String domain, int companyId, String keyName, String[] keyValues) {
        String whereClause;

        StringBuilder buffer = new StringBuilder();
        List<String> whereArgs = new ArrayList<String>();

        buffer.append("domain=? AND kco=? AND type=?");

        String[] args = {domain, String.valueOf(companyId), keyName};
        // String.valueOf binds a null element as the text "null".
        for (String item : args) {
            whereArgs.add(String.valueOf(item));
        }

        if (keyValues != null && keyValues.length > 0) {
            buffer.append(" AND ");

            buffer.append(MobileFormsUtils.joinNonEmptyValues(" AND ",
                    MobileFormsUtils.formatRange("key%d=?", 1, keyValues.length)));

            for (String keyValue : keyValues) {
                whereArgs.add(String.valueOf(keyValue));
            }
        }

        whereClause = buffer.toString();

        int argCount = whereArgs.size();
        String[] argList = new String[argCount];
        whereArgs.toArray(argList);

        Cursor cursor = database.query("RaldaTra_Activity", null, whereClause, argList,
                null, null, null);

        return cursor;
    }

    @Override
    public Task findActivity(long localId) {
        Cursor cursor = null;

        try {
            String whereClause = "id=?";
            String[] whereArgs = {String.valueOf(localId)};

            cursor = database.query("RaldaTra_Activity", null, whereClause, whereArgs, null, null, null);

            // An id with no row gives null rather than an exception.
            if (!cursor.moveToFirst()) {
                return null;
            }

            Task task = new Task(cursor);
            return task;

        } finally {
            closeCursor(cursor);
        }
    }

    @Override
    public int deleteRows(int storageType) {
        int totalDeleted = 0;
        // Only storage types 2 and 3 clear anything; any other value returns 0.
        boolean internal = storageType == 2;
        boolean sdCard = storageType == 3;
        if (internal || sdCard) {
            // A where clause of "1" deletes every row while still returning the number deleted,
            // and the sum adds the LocalStore record counts.
            totalDeleted += database.delete("RaldaTra_ActionTypes", "1", null);
            totalDeleted += database.delete("RaldaTra_Activity", "1", null);

            LocalStore localStore = registry.resolve(LocalStore.class);
            totalDeleted += localStore.deleteRecord("RaldaTra_ActionTypes");
            totalDeleted += localStore.deleteRecord("RaldaTra_Activity");

            return totalDeleted;
        }
        return totalDeleted;
    }
}
