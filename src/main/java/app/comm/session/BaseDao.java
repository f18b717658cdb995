/*
 * Base for SQLite-backed DAOs. Each subclass keeps the SQLiteDatabase handed to its table
 * callbacks and registers itself in a service registry when enabled. Its lifecycle callbacks open,
 * mark and close a transaction on that database. All instances of one concrete class compare
 * equal, so a hash set holds at most one per class.
 */
package app.comm.session;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.settings.api.LifecycleObserver;

public abstract class BaseDao implements TableSchema, LifecycleObserver {
    public final boolean enabled;
    public final RegistryDelegate<AbstractServiceLocator> registry = new RegistryDelegate<>(AbstractServiceLocator.getInstance(), AbstractServiceLocator.creator);
    /**
     * Null until createTable, dropTable or upgradeTable stores a handle; the query methods
     * dereference it without a check.
     */
    public SQLiteDatabase database;

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static boolean hasRows(Cursor cursor) {
        return cursor != null && !cursor.isAfterLast();
    }

    /**
     * onReady and onStart need a transaction opened earlier by onStop on the same handle, else
     * SQLiteDatabase throws IllegalStateException.
     */
    @Override
    public void onReady() {
        database.setTransactionSuccessful();
    }

    @Override
    public void onStart() {
        database.endTransaction();
    }

    @Override
    public void onStop() {
        database.beginTransaction();
    }

    /**
     * The registry field is already initialised when this body runs, so bind can use it; the class
     * check throws RuntimeException if this instance is not a klass.
     */
    public BaseDao(Class<?> klass, boolean enabled) {
        this.enabled = enabled;
        if (!klass.isAssignableFrom(getClass())) {
            throw new RuntimeException("Invalid given class");
        }

        if (this.enabled) {
            registry.bind(klass, this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public void upgradeTable(SQLiteDatabase db) {
        database = db;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }
}
