/*
 * Holds the content URI notified after handled activity submit replies.
 */
package raldatra.storage;

import android.net.Uri;

public final class RaldaTraUris {

    public static final Uri ACTIVITIES_URI = Uri.parse("content://raldatra.example/activities");
}
