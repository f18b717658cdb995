/*
 * Tests the add-call form opened from the main activity's drawer. One test fills every field,
 * stores two photos and submits, then follows the deferred request to the server, the photo
 * uploads and the removal of the local issue. The other submits with only a description and
 * expects the development prompt. openAddCall and pick drive the UI. The Session.await suppliers
 * return null while their condition is unmet.
 */
package app.issue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Session.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.DialogManager;
import app.sync.VisitDatabase;

import com.belroren.comms.M1xBufferFlushService;
import com.belroren.mcare.R;
import com.belroren.mcare.activity.AddCallActivity;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.model.Photo;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** Add call from the visit list's drawer: the defect and its photos reach the server; empty fields are refused. */
@RunWith(RobolectricTestRunner.class)
public class AddCallTest {

    /** Opens the drawer's "Add call" item (after the visit list) and returns the form. */
    static AddIssueFragment openAddCall(AddCallActivity[] host) {
        // Takes the next activity started on the application, expected to be the main screen after
        // sign-in, so a sign-in must come first.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Drawer item 1 is expected to start AddCallActivity, which the assertion below checks by
        // class name.
        activity.drawerController.openItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCallActivity.class.getName(), next.getComponent().getClassName());
        // The activity is returned through host[0], since the method returns the form and the
        // tests still need the activity for menu clicks and dialogs.
        host[0] = Robolectric.buildActivity(AddCallActivity.class, next).setup().get();
        AddIssueFragment form = (AddIssueFragment) host[0].getSupportFragmentManager().findFragmentByTag("AddCallFragment");
        // Waits for more than one location, so the location spinner has a row at index 1 to
        // select.
        await(() -> form.locations.size() > 1 ? true : null);
        return form;
    }

    /** Taps the name field, the first row of the picker it opens, then OK. */
    static void pick(AddIssueFragment form, View field) {
        // Clicking the field opens a selection dialog as a child fragment of the form. The loop
        // keeps the last CursorSelectionListDialogFragment it finds.
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CursorSelectionListDialogFragment dialog = null;
        for (Fragment f : form.getChildFragmentManager().getFragments()) {
            dialog = f instanceof CursorSelectionListDialogFragment ? (CursorSelectionListDialogFragment) f : dialog;
        }
        RecyclerView list = dialog.listView;
        await(() -> list.getAdapter().getItemCount() > 0 ? true : null);
        // Measuring and laying out at exactly 480x800 makes the RecyclerView create row holders.
        // Without them, findViewHolderForAdapterPosition(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((CursorSelectionListDialogFragment.SelectionAdapter.ItemHolder) list.findViewHolderForAdapterPosition(0)).idView.performClick();
        // Calling onClick with the dialog's OK view applies the choice, as a tap on OK would.
        dialog.onClick(dialog.getDialog().findViewById(R.id.dialog_ok));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callWithTwoPhotosReachesTheServerUnderItsRef() throws Exception {
        StandInServer server = StandIn.fresh();
        Session.signInAndLoad("ALICE", "alice123");
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        AddCallActivity[] host = new AddCallActivity[1];
        AddIssueFragment form = openAddCall(host);

        // The development is picked first. Its id filters the Plots query below, and the plot
        // picker can only offer plots stored for it.
        pick(form, form.developmentNameView);
        VisitDatabase db = VisitDatabase.getOrCreateInstance(app);
        long devId = form.selectedDevelopment.mId;
        await(() -> db.getDatabase().query("Plots", null, "development_id = ?", new String[]{String.valueOf(devId)},
                null, null, null).getCount() > 0 ? true : null);
        pick(form, form.plotNameView);
        assertNotNull(form.selectedPlot);
        form.locationSpinner.setSelection(1);
        form.categorySpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The idle before this lets the sub-category list refill for the chosen category; its last
        // entry is then picked.
        form.subCategorySpinner.setSelection(form.subCategorySpinner.getAdapter().getCount() - 1);
        form.prioritySpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        form.descriptionEdit.setText("Cracked tile in bathroom");
        form.notesEdit.setText("Left of the bath");
        // Two photo rows are stored directly under form.parentInfo, so the submission finds them
        // as the form's photos.
        for (int i = 0; i < 2; i++) {
            // as the camera path stores them: a JPEG under the form's photo parent (area 5)
            File jpeg = new File(app.getFilesDir(), "call" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
            }
            db.insertPhoto(app.getKco(), new Photo(form.parentInfo, jpeg, false));
        }
        shadowOf(host[0]).clickMenuItem(R.id.menu_submit);

        // the deferred request goes out as the buffer's flush job sends it
        List<JsonObject> sent = Session.sent(server, "SubmitPlotDefects");
        // The first SubmitPlotDefects request carries the issue's externalRef. That uuid is used
        // at the end to look up the local issue.
        JsonObject plot = sent.get(0);
        String uuid = plot.getAsJsonArray("issue").get(0).getAsJsonObject().get("externalRef").getAsString();
        // The issues row IS5001 on the server is the defect this submission created. Its
        // description and its vwb_code must match what was sent.
        JsonObject defect = server.row("issues", 1, "IS5001");
        assertEquals("Cracked tile in bathroom", defect.get("his_desc").getAsString());
        assertEquals(plot.get("vwb_code").getAsString(), defect.getAsJsonObject("plot").get("vwb_code").getAsString());
        // the reply's ref re-keys the photos, then the local issue goes
        await(() -> {
            // Each round starts the flush service again, so queued photo uploads are sent. The
            // wait ends when two server files mention IS5001.
            M1xBufferFlushService.tryStart(app);
            return server.files().stream().filter(f -> f.toString().contains("IS5001")).count() == 2 ? true : null;
        });
        // The local issue with the sent uuid must then be gone.
        await(() -> db.getIssueByUuid(uuid) == null ? true : null);
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        StandInServer server = StandIn.fresh();
        Session.signInAndLoad("ALICE", "alice123");
        AddCallActivity[] host = new AddCallActivity[1];
        AddIssueFragment form = openAddCall(host);
        // Only the description is filled, so the first missing choice is the development.
        form.descriptionEdit.setText("Cracked tile");
        shadowOf(host[0]).clickMenuItem(R.id.menu_submit);
        shadowOf(Looper.getMainLooper()).idle();
        // The alert is read from DialogManager's fragments under key -7. Its message must be the
        // please-select-development text.
        DialogManager.AlertDialog alert = (DialogManager.AlertDialog) ((DialogManager) host[0].dialogManager).fragments.get(-7);
        assertEquals(host[0].getString(R.string.please_select_development), alert.alertMessage);
        // Nothing reached the server and the activity stays open, so the input can still be
        // corrected.
        assertTrue(server.submitted("SubmitPlotDefects").isEmpty());
        assertTrue(!host[0].isFinishing());
    }
}
