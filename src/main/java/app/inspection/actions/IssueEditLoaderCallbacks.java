/*
 * Loader callbacks for IssueEditFragment that build an issue options loader from the fragment's
 * application, the kco and a serialized issue in the loader arguments.
 */
package app.inspection.actions;

import android.os.Bundle;

import androidx.loader.content.Loader;

import app.issue.ui.CreateIssueFragment;

import com.belroren.mcare.model.Issue;

public class IssueEditLoaderCallbacks extends CreateIssueFragment.IssueLoaderCallbacks {

    public IssueEditLoaderCallbacks(final IssueEditFragment fragment) {
        // The qualified super call binds this subclass of the inner IssueLoaderCallbacks class to
        // the fragment as its enclosing instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public Loader<CreateIssueFragment.IssueOptions> onCreateLoader(final int id, final Bundle args) {
        final int kco = args.getInt("KCO_ARG");
        final Issue issue = (Issue) args.getSerializable("ISSUE_ARG");
        return new CreateIssueFragment.IssueOptionsLoader(IssueEditFragment.getApp(fragment), kco, issue);
    }

    private final IssueEditFragment fragment;
}
