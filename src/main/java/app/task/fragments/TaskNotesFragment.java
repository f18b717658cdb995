/*
 * A dialog that lists the current visit's task notes with their dates, or shows an empty message
 * when there are none. onCreateView builds the list and starts loader 0 with the application's
 * current visit id. NotesLoader queries the notes on a background thread and returns the cursor
 * together with its row count. showNotes then either hands the cursor to NotesAdapter or closes it
 * and shows the empty view. NotesLoader also watches the visit's content URI, so a reported change
 * reloads the list.
 */
package app.task.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.VisitDatabase;
import app.inspection.util.InspectionUtils;
import app.ui.list.CursorRecyclerAdapter;
import app.comm.session.ResultLoader;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.TaskNote;

public class TaskNotesFragment extends androidx.fragment.app.DialogFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    public RecyclerView notesList;
    public NotesAdapter adapter;
    public TextView emptyView;

    /**
     * count is taken on the loader thread, so showNotes can choose between the list and the empty
     * view without querying the cursor again.
     */
    public static class NotesResult {
        public final Cursor cursor;
        public final int count;
        public NotesResult(Cursor cursor, int count) {
            this.cursor = cursor;
            this.count = count;
        }
    }

    public static class NoteViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView noteView;

        public NoteViewHolder(View v) {
            super(v);
            dateView = (TextView) MobileFormsUtils.requireView(v, R.id.notes_date);
            noteView = (TextView) MobileFormsUtils.requireView(v, R.id.notes);
        }
    }

    public static class NotesAdapter extends CursorRecyclerAdapter {

        public NotesAdapter(Context context) {
            super(context, null);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.notes_item, parent, false);
            return new NoteViewHolder(view);
        }

        @Override
        public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
            NoteViewHolder viewHolder = (NoteViewHolder) holder;
            // Builds a TaskNote from the cursor's current row; its stored mSysDate is parsed into
            // display form.
            TaskNote note = new TaskNote(cursor);
            viewHolder.dateView.setText(InspectionUtils.parseDateToDisplay(note.mSysDate));
            viewHolder.noteView.setText(note.mNote);
        }
    }

    public static class NotesLoader extends ResultLoader {

        public long visitId;

        /**
         * ForceLoadContentObserver reloads the loader when its URI changes. It is created once so
         * the same instance can later be unregistered.
         */
        public final ForceLoadContentObserver observer;

        public NotesLoader(Context context, long visitId) {
            super(context);
            this.visitId = visitId;
            observer = new ForceLoadContentObserver();
        }

        @Override
        public void registerObserver() {
            // notifyForDescendants is false, so only changes reported for this exact visit URI
            // trigger a reload.
            getContext().getContentResolver().registerContentObserver(CustomerCareTask.buildUri(visitId), false, observer);
        }

        @Override
        public void unregisterObserver() {
            getContext().getContentResolver().unregisterContentObserver(observer);
        }

        @Override
        public Object loadInBackground() {
            VisitDatabase database = VisitDatabase.getOrCreateInstance(getContext());
            Cursor cursor = database.queryTaskNotes(visitId);
            // The cursor is left open because showNotes either gives it to the adapter or closes
            // it.
            int count = cursor.getCount();
            return new NotesResult(cursor, count);
        }
    }

    @Override
    public androidx.loader.content.Loader<NotesResult> onCreateLoader(int id, Bundle args) {
        long visitId = args.getLong("VISIT_ID_ARG");
        return new NotesLoader(getContext(), visitId);
    }

    public void showNotes(NotesResult result) {
        if (result.count > 0) {
            notesList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // With rows, the adapter takes over the cursor; with none, nothing else holds it, so
            // it is closed here.
            adapter.changeCursor(result.cursor);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            notesList.setVisibility(View.GONE);
            result.cursor.close();
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        showNotes((NotesResult) data);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No dialog title; the layout's toolbar serves as the header, and its navigation icon
        // dismisses the dialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_notes_fragment, container, false);
        emptyView = (TextView) MobileFormsUtils.requireView(view, R.id.no_task_notes);
        notesList = (RecyclerView) MobileFormsUtils.requireView(view, R.id.task_notes_cards);
        adapter = new NotesAdapter(getContext());
        notesList.setAdapter(adapter);

        Toolbar toolbarBottom = (Toolbar) MobileFormsUtils.requireView(view, R.id.task_notes_toolbar_id);
        toolbarBottom.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskNotesFragment.this.dismiss();
            }
        });

        // The visit id comes from the application's current visit, the same source
        // TaskDetailsFragment uses for its list.
        McareApplication application = (McareApplication) getActivity().getApplication();
        long visitId = application.getCurrentVisit().mId;
        Bundle args = new Bundle();
        args.putLong("VISIT_ID_ARG", visitId);
        getLoaderManager().initLoader(0, args, this);

        return view;
    }
}
