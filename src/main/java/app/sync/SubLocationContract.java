/*
 * Holds the content URI that addresses the sub-location records.
 */
package app.sync;

import android.net.Uri;

public final class SubLocationContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.belroren.mcare/subLocations");
}
