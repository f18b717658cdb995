/*
 * Lists the locations of the current visit's inspection and lets the user open a location, filter
 * the list, mark unset items as passed, or abort. LocationsLoader queries VisitDatabase using the
 * visit id and the filter flag. When a load finishes, the cursor goes into LocationAdapter and the
 * saved scroll position is restored. Database writes run as AbstractContextTask objects sent to
 * the host activity, and each ends by notifying the inspection URI that the loader was built with.
 * The filter flag is kept both in this fragment and in the session, and app must be set in
 * onCreateView before the later lifecycle methods use it.
 */
package app.inspection.actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.inspection.InspectionAbortActivity;
import com.belroren.mcare.inspection.InspectionSublocationActivity;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.inspection.meter_readings.InspectionMeterReadingsActivity;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.widget.LocationGridItemView;

import app.comm.session.AbstractContextTask;
import app.comm.session.QueryCursorLoader;

import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.issue.ui.ScrollDirectionListener;
import app.ui.BaseActivity;
import app.forms.util.MobileFormsUtils;

import java.util.ArrayList;

/**
 * Acts as its own loader, click, radio and row-status callback, so all list events come back to
 * this one instance.
 */
public class InspectionLocationsFragment extends IssueFragmentBase implements AdapterView.OnItemClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks,
                View.OnClickListener, RadioGroup.OnCheckedChangeListener, LocationGridItemView.StatusChangeListener {

    public LocationAdapter adapter;
    public ListView locationsList;
    public RadioGroup filterGroup;
    public Button passAllButton;
    public Button abortButton;
    public long visitId;
    public McareApplication app;
    /**
     * Location code waiting for a dialog result. handleAction consumes it for target -7 and then
     * sets it back to null.
     */
    public String pendingLocationCode;
    /**
     * Mirrors session.mShowActualLocations. It is read when the loader is created, so changing it
     * only takes effect after restartLoader.
     */
    public boolean showOnlyApplicable;
    /**
     * Both flags come from config in onViewCreated. setButtonsVisible animates the button bar only
     * when both are true.
     */
    public boolean abortEnabled;
    public boolean passAllEnabled;
    public View buttonsView;

    public BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Handles only target code -7 and returns false for any other code, so the caller can route
     * those elsewhere. A "CANCEL" result only notifies the inspection URI so the list reloads. Any
     * other result needs result code 0, or false is returned and nothing is written.
     */
    @Override
    public boolean handleAction(int targetCode, int resultCode, Object data) {
        if (targetCode == -7) {
            if (data.equals("CANCEL")) {
                MobileFormsUtils.notifyContentChanged(getContext(), Inspection.getInspectionUri(this.visitId));
            } else {
                if (resultCode != 0)
                    return false;
                // pendingLocationCode is passed as the task's location code with status "NA". It is
                // cleared even when no host is present, so the update is dropped rather than
                // retried on a later result.
                if (pendingLocationCode != null) {
                    UpdateLocationIssuesTask task = new UpdateLocationIssuesTask(app.getKco(), visitId, pendingLocationCode, "NA");
                    BaseActivity host = this.host;
                    if (host != null) {
                        host.sendMessage(task);
                    } else {
                        logNotAttached("saveData");
                    }
                    pendingLocationCode = null;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Ignores id and bundle. The loader is built from the current visitId and showOnlyApplicable
     * fields, which is why onCheckedChanged restarts loader 0 after changing the filter.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new LocationsLoader(getActivity().getApplicationContext(), visitId,
                Inspection.getInspectionUri(visitId), showOnlyApplicable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later callbacks such as onViewCreated, onPause and onClick all read app, so it must be
        // assigned before the view exists.
        app = getHostActivity().application;
        View res = inflater.inflate(R.layout.inspection_locations_fragment, container, false);

        locationsList = (ListView) MobileFormsUtils.requireView(res, R.id.locations_list);
        filterGroup = (RadioGroup) MobileFormsUtils.requireView(res, R.id.location_filter_group);
        passAllButton = (Button) MobileFormsUtils.requireView(res, R.id.pass_all);
        // The label text comes from app.getConfigOrResource with the config key and the string
        // resource id; the abort button below gets its label the same way.
        passAllButton.setText(app.getConfigOrResource("in inspectpassall", R.string.pass_all_label));

        abortButton = (Button) MobileFormsUtils.requireView(res, R.id.abort_inspection);
        abortButton.setText(app.getConfigOrResource("in inspectabort", R.string.abort));

        buttonsView = MobileFormsUtils.requireView(res, R.id.buttons);

        return res;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the same id that onCheckedChanged restarts. Running this after
        // onViewCreated means visitId and the filter flag are already set.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row in the session, so restoreScrollPosition can scroll back to
        // it after the fragment returns and the list reloads.
        app.setPosition(locationsList.getFirstVisiblePosition());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The visit id and config flags are read once here. A change of visit needs a new view
        // before the list follows it.
        visitId = app.getCurrentVisitId();
        abortEnabled = app.getConfigBoolean("CCABORTINSPECTION", null);
        passAllEnabled = app.getConfigBoolean("CCPASSALL", null);
        showOnlyApplicable = ((McareSession)app.session).mShowActualLocations;
        adapter = new LocationAdapter(this, visitId);
        locationsList.setAdapter(adapter);
        locationsList.setOnItemClickListener(this);
        // Scroll-driven hiding of the controls is wired only when the screen size bits of
        // screenLayout are below SCREENLAYOUT_SIZE_LARGE. Large and larger screens keep the
        // controls fixed.
        if ((host.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            locationsList.setOnScrollListener(new ScrollDirectionListener() {
                @Override
                public void onScrollUp() {
                    setButtonsVisible(true);
                }

                @Override
                public void onScrollDown() {
                    setButtonsVisible(false);
                }
            });
        }

        passAllButton.setOnClickListener(this);
        passAllButton.setVisibility(passAllEnabled ? View.VISIBLE : View.GONE);

        abortButton.setVisibility(abortEnabled ? View.VISIBLE : View.GONE);
        abortButton.setOnClickListener(this);

        // The initial check is made before the listener is set, so restoring the saved filter does
        // not restart the loader or fire the session change.
        filterGroup.check(showOnlyApplicable ? R.id.show_only_applicable : R.id.show_all);
        filterGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        restoreScrollPosition((Cursor)data);
    }

    /**
     * Each load first dismisses dialog -2, which is the "updating" dialog opened by pass-all, and
     * then swaps the cursor in. A saved position above 0 is applied once and then reset to -1, so
     * later reloads leave the user's scroll alone.
     */
    public void restoreScrollPosition(Cursor data) {
        getHostActivity().dismissMCommonsDialog(-2);
        adapter.swapCursor(data);
        int position = ((McareSession)app.session).position;
        if (position > 0) {
            Resources r = getContext().getResources();
            // The offset is 0 when no syncs are pending; otherwise it is the negative
            // list_top_padding. For example, position 5 with 16px padding and 3 pending syncs
            // gives setSelectionFromTop(5, -16).
            locationsList.setSelectionFromTop(position, app.pendingSyncCount == 0 ? 0 : -r.getDimensionPixelSize(R.dimen.list_top_padding));
            app.setPosition(-1);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        // Drops the adapter's cursor reference when the loader resets its data.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag carries its Location. A click on a row with no tag does nothing.
        Location location = (Location)view.getTag();

        if (location != null) {
            // -2 marks the meter readings entry
            if (location.id == -2L) {
                Intent i = new Intent(host, InspectionMeterReadingsActivity.class);
                ((BaseActivity)getContext()).startActivity(i);
            } else {
                // The chosen location is stored and the item position is reset to -1 before the
                // next screen opens, so that screen starts at the top for this location.
                app.setCurrentLocation(location);
                app.setInspectionItemPosition(-1);

                // With CCGROUPSUBLOCATIONS on, a location with more than one sublocation opens the
                // sublocation screen with the visit id and location code as extras. Every other
                // location goes straight to the items screen.
                if (app.getConfigBoolean("CCGROUPSUBLOCATIONS", null) && !location.hasJustOneSubLocation) {
                    BaseActivity host = this.host;
                    long visitId = this.visitId;
                    String locationCode = location.code;
                    Intent i = new Intent(host, InspectionSublocationActivity.class);
                    i.putExtra("VISIT_ID_ARG", visitId);
                    i.putExtra("LOCATION_CODE_ARG", locationCode);
                    ((BaseActivity) getContext()).startActivity(i);
                } else {
                    Intent i = new Intent(host, InspectionItemsActivity.class);
                    ((BaseActivity) getContext()).startActivity(i);
                }
            }
        }
    }

    /**
     * Uses the filter group's visibility as the shown/hidden state, so repeated scroll events in
     * the same direction return early and do nothing. The parent fragment must be an
     * InspectionActionsFragment, or the cast below throws.
     */
    public void setButtonsVisible(boolean visible) {
        if (visible) {
            if (filterGroup.getVisibility() == View.VISIBLE) return;
            if (abortEnabled && passAllEnabled) {
                buttonsView.setVisibility(View.VISIBLE);
                // When showing, views are made visible before their animation starts. When hiding,
                // the animation starts before the view is set to GONE.
                buttonsView.startAnimation(((BaseActivity)host).slideUpAndShow);
            }
            filterGroup.setVisibility(View.VISIBLE);
            filterGroup.startAnimation(((BaseActivity)host).slideDownAndShow);
        } else {
            if (filterGroup.getVisibility() == View.GONE) return;
            if (abortEnabled && passAllEnabled) {
                buttonsView.startAnimation(((BaseActivity)host).slideDownAndHide);
                buttonsView.setVisibility(View.GONE);
            }
            filterGroup.startAnimation(((BaseActivity)host).slideUpAndHide);
            filterGroup.setVisibility(View.GONE);
        }

        InspectionActionsFragment fragment = (InspectionActionsFragment)getParentFragment();
        Resources resources = fragment.host.getResources();
        boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Outside portrait orientation the parent's tabs are hidden along with the controls, and
        // paging is turned off so the view pager cannot be swiped while they are hidden.
        if (!isPortrait) {
            fragment.viewPager.setPagingEnabled(visible);
            if (visible) {
                if (fragment.tabLayout.getVisibility() != View.VISIBLE) {
                    fragment.tabLayout.setVisibility(View.VISIBLE);
                    fragment.tabLayout.startAnimation(((BaseActivity)fragment.host).slideUpAndShow);
                }
            } else {
                if (fragment.tabLayout.getVisibility() != View.GONE) {
                    fragment.tabLayout.startAnimation(((BaseActivity)fragment.host).slideDownAndHide);
                    fragment.tabLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onShowDetails() {
        ((BaseActivity) host).startActivity(new Intent(host, InspectionDetailsActivity.class));
    }

    /**
     * Starts with no cursor; the loader supplies one through swapCursor. The context comes from
     * the fragment's host, which must be set when onViewCreated creates the adapter.
     */
    public static class LocationAdapter extends androidx.cursoradapter.widget.CursorAdapter {

        public final InspectionLocationsFragment fragment;

        public LocationAdapter(InspectionLocationsFragment fragment, long visitId) {
            super(getHost(fragment), null, true);
            this.fragment = fragment;
        }

        /**
         * Builds a fresh Location from the current cursor row on every bind, so views recycled by
         * the list show the row they are bound to.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((LocationGridItemView)view).setLocation(new Location(cursor));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LocationGridItemView view = new LocationGridItemView(context);
            // Every row reports status changes straight to the fragment.
            view.setOnChangeStatusListener(fragment);
            return view;
        }
    }

    public static BaseActivity getHost(InspectionLocationsFragment fragment) {
        return fragment.host;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both filter choices update the field and the session flag, fire a session property
        // change, and restart loader 0 so a new LocationsLoader picks up the new flag. Any other
        // id is ignored.
        switch (checkedId) {
            case R.id.show_all: {
                showOnlyApplicable = false;
                McareSession session = app.session;
                session.mShowActualLocations = false;
                session.pCSupport.firePropertyChange("", null, null);
                getLoaderManager().restartLoader(0, null, this);
                break;
            }

            case R.id.show_only_applicable: {
                showOnlyApplicable = true;
                McareSession session = app.session;
                session.mShowActualLocations = true;
                session.pCSupport.firePropertyChange("", null, null);
                getLoaderManager().restartLoader(0, null, this);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Pass-all runs only when the current visit id is not -1. It shows dialog -2, which
        // restoreScrollPosition dismisses when the next load finishes.
        switch (view.getId()) {
            case R.id.abort_inspection:
                Intent i = new Intent(host, InspectionAbortActivity.class);
                ((BaseActivity) getContext()).startActivity(i);
                break;

            case R.id.pass_all:
                long visitId = app.getCurrentVisitId();
                if (visitId != -1L){
                    BaseActivity activity = getHostActivity();
                    activity.showDialogFor(activity, -2, -1, getString(R.string.updating_message));
                    PassAllTask task = new PassAllTask(visitId);
                    BaseActivity host = this.host;
                    if (host != null) {
                        host.sendMessage(task);
                    } else {
                        logNotAttached("saveData");
                    }
                }
                break;
        }
    }

    /**
     * Sets a status on every unset inspection item of one visit. It runs on whatever Context the
     * task runner passes in.
     */
    public static class PassAllTask extends AbstractContextTask {

        public final long visitId;

        public PassAllTask(long visitId) {
            this.visitId = visitId;
        }

        @Override
        public void run(Context context) {
            final VisitDatabase database = VisitDatabase.getOrCreateInstance(context);
            // every item without a status yet is marked as passed
            ContentValues values = new ContentValues();
            values.put("hii_status", "Passed");
            // Null and empty statuses both count as unset. For example, items with null, "" and
            // "Failed" become "Passed", "Passed" and "Failed".
            database.getDatabase().update("InspectionItems", values,
                    "InspectionItems.visit_id = ? AND  (InspectionItems.hii_status is null  OR InspectionItems.hii_status = '' )",
                    new String[]{String.valueOf(visitId)});
            MobileFormsUtils.notifyContentChanged(context, Inspection.getInspectionUri(visitId));
        }
    }

    /**
     * Queries the location rows for one visit, either all of them or only the applicable ones. The
     * URI goes to the base loader.
     */
    public static class LocationsLoader extends QueryCursorLoader {

        public final long visitId;
        public final boolean showOnlyApplicable;
        public LocationsLoader(Context context, long visitId, Uri uri, boolean showOnlyApplicable) {
            super(context, uri);
            this.visitId = visitId;
            this.showOnlyApplicable = showOnlyApplicable;
        }

        @Override
        public Cursor queryCursor() {
            return VisitDatabase.getInstance().getLocationCursor(visitId, showOnlyApplicable);
        }
    }

    /**
     * Marks one location of a visit as not applicable ("NA") or applicable under another status.
     * It also rewrites the status of that location's items.
     */
    public static class UpdateLocationIssuesTask extends AbstractContextTask {

        public final int kco;
        public final String locationCode;
        public final String status;
        public final long visitId;

        public UpdateLocationIssuesTask(int kco, long visitId, String locationCode, String status) {
            this.kco = kco;
            this.visitId = visitId;
            this.locationCode = locationCode;
            this.status = status;
        }

        @Override
        public void run(Context context) {
            VisitDatabase database = VisitDatabase.getOrCreateInstance(context);
            // A location code of "-2" skips both the issue deletion and the item status update.
            // Only the applicable-location change and the notify happen for it.
            boolean sublocation = locationCode.equals(String.valueOf(-2));
            // "NA" marks the location as not applicable: its issues are removed
            if (status.equals("NA")) {
                if (!sublocation) {
                    ArrayList<Issue> issues = new ArrayList<>();
                    Cursor cursor = null;
                    try {
                        // Joins issues of type 1 to the items at this location in this visit.
                        // Grouping by Issues.uuid gives one row per issue even if the join repeats
                        // it.
                        cursor = database.getDatabase()
                                .query("InspectionItems INNER JOIN Issues ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1",
                                Issue.issueColumns, "InspectionItems.location = ? AND InspectionItems.visit_id = ?",
                                new String[]{locationCode, String.valueOf(visitId)}, "Issues.uuid", null, null);
                        while (cursor.moveToNext()) {
                            issues.add(new Issue(cursor));
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even if reading a row
                        // throws.
                        database.closeCursor(cursor);
                    }
                    // The collected issues are deleted under the kco; the list can be empty if the
                    // location had no such issues.
                    database.deleteIssues(kco, issues);
                }
                // NA removes the location from the visit's applicable locations; any other status
                // saves it as applicable instead.
                database.deleteApplicableLocations(visitId, locationCode);
            } else {
                database.saveApplicableLocationForVisit(visitId, locationCode);
            }
            // Overwrites the status of every item at the location, including ones that already had
            // a status. PassAllTask, by contrast, only fills unset items.
            if (!sublocation) {
                ContentValues values = new ContentValues();
                values.put("hii_status", status);
                database.getDatabase().update("InspectionItems", values,
                        "InspectionItems.visit_id = ? AND InspectionItems.location = ?",
                        new String[]{String.valueOf(visitId), locationCode});
            }
            MobileFormsUtils.notifyContentChanged(context, Inspection.getInspectionUri(visitId));
        }
    }
}
