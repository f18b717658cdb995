/*
 * Handles a report-ready message carrying a file name and an smk_seq: it clears the notification
 * tagged with the smk_seq, builds a download title from the matching completed form, makes sure a
 * "reports" folder exists under the app's external files directory, and queues a DownloadManager
 * request that saves the remote report there. Missing values, a name resolving outside that
 * folder, or no remote document end the handling with only a log entry.
 */
package app.forms.data;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.base.ui.AppConfig;
import app.form.model.CompletedForm;
import app.logging.Logger;
import app.m1x.submit.WebServiceConsumer;
import app.messaging.MessageHandler;
import app.res.StringIds;

import com.belroren.comms.M1xRemoteDocument;
import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.model.User;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DownloadReportListener implements MessageHandler {

    @Override
    public void onMessageReceived(AppConfig app, String topic, Map<String, String> data) {
        final MobileFormsHelper helper = MobileFormsHelper.getInstance(app);
        final String reportName = data.get("fileName");
        final String smkSeq = data.get("smk_seq");
        if (TextUtils.isEmpty(reportName) || TextUtils.isEmpty(smkSeq)) {
            Logger.error("DownloadReportListener", "Invalid data received");
            return;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        //cancel requires the tag as it was called for notify
        nm.cancel(smkSeq, -1);

        //search the completed form by its smk_seq, then load the form by the completed form's code
        Form form = null;
        // The title falls back to the no-name text when smk_seq is not a number, no user is set,
        // or no completed form or form is found.
        CompletedForm completeForm = null;
        try {
            final long id = Long.parseLong(smkSeq);
            final User user = helper.user;
            if (user != null) {
                completeForm = helper.formService.getCompletedForm(user.domain, user.kco, id);
            } else {
                Logger.error("MobileFormsCHelper", "No user defined");
            }
        } catch (NumberFormatException ex) {
            Logger.warn("MobileFormsCHelper", "Invalid smkSeq value " + smkSeq);
        }
        if (completeForm != null) {
            form = helper.getForm(completeForm.formCode);
        }
        final String title = form != null
                ? helper.context.getString(StringIds.mobile_forms_report_for_form, smkSeq, form.description)
                : helper.context.getString(StringIds.mobile_forms_report_for_form_no_name, smkSeq);

        final Context cxt = helper.context;
        final File reportFolder = new File(cxt.getExternalFilesDir(null), "reports");
        // A file already at that path, or a folder that cannot be created, throws
        // IllegalStateException instead of returning.
        if (reportFolder.exists()) {
            if (!reportFolder.isDirectory()) {
                throw new IllegalStateException(reportFolder.getAbsolutePath() + " already exists and is not a directory");
            }
        } else if (!reportFolder.mkdirs()) {
            throw new IllegalStateException(new StringBuilder("Unable to create directory: ").append(reportFolder.getAbsolutePath()).toString());
        }

        final File reportFile = new File(reportFolder, reportName);
        try {
            // The trailing separator keeps a sibling such as "reports2" from matching the prefix;
            // a name like "../x.pdf" canonicalises to the parent folder and is rejected.
            final String folderPath = reportFolder.getCanonicalPath() + File.separator;
            if (!reportFile.getCanonicalPath().startsWith(folderPath)) {
                Logger.error("DownloadReportListener", "Invalid file name " + reportName);
                return;
            }
        } catch (IOException ex) {
            Logger.exception("DownloadReportListener", "Unable to resolve report location", ex);
            return;
        }
        final Uri fileLocation = Uri.fromFile(reportFile);
        M1xRemoteDocument remote = WebServiceConsumer.createDocument(reportName, "ReportFile");
        if (remote == null) {
            Logger.error("MobileFormsCHelper", "Fail to download document");
        } else {
            // The MIME type is looked up from the name's extension, so "a.pdf" gives the PDF type.
            final String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(reportName));

            DownloadManager dm = (DownloadManager) cxt.getSystemService(Context.DOWNLOAD_SERVICE);
            // The system download manager fetches the remote URI into the checked file and shows a
            // notification while running and on completion.
            final DownloadManager.Request request = new DownloadManager.Request(remote.getUri())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setTitle(title)
                    .setDescription(reportName)
                    .setMimeType(fileType)
                    .setDestinationUri(fileLocation);
            dm.enqueue(request);
        }
    }
}
