/*
 * Downloads the files of completed documents that match the DocumentLink array passed in the
 * intent's "document_links" extra. It does nothing without an active session and current user or
 * without that extra. Otherwise it walks the queried cursor one document at a time, stops once the
 * session ends, and closes the cursor in a finally block.
 */
package com.belroren.mcommons.mforms.service

import android.content.Intent
import androidx.core.app.JobIntentService
import app.base.ui.AppConfig
import app.forms.data.MobileFormsHelper
import app.form.model.Document
import app.form.model.DocumentLink
import java.util.Arrays

class DownloadDocumentsService: JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val c = applicationContext as AppConfig<*>
        if (!c.isSessionActive() || c.getCurrentUser() == null)
            return

        val h = MobileFormsHelper.getInstance(c)
        val documentLinks = intent.getParcelableArrayExtra("document_links")
        @Suppress("UNCHECKED_CAST")
        if (documentLinks != null) {
            // Copies the Parcelable array into a DocumentLink-typed array, since queryCompleted
            // takes links of that type.
            val links = Arrays.copyOf(documentLinks, documentLinks.size, Array<DocumentLink>::class.java) as Array<out DocumentLink>
            with(h.formService) {
                val cursor = queryCompleted(links)
                try {
                    while (cursor.moveToNext() && c.isSessionActive() && h.session != null) {
                        val file = Document(cursor)
                        h.downloadFormFile(c, file)
                    }
                } finally {
                    cursor.close()
                }
            }
        }
    }
}
