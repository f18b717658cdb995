/*
 * Runs a form for raising a new issue. The user picks a development and a plot through
 * cursor-backed selection dialogs, fills in text and spinner fields, and may attach photos. Option
 * lists come from IssueOptionsLoader through FormLoaderCallbacks and fill the spinners in
 * setOptions, and each location pick rebuilds the sub-location list. Submitting runs validateForm,
 * builds an Issue in getIssue, then passes the activity a task array in the layout saveToComm
 * expects, which writes to the local VisitDatabase. The application session holds the current
 * visit, plot, development and issue, shared with other screens; navigateBack clears them and
 * returns to the screen chosen by callSource.
 */
package app.issue.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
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
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.ui.BaseActivity;
import app.comm.session.ContentLoader;
import app.comm.session.QueryCursorLoader;
import app.comm.session.Response;
import app.comm.session.CommunicationHelper;
import app.forms.util.MobileFormsUtils;
import app.inspection.util.ArrayUtils;
import app.photo.FormArgsBuilder;

import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Development;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.Plot;
import com.belroren.mcare.model.SubLocation;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the selection-dialog listener for development and plot picks (onConfirm, onClear) and as
 * the back-request listener, so back presses go through onBackRequested.
 */
public class AddIssueFragment extends CreateIssueFragment implements CursorSelectionListDialogFragment.OnSelectionDialogListener,
        BackRequestListener {

    /**
     * User id from the arguments; DevelopmentCursorLoader uses it with kco to limit which
     * developments can be picked.
     */
    public String userId;
    /**
     * Null until a development is picked or prefilled from the session or visit; onClear with
     * dialog 2 resets it to null.
     */
    public Development selectedDevelopment;
    public TextView developmentNameView;

    /**
     * Null until a plot is picked or prefilled; PlotCursorLoader needs selectedDevelopment, not
     * this, to list plots.
     */
    public Plot selectedPlot;
    public TextView plotNameView;

    /**
     * Read from CALL_SOURCE_ARG; 0, 1 and 2 pick the return screen in navigateBack and the
     * unsaved-change rules in hasUnsavedChanges.
     */
    public int callSource;
    /**
     * When true, validateForm blocks submission until at least photoMinNumber photos are attached.
     */
    public boolean photoMandatory;
    public View locationLabelView;
    public Spinner locationSpinner;
    public int photoMinNumber;

    /**
     * Hands the base class the same callbacks instance that onCreateContentView passes to
     * initLoader.
     */
    @Override
    public IssueLoaderCallbacks createLoaderCallbacks() {
        return formLoaderCallbacks;
    }

    /**
     * Created with the fragment instance, so its loader context comes from this fragment.
     */
    public IssueLoaderCallbacks formLoaderCallbacks = new FormLoaderCallbacks(this);

    /**
     * Checks in order: any photo, then development and plot by call source, then text fields, then
     * priority against the configured default, then spinner positions; the first change found
     * returns true. Example: with callSource 1, visit development "D1" and a pick of "d1",
     * equalsIgnoreCase matches, so that alone is not a change.
     */
    @Override public boolean hasUnsavedChanges() {

        if (getPhotoCount() > 0) return true;
        int currentCallSource = callSource;

        switch (currentCallSource) {
            case 0:
                // With source 0 nothing is prefilled from a visit, so any text in either name view
                // counts as user input.
                if (!TextUtils.isEmpty(developmentNameView.getText()) ||
                        !TextUtils.isEmpty(plotNameView.getText())) {

                    return true;

                }
                break;
            case 1:
            case 2:
                // For sources 1 and 2 the picks are compared with the current visit, so the values
                // prefilled from that visit in onCreateContentView count as unchanged.
                Visit selectedVisit = app.getCurrentVisit();
                if (selectedDevelopment != null &&
                        !selectedVisit.mDevelopmentNumber.equalsIgnoreCase(selectedDevelopment.developmentNumber)) {
                    return true;
                }
                if (selectedPlot != null &&
                        !selectedVisit.mPlotCode.equalsIgnoreCase(selectedPlot.plotCode)) {
                    return true;
                }
                break;
        }

        // AdapterView returns -1 when nothing is selected; the priority check below maps that to
        // an empty code.
        int priorityPos = prioritySpinner.getSelectedItemPosition();

        int locationPos = locationSpinner.getSelectedItemPosition();
        int categoryPos = categorySpinner.getSelectedItemPosition();
        int subCategoryPos = subCategorySpinner.getSelectedItemPosition();
        int subLocationPos = subLocationSpinner.getSelectedItemPosition();

        if (!TextUtils.isEmpty(descriptionEdit.getText())) return true;
        if (!TextUtils.isEmpty(notesEdit.getText())) return true;

        // An empty code never matches a non-empty default, so an unselected priority spinner
        // counts as a change while a default is configured.
        String priority = priorityPos >= 0 ? priorities.get(priorityPos).mCode : "";
        String defaultPriority = app.getConfigString("HS/DEFISSP", null);
        // With one priority or none the user cannot change it, so the default comparison is
        // skipped.
        if (priorities.size() > 1 && !(priority.equalsIgnoreCase(defaultPriority))) {
            return true;
        }
        // Location and sub-location lists begin with a placeholder at index 0, so only a position
        // above 0 is a real pick.
        if (locationPos > 0 ||
                categoryPos > 0 ||
                subCategoryPos > 0 ||
                subLocationPos > 0) {

            return true;
        }

        return false;
    }

    @Override
    public boolean allowsEmptySubmit() {
        return false;
    }

    @Override
    public boolean validateForm() {
        String description = descriptionEdit.getText().toString();
        String raisedBy = descriptionEdit.getText().toString();

        if (selectedDevelopment == null) {
            showDialog(-7, -1, getString(R.string.please_select_development), true);
            return false;
        }
        if (selectedPlot == null) {
            showDialog(-7, -1, getString(R.string.please_select_plot), true);
            return false;
        }
        // A blank or whitespace-only description opens the description picker instead of showing
        // an error dialog.
        if (description.length() == 0 || description.trim().isEmpty()) {
            if(raisedBy.trim().isEmpty()){
                descriptionSpinner.performClick();
                return false;
            }
        }

        // Position 0 is the "select location" placeholder and -1 means no selection, so both open
        // the location picker.
        if (locationSpinner.getSelectedItemPosition() < 1) {
            locationSpinner.requestFocus();
            locationSpinner.performClick();
            return false;
        }

        // Example: photoMinNumber 2 with one photo attached shows the dialog with 2 put into the
        // message.
        if (photoMandatory && (getPhotoCount() < photoMinNumber)) {
            showDialog(-7, -1, getString(R.string.photos_should_be_added_to_call, photoMinNumber), true);
            return false;
        }

        return super.validateForm();
    }

    /**
     * Static accessor for the fragment's comm helper; developmentLoaderCallbacks casts its result
     * to the sync helper type.
     */
    public static CommunicationHelper getServiceHost(AddIssueFragment frag) {
        return frag.getCommHelper();
    }

    @Override
    public void setOptions(IssueOptions rawData) {
        if (!(rawData instanceof IssueFormData)) {
            return;
        }

        // Stored before anything else so a later updateSubLocations call reads these options when
        // mapping spinner positions to data.locations.
        options = rawData;

        IssueFormData data = (IssueFormData) rawData;

        locations.clear();

        // Placeholder with id -1 at index 0 shifts every real location by one, so spinner position
        // i matches data.locations index i - 1.
        locations.add(new Location(-1, kco, "", getString(R.string.select_location_label), false));
        for (Location l : data.locations) {
            locations.add(l);
        }

        ArrayAdapter<Location> loAdapter = new ArrayAdapter<>(getContext(), R.layout.mcm_simple_spinner_item, locations);
        loAdapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        locationSpinner.setAdapter(loAdapter);
        Issue savedIssue = app.getCurrentIssue();

        // Restores the location of an issue kept in the session so a reopened form shows its
        // earlier pick.
        if (savedIssue != null) {
            int loPos = CreateIssueFragment.indexOfLocation(savedIssue.mLocation, locations);
            locationSpinner.setSelection(loPos, true);
        }

        // Runs after the location spinner is set up, so the base class handles the remaining
        // option lists last.
        super.setOptions(rawData);
    }

    @Override
    public void updateSubLocations() {
        IssueFormData data = (IssueFormData) options;

        subLocations.clear();
        subLocations.add(new SubLocation(-1, kco, null, "", getString(R.string.select_sublocation_label), false));

        if (options != null && locationSpinner.getSelectedItemPosition() > 0) {
            // Example: spinner position 3 maps to data.locations.get(2), because of the
            // placeholder at index 0.
            Location selectedLocation = data.locations.get(locationSpinner.getSelectedItemPosition() - 1);
            subLocationSpinner.setEnabled(true);

            for (SubLocation sl : data.subLocations) {
                if (sl.mLocationCode.equalsIgnoreCase(selectedLocation.code)) {
                    subLocations.add(sl);
                }
            }
        } else {
            subLocationSpinner.setEnabled(false);
        }

        ArrayAdapter<SubLocation> adapter = new ArrayAdapter<>(getContext(), R.layout.mcm_simple_spinner_item, subLocations);
        adapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        subLocationSpinner.setAdapter(adapter);

        Issue savedIssue = app.getCurrentIssue();
        // Reselects the saved issue's sub-location in the rebuilt list, if the session holds a
        // saved issue.
        if (savedIssue != null) {
            int idx = indexOfCode(savedIssue.mSubLocation, subLocations);
            subLocationSpinner.setSelection(idx);
        }

        // Only the placeholder in the list (size 1) hides both the label and the spinner.
        int visibility = subLocations.size() > 1 ? View.VISIBLE : View.GONE;
        subLocationLabel.setVisibility(visibility);
        subLocationSpinner.setVisibility(visibility);
    }

    /**
     * Opens the screen for callSource with the flag set to true; any other source value navigates
     * nowhere but still clears the session.
     */
    public final void navigateBack() {
        switch (callSource) {
            case 0:
                ((BaseActivity) getContext()).navigateTo(MainActivity.class, true);
                break;
            case 1:
                ((BaseActivity) getContext()).navigateTo(TaskActionsActivity.class, true);
                break;
            case 2:
                ((BaseActivity) getContext()).navigateTo(InspectionActionsActivity.class, true);
                break;
        }

        //Clear current plot, development and issue
        app.setCurrentPlot(null);
        app.setCurrentDevelopment(null);
        app.setCurrentIssue(null);
    }

    @Override
    public void onBackRequested() {
        if (hasUnsavedChanges()) {
            showDialog(-7, 1, getString(R.string.discard_add_issue_confirm_message), false);
        } else if (pendingSave) {
            showDialog(-7, -1, getString(R.string.please_wait_while_processing), true);
        } else {
            navigateBack();
        }
    }

    @Override
    public boolean handleAction(int requestCode, int result, Object data) {
        switch (requestCode) {
            case -7: //Discard confirmation
                if (result == 1) {
                    // A result of 1 returns true whether or not the data is "OK", so any other
                    // answer only closes the dialog.
                    if (data.equals("OK")) {
                        // Task type 3 carries kco and the photo parent id as a String, matching the casts
                        // in saveToComm.
                        Object[] taskArg = new Object[]{3, kco, parentInfo.id};
                        if (activity != null) {
                            activity.executeTask(AddIssueFragment.this, taskArg);
                        } else {
                            logNotAttached("saveData");
                        }
                    }
                    return true;
                }
                break;
            case -2: //Photo saver dialog result
                // Result 1 notifies observers of the saved visit URI, submits the data, shows a
                // toast and leaves; result 3 leaves without submitting.
                if (result == 1) {
                    // notifyChange on this URI lets content observers registered on it reload the
                    // saved record.
                    getContext().getContentResolver().notifyChange(CustomerCareTask.buildUri(savedId), null);
                    submitData(1, data, selectedDevelopment, selectedPlot);
                    Toast.makeText(activity, getString(R.string.the_call_submitted), Toast.LENGTH_SHORT).show();
                    navigateBack();
                    return true;

                } else if (result == 3) {
                    navigateBack();
                    return true;
                }
                break;
        }

        return super.handleAction(requestCode, result, data);
    }

    @Override
    public void onClear(int dialog) {
        switch (dialog) {
            case 2:
                selectedDevelopment = null;
                developmentNameView.setText("");
                break;
            case 3:
                selectedPlot = null;
                plotNameView.setText("");
                break;
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.add_call_fragment, null, false);
        bindViews(rootView);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Loader id 1 gets the same arguments bundle, so FormLoaderCallbacks can read KCO_ARG from
        // it.
        getLoaderManager().initLoader(1, args, formLoaderCallbacks);

        kco = args.getInt("KCO_ARG");
        userId = args.getString("USER_ID_ARG");
        // The visit id is kept as savedId, the id handleAction later uses to build the content URI
        // it notifies.
        savedId = args.getLong("VISIT_ID_ARG");
        callSource = args.getInt("CALL_SOURCE_ARG");

        // Source 0 starts without a visit, so the prefill below relies only on the session plot
        // and development.
        if (callSource == 0) {
            app.setCurrentVisit(null);
        }
        photoMinNumber = args.getInt("PHOTO_MIN_NUMBER_ARG");
        photoMandatory = args.getBoolean("IS_PHOTO_MANDATORY_ARG");
        app = (McareApplication) activity.getApplication();
        MobileFormsUtils.requireView(rootView, R.id.location_row).setVisibility(View.VISIBLE);
        locationLabelView = MobileFormsUtils.requireView(rootView, R.id.location_label);
        locationSpinner = (Spinner) MobileFormsUtils.requireView(rootView, R.id.location);
        locationLabelView.setVisibility(View.VISIBLE);
        locationSpinner.setVisibility(View.VISIBLE);
        // Routes location picks to onItemSelected, which rebuilds the sub-locations.
        locationSpinner.setOnItemSelectedListener(this);

        Issue currentIssue = app.getCurrentIssue();
        if (currentIssue != null) {
            descriptionEdit.setText(currentIssue.getDescription());
            notesEdit.setText(currentIssue.mNotes);
            // For issue type 2 the description from the saved issue is locked.
            if(currentIssue.mIssueType == 2) descriptionEdit.setEnabled(false);
        }

        developmentNameView = (TextView) MobileFormsUtils.requireView(rootView, R.id.development_name);
        developmentNameView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dialog id 2 lists developments by "vsi_name"; createLoader builds the matching
                // DevelopmentCursorLoader for id 2.
                CursorSelectionListDialogFragment.show(getChildFragmentManager(),
                        2, "vsi_name", new Development.Factory(), getString(R.string.select_development), 2
                );
            }
        });

        plotNameView = (TextView) MobileFormsUtils.requireView(rootView, R.id.plot_name);
        plotNameView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A plot cannot be picked before a development, because the plot list is filtered
                // by selectedDevelopment.
                if (developmentNameView.getText().length() == 0) {
                    showDialog(-7, -1, getString(R.string.please_enter_development), true);
                } else {
                    CursorSelectionListDialogFragment.show(getChildFragmentManager(),
                            3, "vwb_code", new Plot.Factory(), getString(R.string.select_plot), 3
                    );
                }
            }
        });

        //Populate plot and development details
        McareSession session = app.session;
        // Precedence: session plot first, then a plot built from the visit's plot code, otherwise
        // none.
        Plot currentPlot = session.currentPlot;
        if (currentPlot != null) {
            selectedPlot = currentPlot;
        } else if (session.currentVisit != null) {
            selectedPlot = new Plot(session.currentVisit.mPlotCode);
        } else {
            selectedPlot = null;
        }
        if (selectedPlot != null) {
            plotNameView.setText(selectedPlot.plotCode);
        }

        // Same precedence as the plot; a development built from the visit takes its fields from
        // the visit and -1 as the last argument.
        Development currentDevelopment = session.currentDevelopment;
        if (currentDevelopment != null) {
            selectedDevelopment = currentDevelopment;
        } else if (session.currentVisit != null) {
            selectedDevelopment = new Development(
                    session.currentVisit.mDevelopmentId,
                    session.currentVisit.mKco,
                    session.currentVisit.mUserId,
                    session.currentVisit.mDevelopmentNumber,
                    session.currentVisit.mDevelopmentPhase,
                    session.currentVisit.mDevelopmentName,
                    -1);
        } else {
            selectedDevelopment = null;
        }
        if (selectedDevelopment != null) {
            developmentNameView.setText(selectedDevelopment.developmentName);
        }
        return rootView;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the submit item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.submit, menu);
    }

    /**
     * Returns true for the submit item even when validation fails, so the click is always
     * consumed; other items return false.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_submit:
                if (validateForm()) {
                    // getIssue reads the session's current issue, so it must run before the
                    // session is cleared below.
                    Issue issue = getIssue();
                    //Clear session
                    app.setCurrentIssue(null);
                    app.setCurrentPlot(null);
                    app.setCurrentDevelopment(null);

                    // saveToComm reads task[3] as a PhotoParentInfo, so parentInfo must be
                    // one.
                    Object[] args = new Object[]{1, kco, issue, parentInfo};
                    if (activity != null) {
                        activity.executeTask(AddIssueFragment.this, args);
                    } else {
                        logNotAttached("saveData");
                    }
                }
                return true;
        }

        return false;
    }

    /**
     * super runs first so the base class still handles its own spinners; only the location spinner
     * rebuilds sub-locations here.
     */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        super.onItemSelected(parent, view, position, id);
        if (parent.getId() == locationSpinner.getId()) {
            updateSubLocations();
        }
    }

    @Override
    public Issue getIssue() {
        String categoryCode;
        String priorityCode;
        String subCategory = null;
        String subLocationCode;
        String currentLocationCode;
        String issueText;

        int priorityPos = prioritySpinner.getSelectedItemPosition();
        int locationPos = locationSpinner.getSelectedItemPosition();
        int categoryPos = categorySpinner.getSelectedItemPosition();

        // Position 0 is the placeholder, so it and -1 both give a null sub-category or
        // sub-location.
        subCategory = subCategorySpinner.getSelectedItemPosition() > 0 ?
                subCategories.get(subCategorySpinner.getSelectedItemPosition()).mCode : null;

        subLocationCode = subLocationSpinner.getSelectedItemPosition() > 0 ?
                subLocations.get(subLocationSpinner.getSelectedItemPosition()).mCode : null;

        Issue savedIssue = app.getCurrentIssue();
        Issue issue;

        if (savedIssue == null) {
            // -1 (nothing selected) falls back to index 0, which for locations is the placeholder
            // with an empty code.
            priorityCode = priorities.get(priorityPos == -1 ? 0 : priorityPos).mCode;
            currentLocationCode = locations.get(locationPos == -1 ? 0 : locationPos).code;
            categoryCode = categories.get(categoryPos == -1 ? 0 : categoryPos).mCode;

            issue = new Issue(
                    -1,
                    0,
                    parentInfo.id,
                    -1,
                    -1,
                    1,
                    null,
                    null,
                    System.currentTimeMillis(),
                    null,
                    app.getCurrentUser().id,
                    descriptionEdit.getText().toString(),
                    null,
                    -1,
                    notesEdit.getText().toString(),
                    null,
                    null,
                    priorityCode,
                    currentLocationCode,
                    categoryCode,
                    subCategory,
                    subLocationCode,
                    "");

        } else {

            issueText = savedIssue.getDescription();
            String currentSelection = descriptionEdit.getText().toString();
            // A non-empty description in the edit box replaces the saved one; an empty box keeps
            // the saved text.
            if (!currentSelection.isEmpty()) {
                issueText = currentSelection;
            }

            priorityCode = savedIssue.mPriority;
            if (priorityPos > 0) {
                priorityCode = priorities.get(priorityPos).mCode;
            }
            currentLocationCode = savedIssue.mLocation;
            if (locationPos > 0) {
                currentLocationCode = locations.get(locationPos).code;
            }
            categoryCode = savedIssue.mCategory;
            if (categoryPos > 0) {
                categoryCode = categories.get(categoryPos).mCode;
            }

            // A sub-category list with more than the placeholder keeps the saved sub-category
            // unless one is picked; otherwise the value is dropped.
            if (subCategories.size() > 1) {
                subCategory = subCategory == null ? savedIssue.mSubcategory : subCategory;
            } else {
                subCategory = null;
            }

            List<Photo> currentPhotos = savedIssue.getPhotos();
            issue = new Issue(
                    savedIssue.mId,
                    0,
                    savedIssue.mUuid,
                    -1,
                    -1,
                    1,
                    savedIssue.mReference,
                    null,
                    savedIssue.mRaisedDate,
                    savedIssue.mStatus,
                    savedIssue.mEmployee,
                    issueText,
                    savedIssue.mAbstractString,
                    savedIssue.mClosedDateMilliseconds,
                    notesEdit.getText().toString(),
                    null,
                    null,
                    priorityCode,
                    currentLocationCode,
                    categoryCode,
                    subCategory,
                    subLocationCode,
                    savedIssue.mM1xRef);

            // Photos already attached to the saved issue are added to the new object's photo list.
            issue.mPhotos.addAll(currentPhotos);
        }
        String id = app.getCurrentUser().id;
        issueText = issue.getDescription();

        return issue;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Restores the photo-processing flag so onBackRequested keeps showing the wait message
        // after the fragment is recreated.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            pendingSave = savedInstanceState.getBoolean("IS_PHOTO_PROCESSING_ARG");
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_PHOTO_PROCESSING_ARG", pendingSave);
        // Keeping the picks in the session lets onCreateContentView restore them, since the session plot
        // and development take precedence there.
        app.setCurrentPlot(selectedPlot);
        app.setCurrentDevelopment(selectedDevelopment);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK marks a photo as processing and opens dialog -2; onProcessingDone clears
        // the flag and closes that dialog.
        if (resultCode == Activity.RESULT_OK) {
            pendingSave = true;
            showDialog(-2, -1, getString(R.string.processing_photo_message));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onProcessingDone(long photoId) {
        // Closing dialog -2 matches the id shown in onActivityResult.
        pendingSave = false;
        dismissMCommonsDialog(-2);
    }

    @Override public void onConfirm(int dialog, Parcelable choice) {
        // Dialog 2 sets the development and starts the plot sync for it; dialog 3 sets the plot
        // and its visible code.
        switch (dialog) {
            case 2:
                selectedDevelopment = (Development) choice;
                String currentDevelopmentName = selectedDevelopment.developmentName;
                String visibleDevelopmentName = developmentNameView.getText().toString();
                // The old visible name is compared before it is overwritten; a different
                // development clears the plot, since that plot belongs to the old one.
                if (!visibleDevelopmentName.equals(currentDevelopmentName)) {
                    selectedPlot = null;
                    plotNameView.setText("");
                }
                developmentNameView.setText(currentDevelopmentName);

                Bundle args = new Bundle();
                args.putParcelable("DEVELOPMENT_ARG", selectedDevelopment);
                // restartLoader, unlike initLoader, runs again with the new arguments on every
                // development pick.
                getLoaderManager().restartLoader(4, args, developmentLoaderCallbacks);
                break;
            case 3:
                selectedPlot = (Plot) choice;
                plotNameView.setText(selectedPlot.plotCode);
                break;
        }
    }

    public LoaderManager.LoaderCallbacks
            developmentLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public void onLoadFinished(Loader loader, Object data) {

        }

        @Override public Loader<Void> onCreateLoader(int id, Bundle args) {
            Development development = (Development) args.getParcelable("DEVELOPMENT_ARG");
            // Throws ClassCastException if the comm helper is not the sync variant.
            app.sync.CommunicationHelper syncHelper = (app.sync.CommunicationHelper) getServiceHost(AddIssueFragment.this);
            return new DevelopmentSaveLoader(getContext(), syncHelper, development);
        }

        @Override public void onLoaderReset(Loader loader) {

        }
    };

    /**
     * Id 2 lists developments and id 3 lists plots, each narrowed by the "search_text" constraint;
     * any other id returns null.
     */
    @Override public Loader<Cursor> createLoader(int id, Bundle args) {
        String constraint = args.getString("search_text");
        switch (id) {
            case 2:
                return new DevelopmentCursorLoader(getContext(), kco, userId, constraint);
            case 3:
                // Without a development there is nothing to filter plots by, so no loader is
                // returned.
                return (selectedDevelopment != null) ?
                        new PlotCursorLoader(getContext(), selectedDevelopment.mId, constraint) : null;
        }
        return null;
    }

    @Override
    public Response saveToComm(Object... task) {
        int type = (Integer) task[0];
        VisitDatabase visitDatabase = VisitDatabase.getOrCreateInstance(getContext());

        switch (type) {
            case 1:
                int currentKco = (Integer) task[1];
                Issue issue = (Issue) task[2];
                PhotoParentInfo currentParent = (PhotoParentInfo) task[3];
                Issue savedIssue = visitDatabase.insertIssue(issue.mParentId, issue);
                visitDatabase.updateIssuePhotoCount(
                        currentKco,
                        currentParent.id,
                        currentParent.type
                );
                return new Response(savedIssue);

            case 3:
                visitDatabase.updateVisitStatus(
                        (Integer) task[1],
                        (String) task[2],
                        5
                );
                return new Response(true);
        }

        return super.saveToComm(task);
    }

    /**
     * Lists developments for one kco and user, optionally filtered by name.
     */
    public static class DevelopmentCursorLoader extends QueryCursorLoader {
        public final int kco;
        public String userId;
        public final String searchText;

        public DevelopmentCursorLoader(Context context, int kco, String userId, String searchText) {
            super(context);
            this.kco = kco;
            this.userId = userId;
            this.searchText = searchText;
        }

        @Override
        public Cursor queryCursor() {
            VisitDatabase database = VisitDatabase.getOrCreateInstance(getContext());
            Cursor cursor;
            // An empty or null search returns every development for the kco and user, ungrouped.
            if (TextUtils.isEmpty(searchText)) {
                cursor = database.getDatabase()
                        .query("Developments", Development.COLUMNS, "Developments.kco = ? AND Developments.user_id = ?",
                                new String[]{String.valueOf(kco), userId}, null, null, null);
            } else {
                // Name search with LIKE wildcards escaped by backslash
                String pattern = ArrayUtils.toLikePattern(searchText);
                // The name filter groups rows by _id so each development appears once.
                cursor = database.getDatabase()
                        .query("Developments", Development.COLUMNS,
                                "Developments.kco = ? AND Developments.user_id = ? AND Developments.vsi_name LIKE ? ESCAPE ?",
                                new String[]{String.valueOf(kco), userId, pattern, "\\"}, "Developments._id", null, null);
            }
            return cursor;
        }
    }

    /**
     * Lists the plots of one development, optionally filtered by plot code.
     */
    public static class PlotCursorLoader extends QueryCursorLoader {
        public final long developmentId;
        public final String searchText;

        public PlotCursorLoader(Context context, long developmentId, String searchText) {
            super(context);
            this.developmentId = developmentId;
            this.searchText = searchText;
        }

        @Override public Cursor queryCursor() {
            VisitDatabase localDb = VisitDatabase.getOrCreateInstance(getContext());
            Cursor cursor;
            if (TextUtils.isEmpty(searchText)) {
                cursor = localDb.getDatabase()
                        .query("Plots", Plot.plotColumns, "Plots.development_id = ?",
                                new String[]{String.valueOf(developmentId)}, null, null, null);
            } else {
                // Plot code search with LIKE wildcards escaped by backslash
                String pattern = ArrayUtils.toLikePattern(searchText);
                // The code filter groups rows by _id so each plot appears once.
                cursor = localDb.getDatabase()
                        .query("Plots", Plot.plotColumns, "Plots.development_id = ? AND Plots.vwb_code LIKE ? ESCAPE ?",
                                new String[]{String.valueOf(developmentId), pattern, "\\"}, "Plots._id", null, null);
            }
            return cursor;
        }
    }

    /**
     * Reads photo limits and rules from the application config, each number parsed with
     * parseIntOrZero. It creates a new photo parent for this form and puts everything into the
     * arguments onCreateContentView reads back.
     */
    public static AddIssueFragment newInstance(McareApplication app,
                                               int callSource) {
        int maxImageWidth = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxWidth());
        int maxImageHeight = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxHeight());
        int maxPhotoNumber = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxNumber());
        int photoMinNumber = MobileFormsUtils.parseIntOrZero(app.getConfigString("CCPHOTOMINNUMBER", null));
        boolean photoMandatory = app.getConfigBoolean("CCPHOTOMANDATORY", null);
        boolean shouldGeotag = app.isStampPhotoGps();
        boolean shouldStampInfo = app.isStampPhoto();

        // A freshly generated id with parent type 5 groups this form's photos; the id is later
        // sent as the parent in tasks 1 and 3.
        String inspectionNumber = ArrayUtils.generateId();
        PhotoParentInfo info = new PhotoParentInfo(inspectionNumber, 5);

        Bundle args = FormArgsBuilder.buildArguments(
                info,
                1,
                2,
                maxImageWidth,
                maxImageHeight,
                maxPhotoNumber,
                shouldStampInfo, shouldGeotag);

        // Keys here must match the getInt, getString, getLong and getBoolean calls in
        // onCreateContentView.
        args.putInt("KCO_ARG", app.getKco());
        args.putString("USER_ID_ARG", app.getCurrentUser().id);
        args.putLong("VISIT_ID_ARG", app.getCurrentVisitId());
        args.putInt("CALL_SOURCE_ARG", callSource);
        args.putInt("PHOTO_MIN_NUMBER_ARG", photoMinNumber);
        args.putBoolean("IS_PHOTO_MANDATORY_ARG", photoMandatory);

        AddIssueFragment fragment = new AddIssueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the location list that setOptions and updateSubLocations read on top of the shared
     * option lists.
     */
    public static class IssueFormData extends IssueOptions {
        public List<Location> locations;
    }

    /**
     * Loads every option list in one background pass for the given kco.
     */
    public static class IssueOptionsLoader extends CreateIssueFragment.IssueOptionsLoader {

        public IssueOptionsLoader(Context context, int kco) {
            super(context, kco, null);
        }

        @Override
        public IssueFormData loadInBackground() {
            IssueFormData data = new IssueFormData();
            data.locations = VisitDatabase.getOrCreateInstance(getContext())
                    .getLocations(kco, null);
            data.descriptions = loadDescriptions();
            // All sub-locations are loaded at once; updateSubLocations filters them by the
            // selected location on the UI thread.
            data.subLocations = loadSubLocations(null);
            data.priorities = loadPriorities(null);
            data.categories = loadCategories(null);
            data.subCategories = loadSubCategories(null);

            return data;
        }

        @Override
        public List<SubLocation> loadSubLocations(String code) {
            return VisitDatabase.getOrCreateInstance(getContext()).getSubLocations(
                    "SubLocation.kco = ? AND SubLocation.dormant=0",
                    new String[]{String.valueOf(kco)}
            );
        }
    }

    /**
     * Builds the options loader from the KCO_ARG in the bundle given to initLoader.
     */
    public class FormLoaderCallbacks extends IssueLoaderCallbacks {
        public final AddIssueFragment fragment;

        public FormLoaderCallbacks(AddIssueFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public Loader<IssueOptions> onCreateLoader(int id, Bundle args) {
            int kco = args.getInt("KCO_ARG");
            return new IssueOptionsLoader(fragment.getContext(), kco);
        }
    }

    /**
     * Syncs the plots of one development in the background and always returns null.
     */
    public static class DevelopmentSaveLoader extends ContentLoader {
        public app.sync.CommunicationHelper store;
        public Development development;

        public DevelopmentSaveLoader(Context context, app.sync.CommunicationHelper store, Development development) {
            super(context);
            this.store = store;
            this.development = development;
        }

        @Override public Object loadInBackground() {
            final List<Development> developments = new ArrayList<>();
            // syncPlotsByDevelopment takes a list, so the single development is wrapped in one.
            developments.add(development);
            try {
                store.syncPlotsByDevelopment(developments);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
