/*
 * Abstract activity that checks, on creation, whether the current visit is in the local cache, and
 * returns to the main screen if it is not. onCreate puts the application's current visit id into a
 * bundle and starts loader -1 with it. onCreateLoader reads the id back under the same key and
 * builds a VisitLoader. The loader looks the visit up off the main thread, and onLoadFinished
 * navigates away when the result is false.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import app.comm.session.UriLoader;
import app.sync.CommunicationHelper;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Visit;

public abstract class VisitLoaderActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        long visitId = application.getCurrentVisitId();

        /*
         * Check that the current Visit is loaded
         */
        Bundle visitBundle = new Bundle();
        visitBundle.putLong(getVisitIdArgKey(), visitId);

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // initLoader reuses an existing loader with id -1, for example after a configuration
        // change; the bundle is then ignored and the earlier result is delivered again.
        loaderManager.initLoader(-1, visitBundle, visitLoaderCallbacks);
    }

    /**
     * Field initializers run during construction, so this is set before onCreate passes it to
     * initLoader.
     */
    public LoaderManager.LoaderCallbacks<Boolean> visitLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Boolean>()
            {
                @Override
                public Loader<Boolean> onCreateLoader(final int i, final Bundle bundle)
                {
                    long visitId = bundle.getLong(getVisitIdArgKey());
                    return new VisitLoader(VisitLoaderActivity.this, visitId);
                }

                @Override
                public void onLoadFinished(final Loader<Boolean> loader, final Boolean visitLoaded)
                {
                    if (!visitLoaded)
                    {
                        // Return to main menu
                        navigateTo(MainActivity.class, true);
                    }
                }

                @Override
                public void onLoaderReset(final Loader<Boolean> loader)
                {
                    // Nothing to do
                }
            };

    /**
     * Shared by onCreate and onCreateLoader, so the id is written and read under one key.
     */
    public static String getVisitIdArgKey()
    {
        return "VISIT_ID_ARG";
    }

    public static class VisitLoader extends UriLoader<Boolean>
    {
        public long visitId;

        public VisitLoader(Context context, long visit)
        {
            // The parent class gets the visit's content URI, and the raw id is kept for the cache
            // lookup.
            super(context, Visit.getContentUriForId(visit));
            visitId = visit;
        }

        @Override
        public Boolean loadInBackground()
        {
            McareApplication application = (McareApplication) getContext().getApplicationContext();
            // Only reports whether the cache holds the visit; the visit object itself is dropped.
            return ((CommunicationHelper) application.commHelper).cacheHelper.getVisitById(visitId) != null;
        }
    }
}
