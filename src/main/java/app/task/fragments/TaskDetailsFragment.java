/*
 * Shows the current visit's task details and open issues in one list, with a button that opens the
 * task notes dialog. onCreateView wires up the RecyclerView and starts loader 0 with the current
 * visit id. CallNotesLoader queries the database in the background and returns a CallNotesResult.
 * onLoadFinished hands that result to updateCallNotes, which swaps the adapter's cursor and
 * decides whether the notes button is shown.
 */
package app.task.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.task.detail.adapter.TaskDetailAdapter;
import app.comm.session.UriLoader;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;

public class TaskDetailsFragment extends IssueFragmentBase
        implements androidx.loader.app.LoaderManager.LoaderCallbacks, View.OnClickListener {

    public TaskDetailAdapter callNotesAdapter;
    public View callNotesButtonContainer;

    public McareApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app is taken from the host here, and updateCallNotes reads config through it, so
        // onCreateView must run before any load result arrives.
        app = host.application;
        View view = inflater.inflate(R.layout.task_detail_fragment, container, false);
        RecyclerView taskDetailsCards = (RecyclerView) MobileFormsUtils.requireView(view, R.id.task_details_cards);
        // The adapter starts without a cursor; rows appear once the loader delivers its result.
        callNotesAdapter = new TaskDetailAdapter(getContext(), null);
        taskDetailsCards.setAdapter(callNotesAdapter);
        Button addNotes = (Button) MobileFormsUtils.requireView(view, R.id.on_task_notes_button);
        addNotes.setOnClickListener(this);
        callNotesButtonContainer = MobileFormsUtils.requireView(view, R.id.task_call_notes_list_button_container);
        McareApplication application = app;
        long visitId = application.getCurrentVisit().mId;
        Bundle args = new Bundle();
        args.putLong("VISIT_ID_ARG", visitId);
        // The visit id travels in the loader arguments under VISIT_ID_ARG, and onCreateLoader
        // reads it back.
        getLoaderManager().initLoader(0, args, this);

        return view;
    }

    public static class CallNotesLoader extends UriLoader {
        public long visitId;
        public CallNotesLoader(Context context, long visitId) {
            super(context, CustomerCareTask.buildUri(visitId));
            this.visitId = visitId;
        }

        @Override
        public Object loadInBackground() {
            VisitDatabase database = VisitDatabase.getOrCreateInstance(getContext());
            Cursor callNotes = database.queryCustomerCareTasksByVisit(visitId);
            boolean moveToFirst;
            // Task notes are only checked for existence. The cursor is closed in finally right
            // after moveToFirst, and a null cursor counts as having no notes.
            Cursor taskNotes = database.queryTaskNotes(visitId);
            try {
                if (taskNotes != null && taskNotes.moveToFirst()) {
                    moveToFirst = true;
                } else {
                    moveToFirst = false;
                }
            } finally {
                database.closeCursor(taskNotes);
            }
            Cursor issues = database.queryOpenIssues(visitId);
            // MergeCursor gives the adapter one cursor: the customer-care task rows first, then
            // the open issues.
            CallNotesResult callNotesResult = new CallNotesResult(new MergeCursor(new Cursor[]{callNotes, issues}), moveToFirst);
            return callNotesResult;
        }
    }

    public static class CallNotesResult {
        public final Cursor cursor;
        public final boolean hasCallNotes;

        public CallNotesResult(Cursor cursor, boolean hasCallNotes) {
            this.cursor = cursor;
            this.hasCallNotes = hasCallNotes;
        }
    }

    public void updateCallNotes(CallNotesResult result) {
        McareApplication application = app;
        boolean addNotesEnabled = application.getConfigBoolean("CCCALLNOTES", null);
        callNotesAdapter.changeCursor(result.cursor);
        // hideEmptyNotes follows hasCallNotes. Example: notes exist but CCCALLNOTES is false, so
        // the button container is GONE; it is VISIBLE only when both are true.
        callNotesAdapter.hideEmptyNotes = result.hasCallNotes;
        if (result.hasCallNotes && addNotesEnabled) {
            callNotesButtonContainer.setVisibility(View.VISIBLE);
        } else {
            callNotesButtonContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public androidx.loader.content.Loader<CallNotesResult> onCreateLoader(int id, Bundle args) {
        long visitId = args.getLong("VISIT_ID_ARG");
        return new CallNotesLoader(getContext(), visitId);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        updateCallNotes((CallNotesResult) data);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
    }

    @Override
    public void onClick(View v) {
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        TaskNotesFragment taskNotesFragment = new TaskNotesFragment();
        // Shown through the child fragment manager. The dialog loads its notes from the
        // application's current visit.
        taskNotesFragment.show(fragmentManager, "TaskCallNotesFragment");
    }
}
