/*
 * Edits an inspection issue in an Android fragment. It reads kco and the saved id from the
 * arguments, fills the location and sub-location spinners from an IssueFormData built in the
 * background by IssueFormLoader, and shows the completion radio buttons when they are allowed. A
 * new issue is saved only from the save menu after validation. An existing issue is saved each
 * time the fragment pauses. Database work is packed into an Object array that activity.executeTask
 * hands back to saveToComm, where the first element picks the task. The pendingSave flag is set on
 * a successful activity result, cleared by onProcessingDone and kept in the saved state; while it
 * is set, back navigation on an existing issue is blocked.
 */
package app.issue.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.loader.content.Loader;

import app.comm.session.Response;
import app.contacts.cards.InspectionWithItemsLoader;
import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.SubLocation;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcommons.model.PhotoParentInfo;

import java.util.List;

public abstract class IssueEditFragment extends CreateIssueFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Task command ids: each is the first element of the array given to executeTask and picks a
     * case in saveToComm, and any other id falls through to the superclass.
     */
    static final int TASK_NEW_ISSUE = 1;
    static final int TASK_SAVE_ISSUE = 2;
    static final int TASK_DELETE_PHOTOS = 3;
    /**
     * Dialog callback ids handled in handleAction; onBackRequested shows DIALOG_OK_CANCEL for a
     * new issue that has changes or photos.
     */
    static final int DIALOG_OK_CANCEL = -7;
    static final int DIALOG_SAVED_DISCARD = -2;    
    public View locationLabel;
    public Spinner locationSpinner;
    /** Read from COMPLETE_NEW_ISSUE_ARG; lets the completion buttons show for any issue. */
    public boolean completeNewIssue;
    /**
     * Tri-state completion choice, where null means nothing is chosen yet. It starts from the
     * stored issue in onCreateContentView and changes in onCheckedChanged; getIssue saves null as
     * incomplete unless completeNewIssue is set.
     */
    public Boolean issueIncomplete;

    @Override
    public boolean handleAction(int callbackParameter, int resultCode, Object dialogParameter) {
        switch (callbackParameter) {
            case DIALOG_OK_CANCEL: {
                switch (resultCode) {
                    // Result 1 with the parameter "OK" queues removal of this form's photos; the
                    // result is consumed even when the parameter differs.
                    case 1:
                        if (dialogParameter.equals("OK")) {
                            // Order must match the TASK_DELETE_PHOTOS case in saveToComm: command,
                            // kco, form id.
                            Object[] tparm = { TASK_DELETE_PHOTOS, kco, parentInfo.id };
                            if (activity != null) {
                                activity.executeTask(this, tparm);
                            } else {
                                logNotAttached("saveData");
                            }
                        }
                        return true;
                }
                break;
            }
            case DIALOG_SAVED_DISCARD: {
                switch (resultCode) {
                    // Result 1 notifies observers of the saved task's URI and the inspection list
                    // URI so they reload, then closes the activity; result 3 drops the working
                    // issue and closes.
                    case 1: {
                        Context context = getContext();
                        context.getContentResolver().notifyChange(CustomerCareTask.buildUri(savedId), null);
                        // also notify InspectionWithItems loader
                        MobileFormsUtils.notifyContentChanged(context, InspectionWithItemsLoader.CONTENT_URI);

                        getActivity().finish();
                        return true;
                    }
                    case 3:
                        discardAndFinish();
                        return true;

                }
                break;
            }
        }

        return super.handleAction(callbackParameter, resultCode, dialogParameter);
    }

    //region Interface
    public abstract boolean isNewIssue();
    
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the container is not handed on
        View view = super.onCreateContentView(inflater, null, savedInstanceState);

        Bundle args = getArguments();
        // Arguments must be present; a missing key reads as 0 here.
        this.kco = args.getInt("KCO_ARG");
        this.savedId = args.getLong("VISIT_ID_ARG");
        
        // app must be set before the current issue is read below; setOptions, hasUnsavedChanges
        // and getIssue use it later.
        app = (McareApplication)activity.getApplication();

        locationLabel = MobileFormsUtils.requireView(view, R.id.location_label);
        locationSpinner = (Spinner) MobileFormsUtils.requireView(view, R.id.location);

        // The location spinner reports to onItemSelected, which rebuilds the sub-location list
        // whenever the location changes.
        MobileFormsUtils.requireView(view, R.id.location_row).setVisibility(View.VISIBLE);
        locationLabel.setVisibility(View.VISIBLE);
        locationSpinner.setVisibility(View.VISIBLE);
        locationSpinner.setOnItemSelectedListener(this);

        // The working issue held by the application prefills description and notes; an issue whose
        // mIssueType is 2 keeps its description read-only.
        TaskInspectionIssue issue = (TaskInspectionIssue)app.getCurrentIssue();
        if(issue != null) {
            descriptionEdit.setText(issue.getDescription());
            notesEdit.setText(issue.mNotes);
            if(issue.mIssueType == 2){
                descriptionEdit.setEnabled(false);
            }
        }
        
        RadioButton isComplete = (RadioButton)MobileFormsUtils.requireView(view, R.id.isComplete);
        RadioButton isIncomplete = (RadioButton)MobileFormsUtils.requireView(view, R.id.isIncomplete);
        RadioGroup completionRadioGroup = (RadioGroup)MobileFormsUtils.requireView(view,
            R.id.completion_radio_group);
        final View completionButtonsLayout = MobileFormsUtils.requireView(view, R.id.completion_buttons);
        
        // The buttons show when the arguments ask for them, or when a stored issue is not a
        // special type; with no current issue, only completeNewIssue can show them.
        boolean emergencyOrLowSeverity =
            issue != null && !issue.isSpecialIssueType();
        boolean enableCompletion = completeNewIssue || emergencyOrLowSeverity;

        this.issueIncomplete = (issue == null ? null : issue.mIssueIncomplete);
        if (enableCompletion) {
            completionButtonsLayout.setVisibility(View.VISIBLE);

            // true checks isIncomplete, false checks isComplete, and null clears the group with
            // -1. The listener is attached after the check, so this initial check does not reach
            // onCheckedChanged.
            if (issueIncomplete != null && issueIncomplete) {
                completionRadioGroup.check(isIncomplete.getId());
            } else if (issueIncomplete != null && !issueIncomplete) {
                completionRadioGroup.check(isComplete.getId());
            } else {
                completionRadioGroup.check(-1);
            }
            completionRadioGroup.setOnCheckedChangeListener(this);
        } else {
            completionButtonsLayout.setVisibility(View.GONE);
        }        
        return view;
    }

    @Override
    public void onProcessingDone(long photoId) {
        // A processed photo ends the wait set in onActivityResult, so back navigation works
        // again.
        pendingSave = false;
    }
    
    @Override
    public void setOptions(IssueOptions options) {
        // Only IssueFormData carries locations; any other options object is ignored completely,
        // including the superclass handling.
        if (!(options instanceof IssueFormData)) {
            return;
        }
        this.options = options;
        IssueFormData fd = (IssueFormData) options;
        locations.clear();
        {
            // Position 0 is a placeholder with id -1 and the prompt text. Spinner position n
            // therefore maps to loaded location n-1, and any position above 0 is a real location.
            locations.add(new Location(-1, kco, "", getString(R.string.select_location_label), false));
            for(Location l : fd.locations){
                locations.add(l);
            }            
            ArrayAdapter<Location> adapter = new ArrayAdapter<>(getContext(), R.layout.mcm_simple_spinner_item, locations);
            adapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
            locationSpinner.setAdapter(adapter);
            // set the current location choice.
            Issue issue = app.getCurrentIssue();
            if (issue != null) {
                // Selecting the stored location fires onItemSelected, which rebuilds the
                // sub-locations for it.
                int spinnerPosition = indexOfLocation(issue.mLocation, locations);
                locationSpinner.setSelection(spinnerPosition, true);
            }            
        }        
        super.setOptions(options);
    }

    @Override
    public void updateSubLocations() {
        // Rebuilds the list as the placeholder followed by every loaded sub-location whose
        // mLocationCode matches the chosen location's code, ignoring case. With no options or no
        // real location, only the placeholder is left and the spinner is disabled.
        IssueFormData fd = (IssueFormData) options;
        subLocations.clear();
        {
            subLocations.add(new SubLocation(-1, kco, null, "", getString(R.string.select_sublocation_label), false));
            if (options != null && locationSpinner.getSelectedItemPosition() > 0){
                // Minus one skips the placeholder, so spinner position 3 reads the third loaded
                // location.
                Location selectedLocation = fd.locations.get(locationSpinner.getSelectedItemPosition()-1);
                subLocationSpinner.setEnabled(true);
                for(SubLocation sl : fd.subLocations){
                    if(sl.mLocationCode.equalsIgnoreCase(selectedLocation.code)){
                        subLocations.add(sl);
                    }
                }
            }else{
                subLocationSpinner.setEnabled(false);
            }
            ArrayAdapter<SubLocation> adapter = new ArrayAdapter<>(getContext(), R.layout.mcm_simple_spinner_item, subLocations);
            adapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
            subLocationSpinner.setAdapter(adapter);
            // set the current sub-location choice.
            Issue issue = app.getCurrentIssue();
            if (issue != null) {
                int spinnerPosition = indexOfCode(issue.mSubLocation, subLocations);
                subLocationSpinner.setSelection(spinnerPosition);
            }            
        }
        // Label and spinner are hidden when only the placeholder is left, for example for a
        // location with no sub-locations.
        int visibility = (subLocations.size() > 1) ? View.VISIBLE : View.GONE;
        subLocationLabel.setVisibility(visibility);
        subLocationSpinner.setVisibility(visibility);
    }

    @Override
    public void onBackRequested() {
        // A new issue with changes or photos asks before it is discarded.
        if(newIssue){
            // Any change or any photo brings up the OK/Cancel dialog, whose answer comes back
            // through handleAction; otherwise the working issue is dropped at once.
            if(hasUnsavedChanges() || getPhotoCount() > 0){
                showDialog(DIALOG_OK_CANCEL, 
                    1, 
                    getString(R.string.discard_add_issue_confirm_message), 
                    false);
            }else{
                discardAndFinish();
            }
            return;
        }  
        
        // if has pending request, return and wait for the task to complete
        // stay if the form didn't pass validation
        if(pendingSave || !validateForm()){
            return;
        }        
        
        // Leaving the activity pauses the fragment, and onPause then saves the existing issue.
        discardAndFinish();
        return;
    }
    
    @Override
    public CreateIssueFragment.IssueLoaderCallbacks createLoaderCallbacks() {
        return loaderCallbacks;
    }
    
    /**
     * Created during field initialization with this fragment as its outer instance;
     * createLoaderCallbacks returns this same object every time.
     */
    public CreateIssueFragment.IssueLoaderCallbacks loaderCallbacks = new EditIssueLoaderCallbacks(this);

    
    /**
     * Loader callbacks that create an IssueFormLoader, so options arrive as IssueFormData, which
     * setOptions accepts.
     */
    public class EditIssueLoaderCallbacks extends CreateIssueFragment.IssueLoaderCallbacks {
        final IssueEditFragment editFragment;

        public EditIssueLoaderCallbacks(IssueEditFragment fragment) {
            // The qualified super call binds the inner superclass to the given fragment as its
            // outer instance.
            fragment.super();
            editFragment = fragment;
        }

        @Override
        public Loader<IssueOptions> onCreateLoader(int i, Bundle bundle) {
            // The bundle must carry KCO_ARG; a missing ISSUE_ARG gives a null issue, and the
            // loader then queries without stored codes.
            int locationKco = bundle.getInt("KCO_ARG");
            Issue issue = (Issue) bundle.getSerializable("ISSUE_ARG");
            return new IssueFormLoader(editFragment.getContext(), locationKco, issue);
        }        
    }

    /** Tells whether the form differs from the stored issue. */
    @Override
    public boolean hasUnsavedChanges() {
        // With no stored issue, the form always counts as changed.
        TaskInspectionIssue records = (TaskInspectionIssue)app.getCurrentIssue();
        if(records == null){
            return true;
        }
        int selectedLocation = locationSpinner.getSelectedItemPosition();
        // newLoc stays null unless a real location above the placeholder is chosen.
        String newLoc = selectedLocation > 0 ? locations.get(selectedLocation).code : null;
        
        // detect if any changes for saved data
        boolean anyChanges = true;
        // A completion choice that differs from the stored flag counts as a change by itself, with
        // a null stored flag treated as false; choosing incomplete when the stored flag is null
        // returns true. Otherwise a different location code, ignoring case, or any change the
        // superclass finds counts, and an unchosen location never does.
        if(issueIncomplete != null && (issueIncomplete != (records.mIssueIncomplete != null && records.mIssueIncomplete))){
            return anyChanges;
        }
        anyChanges = (selectedLocation > 0 && !newLoc.equalsIgnoreCase(records.mLocation)) || super.hasUnsavedChanges();
        return anyChanges;
    }
    
    @Override
    public boolean validateForm() {
        // a description is required
        final String description = descriptionEdit.getText().toString();
        // A blank or whitespace-only description opens the description picker, marks it touched
        // and fails. Checks stop at the first failure, so only one field is prompted at a time.
        if (description.length() == 0 || description.trim().isEmpty()) {
            if (descriptionEdit.getText().toString().trim().isEmpty()) {
                descriptionSpinner.performClick();
                descriptionTouched = true;
                return false;
            }
        }
        // a location is required
        if(locationSpinner.getSelectedItemPosition() < 1){
            locationSpinner.requestFocus();
            locationSpinner.performClick();
            return false;
        }
        return super.validateForm();
    }

    @Override
    public TaskInspectionIssue getIssue() {
        // With completeNewIssue the choice is kept as it is, null included; otherwise an
        // unanswered choice is saved as incomplete.
        final Boolean isIncomplete;
        if (completeNewIssue) {
           isIncomplete = issueIncomplete;
        } else if (issueIncomplete == null) {
           isIncomplete = true;
        } else {
           isIncomplete = issueIncomplete;
        }

        String locationCode = null;
        String subLocCode = null;
        String categoryCode = null;
        String subCategoryCode = null;
        String priorityCode = null;
        // Position 0 of each spinner is a placeholder, so a code is read only above 0 and stays
        // null otherwise. Positions index the same lists that back the adapters.
        if (subCategorySpinner.getSelectedItemPosition() > 0) {
            subCategoryCode = subCategories.get(subCategorySpinner.getSelectedItemPosition()).mCode;
        }
        if (subLocationSpinner.getSelectedItemPosition() > 0) {
            SubLocation subLocation = subLocations.get(subLocationSpinner.getSelectedItemPosition());
            subLocCode = subLocation.mCode;
        }
        if (locationSpinner.getSelectedItemPosition() > 0) {
            Location location = locations.get(locationSpinner.getSelectedItemPosition());
            locationCode = location.code;
        }
        int priorityPosition = prioritySpinner.getSelectedItemPosition();
        if (priorityPosition > 0) {
            priorityCode = priorities.get(priorityPosition).mCode;
        }
        int categoryPosition = categorySpinner.getSelectedItemPosition();
        if (categoryPosition > 0) {
            categoryCode = categories.get(categoryPosition).mCode;
        }
        // The session user's id is passed to create as its visit id.
        String visitId = app.getSessionUser().id;
        final String description = descriptionEdit.getText().toString();
        final String notes = notesEdit.getText().toString();

        // create a new record or copy the stored one with the form values
        TaskInspectionIssue record = (TaskInspectionIssue)app.getCurrentIssue();
        // With no working issue a record is created, using kind 5 when isNewIssue is true and 6
        // otherwise; with one, the stored record is copied with the form values.
        if (record == null) {
            int kind;
            if (isNewIssue()) {
                kind = 5;
            } else {
                kind = 6;
            }
            record = TaskInspectionIssue.create(kind, savedId, parentInfo.id,
                visitId, description, notes, priorityCode, locationCode, categoryCode,
                subCategoryCode, subLocCode, isIncomplete);
        } else {
            record = TaskInspectionIssue.copyWith(record, description, notes, priorityCode, locationCode, categoryCode,
                subCategoryCode, subLocCode, isIncomplete);
        }

        record.getDescription();
        return record;
    }    
    //endregion

    //region Implementation
    public final void discardAndFinish() {
        // Clears the working issue so it does not carry into the next form, hides the keyboard
        // from notesEdit, and closes the host activity.
        app.setCurrentIssue(null);
        MobileFormsUtils.hideKeyboard(activity, notesEdit, true);
        getActivity().finish();
    }
            
    //endregion

    //region Event Handling
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Any successful result blocks back navigation until onProcessingDone clears the flag.
            pendingSave = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }    

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Other ids, such as -1 when the group is cleared, leave the flag unchanged.
        if (checkedId == R.id.isComplete) {
            issueIncomplete = false;
        } else if (checkedId == R.id.isIncomplete) {
            issueIncomplete = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState!=null) {
            // Restores the wait flag stored by onSaveInstanceState under the same key.
            pendingSave = savedInstanceState.getBoolean("IS_PHOTO_PROCESSING_ARG");
        }
        Bundle args = getArguments();
        // Read in onCreate, before onCreateContentView uses it to decide whether the completion
        // buttons show.
        this.completeNewIssue = args.getBoolean("COMPLETE_NEW_ISSUE_ARG");
    }

    /** Only a new issue gets the save menu. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            if(newIssue){
                inflater.inflate(R.menu.save, menu);
            }
    }

    @Override
	public void onItemSelected(AdapterView<?> spinner, View convertView, int index, long id) {
		super.onItemSelected(spinner, convertView, index, id);
        // The superclass handles every selection first; only the location spinner also rebuilds
        // the sub-locations.
        if(spinner.getId() == locationSpinner.getId()){
            updateSubLocations();
        }
	}

    /** Saves a new issue from the save menu when the form is valid. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_save) {
            // An invalid form prompts one field and still consumes the menu item by returning
            // true.
            if (validateForm()) {
                TaskInspectionIssue issue = getIssue();
                // clear the current working issue
                app.setCurrentIssue(null);
                MobileFormsUtils.hideKeyboard(activity, notesEdit, true);

                // Order must match the TASK_NEW_ISSUE case in saveToComm: command, kco, issue,
                // photo parent.
                Object[] tparm = { TASK_NEW_ISSUE, kco, issue, parentInfo };
                if (activity != null) {
                    activity.executeTask(this, tparm);
                } else {
                    logNotAttached("saveData");
                }
            }
            return true;
        }

        return false;
    }    
    
    
    @Override
    public void onPause() {
        super.onPause();
        // The existing issue is saved on every pause from whatever the form holds, without
        // validation.
        if(!newIssue){// if the issue is actually new, the save was handled by the onOptionsItemSelected method
            TaskInspectionIssue issue = getIssue();
            Object[] tparm = { TASK_SAVE_ISSUE, kco, issue, parentInfo };
            if (activity != null) {
                activity.executeTask(this, tparm);
            } else {
                logNotAttached("saveData");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_PHOTO_PROCESSING_ARG", pendingSave);
    }
    
    
    /** Runs the database task described by tParam. */
    @Override
    public Response saveToComm(Object... tParam) {
        // The remaining elements are read in the order the callers build them. For both issue
        // tasks, the photo count update takes the id from the fragment's parentInfo and the type
        // from the passed photo parent.
        int commandId = (Integer) tParam[0];
        VisitDatabase db = VisitDatabase.getOrCreateInstance(this.getContext());
        switch (commandId) {
            case TASK_NEW_ISSUE: {
                int currentKCOFlag = (Integer) tParam[1];
                Issue issue = (TaskInspectionIssue) tParam[2];
                PhotoParentInfo formsHelper = (PhotoParentInfo) tParam[3];
                // The response carries the inserted issue here and, for TASK_SAVE_ISSUE, the local
                // id returned by saveIssue.
                Issue newIssue = db.insertIssue(issue.mParentId, issue);
                db.updateIssuePhotoCount(currentKCOFlag, parentInfo.id, formsHelper.type);
                return new Response(newIssue);
            }
            case TASK_SAVE_ISSUE: {
                int currentKCOFlag = (Integer) tParam[1];
                Issue issue = (TaskInspectionIssue) tParam[2];
                PhotoParentInfo formsHelper = (PhotoParentInfo) tParam[3];
                long localId = db.saveIssue(issue.mParentId, issue);
                db.updateIssuePhotoCount(currentKCOFlag, parentInfo.id, formsHelper.type);
                return new Response(localId);
            }
            case TASK_DELETE_PHOTOS:{
                int currentKCOFlag = (Integer) tParam[1];
                String formId = (String) tParam[2];
                // Removes photos by kco and the passed form id, with the type taken from the
                // fragment's parentInfo.
                db.removePhotos(currentKCOFlag, formId, parentInfo.type);

                return new Response(true);               
            }
            default:
                return super.saveToComm(tParam);
        }
    }    
    //endregion

    //region Implementation
    public static class IssueFormData extends CreateIssueFragment.IssueOptions {
        public List<Location> locations; 
    }

    public static class IssueFormLoader extends IssueOptionsLoader {
        public IssueFormLoader(Context context, int locationKco, Issue issue) {
            super(context, locationKco, issue);
        }
        
        @Override
        public IssueFormData loadInBackground() {
            // Runs on the loader thread. Each stored code from the issue, or null when there is no
            // issue, is passed to the matching query.
            IssueFormData fd = new IssueFormData();
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            String locCode = issue == null ? null : issue.mLocation;
            fd.locations = db.getLocations(kco, locCode);
            fd.descriptions = loadDescriptions();
            String subLocCode = issue == null ? null : issue.mSubLocation;
            fd.subLocations = loadSubLocations(subLocCode);
            String priorityCode = issue == null ? null : issue.mPriority;
            fd.priorities = loadPriorities(priorityCode);
            String categoryCode = issue == null ? null : issue.mCategory;
            fd.categories = loadCategories(categoryCode);
            String subCategoryCode = issue == null ? null : issue.mSubcategory;
            fd.subCategories = loadSubCategories(subCategoryCode);
            return fd;
        }

        @Override
        public List<SubLocation> loadSubLocations(String subLocCode) {
            // Without a code, only non-dormant sub-locations of this kco are returned. With a
            // code, the matching one is kept even if dormant, so a stored choice can still be
            // selected; the argument count matches the placeholders in each case.
            String filterItemsByKco = subLocCode == null
                ? "SubLocation.kco = ? AND SubLocation.dormant=0"
                : "SubLocation.kco = ? AND (SubLocation.dormant=0 OR SubLocation.cta_code=?)";
            String[] subLocArgs = subLocCode == null
                ? new String[] {String.valueOf(kco)} 
                : new String[] {String.valueOf(kco), subLocCode};
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            return db.getSubLocations(filterItemsByKco, subLocArgs); 
        }    
    }
    //endregion
}
