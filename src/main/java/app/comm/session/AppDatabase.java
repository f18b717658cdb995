/*
 * Local SQLite store that owns one table object per feature table, plus any tables that
 * application modules contribute, and serves them through the store interfaces it implements. The
 * constructor builds the table list, opens the writable database and hands it to each enabled
 * table object; close hands them null instead. Most public methods call ensureInitialized and then
 * delegate to one table object. The terminology and filter methods run their SQL directly on that
 * table object's database. Creating, dropping and downgrading tables all walk the same list in
 * build order and skip disabled tables.
 */
package app.comm.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.base.ui.AppConfig;
import app.logging.Logger;
import app.model.AnalyticsEvent;
import app.model.ConfigDefinition;
import app.model.ConfigValue;
import app.model.SearchCriteria;
import app.model.StringPair;
import c.k.c.modules.MCommonsModule;
import app.settings.api.CacheMarker;
import app.settings.api.ConfigRepository;
import app.settings.api.EntityAssocStore;
import app.settings.api.ExceptionPayload;
import app.settings.api.FilterStore;
import app.settings.api.LocalStore;
import app.settings.api.PhotoStore;
import app.settings.api.LifecycleObserver;
import app.settings.api.SyncMarker;
import androidx.collection.ArrayMap;
import com.belroren.mcommons.model.Photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
  Offline repository supporting filtered list and other offline data.
*/
public abstract class AppDatabase extends SQLiteOpenHelper 
	implements EntityAssocStore, FilterStore, ExceptionPayload, ConfigRepository,
        PhotoStore, SyncMarker, CacheMarker, LocalStore, LifecycleObserver {

    /**
     * Writable connection opened in the constructor and closed first in close().
     */
    public SQLiteDatabase database;
    /**
     * Set once initDaos has filled daos; ensureInitialized reads it under the daos lock, which
     * keeps the list from being built twice.
     */
    public boolean initialized = false;
    /**
     * Every table object in build order, built-in tables first and then module tables; create,
     * drop, upgrade and close all iterate this list.
     */
    public final ArrayList<TableSchema> daos = new java.util.ArrayList();
    public Context appContext;
    
    public FilterDelegate filterDao;
    public ConfigStore resultDao;
    public TerminologyDao terminologyDao;
    public EntityAssocDelegate searchDao;
    public PhotoDao photoDao;
    public TimeStampDao timeStampDao;
    public SignatureDao signatureDao;
    public LocationUpdateDao miscDao;

    // Constructors ----------------------------------------------------------

    public AppDatabase(Context context, String path, int version) {
        // The null cursor factory makes the helper use the default cursor.
        super(context, path, null, version);
        
        AbstractServiceLocator.getInstance();
        // appContext must be set before initDaos, because initDaos casts it to AppConfig to
        // collect module tables.
        this.appContext = context.getApplicationContext();
        initDaos();
        // getWritableDatabase can call onDowngrade, which walks daos, so the list is already built
        // at this point; the open database is then passed to each enabled table through
        // upgradeTable.
        synchronized (this) {
            database = getWritableDatabase();
            ensureInitialized();
            for (TableSchema dao : daos) {
                if (dao.isEnabled())
                    dao.upgradeTable(database);
            }
        }
    }

    // Table 'Last_Updates' --------------------------------------------------

    public String getLastUpdateWithId(String domain, int kco, int type, String id) {
        ensureInitialized();
        // The int type is stored as its decimal text, so type 7 reads the row whose type column is
        // "7".
        return timeStampDao.readValue(domain, kco, Integer.toString(type), id);
    }

    @Override
    public int deleteRecord(String type) {
        ensureInitialized();
        return timeStampDao.deleteRecord(type);
    }
    
    @Override
    public int updateRecord(String domain, int kco, String type, String id, String createdAt) {
        ensureInitialized();
        return timeStampDao.updateRecord(domain, kco, type, id, createdAt);
    }

    /**
      @return 1 if the row was written, 0 otherwise
    */
    @Override
    public int insertRecord(String domain, int kco, String type, String createdAt) {
        // Goes through TimeStampDao.insertRecord, which stores the row under an empty id.
        ensureInitialized();
        return timeStampDao.insertRecord(domain, kco, type, createdAt);
    }

    public int saveLastUpdateInt(String domain, int kco, int type, String id, String date) {
        ensureInitialized();
        return timeStampDao.updateRecord(domain, kco, Integer.toString(type), id, date);
    }

    @Override
    public String readValue(String domain, int kco, String type, String id) {
        ensureInitialized();
        return timeStampDao.readValue(domain, kco, type, id);
    }

    @Override
    public String queryValue(String domain, int kco, String type) {
        ensureInitialized();
        // The empty id matches the rows that insertRecord writes, so the two methods address the
        // same stamp.
        return timeStampDao.readValue(domain, kco, type, "");
    }

    @Override
    public int deleteByType(int type) {
        ensureInitialized();
        return timeStampDao.deleteByType(type);
    }

    // Table 'Terminology' ---------------------------------------------------

    public Map<String, String> getTerminology(String domain) {
        ensureInitialized();
        BaseDao dao = terminologyDao;
        ArrayMap<String, String> terminology = new ArrayMap<>();
        // A disabled table yields an empty map after a warning, never null.
        if (dao.enabled) {
            Cursor cursor = null;
            try {
                // The domain column is declared COLLATE NOCASE, so the argument "Sales" also
                // matches rows stored as "sales".
                cursor = dao.database.query("Terminology", TerminologyColumns.columns, "domain=?",
                        new String[]{domain}, null, null, null);
                if (cursor != null) {
                    // Pre-sizing to the row count keeps the map from growing row by row.
                    terminology.ensureCapacity(cursor.getCount());
                    int codeIndex = cursor.getColumnIndex("code");
                    int textIndex = cursor.getColumnIndex("text");
                    // The (domain, code) primary key allows each code only once per domain, so no
                    // put overwrites an earlier row.
                    while (cursor.moveToNext())
                        terminology.put(cursor.getString(codeIndex), cursor.getString(textIndex));
                }
            } finally {
                BaseDao.closeCursor(cursor);
            }
        } else
            Logger.warn("TerminologyDAO", "Terminology is not enabled");
        return terminology;
    }

    /**
      @return the number of successfully inserted records
    */
    public long saveTerminology(String domain, List<StringPair> domainEntities) {
        ensureInitialized();
        BaseDao dao = terminologyDao;
        int inserted = 0;
        if (dao.enabled) {
            // All rows go in one transaction; an exception from any insert skips
            // setTransactionSuccessful, and every row of this call is rolled back.
            dao.database.beginTransaction();
            try {
                for (StringPair entity : domainEntities) {
                    ContentValues values = new ContentValues();
                    values.put("code", entity.first);
                    values.put("text", entity.second);
                    values.put("domain", domain);
                    // REPLACE overwrites an existing row with the same domain and code and still
                    // counts it; only a -1 result goes uncounted. For example, three pairs where
                    // one code already exists return 3.
                    if (dao.database.insertWithOnConflict("Terminology", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                        inserted++;
                }
                dao.database.setTransactionSuccessful();
            } finally {
                dao.database.endTransaction();
            }
        } else
            Logger.warn("TerminologyDAO", "Terminology is not enabled");
        // An empty list commits an empty transaction and returns 0.
        return inserted;
    }

    // Table Filter ----------------------------------------------------------

    public SearchCriteria getFilter(long filterId) {
        ensureInitialized();
        // Reads the row for filterId; when no row matches, the method returns null.
        Cursor cursor = filterDao.database.query("Filter", FilterColumns.filterColumns, "filter_id = ?",
                new String[]{String.valueOf(filterId)}, null, null, null);
        SearchCriteria filter = null;
        try {
            if (cursor != null && cursor.moveToFirst())
                filter = new SearchCriteria(cursor);
        } finally {
            BaseDao.closeCursor(cursor);
        }
        return filter;
    }

    public long saveFilter(long filterId, SearchCriteria filter) {
        ensureInitialized();
        BaseDao dao = filterDao;
        ContentValues values = new ContentValues();
        values.put("search_text", filter.searchText);
        values.put("group_by", filter.groupBy.serialize());
        // Conditions and sort keys are flattened to comma-joined text, so sortBy [name, date]
        // becomes "name,date"; conditions keep the map's value order.
        values.put("condition", TextUtils.join(",", filter.conditions.values()));
        // Booleans are stored as 1 or 0.
        values.put("boolean_filter", filter.booleanFilter ? 1 : 0);
        values.put("another_boolean_filter", filter.anotherBooleanFilter ? 1 : 0);
        values.put("sort_by", TextUtils.join(",", filter.sortBy));
        values.put("filter_id", filterId);
        // REPLACE removes any row that conflicts with the new one; the result is the new row id,
        // or -1.
        return dao.database.insertWithOnConflict("Filter", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Table Result ----------------------------------------------------------

    @Override
    public Map<String, Config> loadConfigs(String domain, String idColumn, int kco) {
        ensureInitialized();
        return resultDao.loadConfigs(domain, idColumn, kco);
    }

    @Override
    public int storeRecords(List<ConfigDefinition> configs, List<ConfigValue> results, String domain, int kco) {
        ensureInitialized();
        return resultDao.storeRecords(configs, results, domain, kco);
    }

    // Table Search ----------------------------------------------------------

    @Override
    public boolean saveAssociation(final String domK, final AnalyticsEvent attributes) {
        ensureInitialized();
        return searchDao.saveAssociation(domK, attributes);
    }

    @Override
    public int deleteAssociation(String domKey) {
        ensureInitialized();
        return searchDao.deleteAssociation(domKey);
    }

    @Override
    public AnalyticsEvent getAssociation(String domKey) {
        ensureInitialized();
        return searchDao.getAssociation(domKey);
    }

    // Table Photo -----------------------------------------------------------

    @Override
    public long insertPhoto(int photoType, Photo photo) {
        ensureInitialized();
        return photoDao.insertPhoto(photoType, photo);
    }

    @Override
    public List<Photo> loadPhotos(int kco, String parentId, int type) {
        ensureInitialized();
        return photoDao.loadPhotos(kco, parentId, type);
    }

    @Override
    public int removePhotos(int kco, String parentId, int type) {
        return photoDao.removePhotos(kco, parentId, type);
    }

    @Override
    public long countPhotos(int kco, String parentId, int type) {
        ensureInitialized();
        return photoDao.countPhotos(kco, parentId, type);
    }

    @Override
    public Cursor queryPhotos(int kco, String parentId, int type) {
        ensureInitialized();
        return photoDao.queryPhotos(kco, parentId, type);
    }

    @Override
    public int deletePhoto(long id) {
        return photoDao.deletePhoto(id);
    }

    @Override
    public Cursor rawQuery2(String table, String[] columns, String selection) {
        ensureInitialized();
        return photoDao.rawQuery2(table, columns, selection);
    }

    // Utility methods -------------------------------------------------------

    public void closeCursor(Cursor cursor) {
        // Tolerates null and already-closed cursors.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    public final void initDaos() {
        // Holds the list lock so a concurrent ensureInitialized cannot see the list half built.
        synchronized (daos) {
            ArrayList<TableSchema> dao = new java.util.ArrayList();
            this.filterDao = new FilterDelegate();
            this.resultDao = new ConfigDao(-1);
            this.terminologyDao = new TerminologyDao(-2);
            this.searchDao = new EntityAssocDelegate();
            this.photoDao = new PhotoDao();
            this.signatureDao = new SignatureDao();
            this.miscDao = new LocationUpdateDao();
            this.timeStampDao = new TimeStampDao();
            // This order is the order in which tables are created, dropped and upgraded.
            dao.addAll(Arrays.asList(
                timeStampDao, 
                resultDao,
                terminologyDao,
                searchDao,
                photoDao, 
                signatureDao,
                miscDao,
                filterDao
            ));

            // The application context must be an AppConfig, or this cast throws
            // ClassCastException; each module's task list is appended after the built-in tables.
            List<MCommonsModule> modules = ((AppConfig)appContext).getModules();
            List<TableSchema> moduleDaos = new java.util.ArrayList();
            for (MCommonsModule module: modules)
                moduleDaos.addAll(module.getTaskList());
            dao.addAll(moduleDaos);
            
            dao.addAll(Collections.<TableSchema> emptyList());

            // daos is never cleared here, so the flag set next is what keeps the list from being
            // filled a second time.
            daos.addAll(dao);
            initialized = true;
        }
    }

    /**
     * Builds the table list on first use only; the check runs under the same lock that initDaos
     * takes, so two threads cannot both build it.
     */
    public void ensureInitialized() {
        synchronized (daos) {
            if (!initialized)
                initDaos();
        }
    }

    public void createAllTables(SQLiteDatabase db) {
        ensureInitialized();
        for (TableSchema dao : daos) {
            if (dao.isEnabled()) {
                dao.getClass().getSimpleName();
                Logger.trace();
                dao.createTable(db);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.trace();
        // A downgrade discards all data: each enabled table is dropped and then created afresh.
        dropAllTables(db);
        createAllTables(db);
    }

    public void dropAllTables(SQLiteDatabase db) {
        ensureInitialized();
        for (TableSchema dao : daos) {
            if (dao.isEnabled()) {
                dao.getClass().getSimpleName();
                Logger.trace();
                dao.dropTable(db);
            }
        }
    }

    @Override
    public synchronized void close() {
        
        // The connection is closed first; then each enabled table object receives null in place of
        // the database, and only after that does the helper itself close.
        if (database != null && database.isOpen())
            database.close();
        ensureInitialized();
        for (TableSchema dao : daos) {
            if (dao.isEnabled())
                dao.upgradeTable(null);
        }
        super.close();
    }

}
