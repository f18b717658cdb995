/*
 * Shows the screen for adding or viewing an issue of the current visit. It switches between an add
 * toolbar and an edit toolbar, and between a details fragment and an edit fragment. On first
 * creation it takes the application's current issue: an issue with a non-empty reference opens the
 * details fragment, and otherwise the edit fragment opens. onMessage is the single switch point,
 * where the toolbar is chosen, a fragment already registered under the tag is reused or a new one
 * is built, and the tag is recorded in currentFragmentTag. onBackPressed then uses that tag to let
 * the shown fragment handle back.
 */
package com.belroren.mcare.activity.taskactions;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.session.Response;
import app.ui.ActionListener;
import app.ui.VisitLoaderActivity;
import app.photos.PhotoListHost;
import app.issue.ui.BackRequestListener;
import app.task.fragments.NewTaskIssueFragment;
import app.task.fragments.TaskIssueDetailsFragment;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;

public class TaskIssueActivity extends VisitLoaderActivity implements ActionListener,
        PhotoListHost {

    public PhotoListFloatingActionButton photoAddButton;
    public Toolbar addToolbar, editToolbar;
    /**
     * Read once from the application in onCreate, and both toolbar and fragment choices in
     * onMessage depend on it.
     */
    public Issue issue;

    /**
     * Only one toolbar is visible at a time, and the visible one becomes the support action bar,
     * so getSupportActionBar reflects the toolbar just shown.
     */
    public final void showAddToolbar() {
        editToolbar.setVisibility(View.GONE);
        addToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(addToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public final void showEditToolbar() {
        editToolbar.setVisibility(View.VISIBLE);
        addToolbar.setVisibility(View.GONE);
        setSupportActionBar(editToolbar);
        final Visit currentVisit = application.getCurrentVisit();
        // Shows the current visit's reference, which requires the application to hold a visit.
        showMessage(currentVisit.mReference);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
        if(fragment instanceof BackRequestListener) {
            ((BackRequestListener) fragment).onBackRequested();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_add_edit_toolbar);
        photoAddButton = (PhotoListFloatingActionButton) findViewById(R.id.photo_add_fab);
        editToolbar = (Toolbar) findViewById(R.id.edit_toolbar_id);
        addToolbar = (Toolbar) findViewById(R.id.add_toolbar_id);

        issue = application.getCurrentIssue();
        // A saved issue opens in edit mode; a missing or unsaved issue opens in add mode.
        if(issue != null && issue.isSaved()) {
            showEditToolbar();
        } else {
            showAddToolbar();
        }
        // After recreation the FragmentManager restores the previous fragment by itself, so a
        // fragment is only chosen on first creation.
        if (savedInstanceState == null) {
            if(issue != null && !TextUtils.isEmpty(issue.mReference)) {
                onMessage("TaskIssueDetailsFragment");
            } else {
                onMessage("TaskLocalIssueEditFragment");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final ActionBar actionBar = getSupportActionBar();
        // The show call is posted to the toolbar's queue, so it runs after onStart returns rather
        // than during it, on whichever action bar was set at this point.
        addToolbar.post(new Runnable() {
            @Override
            public void run() {
                actionBar.show();
            }
        });
    }

    @Override
    public PhotoListFloatingActionButton getPhotoListButton() {
        return photoAddButton;
    }

    @Override
    public void onMessage(final String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        final FragmentTransaction ft = fm.beginTransaction();
        switch (tag) {
            case "TaskIssueDetailsFragment":
                showEditToolbar();
                // A fragment still registered under this tag is reused. The details path reads
                // issue.mUuid, so it needs a non-null issue.
                if(fragment == null) {
                    fragment = TaskIssueDetailsFragment.newInstance(application,
                            issue.mUuid);
                }
                break;

            case "TaskLocalIssueEditFragment":
                if(issue != null && issue.isSaved()) {
                    showEditToolbar();
                } else {
                    showAddToolbar();
                }
                if(fragment == null) {
                    if(issue != null && issue.isSaved()) {
                        // Only a saved issue is handed to the edit fragment; otherwise it gets
                        // null.
                        fragment = NewTaskIssueFragment.newInstance(application, issue);
                    } else {
                        fragment = NewTaskIssueFragment.newInstance(application, null);
                    }
                }
                break;
        }
        ft.replace(R.id.container, fragment, tag);
        // Recorded before the commit so onBackPressed sees the new tag immediately.
        currentFragmentTag = tag;
        ft.commit();
    }

    @Override
    public void onReady() {

    }

    @Override
    public Response fetchFromComm(final Object... params) {
        return null;
    }
}
