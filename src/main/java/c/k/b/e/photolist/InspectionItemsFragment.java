package c.k.b.e.photolist;

import androidx.loader.app.LoaderManager;
import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.forms.util.MobileFormsUtils;

import app.contacts.cards.InspectionWithItemsLoader;
import app.sync.SubLocationContract;
import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.issue.ui.ScrollDirectionListener;
import app.inspection.util.ArrayUtils;
import app.comm.session.AbstractContextTask;
import app.comm.session.ContentLoader;
import app.comm.session.Response;
import app.comm.session.UriLoader;
import app.model.SearchCriteria;
import app.model.SearchStateInfo;
import search.ui.SearchPresenter;
import search.ui.SearchViewCallbacks;
import app.ui.BaseActivity;
import app.base.ui.SearchFilterHelper;
import app.base.ui.SearchFilterListener;
import app.support.AppUtilsKt;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.model.ApplicableLocation;
import com.belroren.mcare.model.ChecklistItem;
import com.belroren.mcare.model.CodeValue;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.McareContent;
import com.belroren.mcare.model.SubLocation;
import com.belroren.mcare.model.Visit;
import com.belroren.mcare.widget.InspectionItemListItemView;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the callbacks for loader id 1, which loads the items list, and as the checked-change
 * listener for both the NA switches and the pass-all switch. It also serves as the search view and
 * filter callbacks. Loader id 2 uses countLoaderCallbacks instead.
 */
public class InspectionItemsFragment extends IssueFragmentBase implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<InspectionItemsFragment.InspectionItemsResult>,
        CompoundButton.OnCheckedChangeListener, PhotoListCallbacks, SearchViewCallbacks, SearchFilterListener {

    /**
     * Used both as the permission request code and as the camera activity request code, so
     * onRequestPermissionsResult and onActivityResult both match on it.
     */
    private static final int CAMERA_REQUEST_CODE = 1;

    /**
     * Task codes placed in params[0] for saveToComm; each one selects a branch there, and any
     * other value falls through to the search presenter.
     */
    private static final int SAVE_ITEM_TASK = 0;
    private static final int SAVE_APPLICABLE_LOCATION_TASK = 1;
    private static final int UPDATE_LOCATION_STATUS_TASK = 6;

    public McareApplication app;

    public InspectionItemsAdapter adapter;
    public ListView itemsList;
    public TextView locationText;
    public long visitId;
    public Location location;
    public CompoundButton naSwitch;
    public TextView stickyHeaderText;
    public Button naIndicatorButton;
    /**
     * Adapter position of the first pending item, taken from the loader's pendingCount; the NA
     * indicator button scrolls to it. It stays -1 until the first result arrives.
     */
    public int naItemPosition = -1;
    public SwitchCompat passAllSwitch;
    /**
     * True only when CCGROUPSUBLOCATIONS is off and CCNAONSUBLOCATIONHEADER is on; it gates the NA
     * switch both in the sticky header and in every row.
     */
    public boolean showNaHeader;
    public int stickyHeaderHeight;
    public Resources resources;
    public View stickyHeaderLayout;
    /**
     * File URI of the photo being captured. It is kept in the saved state so it survives
     * recreation while the camera app is in front, and it is cleared after each activity result.
     */
    public Uri photoUri;
    /**
     * Id of the item a photo is being taken for; it is set before the permission check, so a
     * capture that starts later is still tied to that item.
     */
    public long photoItemId = -1L;
    public Uri itemsUri;
    /**
     * Whether the list is scoped to one sub location. It decides the query in
     * InspectionItemsLoader, the pass-all scope in BulkPassTask and where back leads. It is
     * unboxed in those places, so it must stay non-null.
     */
    public Boolean fromSubLocation = Boolean.FALSE;
    public String inspectionType;
    /**
     * Sub location that the NA switch and the pass-all switch act on. It is written by
     * onCriteriaChanged, by the scroll listener as the header row changes and by onCheckedChanged
     * from a row's tag, and it is cleared once a NA change has been sent.
     */
    public String subLocationCode;
    /**
     * Filled from the comma-separated CCINSTYPESISSUEREQUIRED config in onCreateView and checked
     * against inspectionType in updateAndNavigate.
     */
    public List<String> issueRequiredTypes = null;
    /**
     * Counts for the sub location that is waiting on the remove-photos-and-issues confirmation;
     * read back when the dialog answers with action 10.
     */
    public ItemCounts pendingCounts;

    public SearchFilterHelper searchPanel;
    public SearchPresenter searchController;

    @Override
    public void onSearchStateChanged(SearchStateInfo info, SearchCriteria criteria) {
        searchPanel.showFilter(info, criteria);
    }

    @Override
    public void onFilterClosed() {
        searchPanel.hideFilter();
    }

    @Override
    public void showSearch() {
    }

    @Override
    public void hideSearch() {
        searchController.searchVisible = false;
    }

    @Override
    public void onCriteriaChanged(SearchCriteria criteria) {
        // Keeps the criteria both in the presenter and on the application, then reloads the list
        // with them.
        searchController.setCriteria(criteria);
        app.searchCriteria = criteria;

        Bundle args = new Bundle();
        // Without fragment arguments, fromSubLocation and subLocationCode keep their previous
        // values and args carries only the criteria, so the loader gets a null sub location.
        Bundle arguments = getArguments();
        if (arguments != null) {
            fromSubLocation = arguments.getBoolean("FROM_SUB_LOCATION_FRAGMENT_ARG");
            if (fromSubLocation) {
                subLocationCode = arguments.getString("SUB_LOCATION_CODE_ARG");
                args.putString("SUB_LOCATION_CODE_ARG", subLocationCode);
            }
        }
        args.putParcelable("SEARCH_CRITERIA_ARG", criteria);
        // restartLoader discards any load of id 1 that is still running, so the list reflects the
        // latest criteria.
        LoaderManager.getInstance(this).restartLoader(1, args, this);
    }

    @Override
    public void onBackRequested() {
        // fromSubLocation is only updated in onCriteriaChanged. Until then, back navigates to the
        // actions screen.
        if (fromSubLocation) {
            host.finish();
        } else {
            ((BaseActivity) getContext()).navigateTo(InspectionActionsActivity.class, true);
        }
    }

    /**
     * Everything one load produces for the list. passCount holds the loader's
     * countUncompletedItems result and pendingCount the adapter position of the first item without
     * a status. sublocations holds the sub locations whose items are all NA, and newSection
     * becomes the adapter's photoHidden.
     */
    public static class InspectionItemsResult {
        public final Cursor cursor;
        public final String instype;
        public final boolean newSection;
        public final long passCount;
        public final int pendingCount;
        public final HashSet<String> sublocations;

        public InspectionItemsResult(Cursor cursor, String instype, boolean newSection, long passCount, int pendingCount, HashSet<String> sublocations) {
            this.cursor = cursor;
            this.instype = instype;
            this.newSection = newSection;
            this.passCount = passCount;
            this.pendingCount = pendingCount;
            this.sublocations = sublocations;
        }
    }

    /**
     * Keeps the sticky header in step with the list. On each scroll it finds the row under the
     * header, shows that row's sub location and stores its code in the fragment, so the header NA
     * switch acts on it.
     */
    public class SubLocationScrollListener extends ScrollDirectionListener {
        public final PhotoListCallbacks fragment;
        public final Location location;

        public SubLocationScrollListener(PhotoListCallbacks fragment, Location location) {
            this.fragment = fragment;
            this.location = location;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // Nothing is shown before the first cursor arrives.
            if (adapter.getCursor() != null) {
                View topItem = itemsList.getChildAt(0);

                if (topItem != null) {
                    int topItemHeight = topItem.getHeight();
                    int topItemBottom = topItem.getTop() + topItemHeight;

                    // once the top row slides under the sticky header, the header shows the next row
                    Cursor topCursor;
                    // Example: with a header 48 px high, a top row at -30 px that is 60 px tall
                    // ends at 30 px. Since 30 - 48 is negative, the header takes the sub location
                    // of the row at firstVisibleItem + 1.
                    if (topItemBottom - stickyHeaderHeight < 0) {
                        topCursor = (Cursor) adapter.getItem(firstVisibleItem + 1);
                    } else {
                        topCursor = (Cursor) adapter.getItem(firstVisibleItem);
                    }

                    if (topCursor != null) {
                        String subLocationCode = topCursor.getString(topCursor.getColumnIndex("sublocation"));
                        String subLocationDesc = topCursor.getString(topCursor.getColumnIndex("sublocation_desc"));
                        // The row's code and description are wrapped in a SubLocation only to read
                        // mCode and mDescription back.
                        CodeValue subLocation = new SubLocation(-1L, location.kco, location.code, subLocationCode, subLocationDesc, false);

                        // The cast holds because the one construction, in onCreateView, passes
                        // this fragment.
                        InspectionItemsFragment target = (InspectionItemsFragment) fragment;
                        target.subLocationCode = subLocation.mCode;

                        // Falls back to the code when the description is empty; if both are empty,
                        // the header is hidden.
                        String desc = TextUtils.isEmpty(subLocation.mDescription) ? subLocation.mCode : subLocation.mDescription;

                        if (TextUtils.isEmpty(desc)) {
                            target.stickyHeaderLayout.setVisibility(View.GONE);
                        } else {
                            target.stickyHeaderLayout.setVisibility(View.VISIBLE);
                            target.stickyHeaderText.setText(desc);

                            if (target.showNaHeader) {
                                // The listener is detached while the state is set, so showing the
                                // sub location's stored NA state does not fire onCheckedChanged
                                // and start a NA change.
                                target.naSwitch.setOnCheckedChangeListener(null);
                                target.naSwitch.setChecked(target.adapter.checkedSubLocations.contains(subLocation.mCode));
                                target.naSwitch.setOnCheckedChangeListener(target);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every item of one sub location as not applicable for one visit and location, or clears
     * that mark. Both ways first delete the items' issues and photos, so no sub location keeps
     * them across a NA change.
     */
    public static class SubLocationStatusTask extends AbstractContextTask {
        public final Uri itemsUri;
        public final int kco;
        public final long visitId;
        public final String locationCode;
        public final boolean markNotApplicable;
        public final String subLocationCode;

        public SubLocationStatusTask(Uri itemsUri, int kco, long visitId, String locationCode, boolean markNotApplicable, String subLocationCode) {
            this.itemsUri = itemsUri;
            this.kco = kco;
            this.visitId = visitId;
            this.locationCode = locationCode;
            this.markNotApplicable = markNotApplicable;
            this.subLocationCode = subLocationCode;
        }

        @Override
        public void run(Context context) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            // When marking NA, the applicable location is checked for removal only if at least one
            // row changed, so a sub location without items leaves it alone.
            if (markNotApplicable) {
                List<InspectionItem> items = db.getInspectionItems(visitId, locationCode, subLocationCode);
                db.deleteIssuesForItems(kco, items);
                db.deleteInspectionItemPhotos(kco, items);
                ContentValues values = new ContentValues();
                values.put("hii_status", "NA");
                if (db.getDatabase().update("InspectionItems", values,
                        "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ? ",
                        new String[]{String.valueOf(visitId), locationCode, subLocationCode}) > 0) {
                    db.deleteApplicableLocationIfAllNa(visitId, locationCode);
                }
            } else {
                // Clearing NA resets the status to an empty string, which the pending queries
                // treat the same as null. It then records the location as applicable again.
                List<InspectionItem> items = db.getInspectionItems(visitId, locationCode, subLocationCode);
                db.deleteIssuesForItems(kco, items);
                db.deleteInspectionItemPhotos(kco, items);
                ContentValues values = new ContentValues();
                values.put("hii_status", "");
                db.getDatabase().update("InspectionItems", values,
                        "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ? ",
                        new String[]{String.valueOf(visitId), locationCode, subLocationCode});
                db.saveApplicableLocationForVisit(visitId, locationCode);
            }

            // These notifications make the list, sub location and inspection loaders load again,
            // which also resets the switches to the stored state.
            MobileFormsUtils.notifyContentChanged(context, SubLocationContract.CONTENT_URI);
            MobileFormsUtils.notifyContentChanged(context, itemsUri);
            MobileFormsUtils.notifyContentChanged(context, Inspection.getInspectionUri(visitId));
        }
    }

    /**
     * Passes all unanswered items, or undoes those passes, for one visit and location. It works
     * across the whole location, or only within subLocationCode when scopedToSubLocation is set.
     * scopedToSubLocation is unboxed, so it must be non-null.
     */
    public static class BulkPassTask extends AbstractContextTask {
        public final Uri itemsUri;
        public final int kco;
        public final long visitId;
        public final String locationCode;
        public final boolean passAll;
        public final Boolean scopedToSubLocation;
        public final String subLocationCode;

        public BulkPassTask(Uri itemsUri, int kco, long visitId, String locationCode, boolean passAll, Boolean scopedToSubLocation, String subLocationCode) {
            this.itemsUri = itemsUri;
            this.kco = kco;
            this.visitId = visitId;
            this.locationCode = locationCode;
            this.passAll = passAll;
            this.scopedToSubLocation = scopedToSubLocation;
            this.subLocationCode = subLocationCode;
        }

        @Override
        public void run(Context context) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            // Passing touches only rows whose status is null or empty, so failed, subject-to and
            // NA answers stay as they are.
            if (passAll) {
                int rows;
                if (scopedToSubLocation) {
                    ContentValues values = new ContentValues();
                    values.put("hii_status", "Passed");
                    // The two updates differ only in the sub location condition. The placeholders
                    // bind visit, location and sub location in the first, and location and visit
                    // in the second.
                    rows = db.getDatabase().update("InspectionItems", values,
                            "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ?  AND  (InspectionItems.hii_status is null  OR InspectionItems.hii_status = '' )",
                            new String[]{String.valueOf(visitId), locationCode, subLocationCode});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("hii_status", "Passed");
                    rows = db.getDatabase().update("InspectionItems", values,
                            "InspectionItems.location = ? AND InspectionItems.visit_id = ? AND  (InspectionItems.hii_status is null  OR InspectionItems.hii_status = '' )",
                            new String[]{locationCode, String.valueOf(visitId)});
                }

                // Example: if every item already has a status, rows is 0 and the applicable
                // location is not saved.
                if (rows > 0) {
                    db.saveApplicableLocationForVisit(visitId, locationCode);
                }
            } else if (scopedToSubLocation) {
                db.deleteIssuesForItems(kco, db.getInspectionItems(visitId, locationCode, subLocationCode));
                ContentValues values = new ContentValues();
                values.put("hii_status", "");
                db.getDatabase().update("InspectionItems", values,
                        "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ?  AND (InspectionItems.hii_status = 'Passed')",
                        new String[]{String.valueOf(visitId), locationCode, subLocationCode});
            } else {
                // An undo across the whole location collects the items from
                // queryInspectionItemsWithIssues, deletes their issues and then clears every
                // Passed status in the location.
                ArrayList<InspectionItem> items = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db.queryInspectionItemsWithIssues("InspectionItems.visit_id = ? AND InspectionItems.location = ?",
                            new String[]{String.valueOf(visitId), locationCode}, null);
                    while (cursor.moveToNext()) {
                        items.add(new InspectionItem(cursor));
                    }
                } finally {
                    db.closeCursor(cursor);
                }
                db.deleteIssuesForItems(kco, items);
                ContentValues values = new ContentValues();
                values.put("hii_status", "");
                db.getDatabase().update("InspectionItems", values,
                        "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND (InspectionItems.hii_status = 'Passed')",
                        new String[]{String.valueOf(visitId), locationCode});
            }

            MobileFormsUtils.notifyContentChanged(context, SubLocationContract.CONTENT_URI);
            MobileFormsUtils.notifyContentChanged(context, itemsUri);
            MobileFormsUtils.notifyContentChanged(context, Inspection.getInspectionUri(visitId));
        }
    }

    /**
     * The cast means this fragment expects InspectionItemsActivity as its host.
     */
    public InspectionItemsActivity getInspectionActivity() {
        return (InspectionItemsActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.inspection_item_list_fragment, container, false);

        // app must be set before the adapter below is created, because the adapter constructor
        // reads app.
        app = getInspectionActivity().application;

        // With no current location, the location text stays unset, itemsUri uses an empty code and
        // the loader returns null, so the list stays empty.
        location = app.getCurrentLocation();
        if (location != null) {
            locationText = (TextView) MobileFormsUtils.requireView(layout, R.id.location_text);
            locationText.setText(location.description);
        }

        stickyHeaderLayout = MobileFormsUtils.requireView(layout, R.id.sticky_header_layout);
        showNaHeader = !app.getConfigBoolean("CCGROUPSUBLOCATIONS", null) && app.getConfigBoolean("CCNAONSUBLOCATIONHEADER", null);

        View checkBoxArea = MobileFormsUtils.requireView(layout, R.id.check_box_area);
        naSwitch = (CompoundButton) MobileFormsUtils.requireView(layout, R.id.naSwitch);

        if (showNaHeader) {
            checkBoxArea.setVisibility(View.VISIBLE);
            naSwitch.setOnCheckedChangeListener(this);
        } else {
            checkBoxArea.setVisibility(View.GONE);
        }

        stickyHeaderText = (TextView) MobileFormsUtils.requireView(layout, R.id.sticky_header);

        naIndicatorButton = (Button) MobileFormsUtils.requireView(layout, R.id.na_indicator_button);
        // Scrolls so the first pending item is at the top; naItemPosition is -1 until a result has
        // loaded.
        naIndicatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemsList.setSelectionFromTop(naItemPosition, 0);
            }
        });

        visitId = app.getCurrentVisitId();
        passAllSwitch = (SwitchCompat) MobileFormsUtils.requireView(layout, R.id.pass_all_switch);

        // This fragment handles both kinds of switch in onCheckedChanged and tells them apart by
        // view id.
        passAllSwitch.setOnCheckedChangeListener(this);
        ((TextView) MobileFormsUtils.requireView(layout, R.id.pass_all)).setText(app.getConfigOrResource("in inspectpassall", R.string.pass_all_label));

        itemsList = (ListView) MobileFormsUtils.requireView(layout, R.id.inspection_items_list);
        // The adapter starts with no cursor; showResults supplies one when the items loader
        // finishes.
        adapter = new InspectionItemsAdapter(getContext(), null, this);
        itemsList.setAdapter(adapter);

        resources = getContext().getResources();

        stickyHeaderHeight = resources.getDimensionPixelSize(R.dimen.sticky_header_height);
        itemsList.setOnScrollListener(new SubLocationScrollListener(this, location));

        // getConfigString has to return a non-null value here; split gives one entry per
        // comma-separated type.
        issueRequiredTypes = Arrays.asList(app.getConfigString("CCINSTYPESISSUEREQUIRED", null).split(","));

        itemsUri = Location.locationUri(location != null ? location.code : "");

        // A CCINSITEMDEFAULTFILTER value of exactly "sequence" sorts by him_seq by default; any
        // other value sorts by description.
        String sortField = app.getConfigString("CCINSITEMDEFAULTFILTER", null).equals("sequence") ? "him_seq" : "hii_desc";
        SearchStateInfo.Builder builder = new SearchStateInfo.Builder();
        // The two sort labels line up with sortFields below: alphabetical with hii_desc, and
        // sequence with him_seq.
        builder.state.sortLabelIds = new int[]{R.string.alphabetical_sort_label, R.string.sequence_number_sort_label};
        String[] defaultSortFields = {sortField};
        AppUtilsKt.requireNonNullElements(defaultSortFields);
        builder.state.defaultSortFields = defaultSortFields;
        String[] sortFields = {"hii_desc", "him_seq"};
        AppUtilsKt.requireNonNullElements(sortFields);
        builder.state.sortFields = sortFields;
        searchController = new SearchPresenter(this, 1L, builder.build(), LoaderManager.getInstance(this));
        searchController.searchNavigator = this;
        searchController.restoreState(savedInstanceState);
        searchController.searchNavigator = this;

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // searchPanel is created only here, so onSearchStateChanged and onFilterClosed need the
        // view to have been created first.
        View searchFragmentView = view.findViewById(R.id.search_fragment_placeholder);
        searchPanel = new SearchFilterHelper<>(getChildFragmentManager(), this, searchFragmentView);
    }

    @Override
    public Response fetchFromComm(Object... params) {
        // The base class gets the first chance; only a null response passes the request on to the
        // search presenter.
        Response response = super.fetchFromComm(params);
        if (response == null) {
            return searchController.dispatchLoadCriteria(getCommHelper(), params);
        }
        return response;
    }

    @Override
    public Response saveToComm(Object... params) {
        // params[0] selects the write. params[1] and params[2] are read with casts that must match
        // how the callers in this class build them.
        VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
        try {
            int taskType = (Integer) params[0];
            if (taskType == SAVE_ITEM_TASK) {
                InspectionItem item = (InspectionItem) params[1];
                // Updates the single row by id; the inspection URI is notified only when a row
                // actually changed.
                if (db.getDatabase().update("InspectionItems", item.toContentValues(), "InspectionItems._id = ?",
                        new String[]{String.valueOf(item.mId)}) > 0) {
                    MobileFormsUtils.notifyContentChanged(db.appContext, Inspection.getInspectionUri(item.visitId));
                }

                return new Response(Boolean.TRUE);
            }

            if (taskType == SAVE_APPLICABLE_LOCATION_TASK) {
                // Reports TRUE only when saveApplicableLocation returns exactly 1.
                boolean updated = db.saveApplicableLocation((ApplicableLocation) params[1]) == 1;
                return new Response(Boolean.valueOf(updated));
            }

            if (taskType == UPDATE_LOCATION_STATUS_TASK) {
                // params carry visitId as a Long and the location code, as the not-applicable
                // click builds them.
                db.deleteApplicableLocationIfAllNa((Long) params[1], (String) params[2]);
                return new Response(Boolean.TRUE);
            }

        } catch (ClassCastException ex) {
            // A wrong parameter type is printed and then treated as an unknown code, so it passes
            // to the search presenter.
            ex.printStackTrace();
        }

        return searchController.dispatchSaveCriteria(getCommHelper(), params);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Visit and location are read from the application at the moment of the change, not from
        // the fragment fields. With no location, or an empty code, both switches do nothing.
        long visitId = app.getCurrentVisitId();
        Location location = app.getCurrentLocation();

        if (location != null && !TextUtils.isEmpty(location.code)) {
            int id = compoundButton.getId();
            switch (id) {
                case R.id.naSwitch:
                    // the switch in a list row carries its sub location, the sticky header one does not
                    String tag = (String) compoundButton.getTag();
                    if (TextUtils.isEmpty(tag)) {
                        tag = subLocationCode;
                    }
                    // The chosen code is kept so that the count callback and the confirmation can
                    // still use it.
                    subLocationCode = tag;

                    if (!TextUtils.isEmpty(tag)) {
                        // Turning NA on may delete data, so photos and issues are counted first in
                        // loader 2; countLoaderCallbacks then decides whether to ask before
                        // writing.
                        if (isChecked) {
                            Bundle args = new Bundle();
                            args.putInt("KCO_ARG", app.getKco());
                            args.putLong("VISIT_ID_ARG", visitId);
                            args.putString("LOCATION_CODE_ARG", location.code);
                            args.putString("SUB_LOCATION_CODE_ARG", subLocationCode);
                            args.putBoolean("IS_NA_ARG", isChecked);

                            getLoaderManager().restartLoader(2, args, countLoaderCallbacks);
                        } else {
                            // Turning NA off runs straight away, with markNotApplicable false.
                            SubLocationStatusTask task = new SubLocationStatusTask(itemsUri, app.getKco(), visitId, location.code, isChecked, subLocationCode);
                            if (host != null) {
                                host.sendMessage(task);
                            } else {
                                logNotAttached("saveData");
                            }
                            subLocationCode = null;
                        }
                    }
                    break;

                case R.id.pass_all_switch:
                    // The scope follows fromSubLocation, and subLocationCode is whichever value
                    // the fragment arguments or the last header scroll set.
                    BulkPassTask task = new BulkPassTask(itemsUri, app.getKco(), visitId, location.code, isChecked, fromSubLocation, subLocationCode);
                    if (host != null) {
                        host.sendMessage(task);
                    } else {
                        logNotAttached("saveData");
                    }
                    break;
            }
        }
    }

    /**
     * Callbacks for loader 2, which counts the photos and issues of a sub location before it is
     * marked NA.
     */
    public androidx.loader.app.LoaderManager.LoaderCallbacks<ItemCounts> countLoaderCallbacks = new androidx.loader.app.LoaderManager.LoaderCallbacks<ItemCounts>() {
        @Override
        public androidx.loader.content.Loader<ItemCounts> onCreateLoader(int id, Bundle args) {
            int kco          = args.getInt("KCO_ARG");
            long visitId     = args.getLong("VISIT_ID_ARG");
            String code      = args.getString("LOCATION_CODE_ARG");
            String subCode   = args.getString("SUB_LOCATION_CODE_ARG");
            Boolean isNA     = args.getBoolean("IS_NA_ARG");

            return new ItemCountLoader(getContext(), kco, visitId, code, subCode, isNA);
        }

        @Override
        public void onLoaderReset(androidx.loader.content.Loader<ItemCounts> loader) {
        }

        @Override
        public void onLoadFinished(androidx.loader.content.Loader<ItemCounts> loader, ItemCounts result) {
            // Example: 0 issues and 2 photos still need confirmation; only 0 of both applies the
            // change at once. The dialog is shown from a later message on confirmHandler, not
            // inside this callback.
            if (result.issueCount > 0 || result.photoCount > 0) {
                pendingCounts = result;
                confirmHandler.sendEmptyMessage(0);
            } else {
                // The items URI is rebuilt from the result's location code, which was the current
                // code when the switch changed.
                SubLocationStatusTask task = new SubLocationStatusTask(Location.locationUri(result.locationCode), result.kco, result.visitId, result.locationCode, result.isNa, result.subLocationCode);
                if (host != null) {
                    host.sendMessage(task);
                } else {
                    logNotAttached("saveData");
                }
                subLocationCode = null;
            }
        }
    };

    /**
     * Carries everything needed to build the SubLocationStatusTask later, so the confirmation does
     * not depend on fragment fields that may change in the meantime.
     */
    public static class ItemCounts {
        public final int kco;
        public long visitId;
        public final String locationCode;
        public final String subLocationCode;
        public final Boolean isNa;
        public final int photoCount;
        public final int issueCount;

        public ItemCounts(int kco, long visitId, String locationCode, String subLocationCode, Boolean isNa, int photoCount, int issueCount) {
            this.kco = kco;
            this.visitId = visitId;
            this.locationCode = locationCode;
            this.subLocationCode = subLocationCode;
            this.isNa = isNa;
            this.photoCount = photoCount;
            this.issueCount = issueCount;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Any message shows the confirmation as dialog -7 with action 10.
     */
    public Handler confirmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(-7, 10, resources.getString(R.string.remove_issues_and_photos_in_location_confirm_message), Boolean.FALSE, Boolean.TRUE);
        }
    };

    @Override
    public androidx.loader.content.Loader<InspectionItemsResult> onCreateLoader(int id, Bundle args) {
        String subLocationCode   = args.getString("SUB_LOCATION_CODE_ARG");
        SearchCriteria criteria  = (SearchCriteria) args.getParcelable("SEARCH_CRITERIA_ARG");

        // fromSubLocation is read from the field, which is why onCriteriaChanged sets it before
        // restarting this loader. args must carry SEARCH_CRITERIA_ARG, because the loader calls
        // criteria.hasSearchText() without a null check.
        return new InspectionItemsLoader(getActivity(), fromSubLocation, app.getKco(), visitId, location, subLocationCode, itemsUri, criteria);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<InspectionItemsResult> loader, InspectionItemsResult result) {
        showResults(result);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<InspectionItemsResult> loader) {
        // swapCursor returns the old cursor without closing it, and that cursor is dropped here.
        androidx.cursoradapter.widget.CursorAdapter itemsAdapter = adapter;
        if (itemsAdapter != null) {
            itemsAdapter.swapCursor(null);
        }
    }

    public void showResults(InspectionItemsResult result) {
        // The loader gives null when there is no current location.
        if (result == null) {
            return;
        }
        InspectionItemsAdapter itemsAdapter = adapter;
        // newSection decides whether rows without a subject icon keep its space, and sublocations
        // decides which rows show as NA; both must be set before changeCursor rebinds the rows.
        itemsAdapter.photoHidden = result.newSection;
        itemsAdapter.checkedSubLocations = result.sublocations;
        // changeCursor closes the previous cursor, so each load's cursor is released when the next
        // one arrives.
        itemsAdapter.changeCursor(result.cursor);
        inspectionType = result.instype;
        // Example: 12 rows with passCount 5 give the arguments 7 and 12 to items_of.
        String caption = resources.getString(R.string.items_of, Long.valueOf(result.cursor.getCount() - result.passCount),
                Long.valueOf(result.cursor.getCount()));
        naIndicatorButton.setText(caption);
        naItemPosition = result.pendingCount;

        // Restores the scroll position saved in onPause. A value of -1 means that none was saved
        // or that a status tap reset it.
        int pendingListItemPosition = ((McareSession) app.session).inspectionItemPosition;
        int pendingListItemTop = app.inspectionItemTop;
        if (pendingListItemPosition != -1) {
            int offset;
            // A saved top of 0 places the row at the header height minus the default padding;
            // otherwise the saved top is shifted up by the header height. Example: with a 48 px
            // header and 16 px padding this gives 32, and a saved top of 100 gives 52.
            if (pendingListItemTop == 0) {
                pendingListItemTop = stickyHeaderHeight;
                offset = resources.getDimensionPixelSize(R.dimen.default_padding);
            } else {
                offset = stickyHeaderHeight;
            }
            itemsList.setSelectionFromTop(pendingListItemPosition, pendingListItemTop - offset);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the capture URI so onActivityResult can find the photo file after the
            // fragment was recreated.
            photoUri = (Uri) savedInstanceState.getParcelable("current_photo_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("current_photo_uri", photoUri);
        SearchPresenter presenter = searchController;
        outState.putBoolean("mcm:search_visible", presenter.searchVisible);
        outState.putParcelable("mcm:search_criteria", presenter.criteria);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return searchController.onSearchMenuItemClicked(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchController.createSearchMenu(menu, inflater);
    }

    @Override
    public boolean handleAction(int fragmentId, int actionId, Object result) {
        // -2 and -7 are the dialog ids this class shows; any answer not consumed here goes to the
        // search presenter.
        switch (fragmentId) {
            case -2:
                // Action 1 only refreshes the list, sub location and inspection data.
                if (actionId == 1) {
                    MobileFormsUtils.notifyContentChanged(getContext(), SubLocationContract.CONTENT_URI);
                    MobileFormsUtils.notifyContentChanged(getContext(), itemsUri);
                    MobileFormsUtils.notifyContentChanged(getContext(), SubLocationContract.CONTENT_URI);
                    MobileFormsUtils.notifyContentChanged(getContext(), Inspection.getInspectionUri(visitId));
                    return true;
                }
                // other answers are handled like a confirmation
            case -7:
                // A cancel consumes the answer. For action 10 it also reloads the list, so the
                // switch returns to its stored state.
                if (result.equals("CANCEL")) {
                    if (actionId == 10) {
                        MobileFormsUtils.notifyContentChanged(getContext(), itemsUri);
                    }
                    return true;
                }

                switch (actionId) {
                    // Action 3 answers the remove-issues prompt of the pass icon: the item becomes
                    // Passed, and StatusUpdateTask removes its issues first.
                    case 3: {
                        final McareContent content = app.getCurrentInspectionItem();
                        if (content != null) {
                            InspectionItemsActivity activity = getInspectionActivity();
                            activity.executeTask(activity, 39029, visitId, "");

                            StatusUpdateTask statusUpdateTask = new StatusUpdateTask(itemsUri, app.getKco(), visitId, location.code, content.mId, "Passed");
                            if (host != null) {
                                host.sendMessage(statusUpdateTask);
                            } else {
                                logNotAttached("saveData");
                            }

                            return true;
                        }
                        break;
                    }

                    // Action 4 answers the remove-issues prompt of the NA icon in the same way,
                    // but sets NA.
                    case 4: {
                        final McareContent naContent = app.getCurrentInspectionItem();
                        if (naContent != null) {
                            InspectionItemsActivity activity = getInspectionActivity();
                            activity.executeTask(activity, 39029, visitId, "");

                            StatusUpdateTask statusUpdateTask = new StatusUpdateTask(itemsUri, app.getKco(), visitId, location.code, naContent.mId, "NA");
                            if (host != null) {
                                host.sendMessage(statusUpdateTask);
                            } else {
                                logNotAttached("saveData");
                            }

                            return true;
                        }
                        break;
                    }

                    // Actions 7 and 8 set the status on the current item and go on through
                    // updateAndNavigate, as the row's fail and subject-to icons do.
                    case 7: {
                        InspectionItem item = app.getCurrentInspectionItem();
                        if (item != null) {
                            item.status = "Failed";
                            updateAndNavigate(item);
                            return true;
                        }
                        break;
                    }

                    case 8: {
                        InspectionItem item = app.getCurrentInspectionItem();
                        if (item != null) {
                            item.status = "SubjectTo";
                            updateAndNavigate(item);
                            return true;
                        }
                        break;
                    }

                    // Action 9 answers the remove-photos prompt of the NA icon. The item is set to
                    // NA by a StatusUpdateTask, and ClearContentTask removes its photos of type 6.
                    case 9: {
                        final McareContent cleanInspection = app.getCurrentInspectionItem();

                        if (cleanInspection != null) {
                            InspectionItemsActivity activity = getInspectionActivity();
                            activity.executeTask(activity, 39029, visitId, "");

                            StatusUpdateTask statusUpdateTask = new StatusUpdateTask(itemsUri, app.getKco(), visitId, location.code, cleanInspection.mId, "NA");
                            if (host != null) {
                                host.sendMessage(statusUpdateTask);
                            } else {
                                logNotAttached("saveData");
                            }

                            ClearContentTask clearContentTask = new ClearContentTask(app.getKco(), cleanInspection.mId);
                            if (host != null) {
                                host.sendMessage(clearContentTask);
                            } else {
                                logNotAttached("saveData");
                            }

                            return true;
                        }
                        break;
                    }

                    // Action 10 confirms a sub location NA change. The stored counts supply the
                    // arguments, because the switch state may have moved on since the count.
                    case 10: {
                        ItemCounts counts = pendingCounts;
                        if (counts != null) {
                            SubLocationStatusTask subLocationStatusTask = new SubLocationStatusTask(itemsUri, counts.kco, counts.visitId, counts.locationCode, counts.isNa, pendingCounts.subLocationCode);
                            if (host != null) {
                                host.sendMessage(subLocationStatusTask);
                            } else {
                                logNotAttached("saveData");
                            }

                            subLocationCode = null;
                            return true;
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Reached when no branch consumed the answer, for example when there is no current
                // item.
                break;
        }

        return searchController.dispatchSearchResult(fragmentId, actionId, result);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture is processed, but photoUri is cleared below in every case, so
        // a cancelled capture forgets it too.
        if (resultCode == Activity.RESULT_OK && requestCode == CAMERA_REQUEST_CODE) {
            InspectionItemsActivity activity = getInspectionActivity();
            Uri itemsUri = this.itemsUri;
            File photoFile = new File(photoUri.getPath());
            long itemId = photoItemId;
            int kco = activity.application.getKco();
            // A processing dialog with id -2 is shown before the upload starts.
            activity.showDialogFor(activity, -2, -1, activity.getString(R.string.alert_processing));
            int maxWidth = MobileFormsUtils.parseIntOrZero(activity.application.getConfigString("CCPHOTOMAXWIDTH", null));
            int maxHeight = MobileFormsUtils.parseIntOrZero(activity.application.getConfigString("CCPHOTOMAXHEIGHT", null));
            boolean stampPhoto = activity.application.getConfigBoolean("CCSTAMPPHOTO", null);
            // Type 6 is the same photo parent type that the item queries join on and that
            // ClearContentTask removes.
            PhotoParentInfo parentInfo = new PhotoParentInfo(itemId, 6);
            Photo photo = new Photo(parentInfo, photoFile, false);
            String stamp;
            // With CCSTAMPPHOTO on, the stamp is the current time as day/month/year and 24-hour
            // time. When the activity asks for GPS stamps, it is followed by the best known
            // coordinates and the accuracy in whole metres, or by a not-available text.
            if (stampPhoto) {
                stamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                if (activity.stampPhotoGps) {
                    android.location.Location lastLocation = LocationService.getBestLocation(activity);
                    stamp = stamp + " " + (lastLocation != null
                            ? activity.application.getString(R.string.mcm_stamp_location, lastLocation.getLatitude(),
                            lastLocation.getLongitude(), (int) lastLocation.getAccuracy())
                            : activity.application.getString(R.string.mcm_stamp_coordinates_not_available));
                }
            } else {
                stamp = "";
            }
            activity.new PhotoUploadTask(activity, photo, kco, itemsUri, maxWidth, maxHeight, stamp).execute(new Void[0]);
        }

        photoUri = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible position and its pixel top, which showResults uses to restore
        // the scroll after a reload.
        int position = itemsList.getFirstVisiblePosition();
        View v = itemsList.getChildAt(0);
        // An empty list has no child, so the top is saved as 0.
        int top = (v == null) ? 0 : v.getTop();

        app.setInspectionItemPosition(position);
        app.inspectionItemTop = top;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the pending criteria restore, along with the presenter's references to this
        // fragment and its search view, so none of them is used after detach.
        SearchPresenter presenter = searchController;
        SearchPresenter.mainHandler.removeCallbacks(presenter.restoreCriteriaRunnable);
        presenter.searchNavigator = null;
        presenter.searchView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // A cancelled request gives an empty grantResults, which counts as denied; a denial
            // starts nothing.
            boolean grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (grantedPermission) {
                // On grant, the capture starts as the row tap would have started it, for the
                // photoItemId set before the request.
                File photoFile = AppUtilsKt.createPhotoFile(host);
                photoUri = Uri.fromFile(photoFile);

                MobileFormsUtils.dispatchTakePictureIntent(this, photoFile, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * Saves the item, makes it current and opens the next screen. With no open issues and an
     * instance type that needs one, a photo list starts for a new parent; otherwise the issue list
     * opens.
     */
    public final void updateAndNavigate(InspectionItem item) {
        saveItem(item);
        app.setCurrentInspectionItem(item);
        app.setCurrentIssue(null);

        // Example: a Failed item with 0 open issues, whose type is listed in
        // CCINSTYPESISSUEREQUIRED, opens PhotoListFragment with parent (-1, 1).
        if (item.openIssuesAmount <= 0 && issueRequiredTypes.contains(inspectionType)) {
            app.setPhotoParent(new PhotoParentInfo(-1L, 1));
            getInspectionActivity().showFragment("PhotoListFragment");
        } else {
            getInspectionActivity().showFragment("InspectionIssueListFragment");
        }

        InspectionItemsActivity activity = getInspectionActivity();
        activity.executeTask(activity, 39029, visitId, "");

        // Records the adapter position of the top visible row after the switch to the other
        // screen.
        app.setInspectionItemPosition(itemsList.getPositionForView(itemsList.getChildAt(0)));
    }

    public void saveItem(InspectionItem item) {
        // The parameters are laid out as saveToComm reads them: the code first, then the item.
        Object[] params = {SAVE_ITEM_TASK, item};

        if (host != null) {
            host.executeTask(this, params);
        } else {
            logNotAttached("saveData");
        }
    }

    /**
     * Binds each cursor row into an InspectionItemListItemView and turns its icon taps into status
     * changes, photo capture or navigation. checkedSubLocations must be set before binding, which
     * showResults does ahead of changeCursor.
     */
    public class InspectionItemsAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        public boolean photoHidden;
        public HashSet<String> checkedSubLocations;
        public boolean compactView;
        public CompoundButton.OnCheckedChangeListener checkListener;

        public InspectionItemsAdapter(Context context, Cursor c, CompoundButton.OnCheckedChangeListener checkListener) {
            super(context, null, 0);
            Cursor oldCursor = swapCursor(null);
            if (oldCursor != null)
                oldCursor.close();

            // compactView picks the row layout variant for every row that newView creates.
            compactView = app.isVersionSupported(11, 8);
            this.checkListener = checkListener;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final InspectionItemListItemView inspectionItemView = (InspectionItemListItemView) view;
            // The row's item is built before the cursor is moved back below, so the rest of the
            // binding uses this object rather than the cursor.
            InspectionItem inspectionItem = new InspectionItem(cursor);

            if (showNaHeader) {
                inspectionItemView.checkBoxArea.setVisibility(View.VISIBLE);

                inspectionItemView.naSwitch.setOnCheckedChangeListener(null);

                // Rows of a sub location whose items are all NA hide their card and show the
                // switch turned on.
                if (checkedSubLocations.contains(inspectionItem.sublocation)) {
                    inspectionItemView.itemCard.setVisibility(View.GONE);
                    inspectionItemView.naSwitch.setChecked(true);
                } else {
                    inspectionItemView.itemCard.setVisibility(View.VISIBLE);
                    inspectionItemView.naSwitch.setChecked(false);
                }

                inspectionItemView.naSwitch.setOnCheckedChangeListener(checkListener);
            } else {
                inspectionItemView.checkBoxArea.setVisibility(View.INVISIBLE);
            }

            InspectionItem previous = null;

            // On the first row moveToPrevious returns false, leaving previous null.
            if (cursor.moveToPrevious()) {
                previous = new InspectionItem(cursor);
            }

            // Example: rows with sub locations A, A, B mark the first and third rows as group
            // starts; the comparison ignores case.
            boolean firstListItem = previous == null || !inspectionItem.sublocation.equalsIgnoreCase(previous.sublocation);
            inspectionItemView.setInspectionItem(inspectionItem, firstListItem);

            applyStatus(inspectionItemView, inspectionItem.status);

            Visit visit = app.getCurrentVisit();
            final Visit visitToUpdate = visit;
            final InspectionItem item = inspectionItem;

            final boolean firstListItemCopy = firstListItem;
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.entries_amount:
                        case R.id.entries_image:
                            // Failed and SubjectTo items open their issues. Items with other
                            // statuses open the photo list when photos exist, and otherwise start
                            // a capture.
                            if (!item.status.equals("SubjectTo") && !item.status.equals("Failed")) {
                                if (item.photosAmount > 0) {
                                    app.setCurrentInspectionItem(item);
                                    getInspectionActivity().showFragment("InspectionItemsPhotoListFragment");
                                    break;
                                }
                                // photoItemId is set before the permission check, so a capture
                                // started from the permission result still targets this item.
                                photoItemId = item.mId;
                                // When this check fails, the capture can still start later from
                                // onRequestPermissionsResult, which uses the same request code.
                                if (checkOrRequestPermission(Manifest.permission.CAMERA, CAMERA_REQUEST_CODE)) {
                                    File photoFile = AppUtilsKt.createPhotoFile(host);
                                    photoUri = Uri.fromFile(photoFile);

                                    MobileFormsUtils.dispatchTakePictureIntent(InspectionItemsFragment.this, photoFile, CAMERA_REQUEST_CODE);
                                }
                                break;
                            }
                            app.setCurrentInspectionItem(item);
                            getInspectionActivity().showFragment("InspectionIssueListFragment");
                            break;

                        case R.id.fail:
                            item.status = "Failed";
                            updateAndNavigate(item);
                            break;

                        case R.id.item_notes_img:
                            // handleAction has no branch for action 5, so its answer goes to the
                            // search presenter.
                            showDialog(-7, 5, item.checkItemNotes, Boolean.TRUE);
                            break;

                        case R.id.not_applicable:
                            // Setting -1 makes showResults skip restoring the old position after
                            // the reload.
                            app.setInspectionItemPosition(-1);
                            // With photos, the remove-photos prompt (action 9) is shown and the
                            // tap stops here; handleAction finishes the change.
                            if (item.photosAmount > 0) {
                                app.setCurrentInspectionItem(item);
                                showDialog(-7, 9, getActivity().getString(R.string.remove_photos_confirm_message, item.description), Boolean.FALSE, Boolean.TRUE);
                                break;
                            }
                            // With open issues, the remove-issues prompt (action 4) is shown; with
                            // neither photos nor issues, NA is applied and saved at once. In both
                            // cases the location status task below is sent right away.
                            if (item.openIssuesAmount > 0) {
                                app.setCurrentInspectionItem(item);
                                showDialog(-7, 4, getActivity().getString(R.string.remove_issues_confirm_message, item.description), Boolean.FALSE, Boolean.TRUE);
                            } else {
                                item.status = "NA";
                                applyStatus(inspectionItemView, "NA");
                                saveItem(item);
                            }

                            Object[] statusParams = {UPDATE_LOCATION_STATUS_TASK, visitId, item.locationCode};
                            if (host != null) {
                                host.executeTask(InspectionItemsFragment.this, statusParams);
                            } else {
                                logNotAttached("saveData");
                            }
                            break;

                        case R.id.pass:
                            app.setInspectionItemPosition(-1);

                            // With open issues, the prompt (action 3) decides; otherwise Passed is
                            // shown and saved at once.
                            if (item.openIssuesAmount > 0) {
                                app.setCurrentInspectionItem(item);
                                showDialog(-7, 3, getActivity().getString(R.string.remove_issues_confirm_message, item.description), Boolean.FALSE, Boolean.TRUE);
                                break;
                            }
                            item.status = "Passed";
                            applyStatus(inspectionItemView, "Passed");
                            saveItem(item);
                            break;

                        case R.id.subject_to:
                            item.status = "SubjectTo";
                            updateAndNavigate(item);
                            break;

                        default:
                            break;
                    }

                    // Redraws the row with the item as the tap changed it.
                    inspectionItemView.setInspectionItem(item, firstListItemCopy);

                    // Every tap except not-applicable records the location as applicable for the
                    // current visit.
                    if (visitToUpdate != null && view.getId() != R.id.not_applicable) {
                        ApplicableLocation applicableLocation = new ApplicableLocation(
                                -1L,
                                getInspectionActivity().application.getKco(),
                                visitToUpdate.mDevelopmentNumber,
                                visitToUpdate.mDevelopmentPhase,
                                visitToUpdate.mHouseType,
                                item.locationCode,
                                false,
                                visitToUpdate.mReference
                        );

                        Object[] params = {SAVE_APPLICABLE_LOCATION_TASK, applicableLocation};
                        if (host != null) {
                            host.executeTask(InspectionItemsFragment.this, params);
                        } else {
                            logNotAttached("saveData");
                        }
                    }

                    // Notifies the list and inspection loaders, so the counts and the pending
                    // position refresh.
                    MobileFormsUtils.notifyContentChanged(getContext(), SubLocationContract.CONTENT_URI);
                    MobileFormsUtils.notifyContentChanged(getContext(), itemsUri);
                    MobileFormsUtils.notifyContentChanged(getContext(), InspectionWithItemsLoader.CONTENT_URI);
                }
            };

            inspectionItemView.passIcon.setOnClickListener(clickListener);

            inspectionItemView.failIcon.setOnClickListener(clickListener);

            // Only items with subject set offer the subject-to icon. Otherwise the icon is GONE
            // when photoHidden is set, and INVISIBLE, keeping its space, when it is not.
            if (inspectionItem.subject) {
                inspectionItemView.subjectToIcon.setVisibility(View.VISIBLE);
                inspectionItemView.subjectToIcon.setOnClickListener(clickListener);
            } else {
                int visibility = photoHidden ? View.GONE : View.INVISIBLE;
                inspectionItemView.subjectToIcon.setVisibility(visibility);
            }

            inspectionItemView.notApplicableIcon.setOnClickListener(clickListener);

            inspectionItemView.notesImage.setOnClickListener(clickListener);

            inspectionItemView.entriesImage.setOnClickListener(clickListener);
            inspectionItemView.entriesAmount.setOnClickListener(clickListener);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return new InspectionItemListItemView(context, compactView);
        }

        /**
         * Selects at most one of the four icons, the one matching the status; an empty, null or
         * unknown status selects none.
         */
        public final void applyStatus(InspectionItemListItemView view, String status) {
            if ("Passed".equals(status)) {
                view.passIcon.setSelected(true);
                view.failIcon.setSelected(false);
                view.subjectToIcon.setSelected(false);
                view.notApplicableIcon.setSelected(false);

            } else if ("Failed".equals(status)) {
                view.passIcon.setSelected(false);
                view.failIcon.setSelected(true);
                view.subjectToIcon.setSelected(false);
                view.notApplicableIcon.setSelected(false);

            } else if ("SubjectTo".equals(status)) {
                view.passIcon.setSelected(false);
                view.failIcon.setSelected(false);
                view.subjectToIcon.setSelected(true);
                view.notApplicableIcon.setSelected(false);

            } else if ("NA".equals(status)) {
                view.passIcon.setSelected(false);
                view.failIcon.setSelected(false);
                view.subjectToIcon.setSelected(false);
                view.notApplicableIcon.setSelected(true);

            } else {
                view.passIcon.setSelected(false);
                view.failIcon.setSelected(false);
                view.subjectToIcon.setSelected(false);
                view.notApplicableIcon.setSelected(false);
            }
        }
    }

    /**
     * Builds an InspectionItemsResult off the main thread. isNa holds the fragment's
     * fromSubLocation value, and when it is true every query is limited to subLocationCode. The
     * loader returns null when there is no location.
     */
    public static class InspectionItemsLoader extends ContentLoader {
        public final int kco;
        public final long visitId;
        public final Location location;
        public final String subLocationCode;
        public final Boolean isNa;
        public final SearchCriteria criteria;

        public InspectionItemsLoader(Context context, Boolean isNA, int kco, long visitId, Location location, String subLocationCode, Uri uri, SearchCriteria criteria) {
            super(context, uri);

            this.kco = kco;
            this.visitId = visitId;
            this.location = location;
            this.subLocationCode = subLocationCode;
            this.isNa = isNA;
            this.criteria = criteria;
        }

        @Override
        public Object loadInBackground() {
            InspectionItemsResult result;
            if (location == null) {
                result = null;
            } else {
                VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());

                // sub locations whose items are all marked not applicable
                HashSet<String> subLocations = new HashSet<>();
                Cursor naCursor = null;
                try {
                    // Groups the visit's items in the location by sub location and keeps the
                    // groups where na_items_amount equals items_count. kco is the first argument
                    // because it binds the placeholder in the join, ahead of visit and location.
                    naCursor = db.getDatabase()
                            .query("InspectionItems INNER JOIN ChecklistItems ON InspectionItems.him_chkitem = ChecklistItems.him_chkitem AND ChecklistItems.kco = ? LEFT JOIN Issues ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1 LEFT JOIN Locations ON Locations.kco = ChecklistItems.kco AND Locations.cta_code=InspectionItems.location LEFT JOIN SubLocation ON SubLocation.kco=Locations.kco AND SubLocation.location=Locations.cta_code AND SubLocation.cta_code=InspectionItems.sublocation LEFT JOIN Photo ON Photo.kco=ChecklistItems.kco AND Photo.parent_id=InspectionItems._id AND type = 6",
                            InspectionItem.ALL_COLUMNS, "InspectionItems.visit_id = ? AND InspectionItems.location = ?",
                            new String[]{String.valueOf(kco), String.valueOf(visitId), location.code}, "InspectionItems.sublocation",
                            "na_items_amount = items_count", "InspectionItems.sublocation");
                    while (naCursor.moveToNext()) {
                        subLocations.add(naCursor.getString(naCursor.getColumnIndex("sublocation")));
                    }
                } finally {
                    db.closeCursor(naCursor);
                }

                String selection;
                String[] selectionArgs;
                // The argument order must match the placeholders of each statement constant; kco
                // comes first in both.
                if (isNa) {
                    selection = InspectionItem.SELECT_BY_VISIT_SUBLOCATION;
                    selectionArgs = new String[]{String.valueOf(kco), String.valueOf(visitId), location.code, subLocationCode};
                } else {
                    selection = InspectionItem.SELECT_BY_LOCATION_VISIT;
                    selectionArgs = new String[]{String.valueOf(kco), location.code, String.valueOf(visitId)};
                }
                // The search text is escaped for LIKE, with backslash as the escape character, and
                // appended as the last argument so that it matches the placeholder added at the
                // end.
                if (criteria.hasSearchText()) {
                    String pattern = MobileFormsUtils.escapeForLike(criteria.searchText);
                    selection = selection + " AND InspectionItems.hii_desc LIKE ? ESCAPE '\\'";
                    selectionArgs = ArrayUtils.concat(selectionArgs, new String[]{pattern});
                }
                // GROUP BY him_seq gives one row per sequence number. Ordering by sub location
                // first keeps each sub location's rows together, which bindView's group-start
                // check and the sticky header depend on; the criteria order only sorts within a
                // sub location.
                String sql = selection + " GROUP BY him_seq ORDER BY InspectionItems.sublocation";
                if (!criteria.sortBy.isEmpty()) {
                    sql = sql + " , " + criteria.buildOrderClause();
                }
                // This cursor is not closed here; it travels in the result, and the adapter takes
                // it over in showResults.
                Cursor cursor = db.getDatabase().rawQuery(sql, selectionArgs);

                String instype;
                Cursor inspectionCursor = null;
                try {
                    inspectionCursor = db.queryInspections("Inspection.visit_id = ?", new String[]{String.valueOf(visitId)}, null);
                    // instype comes from the first inspection row of the visit, or is null if
                    // there is none.
                    if (inspectionCursor.moveToFirst()) {
                        instype = inspectionCursor.getString(inspectionCursor.getColumnIndex("hic_instype"));
                    } else {
                        instype = null;
                    }
                } finally {
                    if (inspectionCursor != null && !inspectionCursor.isClosed()) {
                        inspectionCursor.close();
                    }
                }

                // newSection is true unless the inspection, its visit and a matching checklist row
                // all exist. Example: a checklist query that returns 0 rows gives true, which
                // removes the subject-to space from rows without the icon.
                Inspection inspection = db.getInspectionByVisit(visitId);
                boolean newSection;
                if (inspection != null) {
                    Visit inspectionVisit = inspection.mVisit;
                    if (inspectionVisit != null) {
                        int visitKco = inspectionVisit.mKco;
                        String checklistQuery;
                        String[] checklistArgs;
                        if (isNa) {
                            checklistQuery = ChecklistItem.SUBLOCATION_QUERY;
                            checklistArgs = new String[]{String.valueOf(visitKco), inspection.mVisit.getSalesClassOrEmpty(), inspection.mInspectionType,
                                    location.code, subLocationCode};
                        } else {
                            checklistQuery = ChecklistItem.SUBJECT_LOCATION_QUERY;
                            checklistArgs = new String[]{String.valueOf(visitKco), inspection.mVisit.getSalesClassOrEmpty(), inspection.mInspectionType,
                                    location.code};
                        }
                        Cursor checklistCursor = db.getDatabase().rawQuery(checklistQuery, checklistArgs);
                        if (checklistCursor != null && checklistCursor.getCount() > 0) {
                            newSection = false;
                        } else {
                            newSection = true;
                        }
                        db.closeCursor(checklistCursor);
                    } else {
                        newSection = true;
                    }
                } else {
                    newSection = true;
                }

                // The count is limited to the sub location only when isNa is set, and it also
                // takes the criteria, so the search text affects the caption.
                long count = db.countUncompletedItems(isNa, visitId, location.code, isNa.booleanValue() ? subLocationCode : null, criteria);

                String pendingSelection;
                String[] pendingArgs;
                if (isNa) {
                    // kco again comes first, for the join placeholder; the remaining arguments
                    // follow the order of pendingSelection.
                    pendingArgs = new String[]{String.valueOf(kco), location.code, subLocationCode, String.valueOf(visitId)};
                    pendingSelection = "InspectionItems.location = ? AND InspectionItems.sublocation = ? AND InspectionItems.visit_id = ? AND  (InspectionItems.hii_status is null  OR InspectionItems.hii_status = '' )";
                } else {
                    pendingArgs = new String[]{String.valueOf(kco), location.code, String.valueOf(visitId)};
                    pendingSelection = "InspectionItems.location = ? AND InspectionItems.visit_id = ? AND  (InspectionItems.hii_status is null  OR InspectionItems.hii_status = '' )";
                }
                Cursor pendingCursor = null;
                long firstPendingItemId;
                try {
                    // Ordering by sub location with a limit of 1 picks an unanswered item from the
                    // first sub location in sort order; 0 stands for none.
                    pendingCursor = db.getDatabase()
                            .query("InspectionItems INNER JOIN ChecklistItems ON InspectionItems.him_chkitem = ChecklistItems.him_chkitem AND ChecklistItems.kco = ?",
                            InspectionItem.ID_COLUMN, pendingSelection, pendingArgs, null, null, "InspectionItems.sublocation", "1");
                    firstPendingItemId = pendingCursor.moveToFirst() ? pendingCursor.getLong(pendingCursor.getColumnIndex("InspectionItems__id")) : 0L;
                } finally {
                    db.closeCursor(pendingCursor);
                }
                // Turns that id into the adapter position that the NA indicator button scrolls to.
                int pendingPosition = db.getInspectionItemPosition(isNa, kco, visitId, location.code, firstPendingItemId, subLocationCode);
                result = new InspectionItemsResult(cursor, instype, newSection, count, pendingPosition, subLocations);
            }
            return result;
        }

    }

    /**
     * Counts the photos and issues of one sub location for the NA confirmation; it is built on the
     * visit's content URI.
     */
    public static class ItemCountLoader extends UriLoader {
        public final int kco;
        public long visitId;
        public final String locationCode;
        public final String subLocationCode;
        public final Boolean isNa;

        public ItemCountLoader(Context context, int kco, long visitId, String locationCode, String subLocationCode, Boolean isNa) {
            super(context, Visit.getContentUriForId(visitId));

            this.kco = kco;
            this.visitId = visitId;
            this.locationCode = locationCode;
            this.subLocationCode = subLocationCode;
            this.isNa = isNa;
        }

        @Override
        public Object loadInBackground() {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            Cursor cursor = null;
            int photoCount;
            try {
                // COUNT over a LEFT JOIN without GROUP BY returns exactly one row, so moveToFirst
                // succeeds and a sub location without photos gives 0.
                cursor = db.getDatabase()
                        .query("InspectionItems LEFT JOIN Photo ON Photo.kco=? AND Photo.parent_id=InspectionItems._id AND type = 6",
                        new String[]{" COUNT(Photo._id) AS photo_count"},
                        "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ? ",
                        new String[]{String.valueOf(kco), String.valueOf(visitId), locationCode, subLocationCode}, null, null, null);
                cursor.moveToFirst();
                photoCount = cursor.getInt(cursor.getColumnIndex("photo_count"));
            } finally {
                db.closeCursor(cursor);
            }

            // Issues are counted through an inner join, so items without issues add nothing. The
            // range check makes the int cast below exact.
            long issueCount = DatabaseUtils.queryNumEntries(db.database,
                    "InspectionItems INNER JOIN Issues ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1",
                    "InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ? ",
                    new String[]{String.valueOf(visitId), locationCode, subLocationCode});
            if (issueCount < Integer.MIN_VALUE || issueCount > Integer.MAX_VALUE) {
                throw new ArithmeticException("the value overflows an int");
            }
            return new ItemCounts(kco, visitId, locationCode, subLocationCode, isNa, photoCount, (int) issueCount);
        }
    }

    /**
     * Deletes the photos of type 6 whose parent is contentId; unlike the status tasks, it sends no
     * change notification.
     */
    public static class ClearContentTask extends AbstractContextTask {
        public final int kco;
        public final long contentId;

        public ClearContentTask(int kco, long contentId) {
            this.kco = kco;
            this.contentId = contentId;
        }

        @Override
        public void run(Context context) {
            VisitDatabase.getOrCreateInstance(context).removePhotos(kco, String.valueOf(contentId), 6);
        }
    }

    /**
     * Sets one item's status after calling deleteIssuesForVisit with that item's id; used by the
     * confirmation answers in handleAction.
     */
    public static class StatusUpdateTask extends AbstractContextTask {
        public final Uri itemsUri;
        public final int kco;
        public final long visitId;
        public final String locationCode;
        public final long itemId;
        public final String status;

        public StatusUpdateTask(Uri itemsUri, int kco, long visitId, String locationCode, long itemId, String status) {
            this.itemsUri = itemsUri;
            this.kco = kco;
            this.visitId = visitId;
            this.locationCode = locationCode;
            this.itemId = itemId;
            this.status = status;
        }

        @Override
        public void run(Context context) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            db.deleteIssuesForVisit(kco, itemId);
            ContentValues values = new ContentValues();
            values.put("hii_status", status);

            // deleteApplicableLocationIfAllNa runs only when the item row exists and was updated.
            if (db.getDatabase().update("InspectionItems", values, "InspectionItems._id = ?", new String[]{String.valueOf(itemId)}) > 0) {
                db.deleteApplicableLocationIfAllNa(visitId, locationCode);
            }

            MobileFormsUtils.notifyContentChanged(context, SubLocationContract.CONTENT_URI);
            MobileFormsUtils.notifyContentChanged(context, itemsUri);
            MobileFormsUtils.notifyContentChanged(context, Inspection.getInspectionUri(visitId));
        }
    }
}
