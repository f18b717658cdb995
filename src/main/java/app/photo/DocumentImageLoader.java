/*
 * Resolves a document image URL into a RemoteImageModel on a worker thread, then draws it into an
 * ImageView with a Glide request built on the main thread. doInBackground only calls
 * MobileFormsUtils.buildImageSource. onPostExecute skips the load when that returns null or when
 * the context is an Activity that is already destroyed, and it logs a warning whenever the load is
 * skipped.
 */
package app.photo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.base.ui.AppConfig;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.photo.remote.RemoteImageModel;

/**
 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread, so the
 * ImageView is only touched from the main thread.
 */
public final class DocumentImageLoader extends AsyncTask<Void, Void, RemoteImageModel> {

    public final Context context;
    public final ImageView imageView;
    public final String documentImageUrl;
    public final AppConfig application;

    public DocumentImageLoader(AppConfig application, String documentImageUrl, Context context, ImageView imageView) {
        this.application = application;
        this.documentImageUrl = documentImageUrl;
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected RemoteImageModel doInBackground(Void... params) {
        // A null result here is treated in onPostExecute as an invalid URL, and no load is
        // started.
        return MobileFormsUtils.buildImageSource(application, documentImageUrl);
    }

    @Override
    protected void onPostExecute(RemoteImageModel imageSource) {
        boolean shouldLoad = true;
        if (imageSource == null) {
            Logger.error("ImageLoadingHelper", "Invalid documentImageUrl");
            shouldLoad = false;
        }
        // Only an Activity context can fail this check; any other Context, such as the
        // application, always passes.
        if (context instanceof Activity && ((Activity)context).isDestroyed()) {
            shouldLoad = false;
        }
        if (shouldLoad) {

            DrawableRequestBuilder<RemoteImageModel> glideRequest = MobileFormsUtils.createImageRequest(context, RemoteImageModel.class);
            // ALL stores both the source data and the transformed result on disk, so a later load
            // of the same source can be served from the disk cache.
            glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
            glideRequest.load(imageSource);
            glideRequest.into(imageView);

        } else {
            Logger.warning("ImageLoadingHelper", "Not alive activity context");
        }
    }
}
