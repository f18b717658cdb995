/*
 * Shows the open issues of one visit as a card list, loaded through a cursor loader and wrapped in
 * a loading/empty state view. The visit id comes from the fragment arguments. onViewCreated copies
 * it into loader args, onCreateLoader builds an IssueCursorLoader that queries the visit database,
 * and onLoadFinished swaps the resulting cursor into IssueAdapter and sets the empty state.
 * IssueAdapter binds each row by building a TaskInspectionIssue from the cursor and filling the
 * card's text views. Back navigation either finishes the host at once or, when the arguments say
 * something was added, first asks for confirmation through a dialog whose answer returns in
 * handleAction.
 */
package app.task.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.ViewIds;
import app.comm.session.QueryCursorLoader;
import app.issue.ui.IssueFragmentBase;
import app.sync.VisitDatabase;
import app.support.LoadingStateManager;
import app.ui.BaseActivity;
import app.ui.list.CursorRecyclerAdapter;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.TaskInspectionIssue;

import java.util.HashMap;
import java.util.Objects;

public final class IssueListFragment extends IssueFragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the visit id; the same key is reused for the bundle handed to the loader.
     */
    public final String visitIdArgKey = "visit_id_arg";
    /**
     * Argument key for the flag read by onBackRequested; a missing key reads as false, so back
     * then finishes at once.
     */
    public final String anythingAddedArgKey = "is_anything_added_arg";
    public IssueAdapter issueAdapter;
    /**
     * Created in onCreate and wraps the list view; every use is guarded against null.
     */
    public LoadingStateManager stateController;


    /**
     * Raw map from view id to found View, filled lazily in onViewCreated and cleared in
     * onDestroyView so that a recreated view hierarchy is searched afresh.
     */
    public HashMap viewCache;


    public IssueListFragment() {
    }

    /**
     * Handles the confirmation opened by onBackRequested as action -7, dialog 0; Objects.equals
     * treats a null answer as not OK without throwing. Returns true for that dialog whatever the
     * answer, so every other action returns false.
     */
    @Override
    public boolean handleAction(int action, int dialog, Object object) {
        if (action == -7) {
            boolean ok = Objects.equals(object, "OK");
            switch (dialog) {
                case 0:
                    if (ok) {
                        ((BaseActivity) host).finish();
                    }
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data) {
        if (this.issueAdapter != null) {
            // swapCursor hands back the previous cursor instead of closing it, so it is closed
            // here; the new cursor now belongs to the adapter.
            Cursor oldCursor = this.issueAdapter.swapCursor(data);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        if (this.stateController != null) {
            CursorRecyclerAdapter adapter = this.issueAdapter;
            boolean empty;
            // The list counts as empty only when an adapter exists with zero items. For example, a
            // query with no rows gives getItemCount 0 and setEmpty(true), while a null adapter
            // leaves empty false.
            if (adapter != null && adapter.getItemCount() == 0) {
                empty = true;
            } else {
                empty = false;
            }

            this.stateController.setEmpty(empty);
        }

    }

    @Override
    public void onBackRequested() {
        Bundle arguments = this.getArguments();
        // Fails with NullPointerException when the fragment was created without arguments.
        Objects.requireNonNull(arguments);
        if (arguments.getBoolean(this.anythingAddedArgKey)) {
            // The answer arrives in handleAction as action -7, dialog 0, which finishes the host
            // only on OK.
            this.showDialog(-7, 0, this.getString(R.string.discard_confirmation), Boolean.FALSE, Boolean.TRUE);
        } else {
            ((BaseActivity) this.host).finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        Context context = this.getContext();
        Objects.requireNonNull(context);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        this.issueAdapter = new IssueListFragment.IssueAdapter(context);
        this.stateController = LoadingStateManager.create(true);
        if (this.stateController != null) {
            // Receives the bundle that onSaveInstanceState filled with the loading and empty
            // flags; on first creation it is null.
            this.stateController.restoreState(savedInstanceState);
        }

    }

    /**
     * Reads the visit id from the loader args built in onViewCreated. A null args bundle ends in
     * NullPointerException, and a bundle without the key yields getLong's default of 0.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        Long visitIdValue;
        if (args != null) {
            visitIdValue = Long.valueOf(args.getLong(IssueListFragment.this.visitIdArgKey));
        } else {
            visitIdValue = null;
        }

        Objects.requireNonNull(visitIdValue);
        long visitId = visitIdValue;
        if (this.stateController != null) {
            // Shows the loading state before the query runs; onLoadFinished later replaces it by
            // setting the empty state.
            this.stateController.showLoading();
        }

        Context context = this.getContext();
        Objects.requireNonNull(context);
        return new IssueCursorLoader(context, visitId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the view handed back is the state manager's wrapper, not
        // this layout.
        View screen = inflater.inflate(R.layout.list_fragment, container, false);
        View recyclerView = screen != null ? screen.findViewById(R.id.cardsRecyclerView) : null;
        // The returned root is what the state manager builds around the layout and its recycler
        // view, so getView() later returns that wrapper.
        return this.stateController != null ? this.stateController.wrap(screen, recyclerView) : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.stateController != null) {
            savedInstanceState.putBoolean("loading", this.stateController.loading);
            savedInstanceState.putBoolean("empty", this.stateController.empty);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int viewId = ViewIds.cardsRecyclerView;
        View cachedView;
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        // Looks up the boxed view id in the cache. On a miss it searches the current root and
        // stores the result, even when nothing is found.
        cachedView = (View)viewCache.get(viewId);
        if (cachedView == null) {
            View root = this.getView();
            if (root == null) {
                cachedView = null;
            } else {
                cachedView = root.findViewById(viewId);
                viewCache.put(viewId, cachedView);
            }
        }

        // The hierarchy must hold a RecyclerView under this id, or the cast or setAdapter fails.
        RecyclerView cardsRecyclerView = (RecyclerView) cachedView;
        cardsRecyclerView.setAdapter(this.issueAdapter);
        Bundle arguments = this.getArguments();
        Objects.requireNonNull(arguments);
        long visitId = arguments.getLong(IssueListFragment.this.visitIdArgKey);
        // A fresh bundle carries only the visit id to onCreateLoader.
        Bundle args = new Bundle();
        args.putLong(IssueListFragment.this.visitIdArgKey, visitId);
        // Loader id 0: initLoader reuses an existing loader with this id, for example after a
        // configuration change. It then ignores the new args and delivers that loader's last
        // cursor to onLoadFinished.
        this.getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.issueAdapter != null) {
            // Runs when the loader's data is going away; detaching the cursor keeps the adapter
            // from reading rows the loader is releasing.
            this.issueAdapter.changeCursor((Cursor)null);
        }

    }

    /**
     * Loads one visit's issues from the visit database and passes the issues URI to the base
     * loader.
     */
    public static final class IssueCursorLoader extends QueryCursorLoader {
        public final long visitId;

        @Override
        public Cursor queryCursor() {
            VisitDatabase visitDatabase = VisitDatabase.getInstance();
            // Selects rows whose type is 2 or 5, whose parent is the visit, and whose his_status
            // is null or his_closed is 0. The visit id is bound as a string to the one
            // placeholder, and rows are ordered by his_ref.
            String selection = "  (  Issues.issue_type = 2 OR Issues.issue_type = 5 )  AND Issues.parent_id = ? AND  (Issues.his_status IS NULL OR Issues.his_closed =  0 ) ";
            String sortOrder = "his_ref";
            Cursor cursor = visitDatabase.queryTaskIssues(selection, new String[]{String.valueOf(this.visitId)}, sortOrder);
            return cursor;
        }

        public IssueCursorLoader(Context context, long visitId) {
            super(context, Issue.issuesUri());
            this.visitId = visitId;
        }
    }

    /**
     * Binds issue rows from the loader's cursor into summary cards; the cursor arrives later
     * through swapCursor or changeCursor.
     */
    public static final class IssueAdapter extends CursorRecyclerAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against the parent without attaching gives the card the parent's layout
            // params, while RecyclerView attaches it itself.
            View v = LayoutInflater.from(this.context).inflate(R.layout.summary_issue_card, parent, false);
            return (RecyclerView.ViewHolder) (new IssueViewHolder(v));
        }

        /**
         * Each call builds a TaskInspectionIssue from the cursor's current row and refills every
         * field of the card, because holders are reused for other rows.
         */
        @Override
        public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
            IssueViewHolder viewHolder = (IssueViewHolder) holder;
            TaskInspectionIssue issue = new TaskInspectionIssue(cursor);
            // Three-state status: null hides the label, true shows the incomplete text and false
            // shows the complete text.
            Boolean incomplete = issue.mIssueIncomplete;
            if (incomplete == null) {
                TextView status = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueStatus);
                // Holders are recycled, so each branch must set visibility explicitly.
                status.setVisibility(View.GONE);
            } else {
                TextView status = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueStatus);
                status.setVisibility(View.VISIBLE);
                if (incomplete) {
                    status = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueStatus);
                    status.setText(this.context.getString(R.string.incomplete));
                } else if (!incomplete) {
                    status = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueStatus);
                    status.setText(this.context.getString(R.string.complete));
                }
            }

            TextView referenceView = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueReference);
            String reference = issue.mReference;
            // Issues without a reference yet are shown as new
            referenceView.setText((reference == null || reference.length() == 0)
                    ? this.context.getString(R.string.new_label) : issue.mReference);

            TextView descriptionView = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueDescription);
            descriptionView.setText(issue.getDescription());

            TextView locationView = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueLoc);
            locationView.setText(issue.locationDescription);

            String sublocation = issue.sublocationDescription;
            // A null or empty sublocation hides the whole table row; a value shows the row again
            // and fills it, so a reused card never keeps an earlier row.
            if (sublocation == null || sublocation.length() == 0) {
                TableRow sublocationRow = (TableRow) viewHolder.itemView.findViewById(ViewIds.summaryIssueSubLocRow);
                sublocationRow.setVisibility(View.GONE);
            } else {
                TableRow sublocationRow = (TableRow) viewHolder.itemView.findViewById(ViewIds.summaryIssueSubLocRow);
                sublocationRow.setVisibility(View.VISIBLE);
                TextView sublocationView = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueSubLoc);
                sublocationView.setText(issue.sublocationDescription);
            }

            TextView notesView = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryIssueNotes);
            notesView.setText(issue.mNotes);

            TextView photosView = (TextView) viewHolder.itemView.findViewById(ViewIds.summaryPhotosAmount);
            Resources res = this.context.getResources();
            int photosCount = issue.mPhotosCount;
            // getQuantityString picks the plural form for the count and also formats the count
            // into it. For example, 1 gives the singular form and 3 gives the plural form with 3
            // substituted.
            photosView.setText(res.getQuantityString(R.plurals.photos, photosCount, Integer.valueOf(photosCount)));
        }

        public IssueAdapter(Context context) {
            super(context, (Cursor)null);
        }

        /**
         * A plain holder with no cached views; bindView looks each view up by id on every bind.
         */
        public final class IssueViewHolder extends RecyclerView.ViewHolder {
            public IssueViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
