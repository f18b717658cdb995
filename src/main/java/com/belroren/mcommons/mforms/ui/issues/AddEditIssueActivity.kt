/*
 * Screen for creating or editing a Task. It builds the Task from saved state, an intent extra or
 * fresh defaults, then binds spinners, text fields and pickers that write straight into that Task.
 * On save it hands the Task to a background task that stores and submits it. After the views are
 * bound, loader 1 fetches action types to fill the type spinner, and creating loader 2 fills the
 * user map used by the picker. Picker results come back through handleAction, keyed by source -15
 * for the user and -5 for the due date.
 */
package com.belroren.mcommons.mforms.ui.issues

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.forms.util.MobileFormsUtils
import app.base.ui.AppConfig
import app.base.ui.BaseActivity
import app.base.ui.SearchResult
import app.resources2.StringResources
import raldatra.storage.ActivitySubmitService
import raldatra.storage.RaldaTraUris
import com.belroren.mcommons.raldatra.model.ActionType
import com.belroren.mcommons.raldatra.model.Priority
import app.tasks.model.OptionItem
import app.tasks.model.Task
import app.comm.session.AbstractContextTask
import app.comm.session.CommunicationHelper
import app.comm.session.ContentLoader
import app.comm.session.Response
import app.forms.data.CompletedFormsUri
import app.forms.data.MobileFormsHelper
import app.form.model.FormLink
import com.belroren.mcommons.model.AbstractItem
import com.belroren.mcommons.model.ListDialogElem
import app.support.AppUtilsKt
import app.text.SimpleTextWatcher
import app.resources.IdRes
import app.resources.LayoutRes
import app.res.MenuRes
import app.res.StringIds
import org.threeten.bp.LocalDate
import org.threeten.bp.ZonedDateTime

open class AddEditIssueActivity : BaseActivity<CommunicationHelper<*>, AppConfig<*>>(), LoaderManager.LoaderCallbacks<Any>,
        AdapterView.OnItemSelectedListener {

    lateinit var activityTypesSpinner: Spinner
    lateinit var userTextView: TextView
    lateinit var dueDateTextView: TextView

    /**
     * Task being edited. It is assigned in onCreate before any view reads it, and every listener
     * mutates it in place, so it is what gets saved and what goes into the instance state bundle.
     */
    lateinit var activity: Task

    /**
     * Users offered by the picker, keyed by user code and rebuilt by setAdditionalUsers. ArrayMap
     * keeps entries ordered by key hash, so the picker order does not follow insertion.
     */
    val users: MutableMap<String, ListDialogElem> = ArrayMap()

    companion object {
        // Source -15 and code 2 are the values handleAction matches for a user pick. The list is a
        // new ArrayList of the current values, so later changes to users do not reach an open
        // dialog.
        fun openUserPicker(activity: AddEditIssueActivity) {
            activity.showDialogFor(activity, -15, 2,
                    UserFactory(ArrayList(activity.users.values)),
                    activity.getString(StringIds.mobile_forms_select_user))
        }
    }

    /**
     * Receives picker results by source code. A user pick (-15, code 2) unwraps the SearchResult
     * to a ListDialogElem and copies its code and description into the Task, but still falls
     * through to return false. A date pick (-5, code 1) stores the parsed value and returns true.
     * Any other source or code leaves the Task untouched and returns false.
     */
    override fun handleAction(source: Int, code: Int, result: Any?): Boolean {
        when (source) {
            -15 -> if (code == 2) {
                val pickedUser = (result as SearchResult).result as ListDialogElem
                activity.userId = pickedUser.code
                activity.userName = pickedUser.getDescription()
                userTextView.text = activity.userName
            }

            -5 -> if (code == 1) {
                // Parses with the same date pattern ActionClickListener formats with, turning the
                // picked string back into the epoch-day form that dueDateTime holds.
                activity.dueDateTime = MobileFormsUtils.parseEpochDay("yyyy-MM-dd'T'HH:mm:ss", result as String)
                updateDueDateText()
                return true
            }
        }
        return false
    }

    /**
     * Order matters: the Task must be assigned before the views are bound, since every binding
     * below reads it. The loaders start last so their callbacks find the views and the Task ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val formLink: FormLink? = intent.getParcelableExtra("form_link_key")
        val activityExtra = intent.getParcelableExtra<Task>("activity_key")

        if (activityExtra == null) {
            title = getString(StringIds.mobile_forms_add_task)
        } else {
            title = getString(StringIds.mobile_forms_edit_task)
        }

        // Saved state takes priority over the intent extra, so a recreated screen keeps unsaved
        // edits instead of reloading the passed Task.
        if (savedInstanceState == null) {
            if (activityExtra == null) {
                // Defaults to -1 when the extra is absent, and is stored in string form, so -1
                // becomes "-1".
                val seq = intent.getIntExtra("smk_seq_key", -1)
                // A new task needs a session user; a null sessionUser throws here.
                val user = application.sessionUser!!
                // A new task is filled from the session user's kco, id and display name, the
                // current time in epoch seconds and today's epoch day.
                activity = Task(user.kco, "sy_mobcform", seq.toString(), "", "",
                        ZonedDateTime.now().toEpochSecond(), user.id, user.displayName, "", "", "", true,
                        LocalDate.now().toEpochDay(),
                        0, "1", "")
            } else {
                activity = activityExtra
            }
        } else {
            // Relies on onSaveInstanceState having stored the Task under the same key.
            activity = savedInstanceState.getParcelable("activity_key")!!
        }

        AppUtilsKt.setupDialogWithToolbar(this, LayoutRes.mobile_forms_activity_add_edit_issue)

        activityTypesSpinner = findViewById<View>(IdRes.activity_types_spinner) as Spinner
        userTextView = findViewById<View>(IdRes.activity_user) as TextView
        val prioritiesSpinner = findViewById<View>(IdRes.activity_priorities_spinner) as Spinner
        val statusesSpinner = findViewById<View>(IdRes.activity_statuses_spinner) as Spinner
        val description = findViewById<View>(IdRes.activity_description) as EditText
        dueDateTextView = findViewById<View>(IdRes.activity_due_date) as TextView
        val progressNotes = findViewById<View>(IdRes.activity_progress) as EditText

        // User
        userTextView.text = activity.userName
        userTextView.setOnClickListener(ActionClickListener(0, this))

        // Priority
        val priorities = ArrayMap<String, AbstractItem>()
        // ArrayMap sorts by key hash, and "1", "2" and "3" hash to 49, 50 and 51, so the spinner
        // lists High, Normal, Low in that order.
        val priorityHigh: AbstractItem = Priority("1", getString(StringResources.activity_workbench_priority_high))
        priorities[priorityHigh.code] = priorityHigh
        val priorityNormal: AbstractItem = Priority("2", getString(StringResources.activity_workbench_priority_normal))
        priorities[priorityNormal.code] = priorityNormal
        val priorityLow: AbstractItem = Priority("3", getString(StringResources.activity_workbench_priority_low))
        priorities[priorityLow.code] = priorityLow
        val prioritySpinnerItems = ArrayList(priorities.values)

        prioritiesSpinner.adapter = ArrayAdapter(this,
                LayoutRes.mcm_simple_spinner_item_dropdown, prioritySpinnerItems)
        // A priority code outside "1" to "3" finds no entry, so no selection is made and the
        // spinner stays on its first item.
        val prioritySpinnerSelected = priorities[activity.priority] as Priority?
        if (prioritySpinnerSelected != null)
            prioritiesSpinner.setSelection(prioritySpinnerItems.indexOf(prioritySpinnerSelected))

        prioritiesSpinner.onItemSelectedListener = this

        // Integer keys 0 to 4 hash to themselves, so the statuses appear in key order, from not
        // started to deferred.
        val statuses = ArrayMap<Int, OptionItem>()
        OptionItem.addToMap(this, statuses, 0,
                StringResources.activity_workbench_status_not_started)
        OptionItem.addToMap(this, statuses, 1,
                StringResources.activity_workbench_status_in_progress)
        OptionItem.addToMap(this, statuses, 2,
                StringResources.activity_workbench_status_completed)
        OptionItem.addToMap(this, statuses, 3,
                StringResources.activity_workbench_status_waiting)
        OptionItem.addToMap(this, statuses, 4,
                StringResources.activity_workbench_status_deferred)

        val statusSpinnerItems = ArrayList(statuses.values)


        statusesSpinner.adapter = ArrayAdapter(this,
                LayoutRes.mcm_simple_spinner_item_dropdown, statusSpinnerItems)
        // The status is looked up as an Int key; a value outside 0 to 4 leaves the first item
        // shown.
        val statusSpinnerSelected = statuses[activity.status]
        if (statusSpinnerSelected != null)
            statusesSpinner.setSelection(statusSpinnerItems.indexOf(statusSpinnerSelected))

        statusesSpinner.onItemSelectedListener = this

        description.setText(activity.description)
        // Each text change writes straight into the Task, so both the save action and the
        // saved-state bundle see the latest text.
        description.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: String) {
                activity.description = s
            }
        })

        updateDueDateText()
        dueDateTextView.setOnClickListener(ActionClickListener(1, this))

        progressNotes.setText(activity.progressNotes)
        progressNotes.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: String) {
                activity.progressNotes = s
            }
        })

        // Loader ids 1 and 2 are the ids that onCreateLoader and onLoadFinished switch on.
        supportLoaderManager.initLoader(1, null, this)
        supportLoaderManager.initLoader(2, null, this)
    }

    // Fills the user picker list with the loaded users, the current user and the task's assigned user.
    open fun setAdditionalUsers(additionalUsers: Map<String, ListDialogElem>) {
        users.clear()
        users.putAll(additionalUsers)

        val currentUser = application.sessionUser
        if (currentUser != null) {
            if (!users.containsKey(currentUser.id)) {
                val userElem = UserListDialogElem(application.sessionUser!!)
                users[userElem.code] = userElem
            }
        }

        // A null or blank userId adds no entry for the task's user.
        if (!activity.userId.isNullOrBlank()) {
            val formerUser = UserListDialogElem(activity)
            users[formerUser.code] = formerUser
        }
    }

    fun updateDueDateText() {
        dueDateTextView.text = activity.formatDateTime(this)
    }

    /**
     * Id 1 returns a background loader for action types. Id 2 fills users at once from an empty
     * map and, like any other id, gets a plain Loader.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any> {
        when (id) {
            1 -> {
                val communicationHelper = MobileFormsHelper.getInstance(this)
                return ActionTypesLoader(this, communicationHelper)
            }

            2 -> setAdditionalUsers(emptyMap())
        }

        return Loader(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.mcm_dialog, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Dispatches on the spinner's view id and copies the selected item's code or id into the Task.
     * A null parent throws because of the non-null assertion.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent!!.id) {
            IdRes.activity_types_spinner -> {
                val actionType = parent.adapter.getItem(position) as ActionType
                activity.actionType = actionType.code
            }
            IdRes.activity_priorities_spinner -> {
                val priority = parent.adapter.getItem(position) as Priority
                activity.priority = priority.code
            }
            IdRes.activity_statuses_spinner -> {
                val status = parent.adapter.getItem(position) as OptionItem
                activity.status = status.id
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * For id 1, the type spinner's adapter is replaced with the loaded types, and the stored
     * actionType is preselected when present. The listener is attached only here, so the type
     * spinner reports no selection before the data arrives.
     */
    override fun onLoadFinished(loader: Loader<Any>, data: Any) {
        when (loader.id) {
            1 -> {
                // Unchecked cast; it relies on ActionTypesLoader returning a map keyed by action
                // type code.
                val actionTypes = data as Map<String, ActionType>
                val actionTypeList = ArrayList(actionTypes.values)
                val adapter = ArrayAdapter(this,
                        LayoutRes.mcm_simple_spinner_item_dropdown, actionTypeList)
                activityTypesSpinner.adapter = adapter

                val selectedActionType = actionTypes[activity.actionType]
                if (selectedActionType != null) {
                    val selectedIndex = actionTypeList.indexOf(selectedActionType)
                    activityTypesSpinner.setSelection(selectedIndex)
                }

                activityTypesSpinner.onItemSelectedListener = this
            }

            // Unchecked cast of the loaded data to the user map, which then replaces the current
            // entries.
            2 -> setAdditionalUsers(data as Map<String, ListDialogElem>)
        }
    }

    override fun onLoaderReset(loader: Loader<Any>) {}

    override fun fetchFromComm(vararg args: Any?): Response? {
        return null
    }

    override fun submitToComm(vararg args: Any?) {
    }

    /**
     * Saving needs a description. When it is null or empty, a message dialog is shown with source
     * -7 and the screen stays open; otherwise the Task is marked updated, queued for saving and
     * the screen closes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == IdRes.mcm_menu_dialog_save) {
            if (TextUtils.isEmpty(activity.description)) {
                showDialogFor(this, -7, -1,
                        getString(StringIds.mobile_forms_enter_description_message), true)
            } else {
                activity.updated = true
                // finish() is called straight after sendMessage, without waiting on any result
                // from the save.
                sendMessage(SaveActivityTask(activity))
                finish()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the key that onCreate reads back when the screen is recreated.
        outState.putParcelable("activity_key", activity)
    }

    /**
     * Stores the Task in the activity store under the user's domain and notifies the activities
     * and completed forms URIs so observers reload. It then submits the value returned by
     * saveActivity rather than the Task it was given.
     */
    class SaveActivityTask(val activity: Task) : AbstractContextTask() {

        override fun run(context: Context) {
            val formsHelper = MobileFormsHelper.getInstance(context)

            val submitService = ActivitySubmitService.getInstance(formsHelper.context as AppConfig<*>)
            val savedActivity = submitService.activityStore.saveActivity(
                    formsHelper.user.domain, activity)
            MobileFormsUtils.notifyContentChanged(context, RaldaTraUris.ACTIVITIES_URI)

            MobileFormsUtils.notifyContentChanged(context, CompletedFormsUri.contentUri)

            ActivitySubmitService.getInstance(formsHelper.context as AppConfig<*>).submitActivity(savedActivity)
        }
    }

    /**
     * loadInBackground reads the action types from the activity store; onLoadFinished matches the
     * map's keys against Task.actionType.
     */
    class ActionTypesLoader(context: Context, val communicationHelper: MobileFormsHelper) : ContentLoader<Any>(context) {

        override fun loadInBackground(): Any {
            val actionTypes: Map<String, ActionType> =
                    ActivitySubmitService.getInstance(communicationHelper.context as AppConfig<*>).activityStore
                            .loadActionTypes()
            return actionTypes
        }
    }
}
