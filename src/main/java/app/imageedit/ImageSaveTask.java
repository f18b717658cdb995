/*
 * Writes the user's drawing onto the image file it was made over, on a background thread.
 * doInBackground picks the output format from the file's extension, decodes the file and scales
 * the drawing bitmap to the image's pixel size. It then copies the image into a new mutable
 * bitmap, draws the scaled drawing on top at the origin and compresses the result back over the
 * same path. onPostExecute reports to the EditorSaveListener by finishing the activity or showing
 * a toast.
 */
package app.imageedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.R;
import app.comm.session.PhotoContract;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Saves image data
 */
public class ImageSaveTask extends AsyncTask<Void, Void, Boolean> {

	public final Context context;
	public String path;
	public Bitmap bitmap;
	public SaveListener listener;
	
	public interface SaveListener {
	}

	public ImageSaveTask(Context context, String path, Bitmap bitmap, SaveListener listener) {
		this.context = context;
		this.path = path;
		this.bitmap = bitmap;
		this.listener = listener;
	}
	
	public void start() {
		super.execute((Void[]) null);
	}

	@Override
	public Boolean doInBackground(Void... uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.parse(path).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Bitmap.CompressFormat format;
		// The format follows the MIME type of the path's extension, e.g. a .png path is written
		// back as PNG, while a type not listed here, such as .gif, leaves format null and is
		// written as JPEG further down.
		if ("image/jpeg".equals(mimeType)) {
			format = Bitmap.CompressFormat.JPEG;
		} else if ("image/png".equals(mimeType)) {
			format = Bitmap.CompressFormat.PNG;
		} else if ("image/webp".equals(mimeType)) {
			format = Bitmap.CompressFormat.WEBP;
		} else {
			format = null;
		}
		Bitmap original = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
		int width = original.getWidth();
		int height = original.getHeight();
		boolean success = true;
		// The drawing is stretched to the decoded image's size, e.g. a 1080x1440 canvas bitmap
		// over a 3000x4000 photo becomes 3000x4000 before it is drawn at (0, 0).
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		Bitmap merged = null;
		try {
			// Copy the original pixels into a new bitmap through a memory-mapped temporary file
			File tempFile = File.createTempFile("image", ".tmp", context.getCacheDir());
			RandomAccessFile randomAccessFile = null;
			try {
			randomAccessFile = new RandomAccessFile(tempFile, "rw");
			int originalWidth = original.getWidth();
			int originalHeight = original.getHeight();
			Bitmap.Config originalConfig = original.getConfig();
			FileChannel channel = randomAccessFile.getChannel();
			// The mapping is sized by the original's allocation, which holds all its pixels;
			// copying out, recycling the original and only then allocating merged keeps the two
			// pixel arrays from sitting in the heap together.
			MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, original.getAllocationByteCount());
			original.copyPixelsToBuffer(buffer);
			original.recycle();
			merged = Bitmap.createBitmap(originalWidth, originalHeight, originalConfig);
			((Buffer) buffer).position(0);
			// The buffer position was reset to 0 just before, because copyPixelsToBuffer leaves it
			// at the end of the written pixels.
			merged.copyPixelsFromBuffer(buffer);
			channel.close();
			} finally {
			if (randomAccessFile != null) randomAccessFile.close();
			tempFile.delete();
			}
		} catch (IOException e) {
			Logger.exception("ImageUtils", "Error mapping bitmap", e);
		}
		if (merged == null) {
			original.recycle();
			scaled.recycle();
			return false;
		}
		// merged comes from createBitmap and is mutable, unlike a bitmap decoded from a file,
		// which is why the pixels were copied into it before drawing.
		new Canvas(merged).drawBitmap(scaled, 0.0F, 0.0F, null);
		original.recycle();
		scaled.recycle();
		Bitmap.CompressFormat outputFormat = format == null ? Bitmap.CompressFormat.JPEG : format;
		try {
			FileOutputStream stream = new FileOutputStream(path);
			try {
			merged.compress(outputFormat, 100, stream);
			stream.flush();
			} finally {
			stream.close();
			}
		} catch (IOException e) {
			Logger.exception("ImageUtils", "Error scaling bitmap and merging it with file", e);
			success = false;
		}
		merged.recycle();
		// False when the original could not be copied or opening or writing the output file failed.
		return success;
	}

	@Override
	public void onPostExecute(Boolean result) {
		// A listener, when set, must be an EditorSaveListener, because it is cast to reach the
		// editor and activity.
		if (listener == null) return;
		boolean saved = result;
		EditorSaveListener saveListener = (EditorSaveListener) listener;
		saveListener.editor.canvas.destroyDrawingCache();
		
		// With finishWithResult set, the activity finishes with RESULT_OK whether or not the save
		// succeeded; otherwise the content URI is notified only on success and a toast reports the
		// outcome.
		if (saveListener.finishWithResult) {
			Activity activity = saveListener.activity;
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			ImageEditorFragment editor = saveListener.editor;
			if (saved) {
				MobileFormsUtils.notifyContentChanged(editor.getContext(), PhotoContract.getContentUri(editor.getContext()));
				Toast.makeText(editor.getContext(), R.string.mcm_image_saved_message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(editor.getContext(), R.string.mcm_error_image_saving_message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
