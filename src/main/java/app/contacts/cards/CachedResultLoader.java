package app.contacts.cards;

import android.content.Context;

/**
 * Keeps the last result so it can be handed back again without a new load.
 */
public abstract class CachedResultLoader<RESULT> extends androidx.loader.content.AsyncTaskLoader<RESULT> {
  public RESULT cachedResult;

  public CachedResultLoader(Context context) {
    super(context);
  }

  // Called to deliver the data to the client.
  @Override
  public void deliverResult(RESULT data) {
    if (isReset()) {
      // Ignore the result.
      return;
    }

    // Keep the result so it can be delivered again later.
    cachedResult = data;

    if (isStarted()) {
      // Hand the result on to the superclass.
      super.deliverResult(data);
    }
  }

  @Override
  public void onReset() {
    cancelLoad();

    // Drop the cached result.
    cachedResult = null;
  }

  @Override
  public void onStartLoading() {
    RESULT data = cachedResult;
    // Deliver any previously loaded data immediately if we have it.
    if (data != null && !isReset()) {
      cachedResult = data;
      if (isStarted()) {
        super.deliverResult(data);
      }
    }

    // A new load starts when nothing is cached, or when the content changed.
    if (takeContentChanged() || cachedResult == null) {
      forceLoad();
    }
  }

  @Override
  public void onStopLoading() {
    cancelLoad();
  }

  @Override
  public void onCanceled(RESULT data) {
    // Drop the cached result.
    this.cachedResult = null;
  }

}
