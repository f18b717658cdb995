/*
 * Routes list selections to the issue editor by passing each selected item, cast to Task, to
 * IssuesFragment.openIssueEditor along with the stored IssuesFragment.
 */
package app.forms.binding;

import app.tasks.model.Task;
import app.ui.list.ItemSelectListener;

public final class ResultCallback <T> implements ItemSelectListener<T> {

    public final IssuesFragment presenter;

    public ResultCallback(IssuesFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onItemSelected(T activity) {
        // An item that is not a Task fails here with ClassCastException.
        IssuesFragment.openIssueEditor(presenter, (Task) activity);
    }
}
