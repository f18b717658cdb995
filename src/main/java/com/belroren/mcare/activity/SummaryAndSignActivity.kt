/*
 * Hosts the closing steps of a visit as four tagged fragments in one container: adding a
 * signature, a task or an inspection issue summary, and a survey. All switching goes through
 * showFragment, which hides the current fragment and shows or adds the next one, then sets the
 * toolbar title and the bottom navigation visibility from currentFragmentTag. The bottom
 * navigation picks the signature or the summary that matches the fromTask intent flag, and a data
 * change callback moves on to the survey. fromTask and visitId are read in onCreate and copied
 * into a fragment's arguments only when that fragment is first created.
 */
package com.belroren.mcare.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import app.comm.session.Response
import questionnaire.model.QuestionnaireInstance
import app.ui.DataRefreshListener
import app.ui.NavigationItemListener
import app.ui.VisitLoaderActivity
import app.inspection.actions.IssueSummaryFragment
import app.issue.ui.BackRequestListener
import app.issue.ui.CreateSignatureFragment
import app.task.fragments.IssueListFragment
import app.task.fragments.SurveyFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belroren.mcare.R
import com.belroren.mcare.application.McareApplication
import com.belroren.mcare.controller.datahandling.McareSession

/**
 * Activity that has signature fields and issues summary
 */
class SummaryAndSignActivity : VisitLoaderActivity(), DataRefreshListener{
    /**
     * Taken from the application in onCreate and stays -1 until then; it is written into the
     * summary fragments' arguments.
     */
    private var visitId = -1L
    private var fromTask = false

    /**
     * Always returns true so the tapped item is shown as selected; ids other than sign and summary
     * do nothing.
     */
    private val navigationItemListener = { item: MenuItem ->
        when (item.itemId) {
            R.id.action_sign -> showSignatureFragment(this@SummaryAndSignActivity)
            R.id.action_summary -> {
                if(fromTask) {
                    showFragment(TASK_SUMMARY_FRAGMENT_TAG)
                } else {
                    showFragment(INSPECTION_SUMMARY_FRAGMENT_TAG)
                }
            }
        }
        true
    }

    /**
     * Moves the user on to the survey whenever data changes, which also hides the bottom
     * navigation.
     */
    override fun onDataChanged() {
        showFragment(SURVEY_FRAGMENT_TAG)
    }

    /**
     * Back is passed to the visible fragment when it implements BackRequestListener; otherwise the
     * press has no effect because super is not called.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
        if(fragment is BackRequestListener) {
            fragment.onBackRequested()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to false, so without the extra the summary tab opens the inspection summary.
        fromTask =  intent.getBooleanExtra(FROM_TASK_ARG, false)
        visitId = (application as McareApplication).currentVisitId

        setContentView(R.layout.container_activity_with_toolbar)

        setSupportActionBar(findViewById(R.id.addToolbar))
        (supportActionBar as ActionBar).run {
            setDisplayShowTitleEnabled(false)
        }

        // Only a fresh start adds the signature fragment. After recreation the fragment manager
        // restores the fragments, so only the title, navigation visibility and navigation icon are
        // refreshed. This needs currentFragmentTag to hold one of the four tags, or
        // updateToolbarTitle throws.
        if(savedInstanceState == null) {
            showFragment(SIGNATURE_FRAGMENT_TAG)
        } else {
            updateToolbarTitle()
            updateNavigationVisibility()
            // A back stack entry gives a back arrow; an empty stack gives a close icon.
            if (supportFragmentManager.backStackEntryCount > 0) {
                findViewById<Toolbar>(R.id.addToolbar)!!.setNavigationIcon(R.drawable.ic_material_arrow_back)
            } else {
                findViewById<Toolbar>(R.id.addToolbar)!!.setNavigationIcon(R.drawable.mcm_ic_content_close)
            }
        }
        // Set on every creation, since the listener is not restored with the view state.
        findViewById<BottomNavigationView>(R.id.navigationView)!!.run {
            setOnNavigationItemSelectedListener(NavigationItemListener(navigationItemListener))
        }
    }


    /**
     * Only the survey hides the bottom navigation.
     */
    fun updateNavigationVisibility() {
        if (SURVEY_FRAGMENT_TAG == currentFragmentTag) {
            findViewById<BottomNavigationView>(R.id.navigationView)!!.visibility = View.GONE
        } else {
            findViewById<BottomNavigationView>(R.id.navigationView)!!.visibility = View.VISIBLE
        }
    }

    /**
     * Maps currentFragmentTag to a title string; any tag outside the four constants throws.
     */
    fun updateToolbarTitle() {
        when (currentFragmentTag) {
            SIGNATURE_FRAGMENT_TAG -> findViewById<TextView>(R.id.signatureToolbarTitle)!!.setText(R.string.add_signature_label)
            TASK_SUMMARY_FRAGMENT_TAG -> findViewById<TextView>(R.id.signatureToolbarTitle)!!.setText(R.string.task_issues_title)
            INSPECTION_SUMMARY_FRAGMENT_TAG -> findViewById<TextView>(R.id.signatureToolbarTitle)!!.setText(R.string.inspection_issues_summary_label)
            SURVEY_FRAGMENT_TAG -> findViewById<TextView>(R.id.signatureToolbarTitle)!!.setText(R.string.survey_label)
            else -> throw RuntimeException("Invalid tag")
        }
    }

    /**
     * Hides the current fragment and shows the one for [nextFragmentTag], creating it when it is not there yet.
     */
    fun showFragment(nextFragmentTag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
        var anythingAdded = false
        // Leaving the signature fragment records whether it allowed saving; leaving any other
        // fragment keeps this false. For example, going from the signature fragment with
        // isSaveAllowed true to a summary never shown before puts true into that summary's
        // arguments.
        if(fragment is CreateSignatureFragment) anythingAdded = fragment.isSaveAllowed
        var nextFragment = supportFragmentManager.findFragmentByTag(nextFragmentTag)
        // An existing fragment is reused as it is, so its arguments keep the values from its
        // creation and anythingAdded is not passed to it again.
        if(nextFragment == null) {
            nextFragment = when (nextFragmentTag) {
                SIGNATURE_FRAGMENT_TAG -> {
                    Bundle().apply {
                        putBoolean(FROM_TASK_ARG, fromTask)
                    }.let {
                        CreateSignatureFragment().apply { arguments = it }
                    }
                }
                TASK_SUMMARY_FRAGMENT_TAG -> IssueListFragment().run {
                    Bundle().apply {
                        putLong(visitIdArgKey, visitId)
                        putBoolean(anythingAddedArgKey, anythingAdded)
                    }.let {
                        apply { arguments = it }
                    }
                }
                INSPECTION_SUMMARY_FRAGMENT_TAG -> IssueSummaryFragment().run {
                    Bundle().apply {
                        // The inspection summary receives the visit id under this literal key,
                        // unlike the task list, which uses visitIdArgKey.
                        putLong("visit_id_arg", visitId)
                        putBoolean(anythingAddedArgKey, anythingAdded)
                    }.let{
                        apply { arguments = it }
                    }
                }
                // The survey instance is built from the application's kco, the CCQSURVEY config
                // value, the fixed label and the id of the session's signature. The session must
                // therefore be an McareSession that holds a signature.
                SURVEY_FRAGMENT_TAG -> application.let { app ->
                    Bundle().apply {
                        putParcelable("QUESTIONNAIRE_INSTANCE_ARG", QuestionnaireInstance(
                            app.kco,
                            app.getConfigString("CCQSURVEY", null),
                            "Signature",
                            (app.session as McareSession).signature.mId.toString()
                        ))
                    }.let {
                        SurveyFragment().apply {
                            arguments = it
                        }
                    }
                }
                else -> throw RuntimeException("Invalid tag")
            }
        }
        if(fragment != null) {
            transaction.hide(fragment)
        }
        // A fragment shown before was only hidden, so it is shown again; a new one is added under
        // its tag so later lookups find it.
        if(nextFragment.isAdded) {
            transaction.show(nextFragment)
        } else {
            transaction.add(R.id.container, nextFragment, nextFragmentTag)
        }
        transaction.commit()
        // The tag is updated before the title and navigation refresh, because both of those read
        // it.
        currentFragmentTag = nextFragmentTag
        updateToolbarTitle()
        updateNavigationVisibility()
    }

    /**
     * Returns null, so nothing is fetched for this screen.
     */
    override fun fetchFromComm(vararg objects: Any?): Response? {
        return null
    }

    companion object {
        private const val FROM_TASK_ARG = "FROM_TASK_ARG"
        private const val SIGNATURE_FRAGMENT_TAG = "AddSignatureFragment"
        private const val TASK_SUMMARY_FRAGMENT_TAG = "TaskSummaryIssuesFragment"
        private const val INSPECTION_SUMMARY_FRAGMENT_TAG = "InspectionSummaryIssuesFragment"
        private const val SURVEY_FRAGMENT_TAG = "TaskSurveyFragment"

        /**
         * Reverts the top back stack entry, if there is one, before showing the signature
         * fragment.
         */
        private fun showSignatureFragment(activity: SummaryAndSignActivity) {
            activity.supportFragmentManager.popBackStack()
            activity.showFragment(SIGNATURE_FRAGMENT_TAG)
        }
    }
}
