/*
 * Shows the photo-and-notes history of the current visit in a grid that is filled in the
 * background by a loader. onCreateView builds the grid and an empty adapter, and onActivityCreated
 * then reads the visit id from the host activity and starts loader 2. onCreateLoader builds an
 * InspectionHistoryLoader that queries VisitDatabase for rows with that visit_id, and
 * onLoadFinished hands the resulting cursor to the adapter. Tapping an entry opens
 * InspectionHistoryIssuesActivity for it and stores the parent tab pager's current page on the
 * host activity.
 */
package app.inspection.history;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import inspection.details.InspectionDetailsTabsFragment;
import app.issue.ui.IssueFragmentBase;
import app.comm.session.QueryCursorLoader;

import com.belroren.mcare.R;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.inspection.meter_readings.InspectionHistoryIssuesActivity;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionHistory;
import com.belroren.mcare.widget.InspectionHistoryListItemView;

public class InspectionHistoryFragment extends IssueFragmentBase
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks {

    public long inspectionId;
    public GridView gridView;
    public InspectionHistoryAdapter adapter;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Despite the field name, this holds the current visit id, which the loader matches
        // against visit_id. The cast means the fragment only works inside
        // InspectionDetailsActivity.
        inspectionId = ((InspectionDetailsActivity) getActivity()).application.getCurrentVisitId();
        // Id 2 must match the case in onLoadFinished, or the cursor never reaches the adapter. The
        // field above is set first, so onCreateLoader sees the visit id.
        getLoaderManager().initLoader(2, null, this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.history_list_fragment, container, false);
        gridView = (GridView) MobileFormsUtils.requireView(view, android.R.id.list);
        // The adapter starts with no cursor and shows nothing until onLoadFinished swaps one in.
        adapter = new InspectionHistoryAdapter(getContext(), null);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return view;
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create a new cursor loader with the following query parameters.
        return new InspectionHistoryLoader(getActivity().getApplicationContext(), inspectionId,
                Inspection.getInspectionUri(inspectionId));
    }

    @Override public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // A switch-case is useful when dealing with multiple Loaders/IDs
        switch (loader.getId()) {
            // Only loader 2 is handled; results from any other loader id are ignored.
            case 2:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override public void onItemClick (AdapterView<?> adapterView, View view, int position,
            long id) {
        Object tag = view.getTag();
        // Only item views tagged with an InspectionHistory respond; taps on any other view do
        // nothing.
        if ((tag != null) && (tag instanceof InspectionHistory)) {

            InspectionHistory history = (InspectionHistory) tag;
            Context context = getContext();
            Intent intent = new Intent(context, InspectionHistoryIssuesActivity.class);
            intent.putExtra("HISTORY_ID_ARG", history.mId);
            intent.putExtra("HISTORY_NOTES_ARG", history.mNotes);
            context.startActivity(intent);

            // Save current tab
            final InspectionDetailsTabsFragment detailsTabsFragment =
                    (InspectionDetailsTabsFragment)getParentFragment();
            // The parent fragment must be an InspectionDetailsTabsFragment whose host is an
            // InspectionDetailsActivity, otherwise these casts throw.
            final InspectionDetailsActivity activity =
                    (InspectionDetailsActivity)detailsTabsFragment.host;
            // The current pager page is stored on the activity only after the issues screen has
            // been started.
            activity.currentTab = detailsTabsFragment.viewPager.getCurrentItem();
        }
    }

    @Override public void onLoaderReset(Loader loader) {
        // Dropping the cursor keeps the grid from reading a cursor the loader no longer owns.
        adapter.swapCursor(null);
    }

    public static class InspectionHistoryLoader extends QueryCursorLoader {
        public final long inspectionId;

        public InspectionHistoryLoader(Context context, long inspectionId, Uri uri) {
            super(context, uri);
            this.inspectionId = inspectionId;
        }

        @Override public Cursor queryCursor() {
            String where = "InspectionHistory.visit_id = ?";
            // The visit id is bound as a string argument, so id 42 becomes {"42"}.
            String[] constraints = {String.valueOf(inspectionId)};

            // return history only
            return VisitDatabase.getOrCreateInstance(getContext())
                    .queryInspectionHistory(where, constraints, null);
        }
    }

    public static class InspectionHistoryAdapter extends CursorAdapter {

        public InspectionHistoryAdapter(Context context, Cursor c) {
            // The c argument is ignored. The adapter always starts empty, and flags 0 register no
            // content observer, so new data arrives only through swapCursor.
            super(context, null, 0);
            Cursor oldCursor = swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        @Override public void bindView(View view, Context context, Cursor cursor) {
            // bindView receives the cursor already moved to this item's row, and InspectionHistory
            // is built from that row.
            if (cursor.getCount() > 0) {
                final InspectionHistoryListItemView listItemView =
                        (InspectionHistoryListItemView) view;
                final InspectionHistory history = new InspectionHistory(cursor);
                listItemView.setHistory(history);
            }
        }

        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new InspectionHistoryListItemView(context);
        }
    }
}
