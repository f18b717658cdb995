/*
 * Shows the details of one inspection history entry in a dialog-style layout with a toolbar.
 * onCreate reads the history id and notes from the launch intent. It then reuses a fragment
 * already attached under the InspectionHistoryIssuesFragment tag, or builds an
 * InspectionHistoryDetailsFragment carrying those two values as arguments. The fragment is swapped
 * into mcm_activity_content and the action bar is titled history_details.
 */
package com.belroren.mcare.inspection.meter_readings;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.BaseActivity;
import app.inspection.history.InspectionHistoryDetailsFragment;
import app.core.shared.LayoutIds;
import app.ViewIds;
import app.comm.session.Response;

import com.belroren.mcare.R;

public final class InspectionHistoryIssuesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mcm_base_dialog_with_toolbar);
        View toolbarView = (Toolbar) findViewById(ViewIds.mcm_activity_toolbar);
        setSupportActionBar((Toolbar) toolbarView);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A missing id extra yields -1 and a missing notes extra yields null; both are passed on
        // unchanged.
        long historyId = this.getIntent().getLongExtra("HISTORY_ID_ARG", -1);
        String notes = this.getIntent().getStringExtra("HISTORY_NOTES_ARG");
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("InspectionHistoryIssuesFragment");
        if (fragment == null) {
            // pass the history id and notes to the new fragment
            InspectionHistoryDetailsFragment historyFragment = new InspectionHistoryDetailsFragment();
            fragment = historyFragment;
            Bundle args = new Bundle();
            // The argument keys are taken from the fragment's own historyIdKey and notesKey
            // fields, so the fragment reads back under the same keys.
            args.putLong(historyFragment.historyIdKey, historyId);
            args.putString(historyFragment.notesKey, notes);
            fragment.setArguments(args);
        }

        transaction.replace(R.id.mcm_activity_content, fragment, "InspectionHistoryIssuesFragment");
        transaction.commit();
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        // The title is set only when getSupportActionBar returns an action bar.
        if (actionBar != null) {
            actionBar.setTitle(this.getResources().getString(R.string.history_details));
            return;
        }

    }

    @Override
    public Response fetchFromComm(Object... objects) {
        return null;
    }
}
