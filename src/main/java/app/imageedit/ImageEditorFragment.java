/*
 * Lets the user draw shapes, freehand strokes and text over an image and save the result. onCreate
 * reads imagePath and locks orientation, onCreateView wires the tool buttons, color picker and
 * text field to the CanvasView, and onViewCreated loads the image into the document view through
 * EditorImageTarget, which sizes the canvas to the image. Tool clicks set the canvas mode and
 * drawer; typed text stays in the text field until commitText turns it into a canvas item. The
 * options menu saves through ImageSaveTask or moves the canvas's drawingIndex for undo and redo.
 */
package app.imageedit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.base.ui.ViewHostFragment;
import app.commons.lib.image.drawing.DrawingItem;
import app.forms.util.MobileFormsUtils;

import com.coins.widget.VerticalSlideColorPicker;
import com.belroren.mcommons.image.app.ImageViewerActivity;
import com.belroren.mcommons.image.widget.CanvasView;

/**
 * Image editor fragment
 */
public class ImageEditorFragment extends ViewHostFragment<ImageViewerActivity<?, ?>>
		implements View.OnClickListener, CanvasView.TextInsertListener {

	public String imagePath;
	
	// A list of all the editing tools
	public ImageButton[] toolButtons;

	/**
	 * True while the text field holds text not yet pushed to the canvas; commitText does nothing
	 * while it is false.
	 */
	public boolean textEditing;

	public ImageView documentView;
	public CanvasView canvas;

	public ImageButton colorPickButton;
	public VerticalSlideColorPicker colorPicker;
	public EditText textInput;

	/**
	 * Turns the pending text into a TextElement at the canvas's startX and startY, wrapped to the
	 * text field's current width and drawn with the current paint and text background, then clears
	 * and hides the field and the keyboard.
	 */
	public void commitText() {
		if (textEditing) {
			String text = textInput.getText().toString();
			int width = textInput.getWidth();
			canvas.pushItem(new DrawingItem.TextElement(canvas.createPaint(), canvas.startX, canvas.startY, width, text, canvas.textBackgroundColor));
			canvas.invalidate();
			textInput.setText(null);
			textInput.setVisibility(View.GONE);
			MobileFormsUtils.hideKeyboard(host, textInput, true);
			textEditing = false;
		}
	}

	public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				commitText();
				handled = true;
			}
			
	        return handled;
        }
	};

	public VerticalSlideColorPicker.OnColorChangeListener colorChangeListener = new VerticalSlideColorPicker.OnColorChangeListener() {
		@Override
		public void onColorChange(int selectedColor) {
			canvas.setPaintStrokeColor(selectedColor);
		}
	};
	
	public void showColorPicker(boolean show) {
		if (show) {
			// Passing true toggles rather than only shows: an already visible picker becomes
			// invisible.
			colorPicker.setVisibility(colorPicker.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			// Add a touch listener so as to hide the picker when the user touches the screen
			canvas.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Returning false lets the canvas still handle the same touch, so a touch that
					// starts drawing also hides the picker.
					showColorPicker(false);
					return false;
				}
			});
		} else {
			colorPicker.setVisibility(View.INVISIBLE);
			canvas.setOnTouchListener(null);
		}
	}
	
	/**
	 * Highlights only the clicked tool and clears the rest; a click on the color pick button
	 * leaves the current highlight as it is, since that button is not in toolButtons.
	 */
	public final void selectTool(View view) {
		if (view != colorPickButton) {
			for (int i = 0; i < toolButtons.length; i++) {
				ImageButton currentButton = toolButtons[i];
				if (currentButton == view) {
					currentButton.setSelected(true);
				} else {
					currentButton.setSelected(false);
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		final CanvasView.Mode MODE_DRAW = CanvasView.Mode.DRAW;

		int id = view.getId();
		
		selectTool(view);
		
		if (id != R.id.mcm_text_button) {
			// Every button but the text tool, the color button included, first commits pending
			// text, so switching tools keeps what was typed.
			commitText();
		}
		
		if (id == R.id.mcm_arrow_button) {
			canvas.setMode(MODE_DRAW);
			canvas.setDrawer(CanvasView.Drawer.ARROW);
		} else if (id == R.id.mcm_square_button) {
			canvas.setMode(MODE_DRAW);
			canvas.setDrawer(CanvasView.Drawer.RECTANGLE);
		} else if (id == R.id.mcm_line_button) {
			canvas.setMode(MODE_DRAW);
			canvas.setDrawer(CanvasView.Drawer.LINE);
		} else if (id == R.id.mcm_pencil_button) {
			canvas.setMode(MODE_DRAW);
			canvas.setDrawer(CanvasView.Drawer.PEN);
		} else if (id == R.id.mcm_circle_button) {
			canvas.setMode(MODE_DRAW);
			canvas.setDrawer(CanvasView.Drawer.CIRCLE);
		} else if (id == R.id.mcm_text_button) {
			canvas.setMode(CanvasView.Mode.TEXT);
		} else if (id == R.id.mcm_oval_button) {
			canvas.setMode(MODE_DRAW);
			canvas.setDrawer(CanvasView.Drawer.ELLIPSE);
		}
		
		// The picker is shown only when it is currently invisible and hidden otherwise; any other
		// button hides it and removes its touch listener.
		if (id == R.id.mcm_pick_color_button) {
			showColorPicker(colorPicker.getVisibility() == View.INVISIBLE);
		} else {
			showColorPicker(false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    
	    // Get bundle of freight
	    Bundle bundle = getArguments();
	    imagePath = bundle.getString("imagePath");

	    // Orientation stays locked for the editor's lifetime; onDestroy sets it back to
	    // unspecified.
	    host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mcm_image_editor_options, menu);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate editor
		View rootView = inflater.inflate(R.layout.mcm_image_editor, container,false);
		
		documentView = (ImageView) MobileFormsUtils.requireView(rootView, R.id.mcm_document_image);
		canvas = (CanvasView) MobileFormsUtils.requireView(rootView, R.id.mcm_drawing_view);
		colorPicker = (VerticalSlideColorPicker) MobileFormsUtils.requireView(rootView, R.id.mcm_color_picker);
		textInput = (EditText) MobileFormsUtils.requireView(rootView, R.id.mcm_text_to_draw);
		colorPickButton = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_pick_color_button);
		
		// Text to draw should not scroll horizontally, it is multi line!
		textInput.setHorizontallyScrolling(false);
		// Limit the max number of lines allowed
		textInput.setMaxLines(256);

		textInput.setOnEditorActionListener(editorActionListener);
		colorPicker.setOnColorChangeListener(colorChangeListener);
		colorPickButton.setOnClickListener(this);
		canvas.setOnTextInsertListener(this);
		
		// Set the canvas config from that of the text view
		canvas.setFontSize(textInput.getTextSize());
		canvas.setFontFamily(textInput.getTypeface());
		// Drawn text copies the field's size, typeface and background so a committed text looks
		// like what was typed; the field's background must be a ColorDrawable for this cast to
		// succeed.
		canvas.setTextBackgroundColor(((ColorDrawable) textInput.getBackground()).getColor());

		// Tool buttons
		ImageButton square = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_square_button);
		square.setOnClickListener(this);
		ImageButton arrow = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_arrow_button);
		arrow.setOnClickListener(this);
		ImageButton line = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_line_button);
		line.setOnClickListener(this);
		ImageButton circle = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_circle_button);
		circle.setOnClickListener(this);
		ImageButton pencil = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_pencil_button);
		pencil.setOnClickListener(this);
		ImageButton text = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_text_button);
		text.setOnClickListener(this);
		ImageButton oval = (ImageButton) MobileFormsUtils.requireView(rootView, R.id.mcm_oval_button);
		oval.setOnClickListener(this);
		
		// The color pick button is not in this array, so selectTool never highlights it.
		toolButtons = new ImageButton[]{arrow,square,pencil,line,circle,text,oval};
		
		// This sets only the highlight; no canvas mode or drawer is chosen here.
		selectTool(pencil);

	    return rootView;
    }

	@Override
    public void onDestroy() {
		super.onDestroy();
		host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
	
	@Override
    public boolean handleAction(int id, int group, Object action) {
	    return false;
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		if (imagePath != null) {
			com.bumptech.glide.DrawableRequestBuilder<String> imageRequest = MobileFormsUtils.createStringImageRequest(host);
			imageRequest.load(imagePath);
			imageRequest.dontAnimate();
			// The signature from getImageSignature becomes part of Glide's cache key along with
			// the path.
			imageRequest.signature(MobileFormsUtils.getImageSignature(imagePath));
			
	        imageRequest.into(new EditorImageTarget(this, documentView));
		} else {
			// An absent imagePath argument is reported by throwing here, after onCreateView has
			// already run.
			throw new IllegalArgumentException("No valid imagePath parameter");
		}
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		final ImageViewerActivity<?, ?> host = this.host;
		if (id == R.id.mcm_image_edit_save) {
			// editStarted decides who finishes the activity: when true, the EditorSaveListener
			// finishes it after the save completes; when false, it is finished right below with
			// RESULT_OK while the save still runs in the background.
			boolean sharedImagePath = host.editStarted;
			
			// Pending text is committed first so it is pushed as a canvas item before the bitmap
			// is taken.
			commitText();
			
			ImageSaveTask.SaveListener saveListener = new EditorSaveListener(this, sharedImagePath, host);
			
			Bitmap bitmap = canvas.getBitmap();
            ImageSaveTask task = new ImageSaveTask(getContext(), imagePath, bitmap, saveListener);
            task.start();
			
			if (!sharedImagePath) {
				host.setResult(Activity.RESULT_OK);
				host.finish();
			}
			
			return true;
		} else if (id == R.id.mcm_image_edit_redo) {
			// drawingIndex rises by one up to drawings.size() at most, e.g. with 3 drawings an
			// index of 2 becomes 3 and a further redo does nothing.
			if (canvas.drawingIndex < canvas.drawings.size()) {
				canvas.drawingIndex++;
				canvas.invalidate();
				canvas.startX = 0;
				canvas.startY = 0;
			}

			return true;
		} else if (id == R.id.mcm_image_edit_undo) {
			commitText();

			// Undo never takes drawingIndex below 1, e.g. 2 becomes 1 and another undo does
			// nothing; pending text is committed first so it is pushed onto the canvas before
			// stepping back.
			if (canvas.drawingIndex > 1) {
				canvas.drawingIndex--;
				canvas.invalidate();
				canvas.startX = 0;
				canvas.startY = 0;
			}

			return true;
		}
		
	    return super.onOptionsItemSelected(item);
    }

}
