/*
 * Copies image content from a content Uri into the photo's local file, then either stamps or
 * resizes that file, all on a worker thread. When no Uri is given, the file already at
 * photo.localPath is processed as it is. A non-empty filterName selects stamping, and otherwise
 * the photo is only resized, both using the same width and height. On the main thread the photo is
 * then handed to the listener's saveDataLegacy with the request code, or to its parent host when
 * the listener is no longer active.
 */
package app.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belroren.mcommons.model.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.base.ui.DataHost;
import app.logging.Logger;
import app.support.ImageUtils;

public class PhotoPostProcessingTask extends AsyncTask<Void, Void, Void> {

    public final int width;
    public final int height;
    public final String filterName;
    @SuppressLint("StaticFieldLeak")
    public final Context appContext;
    public final Photo photo;
    public final DataHost listener;
    public final int requestCode;
    public final Uri uri;


    public PhotoPostProcessingTask(DataHost listener, Photo photo, Uri newUri,
                            int requestCode, int width, int height, String filterName) {
        this.photo = photo;
        this.uri = newUri;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.filterName = filterName;
        this.requestCode = requestCode;

        // Taken once in the constructor so the background work never needs the listener's own
        // context, which may be an Activity.
        this.appContext = listener.getContext().getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Logger.trace();
        try {
            // The destination is always photo.localPath, whether or not content is copied into it
            // first.
            File newFile = new File(photo.localPath);

            if(uri != null) {
                InputStream input = appContext.getContentResolver().openInputStream(uri);
                OutputStream output = null;
                try {
                    if(!newFile.exists()) newFile.createNewFile();
                    // FileOutputStream truncates an existing file, so the copied content fully
                    // replaces what was there.
                    output = new FileOutputStream(newFile);
                    byte[] buffer = new byte[2048];
                    int bytesRead = 0;
                    // read returns -1 at end of stream; only bytesRead bytes are written because
                    // the last chunk is usually partial, e.g. a 5000-byte image is copied as 2048,
                    // 2048 and 904 bytes.
                    while((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // The nested finally closes the output even if closing the input throws.
                    try {
                        if(input != null) input.close();
                    } finally {
                        if(output != null) output.close();
                    }
                }
            }

            if(!TextUtils.isEmpty(filterName)) {
                ImageUtils.stampPhoto(appContext, newFile.getAbsolutePath(), filterName, width, height);
            } else {
                ImageUtils.resizePhoto(appContext, newFile.getAbsolutePath(), width, height);
            }
        } catch (IOException e) {
            // The error is only logged; onPostExecute still passes the photo on after a failed
            // copy or resize.
            Logger.exception("PhotoPostProcessingTask", "Exception resizing photo", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Falls back to the parent host when the listener is inactive, so the result still reaches
        // a host.
        DataHost host = listener.isActive() ? listener : listener.getParentHost();
        host.saveDataLegacy(requestCode, photo);
    }
}
