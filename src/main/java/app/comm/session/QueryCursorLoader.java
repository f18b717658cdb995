package app.comm.session;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class QueryCursorLoader extends ContentLoader {

    public ForceLoadContentObserver observer = new ForceLoadContentObserver();

    @Override
    public Object loadInBackground() {
        Cursor cursor = queryCursor();
        // A null cursor is returned as is, with no observer registered.
        if (cursor != null) {
            // Ensure the content window is filled
            cursor.getCount();
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }

    @Override
    public void releaseResource(Object result, boolean stale) {
        Cursor cursor = (Cursor) result;
        // Cursors are closed whether released as stale, current or unused, so a replaced
        // cursor does not stay open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public abstract Cursor queryCursor();

    public QueryCursorLoader(Context context) {
        super(context);
    }

    public QueryCursorLoader(Context context, Uri uri) {
        super(context, uri);
    }
}
