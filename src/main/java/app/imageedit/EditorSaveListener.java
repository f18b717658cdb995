/*
 * Carries the editor, the finish flag and the viewer activity to ImageSaveTask.onPostExecute,
 * which reads all three after a save; SaveListener itself declares no methods.
 */
package app.imageedit;

import com.belroren.mcommons.image.app.ImageViewerActivity;

/**
 * Listener to be called when the editing is completed
 * 
 */
public class EditorSaveListener implements ImageSaveTask.SaveListener {

	public final ImageEditorFragment editor;
	public final boolean finishWithResult;
	public final ImageViewerActivity activity;
	
	public EditorSaveListener(ImageEditorFragment editor, boolean finishWithResult, ImageViewerActivity activity) {
		this.editor = editor;
		this.finishWithResult = finishWithResult;
		this.activity = activity;
	}
	
}
