/*
 * Exercises the signature dialog on the summary-and-sign screen in one ordered sequence: OK on a
 * blank pad, drawing then clearing, a refused save, and finally a drawn signature saved as PNG.
 * open, draw and press each idle the main looper, so every dialog step completes before the next
 * assertion. The refused save is checked while no signature file exists, which is why it comes
 * before the final drawing.
 */
package app.issue.ui;

import static app.imageedit.ImageEditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.base.ui.DialogManager;
import app.photo.PhotoListTest;
import app.resources.IdRes;
import com.belroren.mcare.R;
import com.belroren.mcare.activity.SummaryAndSignActivity;
import com.belroren.mcare.application.McareApplication;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import testsupport.Session;
import testsupport.StandIn;

/** Signature dialog -12 on the sign screen: empty or cleared gives no signature, a drawn one is saved as PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureDialogTest {

    /**
     * Clicking the signature view shows the dialog. After idling, the dialog is read from
     * DialogManager's fragments under key -12.
     */
    static DialogManager.SignatureDialog open(SummaryAndSignActivity activity, CreateSignatureFragment sign) {
        sign.signatureView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogManager.SignatureDialog) ((DialogManager) activity.dialogManager).fragments.get(-12);
    }

    /**
     * One stroke in view pixels from (20,20) through (120,60) to (200,80), enough for the pad to
     * mark itself modified.
     */
    static void draw(View canvas) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 80, 0));
    }

    /**
     * Clicks a dialog button by id, then idles so its handler runs.
     */
    static void press(DialogManager.SignatureDialog dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawnSignatureSavedAsPngEmptyOrClearedRefused() throws Exception {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        // The sign screen needs a current visit, so one is stored and selected before the activity
        // is built.
        PhotoListTest.seedCurrentVisit(app);
        SummaryAndSignActivity activity = Robolectric.buildActivity(SummaryAndSignActivity.class).setup().get();
        CreateSignatureFragment sign = (CreateSignatureFragment)
                activity.getSupportFragmentManager().findFragmentByTag("AddSignatureFragment");
        File signatures = new File(app.getFilesDir(), "signatures");

        // OK on an untouched pad leaves signaturePath null.
        press(open(activity, sign), IdRes.dialog_ok);
        assertNull(sign.signaturePath);
        DialogManager.SignatureDialog dialog = open(activity, sign);
        draw(dialog.signatureView);
        // dialog_other clears the drawing, which resets modified to false, so the OK that follows
        // saves nothing.
        press(dialog, IdRes.dialog_other);
        assertFalse(dialog.signatureView.modified);
        press(dialog, IdRes.dialog_ok);
        assertNull(sign.signaturePath);
        // No file was written under signatures. File.list returns null when the folder does not
        // exist, so both cases pass.
        assertTrue(signatures.list() == null || signatures.list().length == 0);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        DialogManager.AlertDialog refused = (DialogManager.AlertDialog) ((DialogManager) activity.dialogManager).fragments.get(-7);
        assertEquals(app.getString(R.string.error_please_add_signature), refused.alertMessage.toString());
        // The alert is dismissed with the positive button before the dialog is reopened.
        refused.onDialogResult(refused, DialogInterface.BUTTON_POSITIVE);

        dialog = open(activity, sign);
        draw(dialog.signatureView);
        press(dialog, IdRes.dialog_ok);
        assertNotNull(sign.signaturePath);
        File saved = new File(sign.signaturePath);
        assertEquals(signatures, saved.getParentFile());
        // The file sits directly in signatures and is named signature_*.png. Decoding only the
        // bounds is enough to read its MIME type.
        assertTrue(saved.getName().startsWith("signature_") && saved.getName().endsWith(".png"));
        BitmapFactory.Options png = new BitmapFactory.Options();
        png.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), png);
        assertEquals("image/png", png.outMimeType);
        assertTrue(sign.hasSignature);
    }
}
