/*
 * Keeps photo metadata for a company and parent record in the Photo table, and inserts, queries,
 * counts and deletes those rows. Deletion goes through one helper that can also remove the image
 * files named in the path column. insertPhoto, the query, count and delete methods, and loadPhotos
 * return -1, null, 0 or an empty list when disabled, although the constructor sets enabled to
 * true.
 */
package app.comm.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import com.belroren.mcommons.model.Photo;

public class PhotoDao extends BaseDao implements PhotoStore {
    /**
     * Binds under the settings-level PhotoStore interface, not the local PhotoStore that extends
     * it.
     */
    public PhotoDao() {
        super(app.settings.api.PhotoStore.class, true);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db) {
        this.database = db;
        if (db != null) {
            // Each column is added only if absent, so rerunning the upgrade is harmless; SQLite
            // requires a non-null default when ALTER TABLE adds a NOT NULL column.
            if (!MobileFormsUtils.columnExists(db, "Photo", "switcher")) {
                db.execSQL("ALTER TABLE Photo ADD switcher INTEGER NOT NULL DEFAULT 0;");
            }

            if (!MobileFormsUtils.columnExists(db, "Photo", "text_info")) {
                db.execSQL("ALTER TABLE Photo ADD text_info TEXT NOT NULL DEFAULT '' COLLATE NOCASE;");
            }
        }
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        this.database = db;
        // Includes the two columns the upgrade adds, so a freshly created table needs no upgrade.
        database.execSQL("CREATE TABLE IF NOT EXISTS Photo ( _id INTEGER PRIMARY KEY AUTOINCREMENT, kco INTEGER NULL,parent_id TEXT NULL COLLATE NOCASE,type INTEGER NULL,path TEXT NULL,creation_date INTEGER NULL,description TEXT NULL,tag TEXT NULL,is_tag_required INTEGER NULL,dm_pagelistRowid TEXT NULL,switcher INTEGER NOT NULL DEFAULT 0,text_info TEXT NOT NULL DEFAULT '' COLLATE NOCASE);");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        this.database = db;
        db.execSQL("DROP TABLE IF EXISTS Photo");
    }

    @Override
    public long insertPhoto(int kco, Photo photo) {
        if (!enabled) {
            Logger.info("PhotoDAO", "Photos is not enabled");
            return -1;
        }

        if (photo == null) {
            throw new NullPointerException();
        }

        ContentValues cv = new ContentValues();
        // An id of -1 lets SQLite assign the next row id; any other id, with CONFLICT_REPLACE,
        // overwrites the row already holding it.
        if (photo.id != -1) {
            cv.put("_id", photo.id);
        }

        cv.put("parent_id", photo.parentId);
        cv.put("type", photo.photoType);
        cv.put("path", photo.localPath);
        cv.put("creation_date", photo.creationDate);
        cv.put("description", photo.description);
        cv.put("tag", photo.tag);
        // Booleans are stored as 1 or 0 and read back in loadPhotos as greater than zero.
        cv.put("is_tag_required", photo.tagRequired ? 1 : 0);
        cv.put("dm_pagelistRowid", photo.remoteId);
        cv.put("switcher", photo.switcherChecked ? 1 : 0);
        cv.put("text_info", photo.textInfo);
        cv.put("kco", kco);
        // The new row id, or -1 if the insert failed, is written back to photo, so a photo
        // inserted with id -1 and given row 7 now carries 7.
        photo.id = database.insertWithOnConflict("Photo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return photo.id;
    }

    @Override
    public Cursor rawQuery2(String selection, String[] selectionArgs, String orderBy) {
        if (!enabled) {
            Logger.info("PhotoDAO", "Photos is not enabled");
            return null;
        }

        Cursor c = database.query(
                "Photo", PhotoContract.photoColumns,
                selection, selectionArgs,
                null, null,
                orderBy, null);
        return c;
    }

    @Override
    public Cursor queryPhotos(int kco, String parentId, int photoType) {
        if (!enabled) {
            Logger.info("PhotoDAO", "Photos is not enabled");
            return null;
        }

        // Filters on company, parent and type, ordered by creation_date ascending, the default
        // direction.
        return rawQuery2(
                "kco = ? AND parent_id = ? AND type = ?",
                new String[]{String.valueOf(kco), parentId, String.valueOf(photoType)},
                "creation_date");
    }

    @Override
    public long countPhotos(int kco, String parentId, int photoType) {
        if (!enabled) {
            Logger.info("PhotoDAO", "Photos is not enabled");
            return 0;
        }

        return DatabaseUtils.queryNumEntries(database,
                "Photo",
                "kco = ? AND parent_id = ? AND type = ?",
                new String[]{String.valueOf(kco), parentId, String.valueOf(photoType)});
    }

    @Override
    public int deletePhoto(long id) {
        if (!enabled) {
            Logger.info("PhotoDAO", "Photos is not enabled");
            return 0;
        }

        // Passes false, so the image file at the row's path stays on disk.
        return deleteRows("_id=? ", new String[]{String.valueOf(id)}, false);
    }

    @Override
    public int removePhotos(int kco, String parentId, int photoType) {
        if (!enabled) {
            Logger.info("PhotoDAO", "Photos is not enabled");
            return 0;
        }

        return deleteRows("kco = ? AND parent_id = ? AND type = ?",
                new String[]{String.valueOf(kco), parentId, String.valueOf(photoType)},
                false);
    }

    @Override
    public int deleteRows(int which) {
        int rows = 0;
        switch (which) {
            // Only which equal to 3 clears the table; any other value returns 0 without touching
            // it.
            case 3:
                if (enabled) {
                    database.beginTransaction();

                    try {
                        rows += database.delete("Photo", "1", null);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } else {
                    Logger.info("PhotoDAO", "Photos is not enabled");
                }
        }

        return rows;
    }

    public final List<String> queryPaths(String selection, String[] args) {
        Cursor c = null;
        ArrayList<String> list = new ArrayList<>();
        try {
            // Reads no enabled flag; the cursor is closed in finally even if reading a row fails.
            c = database.query("Photo", new String[]{"path"}, selection, args, null, null, null);
            if (c != null) {
                list.ensureCapacity(c.getCount());
                while (c.moveToNext()) {
                    list.add(c.getString(0));
                }
            }
        } finally {
            closeCursor(c);
        }
        return list;
    }


    /**
     * Reads the paths before deleting, since the rows are gone afterwards; file removal runs after
     * setTransactionSuccessful, so a failure there still lets endTransaction commit the deleted
     * rows.
     */
    public final int deleteRows(String selection, String[] args, boolean removeFiles) {
        int result = 0;
        database.beginTransaction();
        List<String> files = new ArrayList<>();

        if (removeFiles) {
            files = queryPaths(selection, args);
        }

        try {
            result = database.delete("Photo", selection, args);
            database.setTransactionSuccessful();

            if (removeFiles) {
                MobileFormsUtils.deleteAll(files);
            }
        } finally {
            database.endTransaction();
        }
        return result;
    }

    @Override
    public List<Photo> loadPhotos(int kco, String parentId, int photoType) {
        if (!enabled) {
            Logger.info("PhotoDAO", "Photos is not enabled");
            // Collections.emptyList is immutable, so callers cannot add to it.
            return Collections.emptyList();
        }

        List<Photo> list = new ArrayList<>();
        Cursor c = null;

        try {
            c = queryPhotos(kco, parentId, photoType);
            // enabled is final, so queryPhotos does not take its disabled branch here; column
            // indexes are looked up once before the loop.
            int colId = c.getColumnIndex("Photo__id");
            int colParentId = c.getColumnIndex("parent_id");
            int colType = c.getColumnIndex("type");
            int colPath = c.getColumnIndex("path");
            int colCreationDate = c.getColumnIndex("creation_date");
            int colDescription = c.getColumnIndex("description");
            int colTag = c.getColumnIndex("tag");
            int colRequiredTag = c.getColumnIndex("is_tag_required");
            int colRemoteId = c.getColumnIndex("dm_pagelistRowid");
            int colSwitcher = c.getColumnIndex("switcher");
            int colTextInfo = c.getColumnIndex("text_info");

            while (c.moveToNext()) {
                Photo photo = new Photo(
                        c.getLong(colId),
                        c.getString(colParentId),
                        c.getInt(colType),
                        c.getString(colPath),
                        c.getLong(colCreationDate),
                        c.getString(colDescription),
                        c.getString(colTag),
                        c.getInt(colRequiredTag) > 0,
                        c.getString(colRemoteId),
                        c.getInt(colSwitcher) > 0,
                        c.getString(colTextInfo));
                list.add(photo);
            }
        } finally {
            closeCursor(c);
        }
        return list;
    }
}
