package app.inspection.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forms.util.MobileFormsUtils;
import app.contacts.cards.CachedResultLoader;
import app.sync.VisitDatabase;
import app.photos.PhotoListHost;
import app.issue.ui.BackRequestListener;
import app.inspection.util.ArrayUtils;
import app.comm.session.Response;
import app.photo.FormArgsBuilder;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.meter_readings.InspectionMeterReadingsActivity;
import com.belroren.mcare.model.McareContent;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Responsible for the UI for a meter reading entity.
 *
 */
public class MeterReadingFragment extends FormArgsBuilder
        implements BackRequestListener, AdapterView.OnItemSelectedListener {


    /**
     * These exact strings are shown after a placeholder at spinner index 0. onItemSelected and
     * onLoadFinished compare against "Gas" and "Electricity" literally, so renaming one changes
     * which fields appear.
     */
    public static final String[] METER_TYPES =
            {"Gas", "Water", "Electricity", "Exported Power", "Heat"};

    public int kco;
    public long visitId;
    public boolean newReading;
    public ArrayAdapter<String> spinnerAdapter;
    // Array of strings with meters names
    public List<String> meterTypes;
    // Spinner to choose meter type
    public Spinner typeSpinner;
    public TextView serialNumberView;
    public TextView readingView;
    public TextView reading2View;
    public TextView mpanView;
    public TextView mprnView;
    public TextView notesView;
    public PhotoListHost host;
    public McareApplication application;
    public boolean photoProcessing;

    /**
     * Creates a new instance
     */
    public static MeterReadingFragment newInstance(McareApplication application,
                                                   MeterReading reading) {
        // Values that don't parse become 0.
        int maxWidth = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxWidth());
        int maxHeight = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxHeight());
        int maxPhotos = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxNumber());
        boolean stampPhoto = application.isStampPhoto();
        boolean stampPhotoGps = application.isStampPhotoGps();

        // A null reading means a new one. It gets a fresh UUID, which is also the photo parent id
        // used for its photos.
        boolean newReading = reading == null;
        String generatedUuid = newReading ? ArrayUtils.generateUuid() : reading.mUuid;

        // The parent type 4 matches the last argument of removePhotos when a new reading is
        // discarded.
        Bundle args = buildArguments(new PhotoParentInfo(generatedUuid, 4),
                1,
                2,
                maxWidth,
                maxHeight,
                maxPhotos,
                stampPhoto,
                stampPhotoGps);

        // These keys are read back in onCreateContentView and must stay in sync.
        args.putInt("KCO_ARG", application.getKco());
        args.putLong("VISIT_ID_ARG", application.getCurrentVisitId());
        args.putBoolean("NEW_METER_READING_ARG", newReading);

        MeterReadingFragment meterReadingFragment = new MeterReadingFragment();
        meterReadingFragment.setArguments(args);
        return meterReadingFragment;
    }

    @Override public PhotoListFloatingActionButton getFloatingActionButton() {
        return (host == null) ? null : host.getPhotoListButton();
    }

    @Override public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_meter_reading, null, false);

        Bundle arguments = getArguments();
        kco = arguments.getInt("KCO_ARG");
        visitId = arguments.getLong("VISIT_ID_ARG");
        newReading = arguments.getBoolean("NEW_METER_READING_ARG");

        application = getMeterReadingsActivity().application;
        // Index 0 is always the placeholder label. Position 0 therefore means no type was chosen,
        // and onOptionsItemSelected refuses to save it.
        meterTypes = new ArrayList<>();
        meterTypes.add(getActivity().getString(R.string.select_meter_reading_type_label));
        meterTypes.addAll(Arrays.asList(METER_TYPES));

        typeSpinner = (Spinner) MobileFormsUtils.requireView(view, R.id.meter_reading_type);
        setupSpinner();
        typeSpinner.setOnItemSelectedListener(this);

        serialNumberView = (TextView) MobileFormsUtils.requireView(view, R.id.serial);
        readingView = (TextView) MobileFormsUtils.requireView(view, R.id.reading_data);
        reading2View = (TextView) MobileFormsUtils.requireView(view, R.id.reading2_data);
        mprnView = (TextView) MobileFormsUtils.requireView(view, R.id.mprn);
        mpanView = (TextView) MobileFormsUtils.requireView(view, R.id.mpan);
        notesView = (TextView) MobileFormsUtils.requireView(view, R.id.notes);

        // Results of loader 3 arrive in loaderCallbacks.onLoadFinished.
        getLoaderManager().initLoader(3, null, loaderCallbacks);

        return view;
    }

    public final void setupSpinner() {
        // Creating spinner UI element to choose meter reading type
        spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item,
                meterTypes);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // ArrayAdapter isn't notified when the list is changed directly, so a new adapter is set
        // after meterTypes shrinks.
        typeSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Load the meter readings for the current inspection from the DB and assign a callback loader
     * which will bind the retrieved data to the fragment UI.
     */
    public LoaderManager.LoaderCallbacks<List<MeterReading>> loaderCallbacks
            = new LoaderManager.LoaderCallbacks() {
        @Override public Loader onCreateLoader(int id, Bundle args) {
            return new MeterReadingLoader(application);
        }

        @Override public void onLoadFinished(Loader loader, Object data) {
            List<MeterReading> meterReadings = (List<MeterReading>) data;
            McareContent currentContent = application.getCurrentMeterReading();

            final MeterReadingFragment thisFragmentInstance = MeterReadingFragment.this;
            // Types already stored for this visit are removed only while the current reading is
            // absent or unsaved, so one type isn't read twice. For example, stored Gas and Heat
            // leave placeholder, Water, Electricity, Exported Power. The inner loop starts at 1 so
            // the placeholder is kept.
            if (currentContent == null || !currentContent.isSaved()) {
                boolean somethingWasRemoved = false;
                // For each stored meter reading...
                for (MeterReading meterReading : meterReadings) {
                    // ...find its meter type within the available meter types...
                    for (int j = 1; j < meterTypes.size(); j++) {
                        // ...and remove it, so that the same type is not read twice
                        if (meterTypes.get(j).equals(meterReading.mMeterName)) {
                            // The break keeps the index loop valid after the removal. Each stored
                            // reading removes at most one entry.
                            meterTypes.remove(j);
                            somethingWasRemoved = true;
                            break;
                        }
                    }
                }
                if (somethingWasRemoved) {
                    // call the method to re-set spinner adapter
                    thisFragmentInstance.setupSpinner();
                }
            }

            // Get the currently selected meterReading of this inspection
            MeterReading currentMeterReading = application.getCurrentMeterReading();
            // If meterReading exists...
            if (currentMeterReading != null) {
                // set current meter reading properties to the meter reading UI
                serialNumberView.setText(currentMeterReading.mSerialNumber);
                readingView.setText(currentMeterReading.mReading);
                reading2View.setText(currentMeterReading.mReading2);
                mprnView.setText(currentMeterReading.mMprn);
                mpanView.setText(currentMeterReading.mMpan);
                notesView.setText(currentMeterReading.mNotes);

                // Stays -1 when mMeterCode is no longer in the possibly reduced list.
                int id = -1;
                for (int j = 0; j < meterTypes.size(); j++) {
                    if (meterTypes.get(j).equals(currentMeterReading.mMeterCode)) {
                        id = j;
                        break;
                    }
                }
                // select meter reading type in the spinner
                typeSpinner.setSelection(id);

                // a positive ID means that an existing reading was opened
                if (currentMeterReading.mId > 0) {
                    // The type of a stored reading can't be changed.
                    typeSpinner.setEnabled(false);
                }

                // Only shows fields here. onItemSelected hides the ones that don't apply.
                if ("Gas".equals(currentMeterReading.mMeterCode)) {
                    // Make mprn field visible for Gas meter reading type
                    mprnView.setVisibility(View.VISIBLE);
                } else if ("Electricity".equals(currentMeterReading.mMeterCode)) {
                    // Make mpan and reading field visible for Electricity meter reading type
                    mpanView.setVisibility(View.VISIBLE);
                    reading2View.setVisibility(View.VISIBLE);
                }
            }
            if (currentMeterReading == null || currentMeterReading.mId <= 0) {
                // Add a listener to the meter reading type spinner which will update the
                // UI based on the selected meter reading type.
                typeSpinner.setOnItemSelectedListener(thisFragmentInstance);
            }
        }

        @Override public void onLoaderReset(Loader loader) {
        }
    };

    /**
     * Clearing the flag lets onBackRequested navigate away again.
     */
    @Override public void onProcessingDone(long photoId) {
        // Return the flag back to what it was before
        photoProcessing = false;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A photo was taken and is being processed
        if (resultCode == Activity.RESULT_OK) {
            // Until onSaveComplete, onBackRequested won't leave the form.
            photoProcessing = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only new readings get a save action. Existing ones are saved from onPause.
        if(newReading) {
            inflater.inflate(R.menu.save, menu);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu isn't called.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        host = (PhotoListHost)context;
    }

    @Override public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * This method will be called when an entry is selected in the spinner
     */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The text comes from the adapter. The placeholder and every type other than Gas and
        // Electricity hide all three optional fields.
        String item = spinnerAdapter.getItem(pos);
        // If the item on spinner is selected, make related TextView visible and make others
        // invisible
        if (item.equals("Gas")) {
            mprnView.setVisibility(View.VISIBLE);
            mpanView.setVisibility(View.GONE);
            reading2View.setVisibility(View.GONE);
        } else if (item.equals("Electricity")) {
            mpanView.setVisibility(View.VISIBLE);
            mprnView.setVisibility(View.GONE);
            reading2View.setVisibility(View.VISIBLE);
        } else {
            mprnView.setVisibility(View.GONE);
            mpanView.setVisibility(View.GONE);
            reading2View.setVisibility(View.GONE);
        }
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Other items return false after super has already handled them.
        if (item.getItemId() != R.id.menu_save) {
            return false;
        }
        boolean shouldSave = true;

        // Construct a new meter reading with the values from the UI
        MeterReading meterReading = buildMeterReading();
        // Put currently modified meter reading to the app storage
        application.setCurrentMeterReading(meterReading);

        // If the selected meter reading type is not the default "Select meter reading type"...
        if (typeSpinner.getSelectedItemPosition() != 0) {
            // Get the serial number field check it if it is empty
            String serialString = serialNumberView.getText().toString();
            // Whitespace-only input counts as empty.
            if (serialString.length() == 0 || serialString.trim().isEmpty()) {
                // Show appropriate error message
                showDialog(-7, -1,
                        getString(R.string.error_serial_number_shouldnt_be_empty), true);
                shouldSave = false;
            } else {
                // Get the meter reading item field and check if it is empty
                String readingString = readingView.getText().toString();
                if (readingString.length() == 0 || readingString.trim().isEmpty()) {
                    // Show appropriate error message
                    showDialog(-7, -1,
                            getString(R.string.error_reading_value_shouldnt_be_empty), true);
                    shouldSave = false;
                }
            }
        } else { // selected meter reading type is the default "Select meter reading type"...
            // Prevent the form to be saved and bring the meter reading type spinner back
            // into focus
            shouldSave = false;
            typeSpinner.requestFocus();
            // Opens the drop-down so a type can be picked.
            typeSpinner.performClick(); // pop up the spinner list
        }

        // If form is eligible for saving, ...
        if (shouldSave) {
            // ...clear the current meter reading item within the app storage
            application.setCurrentMeterReading(null);
            // ...construct a new meter reading item again with the currently set values
            meterReading = buildMeterReading();

            // Proceed with saving the new meter reading item to the DB
            Object[] params = {1, application.getKco(), meterReading, parentInfo, visitId};
            if (activity != null) {
                activity.executeTask(this, params);
            } else {
                logNotAttached("saveData");
            }
        }
        return true;
    }

    public InspectionMeterReadingsActivity getMeterReadingsActivity() {
        return  (InspectionMeterReadingsActivity) getActivity();
    }

    /**
     * This method constructs a MeterReading instance based on the information that exists in the UI.
     * @return MeterReading instance with values taken from the UI.
     */
    public MeterReading buildMeterReading() {
        // get the current meter reading item (if exists) from the app storage
        MeterReading meterReading =  application.getCurrentMeterReading();
        // Both branches use version 0 and photo count 0. Name and code both come from the selected
        // spinner text, and last updated is the current time.
        MeterReading newMeterReading;
        if(meterReading == null) {
            // a reading that is not stored yet has the ID -1
            newMeterReading = new MeterReading(
                    -1L,
                    0, // version
                    parentInfo.id, // UUID (same as parent info's ID)
                    application.getCurrentVisitId(), // visit ID
                    meterTypes.get(typeSpinner.getSelectedItemPosition()),  // meter name
                    meterTypes.get(typeSpinner.getSelectedItemPosition()),  // meter code
                    serialNumberView.getText().toString(),
                    readingView.getText().toString(),
                    reading2View.getText().toString(),
                    mpanView.getText().toString(),
                    mprnView.getText().toString(),
                    0, // photos count
                    System.currentTimeMillis(), // last updated
                    new ArrayList<Photo>(), // no photos yet
                    notesView.getText().toString());
        } else {
            // The photos go into a new list, so adding to or removing from the new reading's list
            // leaves the stored reading's list as it is.
            ArrayList<Photo> photos = new ArrayList<>();
            photos.addAll(meterReading.mPhotos);
            newMeterReading = new MeterReading(
                    meterReading.mId,
                    0, // version
                    meterReading.mUuid,
                    application.getCurrentVisitId(), // visit ID
                    meterTypes.get(typeSpinner.getSelectedItemPosition()),  // meter name
                    meterTypes.get(typeSpinner.getSelectedItemPosition()),  // meter code
                    serialNumberView.getText().toString(),
                    readingView.getText().toString(),
                    reading2View.getText().toString(),
                    mpanView.getText().toString(),
                    mprnView.getText().toString(),
                    0, // photos count
                    System.currentTimeMillis(), // last updated
                    photos,
                    notesView.getText().toString());
        }
        return newMeterReading;
    }

    @Override public void onPause() {
        super.onPause();
        // Existing readings are written on every pause through branch 0. New readings are written
        // only from the save menu.
        if (!newReading) {

            // Construct a new meter reading with the values from the UI
            MeterReading meterReading = buildMeterReading();
            // Element 0 set to 0 selects the update branch. That branch takes kco from the field
            // rather than from params.
            Object[] params = {0, meterReading, parentInfo, visitId};
            if (activity != null) {
                activity.executeTask(this, params);
            } else {
                logNotAttached("saveData");
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isNotesTextFocused", notesView.isFocused());
        outState.putBoolean("IS_PHOTO_PROCESSING_ARG", photoProcessing);

        MeterReading currentMeterReading = application.getCurrentMeterReading();
        String selectedItem = (String) typeSpinner.getSelectedItem();
        String serialNumberString = serialNumberView.getText().toString();
        String readingString = readingView.getText().toString();
        String reading2String = reading2View.getText().toString();
        String mprnString = mprnView.getText().toString();
        String mpanString = mpanView.getText().toString();
        String notesString = notesView.getText().toString();

        // A null field in the stored reading fails equals, so it counts as changed.
        boolean unchanged = currentMeterReading != null &&
                selectedItem.equals(currentMeterReading.mMeterCode) &&
                serialNumberString.equals(currentMeterReading.mSerialNumber) &&
                readingString.equals(currentMeterReading.mReading) &&
                reading2String.equals(currentMeterReading.mReading2) &&
                mprnString.equals(currentMeterReading.mMprn) &&
                mpanString.equals(currentMeterReading.mMpan) &&
                notesString.equals(currentMeterReading.mNotes);

        // Keep unsaved edits in the app storage
        if (!unchanged) {
            // buildMeterReading reuses the stored reading's id, UUID and photos when one exists.
            application.setCurrentMeterReading(buildMeterReading());
        }
    }

    /** Handles device back for the current fragment */
    @Override public void onBackRequested() {
        if(newReading) {
            int meterReadingSelectedItemPosition = typeSpinner.getSelectedItemPosition();
            String serialNumberString = serialNumberView.getText().toString();
            String readingString = readingView.getText().toString();
            String reading2String = reading2View.getText().toString();
            String mprnString = mprnView.getText().toString();
            String mpanString = mpanView.getText().toString();
            String notesString = notesView.getText().toString();

            // Picking any type, taking any photo or typing any text, whitespace included, asks
            // before discarding.
            boolean needConfirmation = meterReadingSelectedItemPosition > 0 ||
                    getPhotoCount() > 0 ||
                    !serialNumberString.isEmpty() ||
                    !readingString.isEmpty() ||
                    !reading2String.isEmpty() ||
                    !mprnString.isEmpty() ||
                    !mpanString.isEmpty() ||
                    !notesString.isEmpty();

            if(needConfirmation) {
                // Prompt user
                showDialog(-7, 3,
                        getString(R.string.discard_add_issue_confirm_message), false);
                // Navigation then depends on the dialog result.
                return;
            }
        }
        // Wait until photo is processed before allowing to navigate from the form
        if (!photoProcessing) {
            getMeterReadingsActivity().showFragment("MeterReadingListFragment");
        }
    }

    @Override
    public boolean handleAction(int dialogTag, final int action, Object payload) {
        // Tag -2 leaves the form for actions 1 and 4 and stays for 2. Tag -7 with action 3 is the
        // discard prompt. Every other combination goes to super.
        if (dialogTag != -7) {
            if (dialogTag == -2) {
                if (action == 1) {
                    getMeterReadingsActivity().showFragment("MeterReadingListFragment");
                    return true;
                }
                if (action == 2) {
                    return true;
                }
                if (action == 4) {
                    getMeterReadingsActivity().showFragment("MeterReadingListFragment");
                    return true;
                }
            }
        } else if (action == 3) {
            // Discarding a new reading removes its photos
            if (payload.equals("OK")) {
                Object[] params = {4, kco, parentInfo.id};
                if (activity != null) {
                    activity.executeTask(this, params);
                } else {
                    logNotAttached("saveData");
                }
            }
            return true;
        }
        return super.handleAction(dialogTag, action, payload);
    }

    @Override
    public Response saveToComm(Object... params) {
        VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());

        try {
            // params[0] selects the operation: 0 updates, 1 inserts, 4 removes photos. A
            // ClassCastException from a mismatched layout is printed and falls through to
            // super.saveToComm.
            int formDefId = (int) params [0];
            switch (formDefId) {
                case 0: {
                    MeterReading meterReading = (MeterReading) params[1];
                    PhotoParentInfo parentInfo = (PhotoParentInfo) params[2];
                    long visitId = ((Long) params[3]).longValue();

                    // Proceed with saving the meter reading item to the local DB
                    boolean added = (db.saveMeterReading(meterReading) > 0);

                    // Counts are keyed by the kco field and the reading id as a string.
                    db.updateMeterReadingPhotoCount(kco,
                            String.valueOf(meterReading.mId),
                            parentInfo.id);

                    // Notify the list view that data in the DB have changed.
                    MobileFormsUtils.notifyContentChanged(getContext(),
                            MeterReading.meterReadingUri(visitId));
                    return new Response(Boolean.valueOf(added));
                }

                case 1: {
                    int kco = (int) params [1];
                    MeterReading meterReading = (MeterReading) params [2];
                    PhotoParentInfo parentInfo = (PhotoParentInfo) params [3];
                    long visitId = ((Long) params[4]).longValue();

                    // Proceed with adding the meter reading item to the local DB
                    ContentValues values = meterReading.toContentValues();
                    // insert returns the new row id, or -1 on failure. Reading the row back gives
                    // the stored id in place of the -1 placeholder.
                    McareContent meterReading1 = db.getMeterReadingById(
                            db.getDatabase().insert("MeterReadingItems", null, values));
                    // Update meter reading photo counts
                    db.updateMeterReadingPhotoCount(kco, String.valueOf(meterReading1.mId),
                            parentInfo.id);
                    // Notify the list view that data in the DB have changed.
                    MobileFormsUtils.notifyContentChanged(getContext(),
                            MeterReading.meterReadingUri(visitId));
                    return new Response(meterReading1);
                }

                case 4:
                    // The int kco was boxed into Object[], so it is read back as Integer.
                    db.removePhotos((Integer) params [1], (String) params [2], 4);
                    return new Response(Boolean.TRUE);
            }
        } catch (ClassCastException cce){
            cce.printStackTrace();
        }

        return super.saveToComm(params);
    }

    @Override public boolean isFabEnabled() {
        return false;
    }

    public static class MeterReadingLoader extends CachedResultLoader {
        public MeterReadingLoader(Context context) {
            super(context);
        }

        @Override public Object loadInBackground() {
            // Runs against the visit that is current at load time, not when the loader was
            // created.
            List<MeterReading> meterReadingsForInspection;
            final Context context = getContext();

            // Get the instance of application and retrieve current visit ID
            final McareApplication app = (McareApplication)context.getApplicationContext();
            final long visitId = app.getCurrentVisitId();
            // Query the local DB for all meter readings for the current inspection and return
            // the reference
            meterReadingsForInspection =
                    VisitDatabase.getOrCreateInstance(context).getMeterReadings(visitId);
            return meterReadingsForInspection;
        }
    }
}
