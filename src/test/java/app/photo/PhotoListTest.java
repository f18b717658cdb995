/*
 * Covers taking and handling photos in three places: an inspection item's photo list, a form
 * section's in-memory photo list, and a form's photo field filled from the gallery. Settings are
 * put straight into the application's configMap before a screen opens. The camera is mimicked by
 * writing a JPEG to the fragment's pendingPhotoPath and then delivering RESULT_OK. Stored photos
 * are read back through the cache helper's queryPhotos, so the tests check both the UI and the
 * rows it writes. seedCurrentVisit is public and also used by the signature test.
 */
package app.photo;

import static app.imageedit.ImageEditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import app.form.model.FormField;
import app.form.model.FormLink;
import app.forms.activity.FormFragment;
import app.forms.activity.NormalSectionFragment;
import app.forms.activity.PhotoSourceDialog;
import app.forms.section.SectionAdapter;
import app.res.StringIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.mforms.ui.form.FormEditActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import androidx.recyclerview.widget.RecyclerView;
import app.base.ui.DialogManager;
import app.commons.lib.photores.PhotoViewIds;
import app.comm.session.Config;
import app.sync.VisitDatabase;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.mforms.activity.ResponsePhotoListActivity;
import app.form.model.FormSection;
import app.form.model.SectionPosition;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import testsupport.Session;
import testsupport.StandIn;

/** The photo list of an inspection item: camera photo resized, stamped and stored under its parent; notes, tag, delete, limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoListTest {

    /**
     * Puts a setting into the application's config map under its key, with only the value filled,
     * so screens opened afterwards see it.
     */
    static void config(McareApplication app, String key, String value) {
        app.configMap.put(key, new Config(key, null, value, null, null));
    }

    /**
     * Returns the first stored photo for the item id, or null when the query finds none. The
     * finally closes the cursor even if parsing throws.
     */
    static Photo row(McareApplication app, long itemId) {
        Cursor c = app.commHelper.cacheHelper.queryPhotos(app.getKco(), String.valueOf(itemId), 6);
        try {
            return c.moveToFirst() ? Photo.fromCursor(c, new Photo.ColumnIndexes(c)) : null;
        } finally {
            c.close();
        }
    }

    /** Stores a visit as the data load does and makes it the current one; returns its id. */
    public static long seedCurrentVisit(McareApplication app) {
        // The visit is stored through getVisitIdForTask. Reloading it by the returned id gives the
        // stored copy, which becomes the current visit.
        VisitDatabase db = VisitDatabase.getOrCreateInstance(app);
        long visitId = db.getVisitIdForTask(new Visit(-1, 0, "", "ALICE", app.getKco(), 2, "I5001", "D1", "Dev", "", "P1", "",
                "", "", "", System.currentTimeMillis(), "", "", "", "", "", "", "", 0, 0, new ArrayList<>(), new ArrayList<>(), ""));
        app.setCurrentVisit(db.getVisitById(visitId));
        return visitId;
    }

    /** Opens the photo list of inspection item 77 of a stored visit and takes a 1600x1200 grey photo with the camera. */
    static InspectionItemsActivity shootItemPhoto(McareApplication app) throws Exception {
        long visitId = seedCurrentVisit(app);
        // Item 77 under the new visit becomes current; row(app, 77) later looks up its photos by
        // this id.
        app.setCurrentInspectionItem(new InspectionItem(77, 0, visitId, "L1", "I1", "C1", "Kitchen tap", "", "", "", "", 1,
                "", "", ""));
        // The extra opens InspectionItemsActivity straight onto the photo list fragment, which is
        // then found by the same tag.
        Intent intent = new Intent(app, InspectionItemsActivity.class).putExtra("CURRENT_FRAGMENT_TAG_KEY",
                "InspectionItemsPhotoListFragment");
        InspectionItemsActivity activity = Robolectric.buildActivity(InspectionItemsActivity.class, intent).setup().get();
        FormArgsBuilder list = (FormArgsBuilder) activity.getSupportFragmentManager()
                .findFragmentByTag("InspectionItemsPhotoListFragment");

        // Camera permission is granted before the add button is tapped, and the next started
        // activity is expected to be an image capture.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        activity.photoAddFab.findViewById(PhotoViewIds.mcm_photo_fab).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 1600x1200 grey JPEG is written to the fragment's pendingPhotoPath, and RESULT_OK is
        // then delivered as the camera's answer.
        Bitmap shot = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(list.pendingPhotoPath)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Once the result is handled, the photo count rises to 1; await polls for it.
        await(() -> list.getPhotoCount() == 1);
        return activity;
    }

    @Test
    public void cameraPhotoStoredListedEditedAndDeletedWithinTheLimit() throws Exception {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        // Limits stored photos to 400x300, allows one photo and turns on the date stamp.
        config(app, "CCPHOTOMAXWIDTH", "400");
        config(app, "CCPHOTOMAXHEIGHT", "300");
        config(app, "CCPHOTOMAXNUMBER", "1");
        config(app, "CCSTAMPPHOTO", "Y");
        InspectionItemsActivity activity = shootItemPhoto(app);
        FormArgsBuilder list = (FormArgsBuilder) activity.getSupportFragmentManager()
                .findFragmentByTag("InspectionItemsPhotoListFragment");

        Photo photo = row(app, 77);
        Bitmap stored = BitmapFactory.decodeFile(photo.localPath);
        // The 1600x1200 shot must have been scaled down to fit 400x300.
        assertTrue(stored.getWidth() <= 400 && stored.getHeight() <= 300);
        boolean stamped = false;
        // Scans every second pixel of the lower half for red more than 40 away from 0x88, the red
        // of Color.GRAY. Any such pixel shows something was drawn over the background.
        for (int x = 0; x < stored.getWidth() && !stamped; x += 2) {
            for (int y = stored.getHeight() / 2; y < stored.getHeight() && !stamped; y += 2) {
                stamped = Math.abs(Color.red(stored.getPixel(x, y)) - 0x88) > 40;
            }
        }
        assertTrue("date stamp drawn", stamped);

        RecyclerView rows = list.recyclerView;
        // Measuring and laying out the list creates its row holders, so position 0 has a holder to
        // click.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        PhotoListAdapter.PhotoViewHolder holder = (PhotoListAdapter.PhotoViewHolder) rows.findViewHolderForAdapterPosition(0);
        holder.notesView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The notes dialog is held under -11. Setting value and sending the positive result saves
        // it as the photo's description.
        DialogManager.EditDialogEx notes = (DialogManager.EditDialogEx) ((DialogManager) activity.dialogManager).fragments.get(-11);
        notes.value = "Leak under sink";
        notes.onDialogResult(notes, DialogInterface.BUTTON_POSITIVE);
        await(() -> "Leak under sink".equals(row(app, 77).description));
        // the row is shown again with its notes before the tag is picked (each save writes the whole row)
        await(() -> {
            // Each round lays out again, so the rebound holder shows the saved notes.
            rows.layout(0, 0, 480, 800);
            PhotoListAdapter.PhotoViewHolder h = (PhotoListAdapter.PhotoViewHolder) rows.findViewHolderForAdapterPosition(0);
            return h != null && "Leak under sink".contentEquals(h.notesView.getText());
        });
        PhotoListAdapter.PhotoViewHolder tagged = (PhotoListAdapter.PhotoViewHolder) rows.findViewHolderForAdapterPosition(0);
        assertEquals(android.view.View.VISIBLE, tagged.tagSpinner.getVisibility());
        // Position 2 gives the tag "After". The description check after it shows the tag save kept
        // the notes.
        tagged.tagSpinner.setSelection(2);
        await(() -> "After".equals(row(app, 77).tag));
        assertEquals("Leak under sink", row(app, 77).description);

        // the limit of one photo is reached: the button takes no photo
        activity.photoAddFab.findViewById(PhotoViewIds.mcm_photo_fab).performClick();
        // Drains every pending started activity; none of them may be a camera capture.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.intent.getAction());
        }

        // Delete asks first, and the positive result on alert -7 goes ahead.
        tagged.deleteButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogManager.AlertDialog confirm = (DialogManager.AlertDialog) ((DialogManager) activity.dialogManager).fragments.get(-7);
        confirm.onDialogResult(confirm, DialogInterface.BUTTON_POSITIVE);
        await(() -> list.getPhotoCount() == 0);
        assertNull(row(app, 77));
        // The image file is removed as well as the row.
        assertTrue(!new File(photo.localPath).exists());
    }

    @Test
    public void formFieldPhotoKeptInMemoryAndReturnedOnBack() throws Exception {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        // Allows two photos in the form's photo list.
        config(app, "MFPHOTOMAXNUMBER", "2");
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // Opens the photo list for form SNAG, section 2, at position (2, 1), with no existing
        // images.
        Intent intent = ResponsePhotoListActivity.newIntent(app, new FormSection("SNAG", 2, false, false, "", "Photos",
                0, 0, "", "", true, 0, null), new SectionPosition(2, 1), new ArrayList<>(), false);
        ResponsePhotoListActivity activity = Robolectric.buildActivity(ResponsePhotoListActivity.class, intent).setup().get();
        ResponsePhotoListActivity.PhotoListFragment list = activity.photoListFragment;

        // The same camera mimicry with a 64x48 image. The path is kept so it can be compared with
        // what the activity returns.
        list.ownFab.findViewById(PhotoViewIds.mcm_photo_fab).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(list.pendingPhotoPath)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String path = list.pendingPhotoPath;
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        await(() -> list.getPhotoCount() == 1);
        // The cache query finds no stored photo, because this list keeps its photos in memory.
        Cursor stored = app.commHelper.cacheHelper.queryPhotos(app.getKco(), "-1", -1);
        assertEquals(0, stored.getCount());
        stored.close();

        // Back ends the activity with a result intent whose first image carries the path just
        // taken.
        activity.onBackPressed();
        assertEquals(path, ResponsePhotoListActivity.getImages(shadowOf(activity).getResultIntent()).get(0).localPath);
    }

    /** With CCSTAMPPHOTOGPS the stamp's black box holds the date and the last known location. */
    @Test
    public void gpsStampAddsTheLastKnownLocation() throws Exception {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        // The maximum size equals the shot's 1600x1200, and the stamp gets the GPS part as well as
        // the date.
        config(app, "CCPHOTOMAXWIDTH", "1600");
        config(app, "CCPHOTOMAXHEIGHT", "1200");
        config(app, "CCSTAMPPHOTO", "Y");
        config(app, "CCSTAMPPHOTOGPS", "Y");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // bestLocation is cleared so that a location left by an earlier test does not replace the
        // fix set above.
        LocationService.bestLocation = null;
        shootItemPhoto(app);

        Bitmap stored = BitmapFactory.decodeFile(row(app, 77).localPath);
        // the box is drawn 2 x 12 px above the bottom, as wide as the text's bounds (40 px text at density 1)
        int left = stored.getWidth();
        int right = -1;
        // Rows from height-34 to height-27 cross the black box. The leftmost and rightmost pixels
        // with red under 50 give its width.
        for (int y = stored.getHeight() - 34; y < stored.getHeight() - 26; y++) {
            for (int x = 0; x < stored.getWidth(); x++) {
                if (Color.red(stored.getPixel(x, y)) < 50) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        // Recreates the stamp text with a 40 px paint scaled by density, using the current time
        // and the location 51.5, -0.12 with accuracy 5. The box must be as wide as that text's
        // bounds, within 6 px.
        paint.setTextSize((int) (40 * app.getResources().getDisplayMetrics().scaledDensity));
        String text = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " "
                + app.getString(StringIds.mcm_stamp_location, 51.5, -0.12, 5);
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        assertEquals(bounds.width(), right - left + 1, 6);
    }

    /** The form's photo field offers camera or gallery: a picked image is copied, resized and set as the field's value. */
    @Test
    public void galleryImageImportedIntoTheFormPhotoField() throws Exception {
        StandIn.fresh();
        Session.signInAndLoad("ALICE", "alice123");
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        // The form's photo field must fit in 320x240.
        config(app, "MFPHOTOMAXWIDTH", "320");
        config(app, "MFPHOTOMAXHEIGHT", "240");
        // Opens form SNAG for the hs_inspect link I5001.
        FormEditActivity form = Robolectric.buildActivity(FormEditActivity.class, FormEditActivity.createIntent(app, false,
                "SNAG", new FormLink("hs_inspect", "I5001", null, null), null, false, false, null, new FormLink[0])).setup().get();
        // Returns the content fragment once its section fragment exists.
        FormFragment content = Session.await(() -> form.contentFragment.sectionFragment != null ? form.contentFragment : null);
        ((EditText) formRow(content, 1).findViewById(IdRes.mobile_forms_field_value)).setText("Cracked tiles");
        // Once row 1's value is filled, the next button moves on to section 2.
        content.sectionFragment.getView().findViewById(IdRes.mobile_form_section_next).performClick();
        // The wait covers the section number, the end of loading and the new view, all needed
        // before the adapter is read.
        await(() -> content.formManager.currentSection.sequence == 2 && !content.formManager.loading
                && content.sectionFragment.getView() != null);
        SectionAdapter adapter = ((NormalSectionFragment) content.sectionFragment).adapter;
        int photoRow = 0;
        // Steps through rows until the first one with the document item layout, the photo field.
        // The loop has no bound, so section 2 must contain such a row.
        while (adapter.getItemViewType(photoRow) != LayoutRes.mobile_forms_document_item) {
            photoRow++;
        }
        formRow(content, photoRow).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PhotoSourceDialog source = (PhotoSourceDialog) form.getSupportFragmentManager().findFragmentByTag("AddPhotoSourceDialog");
        // Choice 1 in the source dialog must start an ACTION_PICK.
        source.clickListener.onClick(source.getDialog(), 1);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A 1600x1200 JPEG is registered as the content of the picked URI, so reading that URI
        // through the content resolver yields these bytes.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        FormField field = adapter.getField(photoRow);
        // Waits for the field's value to hold the imported file's path. That file must decode
        // within 320x240.
        String path = Session.await(() -> field.value != null ? field.value.value : null);
        Bitmap stored = BitmapFactory.decodeFile(path);
        assertTrue(stored.getWidth() <= 320 && stored.getHeight() <= 240);
    }

    /**
     * Scrolls the section list to the position and waits for its holder, then returns the row
     * view. The scroll is needed because rows off screen have no holder.
     */
    static View formRow(FormFragment content, int position) {
        RecyclerView list = content.sectionFragment.getView().findViewById(IdRes.mobile_form_section_list);
        list.scrollToPosition(position);
        return Session.await(() -> list.findViewHolderForAdapterPosition(position)).itemView;
    }
}
