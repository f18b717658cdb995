/*
 * Lists the inspection items of one location in the current visit and lets the user reset a
 * sublocation's status. Loader 0 carries the visit id, location code, kco and an applicable-only
 * flag; the radio group restarts it with a new flag, and LocationCursorLoader runs the database
 * query against the sublocation content URI. Clicking an item runs ResetSublocationTask, first
 * asking through dialog -7 when the item has open issues or photos and holding the item in
 * pendingItem until handleAction receives the answer. The task sets the status to NA or clears it,
 * and notifies the content URI the loader is built with.
 */
package com.belroren.mcare.inspection;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.forms.util.MobileFormsUtils;
import app.ViewIds;
import app.sync.SubLocationContract;
import app.sync.VisitDatabase;
import app.inspection.actions.InspectionItemsAdapter;
import app.ui.BaseActivity;
import app.ui.list.CursorRecyclerAdapter;
import app.comm.session.AbstractContextTask;
import app.comm.session.QueryCursorLoader;
import app.comm.session.Response;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.Visit;

import java.util.ArrayList;
import java.util.HashMap;

public final class InspectionSublocationActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, InspectionItemsAdapter.CardActionsListener {
    /**
     * Item waiting for the confirmation dialog; it is read in handleAction.
     */
    public InspectionItem pendingItem;
    public long visitId = -1L;
    public String locationCode = "";
    public InspectionItemsAdapter adapter;

    /**
     * Maps a view id to its view; filled lazily by findCachedView.
     */
    public HashMap viewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspection_sublocations_fragment);

        Visit visit = ((McareApplication) this.application).getCurrentVisit();
        this.showMessage(visit.mReference);

        TextView subHeader = (TextView) this.findCachedView(ViewIds.locationSubHeaderTextView);
        Location location = ((McareApplication) this.application).getCurrentLocation();
        subHeader.setText(location.description);
        // A missing visit id reads as -1 and a missing location code as null; onCreateLoader turns
        // a null code into "".
        this.visitId = this.getIntent().getLongExtra("VISIT_ID_ARG", -1L);
        String locationCodeExtra = this.getIntent().getStringExtra("LOCATION_CODE_ARG");
        this.locationCode = locationCodeExtra;
        this.adapter = new InspectionItemsAdapter(this, this);
        ((RadioGroup) this.findCachedView(ViewIds.locationsFilterGroup)).check(R.id.showAll);
        ((RadioGroup) this.findCachedView(ViewIds.locationsFilterGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                Bundle args = new Bundle();
                args.putLong("VISIT_ID_ARG", InspectionSublocationActivity.this.visitId);
                args.putString("LOCATION_CODE_ARG", InspectionSublocationActivity.this.locationCode);
                McareApplication app = (McareApplication) InspectionSublocationActivity.this.application;
                args.putInt("KCO_ARG", app.getKco());
                // Any other checked id leaves the current loader in place.
                switch(checkedId) {
                    case R.id.showAll:
                        args.putBoolean("SHOW_APPLICABLE_ARG", false);
                        InspectionSublocationActivity.this.getSupportLoaderManager().restartLoader(0, args, InspectionSublocationActivity.this);
                        break;
                    case R.id.showOnlyApplicable:
                        args.putBoolean("SHOW_APPLICABLE_ARG", true);
                        InspectionSublocationActivity.this.getSupportLoaderManager().restartLoader(0, args, InspectionSublocationActivity.this);
                }

            }
        });
        RecyclerView cardsRecyclerView = (RecyclerView) this.findCachedView(ViewIds.cardsRecyclerView);
        cardsRecyclerView.setAdapter(this.adapter);
        Bundle loaderArgs = new Bundle();
        loaderArgs.putLong("VISIT_ID_ARG", this.visitId);
        loaderArgs.putString("LOCATION_CODE_ARG", this.locationCode);
        loaderArgs.putInt("KCO_ARG", ((McareApplication) this.application).getKco());
        // Loader id 0 is shared with the restarts above and with destroyLoader in onDestroy.
        this.getSupportLoaderManager().initLoader(0, loaderArgs, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onItemClick(InspectionItem item) {
        // Either count above zero requires confirmation before the reset.
        if (item.openIssuesAmount > 0 || item.photosAmount > 0) {
            this.pendingItem = item;
            // Request id -7 is the one handleAction checks for this dialog.
            this.showDialogFor(this, -7, 0, this.getResources().getString(R.string.remove_issues_and_photos_in_location_confirm_message), Boolean.FALSE, Boolean.TRUE);
        } else {
            int kco = ((McareApplication) this.application).getKco();
            this.sendMessage(new ResetSublocationTask(kco, item));
        }

    }

    @Override
    public void onNaToggled(InspectionItem item) {
        // Opens the items screen for the tapped item's sublocation.
        Intent intent = InspectionItemsActivity.createIntent(this, item.sublocation);
        this.startActivity(intent);
    }

    @Override
    public Response fetchFromComm(Object[] parameters) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        CursorRecyclerAdapter currentAdapter = this.adapter;
        if (currentAdapter != null) {
            // swapCursor returns the previous cursor rather than closing it, so it is closed here.
            Cursor oldCursor = currentAdapter.swapCursor(cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
        CursorRecyclerAdapter currentAdapter = this.adapter;
        if (currentAdapter != null) {
            currentAdapter.changeCursor(null);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Long visitIdArg;
        if (bundle != null) {
            visitIdArg = bundle.getLong("VISIT_ID_ARG");
        } else {
            visitIdArg = null;
        }

        long loaderVisitId = visitIdArg;
        String locationCodeArg = bundle.getString("LOCATION_CODE_ARG");
        int kco = bundle.getInt("KCO_ARG");
        // A missing SHOW_APPLICABLE_ARG reads as false, as on the first load.
        boolean showApplicable = bundle.getBoolean("SHOW_APPLICABLE_ARG");
        String loaderLocationCode = locationCodeArg;
        if (locationCodeArg == null) {
            loaderLocationCode = "";
        }

        return new InspectionSublocationActivity.LocationCursorLoader(this, showApplicable, kco, loaderVisitId, loaderLocationCode);
    }

    @Override
    public boolean handleAction(int requesterId, int requestId, Object result) {
        if (requesterId == -7) {
            // On cancel the content URI is notified so the list is queried again; request 0 runs
            // the reset on the pending item, if any.
            if ("CANCEL".equals(result)) {
                MobileFormsUtils.notifyContentChanged(this, SubLocationContract.CONTENT_URI);
                return true;
            }

            if (requestId == 0) {
                if (this.pendingItem != null) {
                    int kco = ((McareApplication) this.application).getKco();
                    InspectionItem item = this.pendingItem;
                    this.sendMessage(new ResetSublocationTask(kco, item));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * A null result from findViewById is cached too, and because get then returns null it is
     * looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public static final class LocationCursorLoader extends QueryCursorLoader {
        public final boolean showApplicable;
        public final int kco;
        public final long visitId;
        public final String locationCode;

        @Override
        public Cursor queryCursor() {
            // Runs on each load with the values fixed at construction; changing a filter needs a
            // new loader.
            return VisitDatabase.getInstance().getLocationCursorInspectionItems(this.showApplicable, this.kco, this.visitId, this.locationCode);
        }

        public LocationCursorLoader(Context context, boolean showApplicable, int kco, long visitId, String locationCode) {
            // The content URI passed to the superclass is the one ResetSublocationTask notifies
            // after writing.
            super(context, SubLocationContract.CONTENT_URI);
            this.showApplicable = showApplicable;
            this.kco = kco;
            this.visitId = visitId;
            this.locationCode = locationCode;
        }
    }

    public static final class ResetSublocationTask extends AbstractContextTask {
        public final int kco;
        public final InspectionItem inspectionItem;

        @Override
        public void run(Context context) {
            VisitDatabase database = VisitDatabase.getOrCreateInstance(context);
            // Marking the sublocation as not applicable also removes its issues and photos.
            boolean markNotApplicable = this.inspectionItem.getCompletionStatus() != 2;
            if (markNotApplicable) {
                long itemVisitId = this.inspectionItem.visitId;
                String itemLocationCode = this.inspectionItem.locationCode;
                String itemSublocation = this.inspectionItem.sublocation;
                ArrayList<Issue> issues = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // Issues of type 1 on every item of this visit, location and sublocation,
                    // grouped by Issues.uuid so that each issue appears once.
                    cursor = database.getDatabase().query(
                            "InspectionItems INNER JOIN Issues ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1",
                            Issue.issueColumns,
                            "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ? ",
                            new String[]{String.valueOf(itemVisitId), itemLocationCode, itemSublocation}, "Issues.uuid", null, null);
                    while (cursor.moveToNext()) {
                        issues.add(new Issue(cursor));
                    }
                } finally {
                    // The finally block closes the cursor even if reading a row throws.
                    database.closeCursor(cursor);
                }
                database.deleteIssues(this.kco, issues);
                // Photos are deleted for all inspection items of the same visit, location and
                // sublocation, not only the tapped item.
                database.deleteInspectionItemPhotos(this.kco, database.getInspectionItems(this.inspectionItem.visitId,
                        this.inspectionItem.locationCode, this.inspectionItem.sublocation));
            }
            long itemVisitId = this.inspectionItem.visitId;
            String itemLocationCode = this.inspectionItem.locationCode;
            String itemSublocation = this.inspectionItem.sublocation;
            ContentValues values = new ContentValues();
            values.put("hii_status", markNotApplicable ? "NA" : "");
            // Every item row of the sublocation gets the same status.
            database.getDatabase().update("InspectionItems", values,
                    "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ? ",
                    new String[]{String.valueOf(itemVisitId), itemLocationCode, itemSublocation});
            // The notification is sent after the update, so a reload sees the new status.
            MobileFormsUtils.notifyContentChanged(context, SubLocationContract.CONTENT_URI);
        }

        public ResetSublocationTask(int kco, InspectionItem inspectionItem) {
            super();
            this.kco = kco;
            this.inspectionItem = inspectionItem;
        }
    }
}
