/*
 * Loader base that reloads when a local broadcast announces a change under its content URI.
 * registerObserver creates one receiver whose filter matches the refresh action, the URI's scheme,
 * host and port, and any path that begins with the URI's path. unregisterObserver removes that
 * receiver again. The receiver field guards both methods, so a second register or unregister call
 * does nothing. A loader built without a URI never registers.
 */
package app.comm.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.support.AppUtilsKt;

/**
  Extends the {@code ResultLoader} by allowing to be notified of content 
  changes through local broadcasts.
*/
public abstract class ContentLoader<T> extends ResultLoader<T> {

    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast only marks the loader's content as changed; the intent's
            // contents are ignored.
            ContentLoader.this.onContentChanged();
        }
    }

    public ContentLoader<T>.RefreshReceiver receiver;
    public Uri contentUri;

    public ContentLoader(Context context) {
        super(context);
    }

    public ContentLoader(Context context, Uri uri) {
        super(context);
        if (uri == null)
            throw new IllegalArgumentException("'contentUri' can not be null");
        this.contentUri = uri;
    }

    @Override
    public void registerObserver() {
        if (receiver == null && contentUri != null) {
            RefreshReceiver newReceiver = new RefreshReceiver();
            receiver = newReceiver;
            Context context = getContext();
            Uri uri = this.contentUri;
            AppUtilsKt.checkNotNull(newReceiver);
            AppUtilsKt.checkNotNull(uri);
            if (Uri.EMPTY == uri)
                throw new IllegalArgumentException("contentUri cannot be empty");
            IntentFilter filter = new IntentFilter("com.belroren.mcommons.REFRESH_CONTENT");
            filter.addDataScheme(uri.getScheme());
            // A URI without a port yields -1 from getPort, which is passed here as the text "-1".
            filter.addDataAuthority(uri.getHost(), Integer.toString(uri.getPort()));
            filter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
            LocalBroadcastManager.getInstance(context).registerReceiver(newReceiver, filter);
        }
    }

    @Override
    public void unregisterObserver() {
        ContentLoader<T>.RefreshReceiver current = receiver;
        if (current != null) {
            Context context = getContext();
            AppUtilsKt.checkNotNull(current);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(current);
            receiver = null;
        }
    }
}
