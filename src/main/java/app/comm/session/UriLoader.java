/*
 * Implements ResultLoader's observer hooks against the content resolver. The null checks make
 * registration and removal idempotent, so repeated start and reset calls register at most one
 * observer.
 */
package app.comm.session;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * Loader that observes the given Uri for content changes while it is started.
 */
public abstract class UriLoader<T> extends ResultLoader<T> {
    public final Uri uri;
    public ContentObserver observer;
    public final boolean notifyDescendants;

    public UriLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
        // With notifyDescendants false, changes to URIs below uri do not trigger a reload.
        notifyDescendants = false;
    }

    @Override
    public void registerObserver() {
        if (observer == null) {
            final Context context = getContext();
            observer = new ForceLoadContentObserver();
            context.getContentResolver().registerContentObserver(
                    uri, notifyDescendants, observer);
        }
    }

    @Override
    public void unregisterObserver() {
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
