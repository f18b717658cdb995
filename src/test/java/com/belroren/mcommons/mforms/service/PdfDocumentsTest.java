package com.belroren.mcommons.mforms.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ImageView;
import app.base.ui.AppConfig;
import app.base.ui.TaskQueue;
import app.form.model.DocumentLink;
import app.form.model.PdfFilesKt;
import app.forms.data.DownloadReportListener;
import app.forms.data.MobileFormsCacheHelper;
import app.forms.data.MobileFormsHelper;
import app.forms.util.MobileFormsUtils;
import app.resources.IdRes;
import com.belroren.mcommons.mforms.model.OaDocument;
import com.belroren.mcommons.mforms.ui.EditPdfActivity;
import com.belroren.mcommons.mforms.ui.completedforms.PrintFormActivity;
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

/** PDF documents: download of the cache's documents and templates, viewer and provider, edit and upload, report print. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDocumentsTest {

    StandInServer server;
    AppConfig<?> app;
    MobileFormsHelper helper;

    @Before
    public void signIn() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = StandIn.fresh();
        Session.signInAndLoad("ALICE", "alice123");
        app = (AppConfig<?>) RuntimeEnvironment.getApplication();
        helper = MobileFormsHelper.getInstance(app);
    }

    /** A document row as the forms cache lists it (seed file 9003 is a generated PDF). */
    File downloadDocument(long docId) {
        ContentValues row = new ContentValues();
        row.put("kco", 1);
        row.put("docId", docId);
        row.put("description", "Handover pack");
        row.put("pagelistId", 9003);
        row.put("downloadType", "Always");
        row.put("tableName", "sy_plot");
        row.put("key1", "P1");
        ((MobileFormsCacheHelper) helper.formService).database.insertOrThrow("MobileForms_Documents", null, row);
        Parcel p = Parcel.obtain();
        p.writeInt(1);
        for (String s : new String[]{"sy_plot", "P1", null, null, "", "", "", "plot"}) {
            p.writeString(s);
        }
        p.setDataPosition(0);
        DownloadDocumentsService service = Robolectric.buildService(DownloadDocumentsService.class).create().get();
        service.onHandleWork(new Intent().putExtra("document_links", new DocumentLink[]{new DocumentLink(p)}));
        return PdfFilesKt.getPdfFile(app, docId, "");
    }

    /** The first body of a deferred request, flushing the outbound buffer as its scheduled job would. */
    JsonObject sent(String operation) throws Exception {
        // The screen's background task queues the request first.
        TaskQueue.getInstance().executor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        return Session.await(() -> {
            com.belroren.comms.M1xBufferFlushService.tryStart(app);
            return server.submitted(operation).isEmpty() ? null : server.submitted(operation).get(0);
        });
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    ViewPdfActivity view(File file) {
        ViewPdfActivity viewer = Robolectric.buildActivity(ViewPdfActivity.class, new Intent(app, ViewPdfActivity.class)
                .putExtra("file_arg", file).putExtra("title_arg", "Doc")).setup().get();
        PDFView pdf = viewer.findViewById(IdRes.pdfView);
        // The platform renderer draws pages on a device; under Robolectric the view shows its message.
        assertTrue(pdf.getChildCount() > 0);
        return viewer;
    }

    static ImageView firstImage(android.view.View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ImageView found = firstImage(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listedDocumentAndTemplateAreDownloadedViewedAndServedToOtherApps() throws Exception {
        File pdf = downloadDocument(77);
        assertArrayEquals(server.fileBytes("9003"), Files.readAllBytes(pdf.toPath()));

        ContentValues template = new ContentValues();
        template.put("kco", 1);
        template.put("sequence", 5);
        template.put("docId", 500);
        template.put("description", "Blank pack");
        template.put("pagelistId", 9003);
        template.put("downloadType", "Always");
        ((MobileFormsCacheHelper) helper.formService).database.insertOrThrow("MobileForms_Document_Templates", null, template);
        Robolectric.buildService(DownloadDocumentTemplatesService.class).create().get().onHandleWork(new Intent());
        assertTrue(new File(MobileFormsUtils.getDocumentTemplatesDir(app), "5.pdf").length() > 0);

        // Viewer: "open" hands a cache copy to another app through DocumentsProvider.
        ViewPdfActivity viewer = view(pdf);
        shadowOf(viewer).clickMenuItem(IdRes.menu_open_pdf);
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        Uri uri = open.getData();
        assertEquals("com.belroren.mcare.FormsDocumentsProvider", uri.getAuthority());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), read(app.getContentResolver().openInputStream(uri)));
        try {
            app.getContentResolver().openInputStream(uri.buildUpon().path(uri.getPath().replace("77.pdf", "78.pdf")).build());
            fail("unknown document served");
        } catch (FileNotFoundException expected) {
        }
        try {
            androidx.core.content.FileProvider.getUriForFile(app, uri.getAuthority(), pdf);
            fail("a file outside the shared cache is served");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test

    public void editedDocumentIsSavedAndUploaded() throws Exception {
        File pdf = downloadDocument(78);
        File target = new File(pdf.getParentFile(), "edited_78.pdf");
        Map<String, String> keys = new HashMap<>();
        keys.put("key1", "P1");
        EditPdfActivity editor = Robolectric.buildActivity(EditPdfActivity.class, new Intent(app, EditPdfActivity.class)
                .putExtra("kco_arg", 1).putExtra("document_arg", (android.os.Parcelable) new OaDocument("Handover pack", "sy_plot", target.getPath()))
                .putExtra("source_file_arg", pdf).putExtra("target_file_arg", target).putExtra("keys_arg", (java.io.Serializable) keys)
                .putExtra("title_arg", "Edit")).setup().get();
        assertFalse(editor.isFileModified());
        shadowOf(editor).clickMenuItem(com.belroren.mobileforms.R.id.menu_edit_pdf);
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The external editor writes back through the provider.
        byte[] edited = "%PDF-1.4 edited".getBytes();
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(edit.getData())) {
            out.write(edited);
        }
        editor.tempFileToEdit.setLastModified(editor.tempFileToEdit.lastModified() + 5000);
        assertTrue(editor.isFileModified());
        shadowOf(editor).clickMenuItem(com.belroren.mobileforms.R.id.menu_save);
        assertTrue(editor.isFinishing());
        assertArrayEquals(edited, Files.readAllBytes(target.toPath()));
        assertTrue(sent("SubmitFile").toString().contains("sy_plot"));
        assertEquals(edited.length, server.submitted("UploadFile").get(0).get("size").getAsInt());
    }

    @Test
    public void reportIsRequestedThenSavedFromThePushAndOpened() throws Exception {
        JsonObject form = new JsonObject();
        form.addProperty("kco", 1);
        form.addProperty("smk_seq", 4242);
        form.addProperty("smf_code", "SNAG");
        form.addProperty("smk_serial", "S-1");
        form.addProperty("smk_entered", "2026-12-16T09:00:00");
        form.add("fields", new JsonArray());
        server.putRow("completedForms", form);

        PrintFormActivity print = Robolectric.buildActivity(PrintFormActivity.class, new Intent(app, PrintFormActivity.class)
                .putExtra("smk_seq_key", 4242L)).setup().get();
        ((EditText) print.findViewById(IdRes.other_email_addresses)).setText("a@x.org; b@x.org");
        shadowOf(print).clickMenuItem(IdRes.menu_print_form);
        assertTrue(print.isFinishing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        JsonObject body = sent("SubmitMobileFormPrint");
        assertEquals(4242, body.get("smk_seq").getAsLong());
        assertEquals(2, body.getAsJsonArray("emailList").size());

        // The push names the report: the pending notification goes and the download is queued.
        Map<String, String> push = new HashMap<>();
        push.put("fileName", "Report-4242.pdf");
        push.put("smk_seq", "4242");
        new DownloadReportListener().onMessageReceived(app, "GetReportFile", push);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1));
        File report = new File(request.getDestination().getPath());
        assertEquals(new File(app.getExternalFilesDir(null), "reports/Report-4242.pdf"), report);
        // What the system's download manager does with the request.
        Files.write(report.toPath(), read(new URL(request.getUri().toString()).openStream()));
        view(report);
    }
}
