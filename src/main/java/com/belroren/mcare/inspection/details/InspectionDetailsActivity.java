/*
 * Hosts the inspection-details screen, swapping one of two fragments into the window's content
 * area by tag. onCreate picks what to show: the tag already held in the base class's
 * currentFragmentTag, or the summary tabs by default. onMessage performs the swap and records the
 * new tag so onBackPressed can find the shown fragment later. onReady sends the user on to
 * InspectionActionsActivity once the current visit's mProcessingStatus is above zero, and
 * otherwise shows the on-site fragment. currentTab is kept across recreation through the
 * saved-state bundle or read from the launch intent.
 */
package com.belroren.mcare.inspection.details;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ActionListener;
import app.ui.VisitLoaderActivity;
import inspection.details.InspectionDetailsTabsFragment;
import app.issue.ui.IssueFragmentBase;
import app.issue.ui.OnSiteFragment;
import app.comm.session.Response;

import com.belroren.mcare.R;
import com.belroren.mcare.inspection.InspectionActionsActivity;

public class InspectionDetailsActivity extends VisitLoaderActivity implements ActionListener {

    public int currentTab;

    @Override
    public Response fetchFromComm(Object... objects) {
        return null;
    }


    @Override
    public void onReady() {
        // A status of 1 or more starts InspectionActionsActivity on top of this one; 0 or a
        // negative value keeps the user here with OnSiteFragment shown.
        if (application.getCurrentVisit().mProcessingStatus > 0) {
            Intent intent = new Intent(this, InspectionActionsActivity.class);
            startActivity(intent);
        } else {
            onMessage("OnSiteFragment");
        }
    }

    @Override
    public boolean handleAction(int source, int actionType, Object payload) {
        return false;
    }


    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(currentFragmentTag);

        //check if fragment is instance of IssueFragmentBase
        if (!(fragment instanceof IssueFragmentBase)) {
            // Back is forwarded only to an IssueFragmentBase. For any other fragment, or none, the
            // press is dropped here, and since super.onBackPressed is never called the activity
            // stays open.
            return;
        }

        // propagate back request to a fragment in order to let it
        // decide what to do
        ((IssueFragmentBase)fragment).onBackRequested();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.setPosition(-1);
        String fragmentTag;
        // restore fragment's state

        if (savedInstanceState != null)
        {
            // The saved bundle is checked before the intent, so after recreation the tab the user
            // was on wins over the one the activity was launched with.
            currentTab = savedInstanceState.getInt("CURRENT_TAB_KEY");
        }
        else {
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                //New invocation requested
                currentTab = extras.getInt("CURRENT_TAB_KEY");
            }
        }

        fragmentTag = currentFragmentTag;
        // A null or empty tag falls back to the summary. For example, a launch with no tag held
        // shows InspectionDetailsTabsFragment titled visit_details.
        if (fragmentTag != null && !fragmentTag.isEmpty())
        {
            onMessage(currentFragmentTag);
        }
        else {
            onMessage("InspectionDetailsSummaryFragment");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save current tab
        outState.putInt("CURRENT_TAB_KEY", currentTab);
    }

    @Override
    public void onMessage(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment already attached under the same tag is reused, so its state survives; a new
        // instance is built only when the lookup returns null.
        Fragment current = fm.findFragmentByTag(tag);
        FragmentTransaction transaction = fm.beginTransaction();
        switch (tag)
        {
            case "OnSiteFragment":
                if (current == null)
                {
                    current = new OnSiteFragment();
                }
                setTitle(getResources().getString(R.string.on_route_to_site_title));
                break;
            case "InspectionDetailsSummaryFragment":
                if (current == null)
                {
                    current = new InspectionDetailsTabsFragment();
                }
                setTitle(getResources().getString(R.string.visit_details));
                break;
        }
        transaction.replace(android.R.id.content, current, tag);
        // The tag is recorded before commit so that onBackPressed and a later onCreate look up the
        // fragment just shown.
        currentFragmentTag = tag;
        transaction.commit();
    }
}
