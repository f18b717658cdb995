package app.comm.session;

import android.database.sqlite.SQLiteDatabase;

/**
 * The shown implementations store the db given to createTable or dropTable as the handle their
 * other methods use, so one of those calls must run first.
 */
public interface TableSchema {

    /**
     * Check whether a table is enabled
     * @return true if the table is enabled
     */
    boolean isEnabled();

    /**
     * Remove records from database
     * @param accountId selects whether records are removed
     * @return the number of rows that have removed.
     */
    int deleteRows(int accountId);

    /**
     * Create a database table for storing data
     * @param db for the database in which the table will be created.
     */
    void createTable(SQLiteDatabase db);

    /**
     * Upgrade the table.
     * @param db the database instance in which a table will build/rebuild.
     */
   void upgradeTable(SQLiteDatabase db);

    /**
     * Drop table from database schema
     * @param db the database instance from which the database table will be dropped.
     */
    void dropTable(SQLiteDatabase db);
}
