/*
 * Keeps buffered submit requests in one SQLite table, one row per transaction id, behind a
 * synchronized singleton. The constructor opens the writable database at once, which makes
 * SQLiteOpenHelper run onCreate, onUpgrade or onDowngrade against the stored schema version.
 * deleteRequest and describePendingRequests then share that one connection. All three schema
 * callbacks end with the same CREATE TABLE IF NOT EXISTS statement, so the column list stays
 * consistent only if every copy is edited together.
 */
package app.m1x.submit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite buffer storage.
 *
 */
public class BufferDatabase extends SQLiteOpenHelper {
	// region Constants

	private static final int MAXVERSION = 12;

	//endregion

	// region Instances Members

	public static BufferDatabase instance;

	/**
	 * Opened once in the constructor and reused by every query; close() releases it.
	 */
	public SQLiteDatabase database;

	public Context context;

	public boolean ready;

	//endregion

	//region Public Methods

	/**
	 * Gets the instance of the buffer storage.
	 * @param context App context
	 * @return the singleton instance
	 */
	public static synchronized BufferDatabase getInstance(Context context) {
		// Storing the application context keeps the singleton from holding on to an activity or
		// other short-lived context.
		if (instance == null) {
			instance = new BufferDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Deletes the buffered request with the given transaction id.
	 */
	public void deleteRequest(String transactionId) {
		// Deleting an id that does not exist removes zero rows and still commits. If delete
		// throws, setTransactionSuccessful is skipped, so the finally block rolls the transaction
		// back.
		this.database.beginTransaction();
		try {
			this.database.delete("Submit_Requests", "transaction_id=?", new String[]{transactionId});
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public void close() {
		if (this.database != null) {
			this.database.close();
		}

		super.close();
	}

	/**
	 * Gets a description of the pending requests.
	 *
	 * @return string representation of the pending requests.
	 */
	public String describePendingRequests() {
		StringBuilder sb = new StringBuilder();
		// Returns one row per app_name, operation and tag combination. For example, three rows
		// tagged t1 for app a and operation op give the line "t1:a:op - 3".
		Cursor cursor = this.database.rawQuery("SELECT app_name, operation, tag, COUNT(*) FROM Submit_Requests GROUP BY app_name, operation, tag",
				new String[]{});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String appName = cursor.getString(0);
				String operation = cursor.getString(1);
				String tag = cursor.getString(2);
				long count = cursor.getLong(3);

				// Untagged groups have no prefix and print as "a:op - 3". An empty table gives an
				// empty string, because the fallback text is used only for a null cursor.
				if (tag != null) {
					sb.append(tag).append(':');
				}

				sb.append(appName).append(':').append(operation).append(" - ").append(count).append('\n');
			}
		} else {
			sb.append("No buffered requests").append('\n');
		}

		if (cursor != null) {
			cursor.close();
		}

		return sb.toString();
	}

	//endregion

	// region Finalization

	@Override
	public void finalize() throws Throwable {
		super.finalize();

		this.close();
	}

	//endregion

	// region Constructors

	public BufferDatabase(Context context) {
		super(context, "M1xLBuffer", null, MAXVERSION);

		synchronized(this) {
			// Opening here rather than lazily runs any schema creation or migration during
			// construction, so a failing migration throws out of getInstance.
			this.database = this.getWritableDatabase();
		}

		this.context = context;
		this.ready = true;
	}

	//endregion

	// region Overrides

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS Submit_Requests(");
		sb.append("transaction_id TEXT PRIMARY KEY,");
		sb.append("app_name TEXT NULL,");
		sb.append("session_id TEXT NULL,");
		sb.append("operation TEXT NULL,");
		sb.append("serialized_header TEXT NULL,");
		sb.append("serialized_body TEXT NULL,");
		sb.append("file_type INTEGER DEFAULT -1,");
		sb.append("file_path TEXT NULL,");
		sb.append("delete_file_after_send INTEGER DEFAULT 0,");
		sb.append("request_type INTEGER DEFAULT 1,");
		sb.append("pass_through INTEGER DEFAULT 0,");
		sb.append("asynchronous INTEGER DEFAULT 0,");
		sb.append("tag TEXT NULL,");
		sb.append("date_time_request TEXT NULL");
		sb.append(");");
		db.execSQL(sb.toString());
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any downgrade discards every buffered row and rebuilds the table from scratch.
		db.execSQL("DROP TABLE IF EXISTS Submit_Requests");
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS Submit_Requests(");
		sb.append("transaction_id TEXT PRIMARY KEY,");
		sb.append("app_name TEXT NULL,");
		sb.append("session_id TEXT NULL,");
		sb.append("operation TEXT NULL,");
		sb.append("serialized_header TEXT NULL,");
		sb.append("serialized_body TEXT NULL,");
		sb.append("file_type INTEGER DEFAULT -1,");
		sb.append("file_path TEXT NULL,");
		sb.append("delete_file_after_send INTEGER DEFAULT 0,");
		sb.append("request_type INTEGER DEFAULT 1,");
		sb.append("pass_through INTEGER DEFAULT 0,");
		sb.append("asynchronous INTEGER DEFAULT 0,");
		sb.append("tag TEXT NULL,");
		sb.append("date_time_request TEXT NULL");
		sb.append(");");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean deleteDB = false;
		// Each step runs only when the old version is older than the one that introduced it. For
		// example, upgrading from 9 to 12 runs the version 10 updates and adds
		// delete_file_after_send and tag. If the target version is 6 or lower, the table is
		// dropped instead.
		if (newVersion > 6) {
			if (oldVersion < 7) {
				db.execSQL("ALTER TABLE Submit_Requests ADD pass_through INTEGER DEFAULT 0");
			}
			if (oldVersion < 8) {
				db.execSQL("ALTER TABLE Submit_Requests ADD asynchronous INTEGER DEFAULT 0");
			}
			if (oldVersion < 9) {
				db.execSQL("ALTER TABLE Submit_Requests ADD session_id TEXT NULL");
			}
			if (oldVersion < 10) {
				// change version1 requests to version2
				db.execSQL("UPDATE Submit_Requests SET request_type=1 WHERE request_type=0");
				db.execSQL("UPDATE Submit_Requests SET request_type=2 WHERE request_type=1");
			}
			if (oldVersion < 11) {
				db.execSQL("ALTER TABLE Submit_Requests ADD delete_file_after_send INTEGER DEFAULT 0");
			}
			if (oldVersion < 12) {
				db.execSQL("ALTER TABLE Submit_Requests ADD tag TEXT NULL");
			}
		} else {
			deleteDB = true;
		}

		if (deleteDB) {
			db.execSQL("DROP TABLE IF EXISTS Submit_Requests");
		}

		// After an in-place migration the table already exists and this statement does nothing.
		// After a drop it recreates the full schema.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS Submit_Requests(");
		sb.append("transaction_id TEXT PRIMARY KEY,");
		sb.append("app_name TEXT NULL,");
		sb.append("session_id TEXT NULL,");
		sb.append("operation TEXT NULL,");
		sb.append("serialized_header TEXT NULL,");
		sb.append("serialized_body TEXT NULL,");
		sb.append("file_type INTEGER DEFAULT -1,");
		sb.append("file_path TEXT NULL,");
		sb.append("delete_file_after_send INTEGER DEFAULT 0,");
		sb.append("request_type INTEGER DEFAULT 1,");
		sb.append("pass_through INTEGER DEFAULT 0,");
		sb.append("asynchronous INTEGER DEFAULT 0,");
		sb.append("tag TEXT NULL,");
		sb.append("date_time_request TEXT NULL");
		sb.append(");");
		db.execSQL(sb.toString());
	}

	//endregion
}
