/*
 * Loads one inspection of a visit in the background and reduces it to a SummaryRow of item status,
 * inspection status, visit notes and a completed flag. The status comes either from the visit's
 * issue priorities, matched against two comma-separated code lists, or from the inspection's own
 * items.
 */
package app.contacts.cards

import android.content.Context
import android.net.Uri
import app.comm.session.ContentLoader
import app.inspection.actions.SummaryRow
import app.inspection.util.InspectionUtils
import app.sync.VisitDatabase

class InspectionWithItemsLoader(
    context: Context,
    val inspectionId: Int,
    val visitId: Long,
    val usePriorityCodes: Boolean,
    val subjectToCheck: Boolean,
    val countFailed: Boolean,
    val subjToPriorityCodes: String,
    val failedPriorityCodes: String,
    val requirePassed: Boolean
) : ContentLoader<SummaryRow>(context, CONTENT_URI) {
    override fun loadInBackground(): SummaryRow {
        val db = VisitDatabase.getOrCreateInstance(context)
        val inspection = db.loadInspection(inspectionId, visitId, 1)
        return if (inspection != null) {

            val completed: Boolean

            val status = if (usePriorityCodes) {
                // Codes are split on commas and trimmed, so "A, B" gives A and B, and an empty
                // setting gives one empty code.
                val failedCodes = failedPriorityCodes.split(",").map { it.trim() }
                val subjectCodes = subjToPriorityCodes.split(",").map { it.trim() }
                val visitPriorities = db.getIssuePriorities(inspectionId, visitId)
                val itemStatus = InspectionUtils.resolveStatus(visitPriorities, subjectCodes, failedCodes)
                // Completed needs all three: the visit has failed or subject-to items,
                // requirePassed is set, and the resolved status is exactly "Passed".
                completed = db.hasFailedOrSubjectToItems(visitId) && requirePassed && itemStatus == "Passed"
                itemStatus
            } else {
                val itemStatus = InspectionUtils.inspectionStatus(inspection.mInspectionItems)
                // With subjectToCheck set, "Passed" is never completed, and "Failed" is completed
                // only when countFailed is off.
                completed = subjectToCheck &&
                        !((countFailed && "Failed" == itemStatus) || itemStatus == "Passed")
                itemStatus
            }

            SummaryRow(status, inspection.mStatus, inspection.mVisit?.mNotes
                ?: "", completed)
        } else {
            SummaryRow("", "", "", false)
        }
    }

    companion object {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://com.belroren.mcare/controller/InspectionWithItemsLoader/")
    }
}
