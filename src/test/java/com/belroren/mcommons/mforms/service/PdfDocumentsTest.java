/*
 * Before each test, signIn empties the job-enqueuer map and signs in with data loaded against a
 * server from StandIn.fresh(). formScreen builds a completed form's screen whose subject parcel
 * carries one document link, then runs the document download work directly. Menu items are found
 * by title in the toolbar, and the activity each one starts is built from the captured intent.
 * Outbound requests are read with sent, which first waits on the app's task queue so background
 * work has queued its request.
 */
package com.belroren.mcommons.mforms.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import app.base.ui.AppConfig;
import app.base.ui.TaskQueue;
import app.form.model.CompletedForm;
import app.form.model.DocumentLink;
import app.form.model.FormLink;
import app.form.model.PdfFilesKt;
import app.forms.data.DownloadReportListener;
import app.forms.data.MobileFormsCacheHelper;
import app.forms.data.MobileFormsHelper;
import app.forms.util.MobileFormsUtils;
import app.resources.IdRes;
import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.mforms.model.FormSubject;
import com.belroren.mcommons.mforms.ui.EditPdfActivity;
import com.belroren.mcommons.mforms.ui.completedforms.PrintFormActivity;
import com.belroren.mcommons.mforms.ui.form.FormMainActivity;
import com.belroren.mcommons.model.SecurityDetails;
import com.belroren.mcommons.mforms.ui.documents.ViewPdfActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/**
 * PDF documents, from the completed-form screen (FormMainActivity): the subject's documents that the cache lists are
 * downloaded and open from its menu in the viewer (read-only) or the editor (updatable, saved and uploaded); its print
 * item requests the report; the provider serves the viewer's copy. Templates are downloaded by the forms load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDocumentsTest {

    /**
     * Shared by the tests and set again in signIn before each one.
     */
    StandInServer server;
    AppConfig<?> app;
    MobileFormsHelper helper;

    @Before
    public void signIn() throws Exception {
        // The work enqueuers keep the first test's job scheduler (Robolectric keeps static fields).
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so reflection must make it readable before its map is
        // cleared.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        server = StandIn.fresh();
        Session.signInAndLoad("ALICE", "alice123");
        app = (AppConfig<?>) RuntimeEnvironment.getApplication();
        helper = MobileFormsHelper.getInstance(app);
    }

    /** A document row of plot P1 as the forms cache lists it (seed file 9003 is a generated PDF). */
    void listDocument(long docId, boolean updatable) {
        // kco 1, table sy_plot and key1 P1 tie the row to the same plot the form subject links to,
        // so the screen lists it.
        ContentValues row = new ContentValues();
        row.put("kco", 1);
        row.put("docId", docId);
        row.put("description", "Handover pack " + docId);
        row.put("pagelistId", 9003);
        // Stored as 1 or 0; as the two tests show, it decides whether tapping opens the viewer or
        // the editor.
        row.put("updatable", updatable ? 1 : 0);
        row.put("downloadType", "Always");
        row.put("tableName", "sy_plot");
        row.put("key1", "P1");
        row.put("field1", "plot_ref");
        ((MobileFormsCacheHelper) helper.formService).database.insertOrThrow("MobileForms_Documents", null, row);
    }

    /** Plot P1's completed form 4242 on its screen; the subject's documents are downloaded. */
    FormMainActivity formScreen(String printForm) throws Exception {
        // The DocumentLink is read back from a hand-written parcel: an int followed by eight
        // strings, two of them null, in the order its parcel constructor reads them.
        Parcel link = Parcel.obtain();
        link.writeInt(1);
        for (String s : new String[]{"sy_plot", "P1", null, null, "plot_ref", "", "", "plot"}) {
            link.writeString(s);
        }
        // Rewinds so the constructor reads from the first value written.
        link.setDataPosition(0);
        // FormSubject is built the same way; the writes must match CREATOR's read order field by
        // field, or later fields are read from the wrong place.
        Parcel p = Parcel.obtain();
        p.writeString("P1");
        p.writeString("Plot 1");
        p.writeParcelable(new FormLink("sy_plot", "P1", null, null), 0);
        p.writeTypedArray(new FormLink[0], 0);
        p.writeStringArray(new String[0]);
        p.writeByte((byte) 0);
        // The subject's only document link, pointing at plot P1 through table sy_plot and field
        // plot_ref.
        p.writeTypedArray(new DocumentLink[]{new DocumentLink(link)}, 0);
        p.writeParcelable(null, 0);
        p.writeStringArray(new String[0]);
        p.writeByte((byte) 0);
        p.setDataPosition(0);
        FormSubject subject = FormSubject.CREATOR.createFromParcel(p);
        // The caller's printForm goes into the Form; an empty one gives a screen without a Print
        // item.
        Intent intent = new Intent(app, FormMainActivity.class)
                .putExtra("completedForm", (android.os.Parcelable) new CompletedForm("SNAG", "4242", 0L, "S-1", "", new SecurityDetails("", new java.util.ArrayList<>(), 0), "ALICE", false, ""))
                .putExtra("form", (android.os.Parcelable) new Form("SNAG", "Snagging", true, "", printForm))
                .putExtra("form_subject", (android.os.Parcelable) subject);
        FormMainActivity screen = Robolectric.buildActivity(FormMainActivity.class, intent).setup().get();
        // The screen enqueued the download; the job scheduler of the test does not run it, so the work runs here.
        assertTrue(((android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().stream()
                .anyMatch(job -> job.getService().getClassName().equals(DownloadDocumentsService.class.getName())));
        // onHandleWork runs on the test thread, so the PDF is on disk once it returns.
        Robolectric.buildService(DownloadDocumentsService.class).create().get()
                .onHandleWork(new Intent().putExtra("document_links", subject.documentLinks));
        // Runs main-thread work posted by the download before the screen's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Linear search by title returning the first match, or null when no item has that title, which
     * the second test uses to check absence.
     */
    static MenuItem item(android.app.Activity screen, String title) {
        Menu menu = ((Toolbar) screen.findViewById(IdRes.mcm_activity_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Taps the screen's menu item of that title and follows the activity it starts. */
    static <T extends android.app.Activity> T tap(android.app.Activity screen, String title, Class<T> started) {
        MenuItem item = item(screen, title);
        // performItemAction runs the item as a tap would; the assertion fails with the title when
        // the item is missing or unhandled.
        assertTrue(title, item != null && ((MenuBuilder) ((Toolbar) screen.findViewById(IdRes.mcm_activity_toolbar)).getMenu()).performItemAction(item, 0));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The started intent must name the expected activity; the same intent then builds it,
        // extras included.
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(started, intent).setup().get();
    }

    /** The first body of a deferred request, flushing the outbound buffer as its scheduled job would. */
    JsonObject sent(String operation) throws Exception {
        // The screen's background task queues the request first.
        TaskQueue.getInstance().executor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        // Only the first body for that operation is returned.
        return Session.sent(server, operation).get(0);
    }

    static byte[] read(InputStream in) throws Exception {
        // The stream is closed even when reading fails.
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    @Test
    public void listedDocumentIsDownloadedOpenedFromTheFormScreenAndServedToOtherApps() throws Exception {
        // Document 77 is read-only, so tapping it opens the viewer.
        listDocument(77, false);
        FormMainActivity screen = formScreen("SNAGREPORT");
        // The downloaded copy must match the server's seed file byte for byte.
        File pdf = PdfFilesKt.getPdfFile(app, 77, "");
        assertArrayEquals(server.fileBytes("9003"), Files.readAllBytes(pdf.toPath()));

        ContentValues template = new ContentValues();
        template.put("kco", 1);
        template.put("sequence", 5);
        template.put("docId", 500);
        template.put("description", "Blank pack");
        template.put("pagelistId", 9003);
        template.put("downloadType", "Always");
        ((MobileFormsCacheHelper) helper.formService).database.insertOrThrow("MobileForms_Document_Templates", null, template);
        // Run directly, like the document download; the row's sequence 5 names the stored file
        // 5.pdf.
        Robolectric.buildService(DownloadDocumentTemplatesService.class).create().get().onHandleWork(new Intent());
        // A nonzero length shows bytes were written, not just an empty file created.
        assertTrue(new File(MobileFormsUtils.getDocumentTemplatesDir(app), "5.pdf").length() > 0);

        // A read-only document opens in the viewer; "open" hands a cache copy to another app through DocumentsProvider.
        ViewPdfActivity viewer = tap(screen, "Handover pack 77", ViewPdfActivity.class);
        // The platform renderer draws pages on a device; under Robolectric the view shows its message.
        assertTrue(((PDFView) viewer.findViewById(IdRes.pdfView)).getChildCount() > 0);
        // The open item hands the document to another app as a content URI, not a file path.
        shadowOf(viewer).clickMenuItem(IdRes.menu_open_pdf);
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        Uri uri = open.getData();
        // The URI must belong to the forms documents provider so another app can read it through
        // the resolver.
        assertEquals("com.belroren.mcare.FormsDocumentsProvider", uri.getAuthority());
        // Reading through the resolver returns the same bytes as the downloaded file.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), read(app.getContentResolver().openInputStream(uri)));
        try {
            // Swapping 77.pdf for 78.pdf names a document that was never downloaded, which the
            // provider must refuse with FileNotFoundException.
            app.getContentResolver().openInputStream(uri.buildUpon().path(uri.getPath().replace("77.pdf", "78.pdf")).build());
            fail("unknown document served");
        } catch (FileNotFoundException expected) {
        }
        try {
            // The downloaded file lies outside the provider's shared paths, so FileProvider
            // refuses to build a URI for it and only the cache copy is reachable.
            androidx.core.content.FileProvider.getUriForFile(app, uri.getAuthority(), pdf);
            fail("a file outside the shared cache is served");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void updatableDocumentIsEditedFromTheFormScreenSavedAndUploaded() throws Exception {
        // Document 78 is updatable, so tapping it opens the editor.
        listDocument(78, true);
        FormMainActivity screen = formScreen("");
        // A form without a print form offers no print.
        assertEquals(null, item(screen, "Print"));
        EditPdfActivity editor = tap(screen, "Handover pack 78", EditPdfActivity.class);
        File pdf = PdfFilesKt.getPdfFile(app, 78, "");
        // Just opened, the editor's temporary copy counts as unmodified.
        assertFalse(editor.isFileModified());
        shadowOf(editor).clickMenuItem(com.belroren.mobileforms.R.id.menu_edit_pdf);
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent grants write access so the external app can save back through the URI.
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The external editor writes back through the provider.
        byte[] edited = "%PDF-1.4 edited".getBytes();
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(edit.getData())) {
            out.write(edited);
        }
        // Moves the temp file's modification time 5 seconds forward, which isFileModified then
        // reports as a change.
        editor.tempFileToEdit.setLastModified(editor.tempFileToEdit.lastModified() + 5000);
        assertTrue(editor.isFileModified());
        // Saving copies the edit over the downloaded PDF, finishes the editor and queues the file
        // submission.
        shadowOf(editor).clickMenuItem(com.belroren.mobileforms.R.id.menu_save);
        assertTrue(editor.isFinishing());
        assertArrayEquals(edited, Files.readAllBytes(pdf.toPath()));
        // The submission names the linked table as its category and carries the link's key field.
        JsonObject submitted = sent("SubmitFile");
        assertEquals("sy_plot", submitted.get("category").getAsString());
        assertTrue(submitted.get("keys").toString().contains("plot_ref"));
        // The upload size equals the edited bytes: "%PDF-1.4 edited" is 8 + 1 + 6 = 15 bytes.
        assertEquals(edited.length, server.submitted("UploadFile").get(0).get("size").getAsInt());
    }

    @Test
    public void reportIsRequestedFromTheFormScreenThenSavedFromThePush() throws Exception {
        // A server row matching the completed form the screen is built with: 4242 and serial S-1
        // of form SNAG.
        JsonObject form = new JsonObject();
        form.addProperty("kco", 1);
        form.addProperty("smk_seq", 4242);
        form.addProperty("smf_code", "SNAG");
        form.addProperty("smk_serial", "S-1");
        form.addProperty("smk_entered", "2026-12-16T09:00:00");
        form.add("fields", new JsonArray());
        server.putRow("completedForms", form);

        PrintFormActivity print = tap(formScreen("SNAGREPORT"), "Print", PrintFormActivity.class);
        ((EditText) print.findViewById(IdRes.other_email_addresses)).setText("a@x.org; b@x.org");
        // Prints with two semicolon-separated addresses typed in the other-addresses field.
        shadowOf(print).clickMenuItem(IdRes.menu_print_form);
        assertTrue(print.isFinishing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is shown while the report is pending.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        JsonObject body = sent("SubmitMobileFormPrint");
        assertEquals(4242, body.get("smk_seq").getAsLong());
        // The two typed addresses arrive as two list entries.
        assertEquals(2, body.getAsJsonArray("emailList").size());

        // The push names the report: the pending notification goes and the download is queued; the system's download
        // notification opens the file in a PDF app when it is tapped.
        Map<String, String> push = new HashMap<>();
        push.put("fileName", "Report-4242.pdf");
        push.put("smk_seq", "4242");
        // The push is handed straight to the listener as a GetReportFile message.
        new DownloadReportListener().onMessageReceived(app, "GetReportFile", push);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes request 0 when it exists, otherwise request 1.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1));
        // The report is saved under reports/ in the app's external files directory, named by the
        // push's fileName.
        assertEquals(new File(app.getExternalFilesDir(null), "reports/Report-4242.pdf"), new File(request.getDestination().getPath()));
        assertEquals("application/pdf", request.getMimeType().toString());
        // The system shows the download's notification while it runs and after it completes.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // What the system's download manager fetches; the session, not the password, travels in its address.
        assertTrue(new String(read(new URL(request.getUri().toString()).openStream())).startsWith("%PDF"));
        assertFalse(request.getUri().getQueryParameterNames().contains("password"));
    }
}
