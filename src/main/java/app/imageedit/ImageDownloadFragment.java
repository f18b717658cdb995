/*
 * Fetches the remote image for a page list row into a local file before editing starts. onCreate
 * reads the row id and destination path from the arguments set by newInstance and starts a
 * DownloadTask on the thread pool. The task resolves the row to a RemoteImageModel, downloads it
 * through Glide and copies the file to the destination. On success it asks the host activity to
 * show the editor; otherwise it shows an error toast and finishes the activity.
 */
package app.imageedit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.R;
import app.base.ui.AppConfig;
import app.base.ui.ViewHostFragment;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.photo.remote.RemoteImageModel;
import app.support.AppUtilsKt;

import com.belroren.mcommons.image.app.ImageViewerActivity;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Downloads an image to be edited in @ImageEditorFragment
 * 
 */
public class ImageDownloadFragment extends ViewHostFragment<ImageViewerActivity<?, ?>> {

    public DownloadTask downloadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.mcm_image_download, container, false);
    }

	@Override
    public void onDestroy() {
	    super.onDestroy();
	    // Cancels with interruption, so a download blocked in get() can stop; since the instance
	    // is retained, this runs only when the fragment is really removed, not on rotation.
	    downloadTask.cancel(true);
    }
	
    @Override
    public boolean handleAction(int id, int group, Object data) {
	    return false;
    }
	
	/**
	 * The argument keys here must match the ones read in onCreate, and both values must be
	 * non-empty.
	 */
	public static ImageDownloadFragment newInstance(String dmPageListRowId, String destFilePath) {
		Bundle args = new Bundle();
		args.putString("dmPagelistRowid", dmPageListRowId);
		args.putString("destination", destFilePath);
		
		ImageDownloadFragment fragment = new ImageDownloadFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Retaining the instance means onCreate, and so the download, runs once per fragment
	    // rather than once per activity instance.
	    setRetainInstance(true);
	    Bundle args = getArguments();
	    final String rowId = args.getString("dmPagelistRowid");
	    final String destFilePath = args.getString("destination");
	    AppUtilsKt.checkStringNotEmpty(rowId);
	    AppUtilsKt.checkStringNotEmpty(destFilePath);
	    
	    final File destFile = new File(destFilePath);
	    downloadTask = new DownloadTask(getContext(), rowId, destFile);
	    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		
		public final Context context;
		public final String rowId;
		public final File destFile;
		
		public DownloadTask(Context context, String rowId, File destFile) {
			this.context = context;
			this.rowId = rowId;
			this.destFile = destFile;
		}
		
		@Override
        public Boolean doInBackground(Void... params) {
			AppConfig appConfig = (AppConfig) context.getApplicationContext();
			RemoteImageModel imageModel = MobileFormsUtils.buildImageSource(appConfig, rowId);
			if (imageModel != null) {
				// Integer.MIN_VALUE for both sizes asks Glide for the image at its original size;
				// get() below blocks this background thread until the file is cached or the load
				// fails.
				com.bumptech.glide.request.FutureTarget<File> downloadRequest = com.bumptech.glide.Glide.with(appConfig).load(imageModel).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
				try {
	                File imageFile = downloadRequest.get();
	                if (imageFile != null) {
	                	MobileFormsUtils.copyFile(imageFile, destFile);
	                	return true;
	                }
                } catch (InterruptedException | ExecutionException e) {
                	Logger.warning("ImageLoadingHelper", "Fail to cache image");
                } finally {
                	// Runs on every path, releasing the request whether the copy returned true or
                	// an exception was logged.
                	com.bumptech.glide.Glide.clear(downloadRequest);
                }
			}
			// Reached when no image model exists for the row, Glide gave back no file, or the wait
			// failed.
			return false;
        }
		
		@Override
        public void onPostExecute(Boolean success) {
			ImageViewerActivity<?, ?> activity = host;
			// Runs on the main thread, so it can show the toast or switch fragments on the
			// activity held in host at that moment.
			if (success) {
				activity.showEditFragment();
			} else {
				Toast.makeText(activity, R.string.mcm_error_image_downloading_message, Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
		
	}

}
