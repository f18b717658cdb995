/*
 * Downloads a document from a URL into a local file on a worker thread, then updates a form
 * section on the main thread. After the download the callback's dialog is dismissed. On success,
 * the form field at the fragment's pending position is read and its value is passed to a new
 * dialog.
 */
package app.photo;

import android.os.AsyncTask;

import java.io.File;

import app.form.model.FormField;
import app.forms.activity.NormalSectionFragment;
import app.m1x.submit.WebServiceConsumer;

public final class DocumentImportTask extends AsyncTask<Void, Void, Boolean> {

    public final PhotoSource dialogCallback;
    public final File file;
    public final String url;

    public DocumentImportTask(String url, File file, PhotoSource dialogCallback) {
        this.url = url;
        this.file = file;
        this.dialogCallback = dialogCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return WebServiceConsumer.downloadFile(url, file.getAbsolutePath(), "Document");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        boolean success = result;
        // The callback must be a NormalSectionFragment, or this cast throws ClassCastException.
        final NormalSectionFragment sectionFragment = (NormalSectionFragment) dialogCallback;
        // Dismissed before the result is checked, so this dialog closes after a failed download as
        // well.
        sectionFragment.dismissMCommonsDialog(-2);
        if (success) {
            // The field is looked up by the fragment's pendingPosition as it stands when the
            // download finishes, not by a position captured when the task started.
            final FormField formField = sectionFragment.adapter.getField(sectionFragment.pendingPosition);
            // Runs before value.value is read.
            formField.ensureValue();
            sectionFragment.showDialog(-12, -1, formField.value.value);
        }
    }
}
