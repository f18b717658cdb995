/*
 * Lets the user request a printed report of one completed form, identified by the sequence number
 * in the launching intent, sent also to extra email addresses typed into a text field. Choosing
 * the print menu item parses those addresses, shows a pending notification, passes the sequence
 * number and address list to the task runner with action code 1, and closes the screen.
 * submitToComm unpacks those positional parameters and builds a JSON request for the
 * SubmitMobileFormPrint call.
 */
package com.belroren.mcommons.mforms.ui.completedforms

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import app.comm.session.CommunicationHelper
import app.comm.session.Response
import app.forms.data.MobileFormsHelper
import app.form.model.FormLink
import app.base.ui.AppConfig
import app.base.ui.BaseActivity
import app.m1x.submit.RequestBuilder
import app.m1x.submit.api.body.JsonBody
import app.resources.IdRes
import app.resources.LayoutRes
import app.res.MenuRes
import app.res.StringIds
import app.forms.util.MobileFormsUtils
import app.support.AppUtilsKt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PrintFormActivity : BaseActivity<CommunicationHelper<*>, AppConfig<*>>() {

    /**
     * Stays -1 when the intent has no "smk_seq_key" extra, and that value is then sent unchanged.
     */
    var smkSeq: Long = -1L
    lateinit var otherEmails: EditText

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        smkSeq = intent.getLongExtra("smk_seq_key", -1L)
        val formLink: FormLink? = intent.getParcelableExtra("form_link_key")

        setTitle(StringIds.mobile_forms_print_form)

        AppUtilsKt.setupDialogWithToolbar(this, LayoutRes.mobile_forms_print_form_activity)
        // Must be assigned before any menu selection, since onOptionsItemSelected reads it.
        otherEmails = findViewById<View>(IdRes.other_email_addresses) as EditText
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.mobile_forms_print_form_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == IdRes.menu_print_form) {
            val addresses = otherEmails.text
            // Addresses may be separated by whitespace, commas or semicolons
            val emailList = ArrayList(addresses.split("[\\s,;]+".toRegex()).filter { it.isNotEmpty() })
            val smkSeqText = smkSeq.toString()
            application.showNotification(
                    getString(StringIds.mobile_forms_report_for_form_pending_title, smkSeqText),
                    getString(StringIds.mobile_forms_report_for_form_pending_description, smkSeqText),
                    smkSeqText,
                    -1
            )
            // Action code 1 and the argument order (smkSeq, then the list) must match the
            // positional reads in submitToComm.
            taskRunner.submit(this, 1, smkSeq, emailList)
            // Closes the screen right after queueing, without waiting for the submission.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun submitToComm(vararg parameters: Any?) {
        // Any other action code is ignored.
        if (parameters[0] as Int == 1) {
            val smkSeq = parameters[1] as Long
            @Suppress("UNCHECKED_CAST")
            val emailList = parameters[2] as List<String>

            // The !! throws if no helper instance is returned.
            val source = MobileFormsHelper.getInstance(application)!!
            try {
                val body = JSONObject()
                body.put("kco", source.user.kco)
                body.put("smk_seq", smkSeq)
                body.put("emailList", JSONArray(emailList))

                val request = RequestBuilder(source.name, "M1xDocuments", "SubmitMobileFormPrint")
                request.requestType = 1
                request.body = JsonBody(body)
                request.deferred = true
                request.allowRetry = true
                // build() comes last so the request sees every field set above; a JSON failure
                // skips it and is logged instead of thrown.
                request.build()
            } catch (e: JSONException) {
                MobileFormsUtils.logRequestError("M1xDocuments", "SubmitMobileFormPrint", e)
            }
        }
    }

    /**
     * This screen handles no actions and fetches nothing, so both hooks are inert.
     */
    override fun handleAction(what: Int, arg: Int, obj: Any?): Boolean {
        return false
    }

    override fun fetchFromComm(vararg args: Any?): Response? {
        return null
    }
}
