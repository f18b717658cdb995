/*
 * Builds the form for creating or editing an issue: onCreateContentView binds the views, keeps the
 * details area invisible and starts a loader that reads description, sub-location, category,
 * sub-category and priority choices for the company code. When loading finishes, setOptions fills
 * each spinner behind a placeholder at position 0 and restores selections from the current issue
 * or, for a new issue, from the current inspection item. The form is then shown and the
 * application's current issue is replaced with getIssue(). Picking a category rebuilds the
 * sub-category list, and the description spinner switches between preset text and manual entry.
 * hasUnsavedChanges and validateForm read the spinner positions against these same backing lists.
 */
package app.issue.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forms.util.MobileFormsUtils;
import app.contacts.cards.CachedResultLoader;
import app.sync.VisitDatabase;
import app.photos.PhotoListHost;
import app.photo.FormArgsBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Category;
import com.belroren.mcare.model.CodeValue;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.Priority;
import com.belroren.mcare.model.StandardIssueDescription;
import com.belroren.mcare.model.SubCategory;
import com.belroren.mcare.model.SubLocation;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment for creating or editing an issue.
 */
public abstract class CreateIssueFragment extends FormArgsBuilder implements BackRequestListener,
        AdapterView.OnItemSelectedListener {
    public McareApplication app;
    public EditText descriptionEdit;
    public EditText notesEdit;
    public Spinner categorySpinner;
    public Spinner subCategorySpinner;
    public Spinner subLocationSpinner;
    public Spinner descriptionSpinner;
    public Spinner prioritySpinner;
    public View detailsView;
    public PhotoListHost host;
    public IssueOptions options;
    public View subCategoryLabel;
    public View subLocationLabel;
    /**
     * Read from NEW_ISSUE_ARG; when true the loader gets no issue, so only non-dormant option rows
     * are loaded.
     */
    public boolean newIssue;
    public boolean pendingSave;
    public List<Location> locations = new ArrayList<Location>();
    /**
     * Each of these backing lists holds a placeholder at index 0 followed by the loaded rows, so a
     * spinner position above 0 is a real choice and also its index in the list.
     */
    public List<SubLocation> subLocations = new ArrayList<SubLocation>();
    public List<Category> categories = new ArrayList<Category>();
    public List<SubCategory> subCategories = new ArrayList<SubCategory>();
    public List<Priority> priorities = new ArrayList<Priority>();
    /**
     * Slot 0 is the select prompt, slot 1 is manual entry, slot 2 is the inspection item's
     * description when one exists, then the standard descriptions follow.
     */
    public List<String> descriptions = new ArrayList<>();
    public TextInputLayout descriptionWrapper;
    public TextInputLayout notesWrapper;
    /**
     * Set on a touch-down and by validateForm, and cleared in setOptions, so selecting slot 1 from
     * code does not clear the text or open the keyboard.
     */
    public Boolean descriptionTouched = false; //to know if focus should change to editText or not
    public long savedId;
    public int savedPosition;

    @Override
    public PhotoListFloatingActionButton getFloatingActionButton() {
        // host is null before attach and after detach, so callers must handle a null button.
        return host == null ? null : host.getPhotoListButton();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_issue_fragment_2, container, false);

        // getArguments() must be set; a missing flag means an existing issue is being edited.
        newIssue = getArguments().getBoolean("NEW_ISSUE_ARG", false);

        bindViews(v);
        setHasOptionsMenu(true);

        //Load all options selections for the issue
        Bundle args = new Bundle();
        // For an edit the current issue is passed so the loader can include its dormant codes;
        // initLoader reuses an existing loader with id 1, so these args only take effect when the
        // loader is first created.
        args.putInt("KCO_ARG", app.getKco());
        if (!newIssue) {
            args.putSerializable("ISSUE_ARG", app.getCurrentIssue());
        }
        getLoaderManager().initLoader(1, args, createLoaderCallbacks());
        return v;
    }

    /**
     * Called from onLoadFinished; options is stored first because updateSubLocations and
     * updateSubCategories read it, and updateSubCategories runs last so it filters by the category
     * selected here.
     */
    public void setOptions(IssueOptions options) {
        this.options = options;

        //Set the data into the spinner adapters

        //Load Spinner descriptions
        descriptions.clear();
        descriptions.add(getString(R.string.select_description_label));
        descriptions.add(getString(R.string.enter_description_manually_label));

        // The inspection item's description goes at index 2 only when there is a current item;
        // otherwise the standard descriptions start at index 2.
        InspectionItem inspItem = app.getCurrentInspectionItem();
        if (inspItem != null)
            descriptions.add(inspItem.description);

        for (StandardIssueDescription description : this.options.descriptions)
            descriptions.add(description.mDescription);

        ArrayAdapter<String> descriptionAdapter = new ArrayAdapter<String>(getContext(), R.layout.mcm_simple_spinner_item, descriptions);
        descriptionAdapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        descriptionSpinner.setAdapter(descriptionAdapter);

        // Sub-locations need only options, so they are rebuilt before the category and priority
        // lists.
        updateSubLocations();

        //Load Spinners categories
        categories.clear();
        // Placeholder with id -1 at index 0; updateSubCategories subtracts 1 from the spinner
        // position to reach options.categories.
        categories.add(new Category(-1L, app.getKco(), "", getString(R.string.select_category_label), false));
        for (Category category : this.options.categories)
            categories.add(category);

        ArrayAdapter<Category> categoryAdapter = new ArrayAdapter<Category>(getContext(), R.layout.mcm_simple_spinner_item, categories);
        categoryAdapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        categorySpinner.setAdapter(categoryAdapter);

        //Load Spinners priorities
        priorities.clear();
        priorities.add(new Priority(-1L, app.getKco(), "", getString(R.string.select_priority_label), false));
        for (Priority priority : this.options.priorities)
            priorities.add(priority);

        ArrayAdapter<Priority> prioritiesAdapter = new ArrayAdapter<Priority>(getContext(), R.layout.mcm_simple_spinner_item, priorities);
        prioritiesAdapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        prioritySpinner.setAdapter(prioritiesAdapter);


        //Set the selection of the spinners and populate the notes EditText if the issue exist
        Issue issue = app.getCurrentIssue();
        int descriptionIndex = -1;
        // Reset before the programmatic selections below so the later onItemSelected for slot 1
        // does nothing and keeps the manually entered text.
        descriptionTouched = false; //for Spinner focus change only after it was touched
        if (issue != null) {
            String currIssueDescription = issue.getDescription();
            // Case-insensitive search for the stored description among the spinner entries; the
            // first match wins.
            for (int i = 0; i < descriptions.size(); i++) {
                String description = descriptions.get(i);

                if (description != null && (description.equalsIgnoreCase(currIssueDescription))) {
                    descriptionIndex = i;
                    break;
                }
            }

            // A non-empty description that matches no entry is treated as typed by hand and
            // selects slot 1 so the text shows in the visible edit box.
            if (descriptionIndex == -1 && !currIssueDescription.isEmpty()) {
                InspectionItem currInspItem = app.getCurrentInspectionItem();
                if (currInspItem == null || !currIssueDescription.equals(currInspItem.description)) { //if issue description is manually set
                    descriptionIndex = 1;
                } else {
                    descriptionIndex = 2;
                }
            }

            // Index 0 clears and hides the editor, index 1 shows the text for editing, and any
            // higher index keeps the text but hides the editor, as onItemSelected also does for
            // positions above 1.
            if (descriptionIndex != -1) {
                switch(descriptionIndex) {  //selection 2 means InspectionsItems description
                    case 0: {
                        descriptionEdit.setText("");
                        descriptionWrapper.setVisibility(View.GONE);
                        descriptionSpinner.setSelection(descriptionIndex, true);
                        break;
                    }
                    case 1: {
                        descriptionEdit.setText(issue.getDescription());
                        descriptionWrapper.setVisibility(View.VISIBLE);
                        descriptionSpinner.setSelection(descriptionIndex, true);
                        break;
                    }
                    default: {
                        descriptionEdit.setText(issue.getDescription());
                        descriptionWrapper.setVisibility(View.GONE);
                        descriptionSpinner.setSelection(descriptionIndex);
                    }
                }
            } else { //if issue description is empty
                descriptionEdit.setText(issue.getDescription());
                descriptionEdit.setVisibility(View.VISIBLE);
                descriptionSpinner.setSelection(0, true);
            }

            notesEdit.setText(issue.mNotes);
            // Set the Spinner selections for the starting issue values
            subLocationSpinner.setSelection(indexOfCode(issue.mSubLocation, subLocations));
            categorySpinner.setSelection(indexOfCode(issue.mCategory, categories), true);
            // Uses the sub-category list from before this load; updateSubCategories below rebuilds
            // it for the selected category and sets this selection again.
            subCategorySpinner.setSelection(indexOfCode(issue.mSubcategory, subCategories));
            prioritySpinner.setSelection(indexOfCode(issue.mPriority, priorities));
        } else {
            //Try to pre-populate category and sublocation based on current InspItem
            InspectionItem currInsItem = app.getCurrentInspectionItem();
            if (currInsItem != null) {
                // Slot 2 is the inspection item's description, present because currInsItem is
                // non-null, and its text is copied into the edit field as the issue description.
                descriptionSpinner.setSelection(2, true);
                descriptionEdit.setText(descriptionSpinner.getSelectedItem().toString());
                categorySpinner.setSelection(indexOfCode(currInsItem.category, categories));
                subLocationSpinner.setSelection(indexOfCode(currInsItem.sublocation, subLocations));
            } else
                descriptionSpinner.setSelection(0, true);

            //Try to pre-populate default priority
            String defaultHighestPriority = app.getConfigString("HS/DEFISSP", null);
            prioritySpinner.setSelection(indexOfCode(defaultHighestPriority, priorities));
        }

        updateSubCategories();
    }

    /**
     * Case-insensitive search by location code that skips null entries and null codes; gives -1
     * when nothing matches.
     */
    public static int indexOfLocation(String code, List<Location> locations) {
        for (int i = 0; i < locations.size(); ++i) {
            Location loc = locations.get(i);
            if ((loc != null) && (loc.code != null) && loc.code.equalsIgnoreCase(code))
                return i;
        }

        return -1;
    }

    /**
     * Rebuilds the sub-category choices for the selected category; runs from setOptions and
     * whenever the category spinner reports a selection.
     */
    public void updateSubCategories() {
        subCategories.clear();
        subCategories.add(new SubCategory(-1L, app.getKco(), null, "", getString(R.string.select_subcategory_label), false));
        // Before options arrive, or while the category placeholder is selected, only the
        // placeholder is kept and the spinner is disabled.
        if ((options != null) && (categorySpinner.getSelectedItemPosition() > 0)) {
            // categories is the placeholder followed by options.categories in the same order, so
            // spinner position 3 maps to options.categories.get(2).
            int categoryIndex = categorySpinner.getSelectedItemPosition() - 1;
            Category parentCategory = options.categories.get(categoryIndex);
            subCategorySpinner.setEnabled(true);

            // Keeps only sub-categories whose parent category code equals the selected category's
            // code, ignoring case.
            for (SubCategory subCategory : options.subCategories) {
                if (subCategory.mIssueCategory.equalsIgnoreCase(parentCategory.mCode))
                    subCategories.add(subCategory);
            }
        } else {
            subCategorySpinner.setEnabled(false);
        }

        ArrayAdapter<SubCategory> subCategoryAdapter = new ArrayAdapter<SubCategory>(getContext(), R.layout.mcm_simple_spinner_item, subCategories);
        subCategoryAdapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        subCategorySpinner.setAdapter(subCategoryAdapter);

        // The spinner and its label are hidden when only the placeholder remains;
        // hasUnsavedChanges checks this label's visibility to decide whether to compare the
        // sub-category.
        int newVisibility = (subCategories.size() > 1) ? View.VISIBLE : View.GONE;
        subCategoryLabel.setVisibility(newVisibility);
        subCategorySpinner.setVisibility(newVisibility);

        //Try to preload the options. If called from setOptions it will override that value
        Issue issue = app.getCurrentIssue();
        if (issue != null)
            subCategorySpinner.setSelection(indexOfCode(issue.mSubcategory, subCategories));
        else {
            InspectionItem inspItem = app.getCurrentInspectionItem();
            if (inspItem != null)
                subCategorySpinner.setSelection(indexOfCode(inspItem.subcategory, subCategories));
        }
    }

    /**
     * options must already be set; a null sub-location list, returned when there is no current
     * location, leaves only the placeholder, so the spinner and label are hidden.
     */
    public void updateSubLocations() {
        subLocations.clear();
        subLocations.add(new SubLocation(-1L, app.getKco(), null, "", getString(R.string.select_sublocation_label), false));
        // sub-locations are not loaded when there is no current location
        if (options.subLocations != null) {
            for (SubLocation subLocation : options.subLocations) {
                subLocations.add(subLocation);
            }
        }

        ArrayAdapter<SubLocation> subLocationAdapter = new ArrayAdapter<SubLocation>(getContext(), R.layout.mcm_simple_spinner_item, subLocations);
        subLocationAdapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        subLocationSpinner.setAdapter(subLocationAdapter);

        int newVisibility = (subLocations.size() > 1) ? View.VISIBLE : View.GONE;
        subLocationLabel.setVisibility(newVisibility);
        subLocationSpinner.setVisibility(newVisibility);
    }

    /**
     * Case-insensitive match on mCode that skips null entries and null codes; for example "hs"
     * matches an entry coded "HS". A null code never matches, because equalsIgnoreCase(null) is
     * false.
     */
    public <T extends CodeValue> int indexOfCode(String code, List<T> list) {
        for (int i = 0; i < list.size(); ++i) {
            CodeValue cv = list.get(i);
            if ((cv != null) && (cv.mCode != null) && cv.mCode.equalsIgnoreCase(code))
                return i;
        }

        return -1;
    }


    /**
     * Holds the loaded choices from IssueOptionsLoader; subLocations is null when there is no
     * current location.
     */
    public static class IssueOptions {
        public List<StandardIssueDescription> descriptions;
        public List<SubLocation> subLocations;
        public List<Category> categories;
        public List<SubCategory> subCategories;
        public List<Priority> priorities;
    }

    /**
     * Reads every option list for one company code from VisitDatabase. When an issue is given,
     * each query also returns the row whose cta_code equals that issue's code, so a dormant value
     * already on the issue can still be shown and kept.
     */
    public static class IssueOptionsLoader extends CachedResultLoader<IssueOptions> {
        public int kco;
        public McareApplication app;
        public Issue issue;

        public IssueOptionsLoader(Context context, int kco, Issue currentIssue) {
            super(context);

            this.kco = kco;
            // The application object gives the current location, which is used to filter
            // sub-locations.
            this.app = (McareApplication) getContext().getApplicationContext();
            this.issue = currentIssue;
        }

        @Override
        public IssueOptions loadInBackground() {
            IssueOptions options = new IssueOptions();
            options.descriptions = loadDescriptions();
            // With no issue every code is null, so each query returns only non-dormant rows.
            options.subLocations = loadSubLocations(issue == null ? null : issue.mSubLocation);
            options.priorities = loadPriorities(issue == null ? null : issue.mPriority);
            options.categories = loadCategories(issue == null ? null : issue.mCategory);
            options.subCategories = loadSubCategories(issue == null ? null : issue.mSubcategory);

            return options;
        }

        /**
         * Standard descriptions for the company code, sorted by issue_description; the cursor is
         * closed in finally even if reading fails.
         */
        public List<StandardIssueDescription> loadDescriptions() {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            String[] whereArgs = {String.valueOf(kco)};
            Cursor cursor = null;
            ArrayList<StandardIssueDescription> descriptions = new ArrayList<>();
            try {
                cursor = db.getDatabase().query("StandardIssueDescriptions", StandardIssueDescription.standardIssueDescriptionColumns,
                        "StandardIssueDescriptions.kco = ?", whereArgs, null, null, "issue_description");
                while (cursor.moveToNext()) {
                    descriptions.add(new StandardIssueDescription(cursor));
                }
            } finally {
                db.closeCursor(cursor);
            }
            return descriptions;
        }

        /**
         * Returns null instead of an empty list when there is no current location; setOptions
         * relies on that through updateSubLocations.
         */
        public List<SubLocation> loadSubLocations(String code) {
            if (app.getCurrentLocation() == null)
                return null;

            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            // The where clause and its argument array are chosen by the same null test, so the
            // placeholder count matches: two arguments without a code, three with one, for example
            // kco, location code and the issue's sub-location code.
            String where = ((code == null) ?
                    "SubLocation.kco = ? AND SubLocation.location = ? AND SubLocation.dormant=0" :
                    "SubLocation.kco = ? AND SubLocation.location = ? AND (SubLocation.dormant=0 OR SubLocation.cta_code=?)");
            String[] whereArgs = ((code == null) ?
                    new String[]{String.valueOf(kco), app.getCurrentLocation().code} :
                    new String[]{String.valueOf(kco), app.getCurrentLocation().code, code});
            return db.getSubLocations(where, whereArgs);
        }

        /**
         * Active priorities for the company code plus the issue's own priority even if it is
         * dormant, sorted by cta_desc.
         */
        public List<Priority> loadPriorities(String code) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            String where = ((code == null) ?
                    "Priority.kco = ? AND Priority.dormant=0" :
                    "Priority.kco = ? AND (Priority.dormant=0 OR Priority.cta_code=?)");
            String[] whereArgs = ((code == null) ?
                    new String[]{String.valueOf(kco)} :
                    new String[]{String.valueOf(kco), code});

            Cursor cursor = null;
            ArrayList<Priority> priorities = new ArrayList<>();
            try {
                cursor = db.getDatabase().query("Priority", Priority.priorityColumns, where, whereArgs, null, null, "cta_desc");
                while (cursor.moveToNext()) {
                    // Columns are read by position in the order of Priority.priorityColumns; a positive
                    // value in column 4 becomes true.
                    priorities.add(new Priority(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
                            cursor.getString(3), cursor.getInt(4) > 0));
                }
            } finally {
                db.closeCursor(cursor);
            }
            return priorities;
        }

        /**
         * Active categories plus the issue's category even if it is dormant, sorted by cta_desc;
         * list order fixes the category spinner positions.
         */
        public List<Category> loadCategories(String code) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            String where = ((code == null) ?
                    "Category.kco = ? AND Category.dormant=0" :
                    "Category.kco = ? AND (Category.dormant=0 OR Category.cta_code=?)");
            String[] whereArgs = ((code == null) ?
                    new String[]{String.valueOf(kco)} :
                    new String[]{String.valueOf(kco), code});

            Cursor cursor = null;
            ArrayList<Category> categories = new ArrayList<>();
            try {
                cursor = db.getDatabase().query("Category", Category.COLUMNS, where, whereArgs, null, null, "cta_desc");
                while (cursor.moveToNext()) {
                    // Same positional mapping as the priority rows, read here in the order of
                    // Category.COLUMNS.
                    categories.add(new Category(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
                            cursor.getString(3), cursor.getInt(4) > 0));
                }
            } finally {
                db.closeCursor(cursor);
            }
            return categories;
        }

        /**
         * Active sub-categories for all categories plus the issue's own, sorted by cta_desc;
         * updateSubCategories later filters them by the parent category.
         */
        public List<SubCategory> loadSubCategories(String code) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            String where = ((code == null) ?
                    "SubCategory.kco = ? AND SubCategory.dormant=0" :
                    "SubCategory.kco = ? AND (SubCategory.dormant=0 OR SubCategory.cta_code=?)");
            String[] whereArgs = ((code == null) ?
                    new String[]{String.valueOf(kco)} :
                    new String[]{String.valueOf(kco), code});

            Cursor cursor = null;
            ArrayList<SubCategory> subCategories = new ArrayList<>();
            try {
                cursor = db.getDatabase().query("SubCategory", SubCategory.projection, where, whereArgs, null, null, "cta_desc");
                while (cursor.moveToNext()) {
                    subCategories.add(new SubCategory(cursor));
                }
            } finally {
                db.closeCursor(cursor);
            }
            return subCategories;
        }
    }

    /**
     * Builds the Issue that represents the form; onLoadFinished and onSaveInstanceState store its
     * result as the application's current issue.
     */
    public abstract Issue getIssue();

    /**
     * Supplies the callbacks passed to initLoader; subclasses also create the loader there, since
     * onCreateLoader is not implemented here.
     */
    public abstract IssueLoaderCallbacks createLoaderCallbacks();

    /**
     * A non-static inner class, so the callbacks can reach this fragment's views and app.
     */
    public abstract class IssueLoaderCallbacks implements LoaderManager.LoaderCallbacks<IssueOptions> {

        @Override
        public void onLoadFinished(Loader<IssueOptions> loader, IssueOptions data) {
            IssueOptions options = data;

            // Skipped when the fragment is no longer attached to an activity, because setOptions
            // needs a context and string resources.
            if (getActivity() != null) {
                CreateIssueFragment.this.setOptions(options);
                detailsView.setVisibility(View.VISIBLE);
                // Runs after setOptions has filled and selected every field, so later
                // hasUnsavedChanges calls compare against the issue returned here.
                app.setCurrentIssue(getIssue());
            }
        }

        @Override
        public void onLoaderReset(Loader<IssueOptions> loader) {}
    }

    /**
     * Looks up every form view, attaches the listeners and hides the details until the options
     * have loaded.
     */
    public void bindViews(View v) {
        detailsView = MobileFormsUtils.requireView(v, R.id.details);
        descriptionSpinner = (Spinner) MobileFormsUtils.requireView(v, R.id.spinner_description);
        subLocationLabel = MobileFormsUtils.requireView(v, R.id.sub_location_label);
        subLocationSpinner = (Spinner) MobileFormsUtils.requireView(v, R.id.sub_location);
        subCategoryLabel = MobileFormsUtils.requireView(v, R.id.sub_category_label);
        subCategorySpinner = (Spinner) MobileFormsUtils.requireView(v, R.id.sub_category);
        categorySpinner = (Spinner) MobileFormsUtils.requireView(v, R.id.category);
        prioritySpinner = (Spinner) MobileFormsUtils.requireView(v, R.id.priority);
        descriptionWrapper = (TextInputLayout) MobileFormsUtils.requireView(v, R.id.issue_description_wrapper);
        descriptionEdit = (EditText) MobileFormsUtils.requireView(v, R.id.issue_description);
        notesEdit = (EditText) MobileFormsUtils.requireView(v, R.id.notes);
        notesWrapper = (TextInputLayout) MobileFormsUtils.requireView(v, R.id.issueNotesWrapper);

        descriptionSpinner.setOnItemSelectedListener(this);
        // Returning false lets the spinner still handle the touch and open its drop-down; the
        // listener only records that the user touched it.
        descriptionSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    descriptionTouched = true;
                }
                return false;
            }
        });
        subLocationSpinner.setOnItemSelectedListener(this);
        subCategorySpinner.setOnItemSelectedListener(this);
        categorySpinner.setOnItemSelectedListener(this);
        prioritySpinner.setOnItemSelectedListener(this);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Also fires on setText from code, so clearing the description in setOptions or
            // onItemSelected shows the empty-description error at once.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(descriptionEdit.getText().toString())) {
                    descriptionWrapper.setError(getString(R.string.error_issue_description_shouldnt_be_empty));
                } else {
                    descriptionWrapper.setError(null);
                }
            }
        });

        //Only if the CCMANDTRYISSUENOTES setting is enabled we apply validation on notes
        if(app.getConfigBoolean("CCMANDTRYISSUENOTES", null)) {
            notesEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(notesEdit.getText().toString())) {
                        notesWrapper.setError(getString(R.string.error_issue_notes_shouldnt_be_empty));
                    } else {
                        notesWrapper.setError(null);
                    }
                }
            });
        }

        // INVISIBLE keeps the layout space; onLoadFinished makes the area visible.
        detailsView.setVisibility(View.INVISIBLE);
    }

    /**
     * With no current issue, everything counts as unsaved. Otherwise a description that is
     * non-empty and different from the stored one counts as a change at once, and each spinner is
     * compared by code, ignoring case; a placeholder selection counts as a change when the issue
     * has a value.
     */
    public boolean hasUnsavedChanges() {
        Issue currIssue = app.getCurrentIssue();
        if (currIssue == null)
            return true;

        String description = descriptionEdit.getText().toString();
        int priorityPosition = prioritySpinner.getSelectedItemPosition();
        String selectedPriority = ((priorityPosition > 0) ?
                priorities.get(priorityPosition).mCode : null);

        int categoryPosition = categorySpinner.getSelectedItemPosition();
        String selectedCategory = ((categoryPosition > 0) ?
                categories.get(categoryPosition).mCode : null);

        // An empty description still reaches the checks below; for example "" against a stored
        // "Leak" passes here but returns true at the description comparison further down.
        if (TextUtils.isEmpty(description) || description.equals(currIssue.getDescription())) {
            if (priorityPosition > 0) {
                if (!selectedPriority.equalsIgnoreCase(currIssue.mPriority))
                    return true;
            } else {
                if (currIssue.mPriority != null)
                    return true;
            }

            if (categoryPosition > 0) {
                if (!selectedCategory.equalsIgnoreCase(currIssue.mCategory))
                    return true;
            } else {
                if (currIssue.mCategory != null)
                    return true;
            }

            // Hidden sub-category and sub-location spinners are left out of the comparison.
            if (subCategoryLabel.getVisibility() == View.VISIBLE) {
                int position = subCategorySpinner.getSelectedItemPosition();
                String subCategory = (position > 0) ? subCategories.get(position).mCode : null;
                if (position > 0) {
                    if (!subCategory.equalsIgnoreCase(currIssue.mSubcategory))
                        return true;
                } else {
                    if (currIssue.mSubcategory != null)
                        return true;
                }
            }

            if (subLocationLabel.getVisibility() == View.VISIBLE) {
                int position = subLocationSpinner.getSelectedItemPosition();
                String subLocation = (position > 0) ? subLocations.get(position).mCode : null;
                if (position > 0) {
                    if (!subLocation.equalsIgnoreCase(currIssue.mSubLocation))
                        return true;
                } else {
                    if (currIssue.mSubLocation != null)
                        return true;
                }
            }

            if (!descriptionEdit.getText().toString().equals(currIssue.getDescription()))
                return true;

            // Compared exactly, so an issue whose notes are null counts as changed, because a
            // String never equals null.
            if (!notesEdit.getText().toString().equals(currIssue.mNotes))
                return true;

            return false;
        } else
            return true;
    }

    /**
     * Checks the fields in order: description, category, sub-category, priority, then notes when
     * the setting is on. At the first failure it opens or focuses that control and returns false.
     */
    public boolean validateForm() {
        boolean valid = true;

        //Checks if the description is empty or contains only blanks
        String description = descriptionEdit.getText().toString();
        if ((description.length() == 0 || description.trim().isEmpty()) &&
                (descriptionEdit.getText().toString().trim().isEmpty())) {
            // Opens the description choices and marks them touched, so picking manual entry then
            // shows the editor and keyboard.
            descriptionSpinner.performClick();
            descriptionTouched = true;
            return false;
        }
        if (categorySpinner.getSelectedItemPosition() < 1) {
            categorySpinner.requestFocus();
            categorySpinner.performClick();
            return false;
        }
        if (subCategorySpinner.getSelectedItemPosition() < 1) {
            // A missing sub-category only fails when the adapter has real entries beyond the
            // placeholder.
            if (subCategorySpinner.getAdapter().getCount() > 1) {
                subCategorySpinner.requestFocus();
                subCategorySpinner.performClick();
                return false;
            }
        }
        if (prioritySpinner.getSelectedItemPosition() < 1) {
            prioritySpinner.requestFocus();
            prioritySpinner.performClick();
            return false;
        }
        if (app.getConfigBoolean("CCMANDTRYISSUENOTES", null)) {
            if (notesEdit.getText().toString().trim().isEmpty()) {
                // Clearing whitespace-only notes triggers the notes watcher, which shows the
                // empty-notes error when the same setting added it.
                notesEdit.setText("");
                notesEdit.requestFocus();
                return false;
            }
        }

        return valid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PhotoListHost, or this cast throws a
        // ClassCastException.
        host = (PhotoListHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Most other methods read app, so they depend on this having run.
        app = (McareApplication) getContext().getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so getFloatingActionButton returns null instead of a detached activity's button.
        host = null;
    }

    /**
     * Handles every spinner, but only category and description selections act here; the other
     * spinners are read later by position.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, final long id) {

        // Repopulate the sub-categories spinner when a different category is selected
        if (parent.getId() == categorySpinner.getId()) {
            updateSubCategories();
        } else if (parent.getId() == descriptionSpinner.getId()) {
            //expand description EditText when description spinner is touched
            if (position > 1) {
                descriptionEdit.setText(descriptionSpinner.getSelectedItem().toString());
                descriptionWrapper.setVisibility(View.GONE);
            } else if (position == 1 && descriptionTouched) {
                descriptionWrapper.setVisibility(View.VISIBLE);
                descriptionEdit.setText("");
                descriptionEdit.requestFocus();
                Context context = getContext();
                if (descriptionEdit.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(descriptionEdit, 0);
                }
            } else if (position == 0) {
                descriptionEdit.setText("");
                descriptionWrapper.setVisibility(View.GONE);
            } else if (position == 2) {
                descriptionEdit.setText(descriptionSpinner.getSelectedItem().toString());
                descriptionWrapper.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Insert into savedInstanceState info about the focused editText
        outState.putBoolean("isDescriptionTextFocused",     descriptionEdit.isFocused());
        outState.putBoolean("isNotesTextFocused",           notesEdit.isFocused());

        if (hasUnsavedChanges()) {
            app.setCurrentIssue(getIssue());
        }
    }

}
