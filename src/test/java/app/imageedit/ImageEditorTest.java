/*
 * Drives the image editor end to end in a Robolectric activity with native graphics. A white JPEG
 * is written, opened for editing and drawn on through synthetic touch events; one step is undone,
 * the result is saved, and the saved file's pixels are checked. The static helpers await and
 * whiteJpeg are also used by the other test classes here.
 */
package app.imageedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.robolectric.RuntimeEnvironment;
import com.belroren.mcommons.image.app.ImageViewerActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The image editor: strokes in a chosen colour, undo, and the save that rewrites the file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {

    /**
     * Polls the condition up to 200 times, about 4 seconds at most. Each round advances the main
     * looper's clock by 20 ms and sleeps 20 ms of real time, so background work can finish. A
     * final idle runs any posted work before the last check, which fails with "timed out".
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Writes a 120x90 all-white JPEG at full quality into the app's files directory and returns
     * it. A file already there with that name is overwritten.
     */
    public static File whiteJpeg(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Sends a down, a move and an up event that share one down time, 10 ms apart. The view sees
     * them as a single straight stroke from the first point to the second.
     */
    static void stroke(android.view.View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void strokesInChosenColourUndoAndSaveRewriteTheFile() throws Exception {
        File photo = whiteJpeg("edit.jpg");
        ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class,
                ImageViewerActivity.createEditIntent(RuntimeEnvironment.getApplication(), photo.getAbsolutePath()));
        ImageViewerActivity<?, ?> activity = controller.setup().get();
        ImageEditorFragment editor = (ImageEditorFragment)
                activity.getSupportFragmentManager().findFragmentByTag("PhotoEditFragment");
        // The canvas has a width only once the image is laid out, so the test waits for a positive
        // layout width before it reads any sizes.
        await(() -> editor.canvas.getLayoutParams().width > 0);
        // Measuring the decor view and then idling lets the canvas take its laid-out width and
        // height. The strokes below are scaled by those sizes.
        activity.getWindow().getDecorView().measure(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        float w = editor.canvas.getWidth(), h = editor.canvas.getHeight();
        assertTrue(w > 0 && h > 0);

        // Blue is set by calling the picker's listener directly, as a tap on the picker would.
        editor.colorPicker.onColorChangeListener.onColorChange(Color.BLUE);
        // A horizontal stroke across the middle of the canvas, from 5% to 95% of its width. The
        // saved image's centre pixel (60, 45) lies on it.
        stroke(editor.canvas, 0.05f * w, 0.5f * h, 0.95f * w, 0.5f * h);
        // The text button switches to text mode. The single-point stroke that follows places the
        // text at (0.6w, 0.75h), which textEditing confirms.
        editor.onClick(activity.findViewById(app.R.id.mcm_text_button));
        stroke(editor.canvas, 0.6f * w, 0.75f * h, 0.6f * w, 0.75f * h);
        assertTrue(editor.textEditing);
        editor.textInput.setText("Hi");
        editor.textInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // In square mode, the stroke draws a rectangle from (0.2w, 0.1h) to (0.8w, 0.9h).
        editor.onClick(activity.findViewById(app.R.id.mcm_square_button));
        stroke(editor.canvas, 0.2f * w, 0.1f * h, 0.8f * w, 0.9f * h);
        // After the three drawings, drawingIndex reads 4. The undo below lowers it by one, to 3.
        assertEquals(4, editor.canvas.drawingIndex);
        shadowOf(activity).clickMenuItem(app.R.id.mcm_image_edit_undo);
        assertEquals(3, editor.canvas.drawingIndex);

        shadowOf(activity).clickMenuItem(app.R.id.mcm_image_edit_save);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved file keeps the source size, a width of 120.
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        assertEquals(120, saved.getWidth());
        // (60, 45) is the centre of the 120x90 image, on the blue line, so the pixel must be
        // strongly blue with little red.
        int onStroke = saved.getPixel(60, 45);
        assertTrue(Integer.toHexString(onStroke), Color.blue(onStroke) > 180 && Color.red(onStroke) < 100);
        // the undone rectangle is not in the file
        int offStroke = saved.getPixel(24, 20);
        // x 24 is 0.2 of 120, the rectangle's left edge, and y 20 lies between its top at 9 and
        // its bottom at 81. A red value above 200 shows white background there instead.
        assertTrue(Integer.toHexString(offStroke), Color.red(offStroke) > 200);
    }
}
