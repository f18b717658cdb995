/*
 * Checks the image viewer activity in three launch modes: a local file, a server document by id,
 * and a download to a given path that then opens in the editor. Each case builds the activity from
 * one of its intent factories and waits, with the shared await helper, until Glide has set the
 * drawable. The server cases call StandIn.fresh and sign in first.
 */
package app.imageedit;

import static app.imageedit.ImageEditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.belroren.mcommons.image.app.ImageViewerActivity;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import testsupport.Session;
import testsupport.StandIn;

/** The viewer shows a local photo or a server document; a download lands in a new file and opens in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    /**
     * Builds and resumes the activity, then waits until the document image holds a GlideDrawable.
     * It returns that image view.
     */
    static ImageView shown(Intent intent) throws Exception {
        ImageViewerActivity<?, ?> activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(app.R.id.mcm_document_image);
        await(() -> image.getDrawable() instanceof GlideDrawable);
        return image;
    }

    @Test
    public void showsLocalPhotoAndServerDocument() throws Exception {
        File photo = ImageEditorTest.whiteJpeg("view.jpg");
        Drawable local = shown(ImageViewerActivity.createViewOnlyIntent(RuntimeEnvironment.getApplication(),
                photo.getAbsolutePath(), true)).getDrawable();
        // Aspect ratios are compared rather than sizes, since the drawable may be scaled: 120/90
        // is about 1.33, with 0.02 tolerance.
        assertEquals(120f / 90f, (float) local.getIntrinsicWidth() / local.getIntrinsicHeight(), 0.02f);

        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        Drawable remote = shown(ImageViewerActivity.createViewIntent(RuntimeEnvironment.getApplication(), "9002"))
                .getDrawable();
        // Document 9002 is expected to keep a 64:48 ratio.
        assertEquals(64f / 48f, (float) remote.getIntrinsicWidth() / remote.getIntrinsicHeight(), 0.02f);
    }

    @Test
    public void remoteImageDownloadedToNewFileAndOpenedInEditor() throws Exception {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download.png");
        // The download intent names document 9002 and a target path in the files directory.
        ImageViewerActivity<?, ?> activity = Robolectric.buildActivity(ImageViewerActivity.class,
                ImageViewerActivity.createDownloadIntent(RuntimeEnvironment.getApplication(), "9002",
                        target.getAbsolutePath(), true)).setup().get();
        // Waiting for the editor fragment gives the download time to write the target. A width of
        // 64 then shows the server image landed in that file.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("PhotoEditFragment") != null);
        assertEquals(64, BitmapFactory.decodeFile(target.getAbsolutePath()).getWidth());
        ImageEditorFragment editor = (ImageEditorFragment)
                activity.getSupportFragmentManager().findFragmentByTag("PhotoEditFragment");
        // documentView can be null until the editor's view is built, hence the null check inside
        // the wait.
        await(() -> editor.documentView != null && editor.documentView.getDrawable() instanceof GlideDrawable);
        assertTrue(editor.canvas.getLayoutParams().width > 0);
        assertNotNull(activity);
    }
}
