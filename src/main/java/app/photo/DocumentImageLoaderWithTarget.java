/*
 * Resolves a document image URL into a RemoteImageModel on a worker thread, like
 * DocumentImageLoader, but loads it through a Glide request builder that the caller supplies, so
 * the caller can configure the request beforehand. onPostExecute changes that builder in place: it
 * sets the disk cache strategy, sets the source and starts the load into the ImageView. The load
 * is skipped, with a warning logged, when the context is an Activity that is already destroyed.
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

public final class DocumentImageLoaderWithTarget extends AsyncTask<Object, Object, RemoteImageModel> {

    /**
     * Held by reference and changed in place in onPostExecute, so the disk cache strategy and
     * source set there stay on the caller's builder object.
     */
    public final DrawableRequestBuilder<RemoteImageModel> requestBuilder;
    public final ImageView imageView;
    public final Context context;
    public final String documentImageUrl;
    public final AppConfig application;

    public DocumentImageLoaderWithTarget(AppConfig application, String documentImageUrl, Context context, DrawableRequestBuilder<RemoteImageModel> requestBuilder,
                                         ImageView imageView) {
        this.application = application;
        this.documentImageUrl = documentImageUrl;
        this.context = context;
        this.requestBuilder = requestBuilder;
        this.imageView = imageView;
    }

    @Override
    protected RemoteImageModel doInBackground(Object... params) {
        // The params passed to execute are ignored; the URL and config come from the fields set in
        // the constructor.
        return MobileFormsUtils.buildImageSource(application, documentImageUrl);
    }

    @Override
    protected void onPostExecute(RemoteImageModel imageSource) {
        boolean shouldLoad = true;
        if (imageSource == null) {
            Logger.error("ImageLoadingHelper", "Invalid documentImageUrl");
        }
        // Only an Activity context can fail this check; any other Context always passes.
        if (context instanceof Activity && ((Activity)context).isDestroyed()) {
            shouldLoad = false;
        }
        if (shouldLoad) {
            // ALL stores both the source data and the transformed result on disk.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.load(imageSource);
            requestBuilder.into(imageView);

        } else {
            Logger.warning("ImageLoadingHelper", "Not alive activity context");
        }
    }
}
