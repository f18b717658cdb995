/*
 * Lets the user edit a PDF in another app and then save and upload the result. On creation the
 * source file is copied into the external cache and the copy's timestamp is recorded. The viewer,
 * the save menu item and the back handler all compare the copy's current timestamp with that
 * record to detect edits. Saving copies the cache file over the target and queues the document
 * through taskRunner. The upload then runs in submitToComm, which may first move the PDF to a
 * submitted key and mark it submitted.
 */
package com.belroren.mcommons.mforms.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import app.forms.util.MobileFormsUtils
import com.belroren.mcommons.R as CommonsR
import app.base.ui.BaseActivity
import app.base.ui.AppConfig
import app.comm.session.CommunicationHelper
import app.comm.session.Response
import app.forms.data.CompletedFormsUri
import app.forms.data.MobileFormsHelper
import app.form.model.PdfFilesKt
import com.belroren.mcommons.mforms.model.OaDocument
import com.belroren.mcommons.model.Document
import app.support.AppUtilsKt
import com.belroren.mobileforms.R
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

/**
 * Activity to edit a pdf using an external app
 *
 */
class EditPdfActivity : BaseActivity<CommunicationHelper<*>, AppConfig<*>>() {

    /**
     * Bundle key for savedLastModified, so a recreated activity keeps its baseline.
     */
    val lastModifiedKey = "last_modified_key"
    /**
     * Timestamp of the cache copy when it was last copied from the source; any other timestamp
     * counts as an unsaved edit.
     */
    var savedLastModified: Long = 0
    var saveMenuItem: MenuItem? = null
    /**
     * Stays -1 when the kco_arg extra is absent.
     */
    var kco = -1
    lateinit var document: Document
    lateinit var sourceFile: File
    lateinit var targetFile: File
    /**
     * Working copy in externalCacheDir under the source file's name; the external editor writes to
     * it and the viewer shows it.
     */
    lateinit var tempFileToEdit: File
    var notificationUri: Uri? = null
    var pagelistId: Long = -1
    var docId: Long = -1
    lateinit var keys: Map<String, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtilsKt.setupDialogWithToolbar(this, R.layout.mobile_forms_view_pdf_activity)
        kco = intent.getIntExtra("kco_arg", -1)
        document = intent.getParcelableExtra("document_arg")!!
        sourceFile = intent.getSerializableExtra("source_file_arg") as File
        targetFile = intent.getSerializableExtra("target_file_arg") as File
        keys = intent.getSerializableExtra("keys_arg") as Map<String,String>
        tempFileToEdit = File(externalCacheDir, sourceFile.name)
        notificationUri = intent.getParcelableExtra("notification_uri_arg")
        pagelistId = intent.getLongExtra("pagelist_id_arg", -1)
        docId = intent.getLongExtra("doc_id_arg", -1)
        title = intent.getStringExtra("title_arg")
        // A fresh start always copies the source over any stale cache file.
        if (savedInstanceState == null) {
            sourceFile.copyTo(tempFileToEdit, true)
            savedLastModified = tempFileToEdit.lastModified()
        }
        else if (!tempFileToEdit.exists()) {
            sourceFile.copyTo(tempFileToEdit, true)
            savedLastModified = tempFileToEdit.lastModified()
        } else
            savedLastModified = savedInstanceState.getLong(lastModifiedKey)
    }

    override fun handleAction(reqCode: Int, resultCode: Int, params: Any?): Boolean {
        var result = false
        when (reqCode) {
            // confirmation to close without saving
            -7 -> {
                // The -7 request code is the one onBackPressed passes to showDialogFor. A
                // resultCode of 1 marks the event as handled even when the answer is not "OK";
                // only "OK" closes without saving.
                if (resultCode == 1) {
                    if (params == "OK")
                        finish()
                    result = true
                }
            } else -> {
        }
        }
        return result
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mobile_forms_edit_pdf, menu)
        menuInflater.inflate(R.menu.mobile_forms_save, menu)
        saveMenuItem = menu.findItem(R.id.menu_save)
        // Save is shown only when the cache copy has changed; saveMenuItem stays null until this
        // runs, hence the safe calls elsewhere.
        saveMenuItem?.isVisible = isFileModified()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Compares timestamps, not contents, so rewriting the file with identical bytes still counts
     * as a change.
     */
    fun isFileModified(): Boolean = savedLastModified != tempFileToEdit.lastModified()

    override fun onBackPressed() {
        // Unsaved edits go through the confirmation dialog that handleAction answers; otherwise
        // the activity closes directly.
        if (isFileModified()) {
            showDialogFor(this, -7, 1, getString(R.string.mcm_cancel_confirmation_message), false)
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit_pdf -> {
                // getUriForFile needs a FileProvider registered under this authority and throws
                // IllegalArgumentException otherwise.
                val authority = "$packageName.FormsDocumentsProvider"
                val uri = FileProvider.getUriForFile(this, authority, tempFileToEdit)
                try {
                    // The MIME type comes from the URI's extension: for example, a cache file
                    // named form.pdf gives "pdf", and that gives "application/pdf".
                    val extension: String = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                    val intent = Intent()
                    intent.action = Intent.ACTION_EDIT
                    val mime = MimeTypeMap.getSingleton()
                    val type = mime.getMimeTypeFromExtension(extension)
                    intent.setDataAndType(uri, type)
                    // Grants the receiving app temporary read and write access to the content URI,
                    // so it can save its edits into tempFileToEdit.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, CommonsR.string.no_application_for_file, Toast.LENGTH_SHORT).show()
                }
                return true
            }
            R.id.menu_save -> {
                // Overwrites any existing target file with the edited copy.
                tempFileToEdit.copyTo(targetFile, true)
                // Arguments are read by position in submitToComm: branch 1, then
                // document, kco, keys, pagelistId.
                taskRunner.submit(this, 1, document, kco, keys, pagelistId)
                // Observers of notificationUri are told that the content changed, and the activity
                // then closes without waiting for the queued task.
                if (notificationUri != null) {
                    MobileFormsUtils.notifyContentChanged(this, notificationUri!!)
                }
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(lastModifiedKey, savedLastModified)
    }

    /**
     * Runs again when the user returns from the external editor, so both the save item and the
     * viewer reflect the cache copy's latest state.
     */
    override fun onStart() {
        super.onStart()
        saveMenuItem?.isVisible = isFileModified()
        findViewById<PDFView>(R.id.pdfView)!!.fromFile(tempFileToEdit)
            .enableAnnotationRendering(true)
            .enableAntialiasing(true)
            .load()
    }

    /**
     * Nothing is fetched; this activity only submits.
     */
    override fun fetchFromComm(vararg parameters: Any?): Response? = null

    override fun submitToComm(vararg parameters: Any?) {
        val host = this
        // Branch index; only 1 is handled, and any other value does nothing.
        val ix = parameters[0] as Int
        when (ix) {
            1 -> {
                val d = parameters[1] as OaDocument
                val kco = parameters[2] as Int
                val keys = parameters[3] as Map<String,String>
                val pagelistId = parameters[4] as Long
                var fsource: File? = null
                // The submitted-file handling runs only for a document with a negative id and with
                // positive pagelist and doc ids; docId comes from the field, not from parameters.
                // For example, d.id = -1, pagelistId = 5 and docId = 9 enter this branch, while
                // d.id = 3 skips it and leaves fsource null.
                if (d.id < 0 && pagelistId > 0 && docId > 0) {
                    val keyPrefix = MobileFormsUtils.buildTableKey(d.documentCategory, keys)
                    val targetKeyPrefix = "submitted_$keyPrefix"
                    fsource = PdfFilesKt.getPdfFile(host, docId, targetKeyPrefix)
                    // The original is deleted only when the copy reports success, and nothing is
                    // copied when a submitted file already exists from an earlier save.
                    if (!fsource.exists()) { //copy and delete the existing file
                        val fdest = PdfFilesKt.getPdfFile(host, docId, MobileFormsUtils.buildTableKey(d.documentCategory, keys))
                        val rc = MobileFormsUtils.copyFile(fdest, fsource)
                        if (rc)
                            MobileFormsUtils.deleteAll(listOf(fdest.path))
                    }
                    val h = MobileFormsHelper.getInstance(host)
                    // Marks the entry for this pagelist, category and keys as submitted, then
                    // notifies observers of completed forms.
                    h.formService.markDocumentSubmitted(pagelistId, d.documentCategory, keys)
                    MobileFormsUtils.notifyContentChanged(h.context, CompletedFormsUri.contentUri)
                }
                // The uploaded copy points at the submitted file when one was set up above, and
                // otherwise at the document's own local path.
                val doc = OaDocument(d.documentDescription,
                        d.documentCategory,
                        fsource?.absolutePath ?: d.localPath)
                MobileFormsUtils.uploadDocument(presenter, doc, kco, keys, false, true)
            }
        }
    }

}
