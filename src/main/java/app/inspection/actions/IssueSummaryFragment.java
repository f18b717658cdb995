/*
 * Loads one visit's issues through a loader and shows them as cards in a RecyclerView, with a
 * count above the list. onCreate builds the adapter and a LoadingStateManager, and onCreateView
 * needs that manager to wrap the layout. onViewCreated attaches the adapter and starts loader 0
 * with the visit id from the arguments and the session user's kco. onCreateLoader then builds an
 * IssueCursorLoader, and onLoadFinished hands its cursor to the adapter, sets the count and sets
 * the empty state. Back presses either finish the host or first ask for discard confirmation,
 * which handleAction answers.
 */
package app.inspection.actions;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.AppConfig;

import app.ui.list.CursorRecyclerAdapter;
import app.comm.session.QueryCursorLoader;
import app.support.LoadingStateManager;
import app.ViewIds;
import app.ui.BaseActivity;
import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcommons.model.User;

import java.util.HashMap;
import java.util.Objects;

// Lists the issues recorded during a visit, with their count above the list.
public final class IssueSummaryFragment extends IssueFragmentBase implements androidx.loader.app.LoaderManager.LoaderCallbacks {

    /**
     * Created in onCreate, fed new cursors in onLoadFinished and emptied in onLoaderReset.
     */
    public IssueAdapter issueAdapter;
    /**
     * Switches the wrapped list between loading, empty and filled states; null until onCreate
     * runs.
     */
    public LoadingStateManager stateHelper;
    /**
     * Cache from view id to View, filled lazily by getCachedView and cleared in onDestroyView so
     * views from a destroyed layout are not handed out later.
     */
    public HashMap viewCache;
    /**
     * Argument key checked by onBackRequested; a missing key reads as false.
     */
    public final String anythingAddedArgKey = "is_anything_added_arg";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        Context context = getContext();
        if (context != null) {
            issueAdapter = new IssueAdapter(context);
            stateHelper = LoadingStateManager.create(true);
            LoadingStateManager loadingStateManager = stateHelper;
            if (loadingStateManager != null) {
                loadingStateManager.restoreState(bundle);
            }

        } else {
            // The fragment cannot build its adapter without a context, so onCreate fails outright
            // when there is none.
            throw new NullPointerException();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = null;
        View view1 = layoutInflater.inflate(R.layout.list_with_count_fragment, viewGroup, false);
        if (view1 != null) {
            view = view1.findViewById(R.id.cardsSummaryRecyclerView);
        }
        LoadingStateManager loadingStateManager = stateHelper;
        if (loadingStateManager != null) {
            // Without a state manager no view is returned, so onCreate must have run first.
            return loadingStateManager.wrap(view1, view);
        }
        return null;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Long visitId = null;
        if (bundle != null) {
            // getLong returns 0 for a missing key, so visitId is null only when the bundle itself
            // is null.
            visitId = bundle.getLong("visit_id_arg");
        }
        if (visitId == null) {
            throw new NullPointerException();
        }
        // Read from the bundle built in onViewCreated, alongside the visit id.
        int kco = bundle.getInt("kco_arg");
        LoadingStateManager loadingStateManager = stateHelper;
        if (loadingStateManager != null) {
            // Loading is shown before the query starts. onLoadFinished later replaces it with the empty or
            // filled state.
            loadingStateManager.showLoading();
        }
        Context context = getContext();
        if (context != null) {
            return new IssueCursorLoader(context, kco, visitId);
        }
        throw new NullPointerException();
    }


    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object obj) {
        Cursor cursor = null;
        if (issueAdapter != null) {
            // The cursor swapCursor hands back is closed below; the newly loaded cursor stays open
            // in the adapter.
            cursor = issueAdapter.swapCursor((Cursor) obj);
        }
        if (cursor != null) {
            cursor.close();
        }
        // count is both the plural selector and the format argument, so 3 rows pick the plural
        // form and show 3.
        int count = ((Cursor) obj).getCount();
        TextView textView = (TextView) getCachedView(ViewIds.amountOfIssues);
        textView.setText(getResources().getQuantityString(R.plurals.issues, count, count));
        LoadingStateManager stateHelper = this.stateHelper;
        if (stateHelper != null) {
            IssueAdapter issueAdapter = this.issueAdapter;
            // Empty only when an adapter exists and holds zero items; a null adapter leaves the
            // state not empty.
            boolean bValue = issueAdapter == null || issueAdapter.getItemCount() != 0 ? false : true;
            stateHelper.setEmpty(bValue);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        IssueAdapter issueAdapter = this.issueAdapter;
        if (issueAdapter != null) {
            // Drops the adapter's cursor so it stops reading data the loader is discarding.
            issueAdapter.changeCursor(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        RecyclerView recyclerView = (RecyclerView) getCachedView(ViewIds.cardsSummaryRecyclerView);
        IssueAdapter issueAdapter = this.issueAdapter;
        recyclerView.setAdapter(issueAdapter);
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new NullPointerException();
        }
        // Copied into a fresh bundle rather than passing the arguments on, so the loader sees only
        // the visit id and kco.
        long visitId = arguments.getLong("visit_id_arg");
        Bundle bundle1 = new Bundle();
        bundle1.putLong("visit_id_arg", visitId);
        BaseActivity activity = this.host;
        AppConfig mcareApplication = activity.application;
        User user = mcareApplication.getSessionUser();
        if (user != null) {
            int kco = user.kco;
            bundle1.putInt("kco_arg", kco);
            // initLoader with id 0 reuses an existing loader of that id instead of starting a new
            // query.
            getLoaderManager().initLoader(0, bundle1, this);
            return;
        }
        // Throws NullPointerException when there is no session user, since the query needs the
        // user's kco.
        throw null;
    }

    @Override
    public boolean handleAction(int i, int i2, Object obj) {
        // -7 is the discard confirmation; "OK" on it closes the screen
        if (-7 != i) {
            return false;
        }
        boolean b = Objects.equals(obj, "OK");
        // The second code must be 0, the value onBackRequested passes to showDialog. For -7 with
        // code 0 the action is consumed even when the answer is not "OK", which leaves the screen
        // open.
        if (i2 != 0) {
            return false;
        }
        if (b) {
            this.host.finish();
        }
        return true;
    }

    @Override
    public void onBackRequested() {
        Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException();
        }
        // True means something was added during the visit, so leaving asks first; otherwise the
        // host finishes at once.
        if (args.getBoolean(anythingAddedArgKey)) {
            // -7 and 0 are the codes handleAction matches when the dialog answers.
            showDialog(-7, 0, getString(R.string.discard_confirmation), Boolean.FALSE, Boolean.TRUE);
        } else {
            host.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        LoadingStateManager loadingStateManager = this.stateHelper;
        if (loadingStateManager != null) {
            // Both flags go into the instance state bundle that onCreate later passes to
            // restoreState.
            bundle.putBoolean("loading", loadingStateManager.loading);
            bundle.putBoolean("empty", loadingStateManager.empty);
        }
    }

    /**
     * Returns the view with id i under this fragment's root. The first lookup uses findViewById
     * and caches the result. Returns null without caching when the fragment has no view yet.
     */
    public View getCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            View view1 = getView();
            if (view1 == null) {
                return null;
            }
            view = view1.findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    /**
     * Runs the issue query for one visit; kco picks the location rows and visitId filters the
     * issues.
     */
    public static final class IssueCursorLoader extends QueryCursorLoader {
        public final int kco;
        public final long visitId;

        public IssueCursorLoader(Context context, int kco, long visitId) {
            super(context, Issue.issuesUri());
            this.kco = kco;
            this.visitId = visitId;
        }

        @Override
        public Cursor queryCursor() {
            // Left joins keep issues even without matching rows. Inspection items join only for
            // type 1 issues. Locations match on kco and location code, and sublocations match on
            // kco, location and sublocation code.
            String table = "Issues LEFT OUTER JOIN InspectionItems ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1 LEFT JOIN Locations ON Locations.kco = ? AND Locations.cta_code=Issues.location LEFT JOIN SubLocation ON SubLocation.kco=Locations.kco AND SubLocation.location=Issues.location AND SubLocation.cta_code=Issues.sublocation";
            // Keeps type 1 issues whose inspection item belongs to the visit and type 6 issues
            // whose parent_id is the visit id itself.
            String selection = "(InspectionItems.visit_id=? AND Issues.issue_type = 1) OR (Issues.issue_type=6 AND Issues.parent_id=?)";
            // Joins can yield several rows per issue; grouping by uuid leaves one row each.
            String groupBy = "Issues.uuid";
            // Placeholders bind in SQL order: the kco in the Locations join first, then the visit
            // id for each of the two conditions in the selection.
            Cursor cursor = VisitDatabase.getInstance().getDatabase().query(table, Issue.inspectionIssueColumns, selection, new String[]{String.valueOf(this.kco), String.valueOf(this.visitId), String.valueOf(this.visitId)}, groupBy, null, null);
            return cursor;
        }
    }

    public static final class IssueAdapter extends CursorRecyclerAdapter {
        public Resources resources;

        public IssueAdapter(Context context) {
            // Starts without a cursor. Rows appear only once onLoadFinished swaps one in.
            super(context, null);
            Resources resources = context.getResources();
            this.resources = resources;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            int layoutId = R.layout.summary_issue_card;
            View v = inflater.inflate(layoutId, viewGroup, false);
            return new IssueViewHolder(v);
        }

        @Override
        public void bindView(RecyclerView.ViewHolder holder, int i, Cursor cur) {
            // Each row is read as a plain Issue first to learn its type, then re-read as a
            // TaskInspectionIssue when the type is 6.
            Issue item = new Issue(cur);
            if (item.mIssueType == 6) {
                item = new TaskInspectionIssue(cur);
            }
            // Type 6 cards show the ad hoc label and a complete or incomplete status, left blank
            // when mIssueIncomplete is null. Other cards show the new label and the item's status.
            if (item.mIssueType == 6) {
                TaskInspectionIssue iss = (TaskInspectionIssue) item;
                TextView textView = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueReference);
                textView.setText(context.getString(R.string.ad_hoc));
                String status = "";
                if (iss.mIssueIncomplete != null) {
                    if (Boolean.FALSE.equals(iss.mIssueIncomplete)) {
                        status = context.getString(R.string.complete);
                    } else {
                        status = context.getString(R.string.incomplete);
                    }
                }
                TextView textView2 = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueStatus);
                textView2.setText(status);
            } else {
                TextView textView3 = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueReference);
                textView3.setText(context.getString(R.string.new_label));
                TextView textView4 = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueStatus);
                textView4.setText(item.itemStatus);
            }
            TextView iDesc = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueDescription);
            iDesc.setText(item.getDescription());
            TextView iLoc = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueLoc);
            iLoc.setText(item.locationDescription);
            String str = item.sublocationDescription;
            // Visibility is set in both branches because recycled holders may carry the other
            // state from an earlier row.
            boolean noSublocation = str == null || str.length() == 0;
            if (noSublocation) {
                TableRow tableRow = (TableRow) holder.itemView.findViewById(ViewIds.summaryIssueSubLocRow);
                tableRow.setVisibility(View.GONE);
            } else {
                TableRow tableRow2 = (TableRow) holder.itemView.findViewById(ViewIds.summaryIssueSubLocRow);
                tableRow2.setVisibility(View.VISIBLE);
                TextView textView5 = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueSubLoc);
                textView5.setText(item.sublocationDescription);
            }
            TextView textView6 = (TextView) holder.itemView.findViewById(ViewIds.summaryIssueNotes);
            textView6.setText(item.mNotes);
            TextView textView7 = (TextView) holder.itemView.findViewById(ViewIds.summaryPhotosAmount);
            Resources resources = this.resources;
            int photosCount = item.mPhotosCount;
            // The photo count both picks the plural form and fills it, so 1 photo and 2 photos
            // read differently.
            textView7.setText(resources.getQuantityString(R.plurals.photos, photosCount, photosCount));
        }

        /**
         * Holds no view references, so bindView looks each view up with findViewById on every
         * bind.
         */
        public final class IssueViewHolder extends RecyclerView.ViewHolder {
            public IssueViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
