package app.imageedit;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Editor image target
 */
public class EditorImageTarget extends com.bumptech.glide.request.target.GlideDrawableImageViewTarget {
	
	public final ImageEditorFragment editor;

	public EditorImageTarget(ImageEditorFragment editor, ImageView view) {
	    super(view);
	    this.editor = editor;
    }
	
	/**
	 * Sizes the canvas to the drawable's intrinsic size; a 1200x900 drawable gives a 1200x900
	 * canvas. ImageSaveTask still stretches the result to the file's decoded size.
	 */
	@Override
	protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable drawable) {
		// Show the drawable in the document view
		ImageView rootView = this.view;
		rootView.setImageDrawable(drawable);
		
		// Canvas size should be the document's real size
		ViewGroup.LayoutParams layoutParams = editor.canvas.getLayoutParams();
		// Set the real image size on the canvas layout as the width and height
		layoutParams.width = drawable.getIntrinsicWidth();
		layoutParams.height = drawable.getIntrinsicHeight();
		// Apply the changes to the canvas's layout
		editor.canvas.setLayoutParams(layoutParams);
	}
	
}
