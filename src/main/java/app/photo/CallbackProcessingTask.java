/*
 * Runs the shared photo processing off the UI thread, then passes the result to the listener the
 * given fragment still weakly holds; with no listener, the result is dropped.
 */
package app.photo;

import android.content.Context;

public class CallbackProcessingTask extends PhotoProcessor.PhotoProcessingTask {

    public final PhotoProcessor.ProcessingFragment fragment;

    public CallbackProcessingTask(PhotoProcessor.ProcessingFragment fragment, Context ctx, ResizeOptions options) {
        super(ctx, options);
        this.fragment = fragment;
    }

    @Override
    public void onPostExecute(PhotoProcessor.ProcessingResult result) {
        PhotoProcessor.ProcessingListener listener = fragment.listener.get();
        if (listener != null)
            listener.onPhotoProcessed(result);
    }
}
