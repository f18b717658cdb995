/*
 * Shows the meter readings recorded for the application's current visit, loaded in the background
 * by a cursor loader and bound through a cursor adapter whose item views carry per-row photo and
 * delete controls. Tapping a row or its photo control records that reading as current on the
 * shared application object and switches the host activity to the readings-with-photos fragment.
 * The add button shows the same fragment with no current reading. Deleting goes through a
 * confirmation dialog whose answer arrives in handleAction, which posts a background task that
 * removes the reading's photos and row and then notifies the visit's readings URI. The
 * application's current reading is the state these steps share, and it is cleared when each flow
 * ends.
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
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.issue.ui.IssueFragmentBase;
import app.comm.session.AbstractContextTask;
import app.comm.session.QueryCursorLoader;
import app.sync.VisitDatabase;
import app.forms.util.MobileFormsUtils;
import app.ui.BaseActivity;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.inspection.meter_readings.InspectionMeterReadingsActivity;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcare.model.Visit;
import com.belroren.mcare.widget.MeterReadingListItemView;
import com.belroren.mcommons.model.PhotoParentInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MeterReadingListFragment extends IssueFragmentBase implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Loader id passed to initLoader; onCreateLoader ignores the id, so it only has to be unique
     * within this fragment's loader manager.
     */
    static final int LM_METER_READINGS = 2;

    public FloatingActionButton addButton;
    public ListView listView;
    public MeterReadingAdapter adapter;

    /**
     * Photo rules read from configuration in onCreateView and handed to every bound item view; the
     * min and max counts stay strings as read.
     */
    public boolean photoMandatory;
    public String minPhotos;
    public String maxPhotos;

    public McareApplication application;
    /**
     * Id of the application's current visit, captured in onCreateView and used both for the loader
     * query and for the URI the deleter notifies.
     */
    public long visitId;

    /**
     * Background task that deletes one meter reading by uuid. Photos are removed before the
     * MeterReadingItems row, and the change notification comes last so that any reload already
     * sees both gone. companyId is used only to select the photos.
     */
    public static class MeterReadingDeleter extends AbstractContextTask {
        public final int companyId;
        public final long visitId;
        public final String uuid;

        public MeterReadingDeleter(int companyId, long visitId, String uuid) {
            this.companyId = companyId;
            this.visitId = visitId;
            this.uuid = uuid;
        }

        @Override
        public void run(Context context) {
            VisitDatabase database = VisitDatabase.getOrCreateInstance(context);
            // 4 is the photo area of meter readings
            database.removePhotos(companyId, uuid, 4);
            database.getDatabase().delete("MeterReadingItems", "MeterReadingItems.uuid = ?", new String[]{uuid});
            // Notifies the same per-visit URI that onCreateLoader gives the loader, which is how
            // the list learns of the deletion.
            MobileFormsUtils.notifyContentChanged(context, MeterReading.meterReadingUri(visitId));
        }
    }

    /**
     * Loader that queries every reading of one visit; baseUri goes to QueryCursorLoader, while
     * visitId alone drives the query.
     */
    public static class MeterReadingLoader extends QueryCursorLoader {
        public final long visitId;

        public MeterReadingLoader(Context context, Uri baseUri, long visitId) {
            super(context, baseUri);
            this.visitId = visitId;
        }

        @Override
        public Cursor queryCursor() {
            return VisitDatabase.getOrCreateInstance(getContext()).queryMeterReadingsForVisit(visitId);
        }

    }

    /**
     * One instance is shared by the photo and delete controls of every row, so the row's
     * MeterReading is read from the clicked view's tag; a click on a view without a tag is
     * ignored.
     */
    public class MeterReadingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MeterReading meterReading = (MeterReading) view.getTag();
            if (meterReading == null) {
                return;
            }

            switch (view.getId()) {
                case R.id.photos:
                    openPhotos(meterReading);
                    break;

                case R.id.delete:
                    // The reading is parked on the application object because the dialog answer
                    // arrives later in handleAction with no reference to the row.
                    application.setCurrentMeterReading(meterReading);
                    // -7 identifies the remove meter reading confirmation
                    showDialog(-7, 0,
                            getActivity().getString(R.string.remove_meter_reading_confirm_message, meterReading.mMeterCode),
                            false, true);
                    break;
            }
        }
    }

    public class MeterReadingAdapter extends CursorAdapter {
        public final MeterReadingClickListener clickListener = new MeterReadingClickListener();

        public MeterReadingAdapter(Context context, Cursor c) {
            super(context, null, 0);

            Cursor oldCursor = swapCursor(null);
            if (oldCursor != null)
                oldCursor.close();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Binding is skipped for an empty cursor or for one whose column count differs from
            // MeterReading.meterReadingColumns; in that case the recycled view keeps whatever it
            // last showed.
            int count = cursor.getCount();
            if (count <= 0 || cursor.getColumnCount() != MeterReading.meterReadingColumns.length) {
                return;
            }

            MeterReading reading = new MeterReading(cursor);
            MeterReadingListItemView itemView = (MeterReadingListItemView) view;
            itemView.setMeterReading(reading, minPhotos, maxPhotos, photoMandatory);
            itemView.setControlsClickListener(clickListener);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new MeterReadingListItemView(context);
        }
    }

    public InspectionMeterReadingsActivity getInspectionActivity() {
        return (InspectionMeterReadingsActivity) getActivity();
    }

    /**
     * Sets the reading as current, clears the current issue and makes the reading's uuid with area
     * 4 the photo parent before switching fragments. Area 4 is the same area the deleter clears,
     * and the target fragment is chosen by its name string.
     */
    public void openPhotos(MeterReading meterReading) {
        application.setCurrentMeterReading(meterReading);
        application.setCurrentIssue(null);
        application.setPhotoParent(new PhotoParentInfo(meterReading.mUuid, 4));
        getInspectionActivity().showFragment("InspectionMeterReadingWithPhotosFragment");
    }

    /**
     * Hides the add button once the visit has five or more readings: with 4 rows it stays visible
     * and clickable, with 5 it is gone.
     */
    public void bindCursor(Cursor cursor) {
        adapter.swapCursor(cursor);

        int count = cursor.getCount();
        if (count >= 5) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindCursor((Cursor) data);
    }

    @Override
    public void onBackRequested() {
        application.setCurrentMeterReading(null);

        BaseActivity activity = (BaseActivity) host;

        Intent intent = new Intent(host, InspectionActionsActivity.class);
        activity.startActivity(intent);

        activity.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_new:
                // Adding starts with no current reading, unlike openPhotos, which sets one before
                // showing the same fragment.
                application.setCurrentMeterReading(null);
                getInspectionActivity().showFragment("InspectionMeterReadingWithPhotosFragment");
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        return new MeterReadingLoader(getActivity(), MeterReading.meterReadingUri(visitId), visitId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meter_reading_list_fragment, container, false);

        this.application = getInspectionActivity().application;

        Visit visit = application.getCurrentVisit();
        visitId = visit.mId;
        ((BaseActivity) host).showMessage(visit.mReference);

        addButton = (FloatingActionButton) MobileFormsUtils.requireView(view, R.id.add_new);
        addButton.setOnClickListener(this);

        listView = (ListView) MobileFormsUtils.requireView(view, R.id.meter_reading_list);
        listView.setOnItemClickListener(this);

        adapter = new MeterReadingAdapter(getContext(), null);
        listView.setAdapter(adapter);

        photoMandatory = application.getConfigBoolean("CCPHOTOMANDATORY", null);
        minPhotos = application.getConfigString("CCPHOTOMINNUMBER", null);
        maxPhotos = application.getConfigString("CCPHOTOMAXNUMBER", null);

        getLoaderManager().initLoader(LM_METER_READINGS, null, this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MeterReading meterReading = (MeterReading) view.getTag();
        if (meterReading == null) {
            return;
        }

        openPhotos(meterReading);
    }

    @Override
    public boolean handleAction(int handlerId, int actionId, Object info) {
        switch (handlerId) {
            case -7:
                if (info.equals("CANCEL")) {
                    application.setCurrentMeterReading(null);
                } else {
                    if (actionId == 0) {
                        MeterReading currentReading = application.getCurrentMeterReading();
                        if (currentReading != null) {
                            // The company id comes from getKco and the uuid from the reading
                            // parked by the delete click.
                            MeterReadingDeleter deleter = new MeterReadingDeleter(application.getKco(), visitId, currentReading.mUuid);
                            if (host != null) {
                                host.sendMessage(deleter);
                            } else {
                                logNotAttached("saveData");
                            }
                            application.setCurrentMeterReading(null);
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }
}
