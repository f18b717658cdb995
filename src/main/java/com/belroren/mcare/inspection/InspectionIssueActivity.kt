/*
 * Hosts one issue editing fragment and chooses its toolbar from the application's current issue. A
 * saved issue gets the edit toolbar, titled with the current visit's reference and given an up
 * button, while an unsaved or missing issue gets the add toolbar. onCreate shows the fragment
 * through onMessage only on a fresh start, and onMessage replaces the container content by tag.
 * Back goes to the fragment when it implements BackRequestListener, and to the default handling
 * otherwise.
 */
package com.belroren.mcare.inspection

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.comm.session.Response
import app.ui.ActionListener
import app.ui.VisitLoaderActivity
import app.inspection.actions.NewIssueFragment
import app.photos.PhotoListHost
import app.issue.ui.BackRequestListener
import com.belroren.mcare.R
import com.belroren.mcare.application.McareApplication
import com.belroren.mcare.model.Issue
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton

class InspectionIssueActivity : VisitLoaderActivity(), ActionListener, PhotoListHost {

    /**
     * Casts the floating action button view, so the layout must give photo_add_fab this type.
     */
    override fun getPhotoListButton(): PhotoListFloatingActionButton =
        findViewById<View>(R.id.photo_add_fab) as PhotoListFloatingActionButton

    /**
     * Read from the application in onCreate; null is treated the same as an unsaved issue.
     */
    var issue: Issue? = null

    /**
     * Replaces the container content with the fragment for [fromTag], creating it when it is not there yet.
     */
    override fun onMessage(fromTag: String) {
        var fragment = supportFragmentManager.findFragmentByTag(fromTag)
        val transaction = supportFragmentManager.beginTransaction()

        // Only this tag can create a fragment. For any other tag the fragment must already be in
        // the manager, since the lookup result is asserted non-null.
        when (fromTag) {
            "InspectionLocalIssueEditFragment" -> {
                if (issue?.isSaved == true) showEditToolbar()
                else showAddToolbar()
                if (fragment == null) {
                    // A saved issue is passed in for editing; otherwise the fragment starts with
                    // no issue.
                    if (issue?.isSaved == true) fragment = NewIssueFragment.newInstance(application, issue)
                    else fragment = NewIssueFragment.newInstance(application, null)
                }
            }
        }
        transaction.replace(R.id.container, fragment!!, fromTag)
        currentFragmentTag = fromTag
        transaction.commit()
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
        if (fragment is BackRequestListener) {
            fragment.onBackRequested()
        } else {
            super.onBackPressed()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_with_add_edit_toolbar)

        issue = (application as McareApplication).currentIssue

        if (issue?.isSaved == true) showEditToolbar() else showAddToolbar()

        // After recreation the fragment manager restores the fragment, so onMessage is not called
        // again.
        if (savedInstanceState == null) onMessage("InspectionLocalIssueEditFragment")
    }

    override fun onReady() {}

    override fun onStart() {
        super.onStart()
        val toolbar = findViewById<Toolbar>(R.id.add_toolbar_id)!!
        // Posted to the toolbar so that showing the action bar runs later on the main thread
        // rather than during onStart.
        toolbar.post {supportActionBar?.show()}
    }

    fun showAddToolbar() {
        findViewById<Toolbar>(R.id.edit_toolbar_id)!!.visibility = View.GONE
        findViewById<Toolbar>(R.id.add_toolbar_id)!!.visibility = View.VISIBLE
        // The support action bar is set after the visibility swap, so it is bound to the toolbar
        // that is now visible.
        setSupportActionBar(findViewById<Toolbar>(R.id.add_toolbar_id))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    fun showEditToolbar() {
        findViewById<Toolbar>(R.id.edit_toolbar_id)!!.visibility = View.VISIBLE
        findViewById<Toolbar>(R.id.add_toolbar_id)!!.visibility = View.GONE
        setSupportActionBar(findViewById<Toolbar>(R.id.edit_toolbar_id))
        // Requires currentVisit to be set in the application, since its reference becomes the
        // title.
        setActionBarTitle((application as McareApplication).currentVisit.mReference)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun fetchFromComm(vararg params: Any?): Response? {
        return null
    }

}
