/*
 * A dialog that lists the stored notes of the application's current issue. onCreateView sets up
 * the adapter, makes the toolbar's navigation button dismiss the dialog and starts loader 0 with
 * the issue id. NotesLoader queries TaskIssueNotes rows for that issue_id directly from the visit
 * database. onLoadFinished swaps the cursor into NotesAdapter and closes the previous one, and
 * onLoaderReset clears the adapter. Each row is read into a TaskIssueNote and shown as a formatted
 * date and the note text.
 */
package app.task.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.comm.session.QueryCursorLoader;
import app.inspection.util.InspectionUtils;
import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.ui.list.CursorRecyclerAdapter;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.TaskIssueNote;

public class TaskIssueNotesFragment extends DialogFragment implements LoaderManager.LoaderCallbacks {
    public RecyclerView recyclerView;
    public NotesAdapter notesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE removes the dialog's title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.task_issue_notes_fragment, container, false);

        recyclerView = (RecyclerView)MobileFormsUtils.requireView(view, R.id.task_notes_cards);


        // The adapter starts with no cursor and is filled when the loader finishes.
        notesAdapter = new NotesAdapter(getContext());
        recyclerView.setAdapter(notesAdapter);


        Toolbar toolbar = (Toolbar)MobileFormsUtils.requireView(view, R.id.task_notes_toolbar_id);
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });

        //Start the loader
        McareApplication app = (McareApplication)getActivity().getApplication();
        // A current issue must be set before the dialog opens, because its mId is read without a
        // null check.
        Issue issue = app.getCurrentIssue();
        long issueId = issue.mId;

        Bundle loaderArgs = new Bundle();
        loaderArgs.putLong("ISSUE_ID_ARG", issueId);
        // initLoader with id 0 reuses an existing loader if one is already running, instead of
        // querying again.
        getLoaderManager().initLoader(0, loaderArgs, this);

        return view;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The issue id is passed in the Bundle so the loader can be created again from these args.
        long issueId = args.getLong("ISSUE_ID_ARG");

        return new NotesLoader(getContext(), TaskIssueNote.CONTENT_URI, issueId);
    }

    public static class NotesLoader extends QueryCursorLoader {
        public long issueId;
        public NotesLoader(Context context, Uri uri, long issueId) {
            super(context, uri);

            this.issueId = issueId;
        }

        @Override
        public Cursor queryCursor() {
            String selection = "TaskIssueNotes.issue_id = ?";
            String[] projection = TaskIssueNote.projection;

            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            // The issue id is a bound argument, and with no orderBy the rows come back in the
            // database's own order.
            Cursor cursor = db.getDatabase().query("TaskIssueNotes", projection, selection, new String[]{String.valueOf(issueId)}, null, null, null);
            return cursor;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        replaceNotes((Cursor)cursor);
    }

    public void replaceNotes(Cursor cursor){
        // The previous cursor returned by swapCursor is closed here once it has been replaced.
        Cursor oldCursor = notesAdapter.swapCursor(cursor);
        if(oldCursor != null)
            oldCursor.close();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The reset drops the adapter's cursor so that it no longer reads from a cursor the loader
        // has released.
        notesAdapter.changeCursor(null);
    }


    public static class NotesAdapter extends CursorRecyclerAdapter {
        public NotesAdapter(Context context) {
            super(context, null);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.notes_item, viewGroup, false);
            RecyclerView.ViewHolder holder = new NoteViewHolder(view);
            return holder;
        }

        @Override
        public void bindView(RecyclerView.ViewHolder viewHolder, int i, Cursor cursor) {
            NoteViewHolder holder = (NoteViewHolder)viewHolder;

            // Each bind reads the cursor's current row into a TaskIssueNote before filling the
            // holder.
            TaskIssueNote note = new TaskIssueNote(cursor);

            //Set the formatted date and the note
            holder.dateView.setText(InspectionUtils.parseDateToDisplay(note.mSysDate));
            holder.noteView.setText(note.mNote);
        }

        public static class NoteViewHolder extends RecyclerView.ViewHolder {
            public TextView dateView;
            public TextView noteView;

            public NoteViewHolder(View view) {
                super(view);

                dateView = (TextView) MobileFormsUtils.requireView(view, R.id.notes_date);
                noteView = (TextView) MobileFormsUtils.requireView(view, R.id.notes);
            }
        }
    }
}
