package app.comm.session;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * The held result is released through releaseResource whenever it is replaced, dropped or cleared.
 */
public abstract class ResultLoader<T> extends AsyncTaskLoader<T> {
    public T result;

    public ResultLoader(Context context) {
        super(context);
    }

    /**
     * Called when the loader is preparing to release the resource.
     */
    public void releaseResource(T result, boolean stale) {
        // Placeholder: Subclasses should override this
    }

    // Reset: cancel the load, release the held result and stop observing.
    @Override
    public void onReset() {
        cancelLoad();

        if (this.result != null) {
            releaseResource(this.result, false);
            // Cleared after release so a later delivery cannot release the same result again.
            this.result = null;
        }

        unregisterObserver();
    }

    // Deliver: keep the new result and release the previous one.
    @Override
    public void deliverResult(T newResult) {
        if (isReset()) {
            if (result != null) {
                releaseResource(result, false);
            }
        }

        T staleResult = result;
        result = newResult;

        // The new result is stored before it is handed on, and the previous one is released only
        // after that, with stale=true.
        if (isStarted()) {
            super.deliverResult(newResult);
        }
        if (staleResult != null && staleResult != newResult) {
            releaseResource(staleResult, true);
        }
    }

    public abstract void registerObserver();
    public abstract void unregisterObserver();


    // Start: deliver a held result, observe changes and load if needed.
    @Override
    public void onStartLoading() {
        // A held result is delivered again before any new load.
        if (result != null) {
            deliverResult(result);
        }

        registerObserver();

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        // Results that are not kept are released with stale=false.
        releaseResource(data, false);
    }
}
