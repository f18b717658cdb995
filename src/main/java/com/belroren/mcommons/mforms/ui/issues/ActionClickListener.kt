/*
 * Routes a click to a picker on the AddEditIssueActivity given as owner, which is cast on every
 * click. Positions other than 0 and 1 do nothing.
 */
package com.belroren.mcommons.mforms.ui.issues

import android.view.View
import app.forms.util.MobileFormsUtils
import org.threeten.bp.LocalDate

// Position 0 opens the user picker, position 1 the due date picker.
class ActionClickListener(private val position: Int, private val owner: Any) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (position) {
            0 -> AddEditIssueActivity.openUserPicker(owner as AddEditIssueActivity)

            1 -> {
                val activity = owner as AddEditIssueActivity
                // Source -5 and code 1 match the due date branch in handleAction. The dialog
                // starts at the stored dueDateTime epoch day, or today's when none is set, and the
                // format pins the time to midnight.
                activity.showDialogFor(activity, -5, 1,
                        MobileFormsUtils.formatDate("yyyy-MM-dd'T'00:00:00", if (activity.activity.dueDateTime != null)
                            activity.activity.dueDateTime!!
                        else
                            LocalDate.now().toEpochDay()), 1)
            }
        }
    }
}
