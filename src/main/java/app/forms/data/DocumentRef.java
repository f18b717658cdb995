package app.forms.data;

import android.database.Cursor;

/**
 * Reads one row of a cursor as a FormIdentity; FormGateway.findDocument returns it.
 */
public interface DocumentRef {
    public FormIdentity read(Cursor c);
}
