/*
 * Creates, upgrades in place and drops the Filter table. The table holds search text, group-by,
 * sort-by and condition settings plus two integer flags, and is cleared only for account id 3.
 */
package app.comm.session;

import android.database.sqlite.SQLiteDatabase;

import app.settings.api.FilterStore;
import app.forms.util.MobileFormsUtils;

/**
 * The table used for the application to store filter and sort settings.
 */
public class FilterDelegate extends BaseDao implements FilterStore, TableSchema{

	private static final String TABLE_FILTER = "Filter";
	private final static String FRAGMENT__CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS Filter ( filter_id INTEGER PRIMARY KEY,"
			+ "search_text TEXT NOT NULL DEFAULT '' COLLATE NOCASE,"
			+ "group_by TEXT NOT NULL DEFAULT '' COLLATE NOCASE,"
			+ "sort_by TEXT NOT NULL DEFAULT '' COLLATE NOCASE,"
			+ "condition TEXT NOT NULL DEFAULT '' COLLATE NOCASE,"
			+ "boolean_filter INTEGER DEFAULT 0, another_boolean_filter INTEGER DEFAULT 0);";

	public FilterDelegate() {
		super(FilterStore.class, true);
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		// The database is stored here so deleteRows can use it later.
		this.database = db;

		// IF NOT EXISTS leaves an existing table unchanged, which is why the column checks follow.
		db.execSQL(FRAGMENT__CREATE_TABLE);

		// older tables may lack the boolean filter columns
		if (!MobileFormsUtils.columnExists(db, TABLE_FILTER, "boolean_filter"))
			db.execSQL("ALTER TABLE " + TABLE_FILTER + " ADD COLUMN boolean_filter INTEGER DEFAULT 0");

		// Checked on its own, so a table that already has only the first flag still gets the
		// second. A repeat call adds nothing.
		if (!MobileFormsUtils.columnExists(db, TABLE_FILTER, "another_boolean_filter"))
			db.execSQL("ALTER TABLE " + TABLE_FILTER + " ADD COLUMN another_boolean_filter INTEGER DEFAULT 0");
	}

	@Override
	public int deleteRows(int accountId) {
		// The where clause "1" matches every row. Other ids delete nothing and return 0.
		if (accountId == 3) {
			return database.delete(TABLE_FILTER, "1", null);
		}
		return 0;
	}

	@Override
	public void dropTable(SQLiteDatabase db) {
		this.database = db;
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILTER);
	}
}
