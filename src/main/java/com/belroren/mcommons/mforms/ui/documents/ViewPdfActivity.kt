/*
 * Shows a PDF file in-app and offers a menu item to open it in another application. onCreate loads
 * the File passed in the intent into the PDF view. The menu handler copies that file into the
 * external cache, exposes the copy through a FileProvider content URI, and launches a view intent
 * whose type comes from the file's extension.
 */
package com.belroren.mcommons.mforms.ui.documents

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import app.resources.Strings
import app.comm.session.CommunicationHelper
import app.comm.session.Response
import app.base.ui.AppConfig
import app.base.ui.BaseActivity
import app.resources.IdRes
import app.resources.LayoutRes
import app.support.AppUtilsKt
import app.res.MenuRes
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class ViewPdfActivity : BaseActivity<CommunicationHelper<*>, AppConfig<*>>() {

    lateinit var pdfFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtilsKt.setupDialogWithToolbar(this, LayoutRes.mobile_forms_view_pdf_activity)
        // The launching intent must carry a File under "file_arg"; otherwise this cast throws.
        pdfFile = intent.getSerializableExtra("file_arg") as File
        title = intent.getStringExtra("title_arg")
        val pdfView = findViewById<PDFView>(IdRes.pdfView)
        pdfView!!.fromFile(pdfFile)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .load()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.mobile_forms_open_pdf, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.menu_open_pdf) {
            val cacheDir = externalCacheDir
            val cacheFile = File(cacheDir, pdfFile.name)
            // Copy into the shared cache so other apps can open it through the provider
            pdfFile.copyTo(cacheFile, true)
            val uri = FileProvider.getUriForFile(this,
                    packageName + ".FormsDocumentsProvider", cacheFile)
            try {
                val uriString = uri.toString()
                // For a URI ending in report.pdf this yields "pdf", which maps to application/pdf;
                // an unknown extension gives a null type.
                val extension = MimeTypeMap.getFileExtensionFromUrl(uriString)
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
                // Lets the receiving app read the content URI without holding its own storage
                // permission.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, Strings.no_application_for_file, Toast.LENGTH_SHORT).show()
            }
            // Returns true in both outcomes, consuming the menu event.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun handleAction(what: Int, arg: Int, obj: Any?): Boolean {
        return false
    }

    override fun fetchFromComm(vararg parameters: Any?): Response? {
        return null
    }

    override fun submitToComm(vararg parameters: Any?) {}
}
