/*
 * Shows the issues of one completed form in a RecyclerView fed by a LoaderManager. onCreate reads
 * the form, the form link and an optional editor Intent from the arguments. onActivityCreated
 * starts loader 1 with the form's sequence number, and IssuesLoader queries the activity store for
 * the signed-in user. onLoadFinished binds the cursor to an IssuesAdapter and updates the loading
 * and empty state held by LoadingStateManager. openIssueEditor launches the add/edit screen for a
 * chosen Task together with the form link.
 */
package app.forms.binding

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import app.comm.session.QueryCursorLoader
import app.form.model.CompletedForm
import app.form.model.FormLink
import app.forms.data.MobileFormsHelper
import app.res.R
import app.support.LoadingStateManager
import app.base.ui.AppConfig
import app.base.ui.ViewHostFragment
import raldatra.storage.ActivitySubmitService
import raldatra.storage.RaldaTraUris
import app.tasks.model.Task
import com.belroren.mcommons.mforms.ui.form.FormMainActivity
import com.belroren.mcommons.mforms.ui.issues.AddEditIssueActivity

class IssuesFragment : ViewHostFragment<FormMainActivity>(), LoaderManager.LoaderCallbacks<Cursor> {

    private lateinit var formLink: FormLink
    private lateinit var completedForm: CompletedForm
    private lateinit var loadingDelegate: LoadingStateManager
    /**
     * Null unless the arguments supplied one, in which case openIssueEditor builds a default
     * Intent.
     */
    private var addEditIntent: Intent? = null

    private lateinit var issuesList: RecyclerView

    override fun handleAction(action: Int, arg0: Int, arg1: Any?): Boolean {
        // Reports every action as not handled.
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args = Bundle()
        // completedForm is set in onCreate and issuesList in onViewCreated, and both run before
        // this, so the loader's result has a list to bind to.
        args.putInt("smk_seq_key", completedForm.sequenceNumber)
        loaderManager.initLoader(1, args, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created in onCreate so that onCreateView can wrap the root view with it.
        loadingDelegate = LoadingStateManager.create(true)
        loadingDelegate.restoreState(savedInstanceState)

        // The !! make a missing argument bundle, form or link fail at creation with
        // NullPointerException; the add/edit Intent may be absent.
        completedForm = arguments!!.getParcelable("completed_form_key")!!
        formLink = arguments!!.getParcelable("form_link_key")!!

        addEditIntent = arguments!!.getParcelable("add_edit_issue_intent_key")
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val seqNo = args!!.getInt("smk_seq_key")
        // The loading state is shown as soon as the loader is created, before any query runs.
        loadingDelegate.showLoading()
        val context1 = context!!
        val communicationHelper = MobileFormsHelper.getInstance(activity!!.application as AppConfig<*>)
        // The unchecked cast only retypes the IssuesLoader to match the callback's Loader<Cursor>
        // return type.
        @Suppress("UNCHECKED_CAST")
        return IssuesLoader(context1, communicationHelper, seqNo) as Loader<Cursor>
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.mobile_forms_activity_issues, container, false)
        return loadingDelegate.wrap(rootView, rootView)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val adapter = issuesList.adapter as? IssuesAdapter
        // The first result creates the adapter; each later result swaps the new cursor in and
        // closes the cursor that swapCursor hands back, if any.
        val listAdapter = if (adapter == null) {
            val newAdapter = IssuesAdapter(context!!, data, ResultCallback(this))
            issuesList.adapter = newAdapter
            newAdapter
        } else {
            adapter.swapCursor(data)?.close()
            adapter
        }
        // A cursor with zero rows gives itemCount 0 and so shows the empty state.
        loadingDelegate.setEmpty(listAdapter.itemCount == 0)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("loading", loadingDelegate.loading)
        outState.putBoolean("empty", loadingDelegate.empty)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        issuesList = view.findViewById<View>(R.id.activity_issues_list) as RecyclerView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        @JvmStatic
        fun openIssueEditor(fragment: IssuesFragment, activity: Task) {
            val context = fragment.context!!
            val formLink = fragment.formLink
            // An Intent from the arguments is reused, with its extras overwritten on each call;
            // otherwise a fresh Intent targets AddEditIssueActivity.
            val intent = fragment.addEditIntent ?: Intent(context, AddEditIssueActivity::class.java)
            // Has the extras unparcelled with the class loader that loaded FormLink.
            intent.setExtrasClassLoader(FormLink::class.java.classLoader)
            // Casting to Parcelable selects the putExtra(String, Parcelable) overload for the
            // Task.
            intent.putExtra("activity_key", activity as android.os.Parcelable)
            intent.putExtra("form_link_key", formLink)
            context.startActivity(intent)
        }
    }

    class IssuesLoader(context: Context,
                       private val communicationHelper: MobileFormsHelper,
                       private val seqNumber: Int)
        : QueryCursorLoader(context, RaldaTraUris.ACTIVITIES_URI) {

        override fun queryCursor(): Cursor? {
            val helper = communicationHelper
            val seqNo = seqNumber.toLong()
            // Without a signed-in user there is nothing to load
            val user = helper.user ?: return null
            val storage = ActivitySubmitService.getInstance(helper.context as AppConfig<*>)
            // The form's sequence number is turned into text and passed as the only selection
            // argument.
            return storage.activityStore.queryActivities(user.domain, user.kco, "sy_mobcform", arrayOf(seqNo.toString()))
        }
    }
}
