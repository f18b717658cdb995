/*
 * Shows one day's visits in a pull-to-refresh list fed by a cursor loader. The day offset is kept
 * in the fragment arguments and read back in onCreate. onCreateLoader turns it into a half-open
 * millisecond range that DayVisitsLoader queries, and each finished cursor is swapped into
 * VisitAdapter, which wraps every row as a Visit. The loader starts in onActivityCreated, after
 * onCreateView has built the adapter that onLoadFinished writes into; reload restarts it so the
 * range is computed again from the current date.
 */
package app.issue.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belroren.mcare.activity.TaskDetailsActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.model.Visit;
import com.belroren.mcare.widget.VisitListItemView;

import app.base.ui.BaseActivity;
import app.comm.session.QueryCursorLoader;
import app.sync.VisitDatabase;

/**
 * The visits of one day. Pulling down syncs with the server (MainActivity command 2); tapping a
 * visit makes it the current visit and opens its details screen.
 */
public class VisitListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;
    public VisitAdapter adapter;
    /**
     * Set by onRefresh and applied to the spinner whenever onCreateView rebuilds the views.
     */
    public boolean loading;
    public int day;

    /**
     * The day goes into the arguments Bundle, which the fragment manager keeps when it recreates
     * the fragment, rather than only into the field.
     */
    public static VisitListFragment newInstance(int day) {
        VisitListFragment fragment = new VisitListFragment();
        Bundle args = new Bundle();
        args.putInt("DAY_ARG", day);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shares VisitsFragment.startOfDay so the query ranges here and the tab titles there use the
     * same day boundaries.
     */
    static long dayStart(int day) {
        return VisitsFragment.startOfDay(day);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        day = getArguments() != null ? getArguments().getInt("DAY_ARG") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeRefreshLayout = new SwipeRefreshLayout(getContext());
        listView = new ListView(getContext());
        listView.setDividerHeight(0);
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new VisitAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(loading);
        return swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader with id 0 that already exists, for example after a rotation,
        // and calls onCreateLoader only when there is none.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void reload() {
        // restartLoader drops the current loader and calls onCreateLoader again, so dayStart is
        // evaluated anew.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onRefresh() {
        loading = true;
        // A detached fragment has no activity; then no fetch starts, although loading is already
        // set.
        BaseActivity<?, ?> activity = (BaseActivity<?, ?>) getActivity();
        if (activity != null) {
            activity.fetchData(false, 2);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem returns the adapter's cursor moved to this row, so the Visit is
        // read from it right away.
        Cursor cursor = (Cursor) adapter.getItem(position);
        Visit visit = new Visit(cursor);
        McareApplication app = (McareApplication) getContext().getApplicationContext();
        // The visit is stored on the application object before the details screen starts.
        app.setCurrentVisit(visit);
        // Visits of type one open the inspection screen; every other visit opens the task screen.
        Class<?> target = visit.isVisitTypeOne() ? InspectionDetailsActivity.class : TaskDetailsActivity.class;
        startActivity(new Intent(getContext(), target));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        McareApplication app = (McareApplication) getContext().getApplicationContext();
        // The range runs from the start of this day to the start of the next: for day 1, from is
        // tomorrow 00:00 and to is the day after at 00:00, local time.
        return new DayVisitsLoader(getContext(), app.getKco(), app.getCurrentUser().id, dayStart(day), dayStart(day + 1));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the previous cursor without closing it; the loader manages the
        // cursors it delivered.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    public static class VisitAdapter extends CursorAdapter {
        public VisitAdapter(Context context) {
            // No initial cursor and no flags: rows appear only once a loader result is swapped in.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new VisitListItemView(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((VisitListItemView) view).setVisit(new Visit(cursor));
        }
    }

    /** Visits of the user's company planned within [from, to), in time order. */
    public static class DayVisitsLoader extends QueryCursorLoader {
        public final int kco;
        public final String userId;
        public final long from;
        public final long to;

        public DayVisitsLoader(Context context, int kco, String userId, long from, long to) {
            super(context, Visit.getContentUri());
            this.kco = kco;
            this.userId = userId;
            this.from = from;
            this.to = to;
        }

        @Override
        public Cursor queryCursor() {
            // The placeholders bind in order to kco, userId, from and to as strings; from is
            // inclusive and to exclusive, so a visit at exactly midnight belongs only to the later
            // day.
            return VisitDatabase.getOrCreateInstance(getContext()).queryVisits(
                    "Visits.kco = ? AND Visits.user_id = ? AND Visits.date_time_milliseconds >= ? AND Visits.date_time_milliseconds < ?",
                    new String[]{String.valueOf(kco), userId, String.valueOf(from), String.valueOf(to)}, "Visits.date_time_milliseconds");
        }
    }
}
