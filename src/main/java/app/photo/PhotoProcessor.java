/*
 * Post-processes a picked photo in the background and keeps a retained, headless fragment that
 * carries the callback listener and location-tracking state across activity recreation.
 * PhotoProcessor finds that fragment by a fixed tag or adds one, so processors in the same
 * activity can share it. The task copies a non-file source into a newly created photo file,
 * falling back to the source on a copy error, then either stamps the file with date, time and
 * optionally location, or resizes it, and returns the resulting Uri. The fragment holds its
 * listener weakly and starts or stops location updates with its own resume and pause.
 */
package app.photo;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.Fragment;

import app.logging.Logger;
import app.res.StringIds;
import app.support.ImageUtils;
import app.support.AppUtilsKt;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belroren.mcommons.location.LocationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Lint's missing-permission check is silenced for the location calls made here.
 */
@SuppressLint("MissingPermission")
public class PhotoProcessor {

    public ProcessingFragment delegate;

    public PhotoProcessor(Fragment parent) {
        // The parent must be attached; getActivity() returns null otherwise.
        FragmentManager fm = parent.getActivity().getSupportFragmentManager();
        Fragment delegate = fm.findFragmentByTag("photo_processing_delegate_fragment");
        if (delegate == null) {
            delegate = new ProcessingFragment();
            FragmentTransaction ft = fm.beginTransaction();
            // Add the delegate fragment without a container view
            ft.add(delegate, "photo_processing_delegate_fragment");
            // commit() is asynchronous, so the new fragment's lifecycle callbacks have not run
            // when the constructor returns.
            ft.commit();
        }

        // Covers both the found and the new fragment; the cast relies on the tag holding a
        // ProcessingFragment.
        this.delegate = (ProcessingFragment) delegate;
    }

    public static final class ProcessingRequest {
        public final Uri source;
        public final Uri destination;
        public final ResizeOptions options;

        public ProcessingRequest(Uri source, int requestedWidth, int requestedHeight, Uri destination, ResizeOptions options) {
            this.source = source;
            this.destination = destination;
            this.options = options == null ? ResizeOptions.DEFAULT : options;  // Use the default one
        }
    }

    public static final class ProcessingResult {
        public final Uri uri;

        public ProcessingResult(ProcessingRequest request, Uri result, boolean cropExecuted) {
            this.uri = result;
        }
    }

    /**
     * Sizing and stamping use the options given to this constructor.
     */
    public abstract static class PhotoProcessingTask extends AsyncTask<ProcessingRequest, Void, ProcessingResult> {

        public final Context context;
        public final ResizeOptions options;

        public PhotoProcessingTask(Context ctx, ResizeOptions options) {
            this.context = ctx;
            this.options = options;
        }

        @Override
        public ProcessingResult doInBackground(ProcessingRequest... requests) {

            // Only the first request is processed.
            Uri source = requests[0].source;
            // With no destination the work targets the source itself.
            Uri outputFile = requests[0].destination == null ? source : requests[0].destination;

            boolean resized = false;
            // file: Uris skip the copy and are stamped or resized in place; other schemes, such as
            // content:, are copied first.
            boolean copy = "file".equals(requests[0].source.getScheme());

            if (!copy) {
                if (requests[0].destination != null || outputFile.equals(source)) {
                    // A non-null destination only signals that a copy is wanted, and the source is
                    // never written over; the bytes go to a new file from
                    // AppUtilsKt.createPhotoFile, not to either Uri.
                    outputFile = Uri.fromFile(AppUtilsKt.createPhotoFile(context));
                }

                InputStream is = null;
                OutputStream os = null;

                try {
                    ContentResolver cr = context.getContentResolver();
                    is = cr.openInputStream(requests[0].source);
                    os = cr.openOutputStream(outputFile);
                    if (is != null && os != null) {
                        // Copies 2048 bytes at a time until read reports the end of the stream.
                        byte[] buffer = new byte[2048];
                        int count;
                        while ((count = is.read(buffer, 0, buffer.length)) > 0) {
                            os.write(buffer, 0, count);
                        }
                    } else {
                        // A null stream is treated like an I/O error so the fallback below
                        // applies.
                        throw new IOException("No valid streams");
                    }
                } catch (IOException e) {
                    Logger.d("PhotoPostProcessingTask", "Exception coping file", e);
                    // Just use the original file
                    outputFile = requests[0].source;
                    resized = false;
                }

                // Each stream is closed in its own try so a failing close does not stop the other.
                try {
                    if (os != null)
                        os.close();
                } catch (IOException e) {
                    // Ignore
                }
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            final int requestedSize = options.width;
            Logger.trace();

            // cropEnabled selects stamping; otherwise the photo is resized.
            if (options.cropEnabled) {

                try {
                    // The day-month-year and time skeleton is reordered to suit the default
                    // locale.
                    String datetimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd/MM/yyyy HH:mm:ss");
                    SimpleDateFormat format = new SimpleDateFormat(datetimePattern, Locale.getDefault());
                    format.setTimeZone(TimeZone.getDefault());
                    format.applyPattern(datetimePattern);
                    String time = format.format(new Date());
                    String stamp = null;
                    // The upscale flag adds the best known location, or a not-available message,
                    // after the time, separated by a space.
                    if (options.upscale) {
                        Location location = LocationService.getBestLocation(context);
                        if (location != null) {
                            // Accuracy is cut to whole meters.
                            stamp = context.getString(StringIds.mcm_stamp_location, location.getLatitude(), location.getLongitude(),
                                    (int) location.getAccuracy());
                        } else {
                            stamp = context.getString(StringIds.mcm_stamp_coordinates_not_available);
                        }
                    }
                    // resized takes stampPhoto's result and stays false when it throws.
                    resized = ImageUtils.stampPhoto(context, outputFile.getPath(),
                            stamp != null ? time + " " + stamp : time, options.width, options.height);
                } catch (IOException e) {
                    Logger.d("PhotoPostProcessingTask", "Exception stamping photo", e);
                }
            } else {
                // Resize the photo
                try {
                    ImageUtils.resizePhoto(context, outputFile.getPath(), options.width, options.height);
                } catch (IOException e) {
                    Logger.d("PhotoPostProcessingTask", "Exception resizing photo", e);
                }
                resized = true;
            }

            // The subclass's onPostExecute receives this result on the UI thread.
            return new ProcessingResult(requests[0], outputFile, resized);
        }
    }

    public interface ProcessingListener {
        void onPhotoProcessed(ProcessingResult result);
    }

    public static class ProcessingFragment extends Fragment {

        /**
         * One background thread shared by every ProcessingFragment.
         */
        public static Executor executor = Executors.newSingleThreadExecutor();
        /**
         * Starts empty; a weak reference lets the retained fragment outlive an activity without
         * holding on to it.
         */
        public WeakReference<ProcessingListener> listener = new WeakReference<>(null);
        public ResizeOptions options;
        public boolean locationTracking;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // An existing listener wins; after onDetach clears it, a recreated activity that
            // implements the interface is picked up on the next attach.
            if (listener.get() == null && context instanceof ProcessingListener) {
                listener = new WeakReference<>((ProcessingListener) context);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retained across configuration changes, so options, the tracking flag and the
            // listener slot survive activity recreation.
            setRetainInstance(true);
        }

        @Override
        public void onDetach() {
            super.onDetach();

            listener.clear();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Updates restart on resume only while tracking is on, but are stopped on every pause.
            if (locationTracking)
                LocationService.startLocationUpdates(getContext());
        }

        @Override
        public void onPause() {
            super.onPause();

            LocationService.stopLocationUpdates(getContext());
        }

    }
}
