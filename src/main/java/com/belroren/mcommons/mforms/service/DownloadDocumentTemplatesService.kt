/*
 * Downloads the PDF of every document template queried for the current user's kco, one cursor row
 * at a time. Nothing runs without an active session and current user, the loop stops once the
 * session ends, and the cursor is closed even if a download throws.
 */
package com.belroren.mcommons.mforms.service

import android.content.Intent
import androidx.core.app.JobIntentService
import app.base.ui.AppConfig
import app.forms.data.MobileFormsHelper
import com.belroren.mcommons.mforms.model.DocumentTemplate

class DownloadDocumentTemplatesService: JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val c = applicationContext as AppConfig<*>
        if (!c.isSessionActive() || c.getCurrentUser() == null)
            return

        val h = MobileFormsHelper.getInstance(c)
        with(h.formService) {
            val cursor = queryDocuments(h.user!!.kco)
            try {
                while (cursor.moveToNext() && c.isSessionActive() && h.session != null) {
                    val t = DocumentTemplate(cursor)
                    h.downloadDocumentPdf(c, t)
                }
            } finally {
                cursor.close()
            }
        }
    }
}
