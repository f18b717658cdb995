/*
 * Shows one inspection history entry: its notes above a list of the issues recorded against it.
 * onCreate builds the adapter and loading-state manager, and onViewCreated attaches the adapter,
 * fills the notes and starts loader 0 with the history id. onCreateLoader marks loading and
 * returns a HistoryIssuesLoader. onLoadFinished swaps its cursor into the adapter, closes the old
 * one and reports whether the list is empty.
 */
package app.inspection.history

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.comm.session.QueryCursorLoader
import app.inspection.util.InspectionUtils
import app.issue.ui.IssueFragmentBase
import app.support.LoadingStateManager
import app.sync.VisitDatabase
import app.ui.list.CursorRecyclerAdapter
import com.belroren.mcare.R
import com.belroren.mcare.model.Issue

class InspectionHistoryDetailsFragment
    : IssueFragmentBase(), LoaderManager.LoaderCallbacks<Cursor> {
    private var issuesAdapter: HistoryIssuesAdapter? = null
    private var stateController: LoadingStateManager? = null
    // Both keys are public instance fields used to read the arguments and the loader bundle;
    // callers must store the id as a long and the notes as a string under them.
    @JvmField val historyIdKey = "history_id_arg"
    @JvmField val notesKey = "history_notes_arg"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The adapter outlives any single view: it starts without a cursor and is attached to each
        // new RecyclerView in onViewCreated.
        issuesAdapter = HistoryIssuesAdapter(context!!)

        stateController = LoadingStateManager.create(true)
        stateController?.restoreState(savedInstanceState)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // args is the bundle given to initLoader in onViewCreated; getLong reads 0 if the id is
        // absent.
        val historyId = args!!.getLong(historyIdKey)

        stateController?.showLoading()

        @Suppress("UNCHECKED_CAST")
        return HistoryIssuesLoader(context!!, historyId) as Loader<Cursor>
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.inspection_history_details_fragment, container, false)

        val recyclerView = view?.findViewById<View>(R.id.cardsRecyclerView)

        // The fragment's root is whatever the state manager builds from the layout and its
        // recycler, not the inflated layout itself.
        return stateController?.wrap(view, recyclerView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the loading and empty flags are saved, under the literal keys "loading" and
        // "empty".
        stateController?.apply {
            outState.putBoolean("loading", loading)
            outState.putBoolean("empty", empty)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.cardsRecyclerView)!!
        recyclerView.adapter = issuesAdapter

        val historyNotes = arguments!!.getString(notesKey)
        val historyDetails = requireView().findViewById<FrameLayout>(ViewIds.details)!!
        // The details frame appears only for non-empty notes; null and "" both hide it.
        historyDetails.visibility =
            if (historyNotes?.isNotEmpty() == true) View.VISIBLE else View.GONE

        val historyNotesView =
            requireView().findViewById<TextView>(ViewIds.historyDetailsDescription)!!
        historyNotesView.movementMethod = ScrollingMovementMethod()
        historyNotesView.text = historyNotes

        val historyId = arguments!!.getLong(historyIdKey)
        val historyIdKeys = Bundle().apply {
            putLong(historyIdKey, historyId)
        }
        // initLoader with id 0 reuses an existing loader after the view is recreated, delivering
        // its last cursor instead of creating a new loader.
        loaderManager.initLoader(0, historyIdKeys, this)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // The cursor the adapter held before is returned by swapCursor and closed here once the
        // new one is in place.
        val oldCursor = issuesAdapter?.swapCursor(data)
        oldCursor?.close()

        // The list counts as empty only when the adapter reports zero items for the new cursor.
        stateController?.setEmpty(issuesAdapter?.itemCount == 0)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // On reset the adapter drops its cursor so it no longer reads data the loader is
        // releasing.
        issuesAdapter?.changeCursor(null)
    }

    override fun onBackRequested() {
        // The host is the InspectionHistoryIssuesActivity dialog; back closes it.
        host?.finish()
    }

    // Fills one issue card per cursor row; the rows and their columns come from the
    // HistoryIssuesLoader query.
    class HistoryIssuesAdapter(context: Context) :
        CursorRecyclerAdapter<RecyclerView.ViewHolder>(context, null) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val issueCardView = LayoutInflater.from(context)
                .inflate(R.layout.inspection_history_issue_card, parent, false)
            return IssueViewHolder(issueCardView)
        }

        override fun bindView(
            holder: RecyclerView.ViewHolder,
            position: Int,
            cursor: Cursor
        ) {
            (holder as IssueViewHolder)
            val issue = Issue(cursor)

            val cardView = holder.itemView

            val issueReferenceView =
                cardView.findViewById<TextView>(ViewIds.historyIssueReference)!!
            issueReferenceView.text = issue.mReference

            // Only issues with a closed date show a date, and it is the raised date
            val date =
                if (issue.mClosedDateMilliseconds != 0L) issue.mRaisedDate else issue.mClosedDateMilliseconds
            val dateView = cardView.findViewById<TextView>(ViewIds.historyIssueDate)!!
            // A zero date, whether from an issue with no closed date or an unset raised date,
            // leaves the text empty rather than being formatted.
            dateView.text =
                if (date != 0L) InspectionUtils.formatDateMillis(date) else ""

            val serviceCallView =
                cardView.findViewById<TextView>(ViewIds.historyIssueCallReference)!!
            serviceCallView.text = issue.mCallReference

            val statusView = cardView.findViewById<TextView>(ViewIds.historyIssueItemStatus)!!
            statusView.text = issue.mStatus

            val callPriorityView =
                cardView.findViewById<TextView>(ViewIds.historyIssueCallPriority)!!
            callPriorityView.text = issue.priorityDescription

            val locationView = cardView.findViewById<TextView>(ViewIds.historyIssueLoc)!!
            locationView.text = issue.locationDescription

            val subLocationView = cardView.findViewById<TextView>(ViewIds.historyIssueSubLoc)!!
            subLocationView.text = issue.sublocationDescription

            val categoryView = cardView.findViewById<TextView>(ViewIds.historyIssueCat)!!
            categoryView.text = issue.categoryDescription

            val subcategoryView = cardView.findViewById<TextView>(ViewIds.historyIssueSubCat)!!
            subcategoryView.text = issue.subcategoryDescription

            val descriptionView = cardView.findViewById<TextView>(ViewIds.historyIssueDescription)!!
            descriptionView.text = issue.getDescription()

            val notesView = cardView.findViewById<TextView>(ViewIds.historyIssueNotes)!!
            notesView.text = issue.mNotes
        }

        inner class IssueViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView)
    }

    // The content URI carries the history id, so each history entry gets its own URI.
    class HistoryIssuesLoader(context: Context, private val historyId: Long) :
        QueryCursorLoader(context, Uri.parse("content://com.belroren.mcare/history/$historyId")) {

        override fun queryCursor(): Cursor {
            val db = VisitDatabase.getInstance()

            // The table clause: inner joins keep only issues whose history row and visit both
            // exist, while each left join looks up a description by code within the visit's kco
            // and leaves it null when no row matches.
            val query = "Issues INNER JOIN InspectionHistory ON InspectionHistory._id=Issues.parent_id INNER JOIN Visits ON Visits._id=InspectionHistory.visit_id LEFT JOIN Locations ON Locations.kco=Visits.kco AND Locations.cta_code=Issues.location LEFT JOIN SubLocation ON SubLocation.kco=Visits.kco AND SubLocation.location=Issues.location AND SubLocation.cta_code=Issues.sublocation LEFT JOIN Category ON Category.kco=Visits.kco AND Category.cta_code=Issues.category LEFT JOIN SubCategory ON SubCategory.kco=Visits.kco AND SubCategory.issue_category=Issues.category AND SubCategory.cta_code=Issues.subcategory_code LEFT JOIN Priority ON Priority.kco=Visits.kco AND Priority.cta_code=Issues.priority"

            // Restricts rows to this history entry and to issue_type 3.
            val selection =
                "Issues.parent_id = ? AND Issues.issue_type = 3"
            val selectionArgs = arrayOf(historyId.toString())

            // The two nulls leave grouping and having unset; rows come back ordered by
            // Issues.his_ref.
            val cursor = db.database.query(
                query, Issue.issueDescriptionColumns, selection, selectionArgs,
                null, null, "Issues.his_ref"
            )

            return cursor
        }
    }
}
