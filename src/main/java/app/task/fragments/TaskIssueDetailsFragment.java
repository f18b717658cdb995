/*
 * Shows a task issue's read-only fields (description, reference, location, category, priority)
 * with editable notes, a complete/incomplete choice and a photo list that merges the parent task's
 * photos with the issue's own. onCreate takes the issue from the application's current issue.
 * onPause writes the notes and completion flag back through executeTask job 1, and each photo
 * change runs job 2 to update the stored photo count. handleAction takes the job 2 result (id -2,
 * type 2), notifies the parent task URI and clears photoProcessing. onActivityResult sets that
 * flag, and while it is set onBackRequested does nothing. loadedCount comes from the loader's
 * count of the issue's own photos and limits new photos against maxPhotos.
 */
package app.task.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import app.base.ui.BaseActivity;
import app.comm.session.Response;
import app.forms.util.MobileFormsUtils;
import app.issue.ui.BackRequestListener;
import app.photo.FormArgsBuilder;
import app.photo.PhotoCallback;
import app.photo.PhotoListAdapter;
import app.photos.PhotoListHost;
import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcommons.image.app.ImageViewerActivity;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

/** Issue details : description, category and sub category, priority, notes and photo */
public class TaskIssueDetailsFragment extends FormArgsBuilder
        implements BackRequestListener, RadioGroup.OnCheckedChangeListener {
    // Host interface
    public PhotoListHost callbacks;//Activity interface that provides the photo list button

    /**
     * Bound in onCreateContentView; onPause reads it to save the notes.
     */
    public EditText notesEdit;
    // Issue description and details
    public TextView descriptionView;
    public TextView referenceView;
    public TextView callReferenceView;
    public TextView subLocationView;
    public TextView locationView;
    public TextView categoryView;
    public TextView subCategoryView;
    public TextView priorityView;

    // Set while a photo is being processed; blocks the back navigation
    public boolean photoProcessing;
    //Current issue
    public Issue issue;


    @Override
    public boolean handleAction(int id, int type, Object result){

        // Only the result of the photo count update task is handled here
        if(id != -2 || type != 2) {
            // Every other id and type pair, including other types for id -2, is left to the
            // superclass.
            return super.handleAction(id, type, result);
        }
        // The parent task id (issue.mParentId) builds the URI, so observers of the task refresh
        // after a photo change.
        getContext().getContentResolver().notifyChange(CustomerCareTask.buildUri(issue.mParentId), null);//Notify the change of the parent task
        // Clearing the flag lets onBackRequested navigate again.
        photoProcessing = false;
        return true;
    }

    @Override
    public PhotoListAdapter createAdapter() {
        // The custom adapter shows the merged task photos as read-only rows next to the editable
        // issue photos.
        return new IssuePhotoListAdapter(getContext(), this);
    }

    @Override
    public PhotoListFloatingActionButton getFloatingActionButton() {
        // Check if the callback exists
        if (callbacks == null) return null;

        // get the button using the host interface method
        return callbacks.getPhotoListButton();
    }

    /**
     * A maxPhotos of 0 or less means no limit. Only issue photos count, because loadedCount
     * excludes the merged task photos. Example: with maxPhotos 5 and loadedCount 5 this returns
     * false; with maxPhotos 0 it always returns true.
     */
    @Override
    public boolean canAddPhoto() {

        //Check if limit is reached
        return maxPhotos <= 0 || loadedCount < maxPhotos;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_issue_details_fragment_layout, null, false);

        // Bind all report views and buttons
        descriptionView = (TextView)MobileFormsUtils.requireView(view, R.id.description);
        referenceView = (TextView)MobileFormsUtils.requireView(view, R.id.reference);
        callReferenceView = (TextView)MobileFormsUtils.requireView(view, R.id.call_reference);
        subLocationView = (TextView)MobileFormsUtils.requireView(view, R.id.sub_location);
        locationView = (TextView)MobileFormsUtils.requireView(view, R.id.location);

        categoryView = (TextView)MobileFormsUtils.requireView(view, R.id.category);
        subCategoryView = (TextView)MobileFormsUtils.requireView(view, R.id.sub_category);
        priorityView = (TextView)MobileFormsUtils.requireView(view, R.id.priority);

        notesEdit = (EditText)MobileFormsUtils.requireView(view, R.id.notes_edit);
        // The notes button is shown only when the issue already has stored notes (a non-zero
        // mNotesCount), and its click goes to onClick, which opens the notes dialog.
        notesButton = MobileFormsUtils.requireView(view, R.id.issue_notes_button);
        if(issue != null && issue.mNotesCount != 0) {
            notesButton.setVisibility(View.VISIBLE);
            notesButton.setOnClickListener(this);
        } else
            notesButton.setVisibility(View.GONE);

        notesEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the notes field is touched the parent is asked not to intercept, so the
                // field can scroll its own text. ACTION_UP hands touch handling back, and
                // returning false keeps the EditText's normal handling.
                if (v.getId() == R.id.notes_edit) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // The mask strips the pointer index bits, so a multi-touch up event still
                    // matches ACTION_UP.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        View.OnTouchListener scrollListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // maxLines stays 0 for any other view, so any text there counts as long; here the
                // listener is attached only to descriptionView.
                int maxLines = 0;
                if(v.getId() == R.id.description)
                    maxLines = getContext().getResources().getInteger(R.integer.task_issue_details_description_lines);

                // Example: if the resource gives 3 and the description wraps to 5 lines, drag
                // moves stay with the view; with 2 lines the parent scrolls instead.
                boolean isLongText = ((TextView)v).getLineCount() > maxLines;

                // Only ACTION_MOVE on long text claims the gesture; every other event returns
                // touch handling to the parent.
                if (event.getAction() == MotionEvent.ACTION_MOVE && isLongText) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        };

        // ScrollingMovementMethod lets the description scroll within its own bounds, which the
        // touch listener relies on.
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        descriptionView.setOnTouchListener(scrollListener);

        //Fill with data if not null
        if(issue != null) {
            descriptionView.setText(issue.getDescription());
            notesEdit.setText(issue.mNotes);

            // Show the reference if filled
            if (!TextUtils.isEmpty(issue.mReference)) {
                referenceView.setVisibility(View.VISIBLE);
                referenceView.setText(issue.mReference);
                callReferenceView.setText(issue.mCallReference);
            }

            subLocationView.setText(issue.sublocationDescription);
            locationView.setText(issue.locationDescription);
            categoryView.setText(issue.categoryDescription);
            subCategoryView.setText(issue.subcategoryDescription);
            priorityView.setText(issue.priorityDescription);
            notesEdit.setText(issue.mNotes);
        }

        //Bind the completion radio buttons
        RadioButton isCompleteRbtn = (RadioButton)MobileFormsUtils.requireView(view, R.id.isComplete);
        RadioButton isIncompleteRbtn = (RadioButton)MobileFormsUtils.requireView(view, R.id.isIncomplete);

        RadioGroup radioGroup = (RadioGroup)MobileFormsUtils.requireView(view, R.id.completion_radio_group);
        View completionButtons = MobileFormsUtils.requireView(view, R.id.completion_buttons);

        // The cast assumes the current issue is a TaskInspectionIssue; a null mIssueIncomplete
        // means no choice has been made yet.
        incomplete = issue != null ? ((TaskInspectionIssue)issue).mIssueIncomplete : null;
        completionButtons.setVisibility(View.VISIBLE);
        // This maps three states: TRUE checks the incomplete button, FALSE checks the complete
        // button, and null clears the group with check(-1).
        if(incomplete != null && incomplete == true)
            radioGroup.check(isIncompleteRbtn.getId());
        else if(incomplete != null && incomplete == false)
            radioGroup.check(isCompleteRbtn.getId());
        else
            radioGroup.check(-1);

        // The listener is added after the initial check, so setting the stored state does not call
        // onCheckedChanged.
        radioGroup.setOnCheckedChangeListener(this);

        //Options menu available
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Read from KCO_ARG in onCreate and passed to job 2.
     */
    public int kco;
    /**
     * Holds three states: TRUE for incomplete, FALSE for complete, null for not set. Radio changes
     * update it, and onPause saves it.
     */
    public Boolean incomplete;
    public View notesButton;
    /**
     * The number of the issue's own photos, set in onLoadFinished before the base class runs.
     */
    public int loadedCount;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        //Flag the photo as processing on a successful result
        if(resultCode == Activity.RESULT_OK)
            photoProcessing = true;

        // A RESULT_OK result sets the flag before the base class handles the result; handleAction
        // clears it when job 2 completes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoChangedById(long photoId) {
        // This layout must match saveToComm case 2: [job 2, kco, issue id, photo parent id
        // string].
        Object[] params = new Object[4];
        params[0] = 2;
        params[1] = kco;
        params[2] = issue.mId;
        params[3] = parentInfo.id;


        // Check for null activity
        if(activity != null)
            activity.executeTask(this, params);
        else
            logNotAttached("saveData");
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // A host that does not implement PhotoListHost throws a ClassCastException at attach time.
        callbacks = (PhotoListHost)context;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id, including -1 from a cleared group, leaves incomplete unchanged.
        if (checkedId == R.id.isComplete) {
            incomplete = Boolean.FALSE;
        } else if (checkedId == R.id.isIncomplete) {
            incomplete = Boolean.TRUE;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.issue_notes_button) {
            //Show the notes of the issue in a dialog
            FragmentManager fragmentManager = getChildFragmentManager();
            new TaskIssueNotesFragment().show(fragmentManager, "TaskIssueNotesFragment");
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The issue comes from the application rather than from the arguments, so a current issue
        // must be set before this fragment is created.
        issue = ((McareApplication) activity.getApplication()).getCurrentIssue();
        // getArguments is dereferenced, so the fragment must be built with newInstance.
        kco = getArguments().getInt("KCO_ARG");
        if (savedInstanceState != null) {
            // Restoring the flag keeps back navigation blocked when the fragment is recreated
            // while a photo is still being processed.
            photoProcessing = savedInstanceState.getBoolean("IS_PHOTO_PROCESSING_ARG");
        }
    }


    @Override
    public void onPhotoChanged(Photo list) {
        // Same job 2 parameters as onPhotoChangedById, so both kinds of photo change refresh the
        // stored count.
        Object[] params = new Object[4];
        params[0] = 2;
        params[1] = kco;
        params[2] = issue.mId;
        params[3] = parentInfo.id;


        // Check for null activity
        if(activity != null)
            activity.executeTask(this, params);
        else
            logNotAttached("saveData");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor photoCursor) {
        // The count is taken before the base class handles the load, so canAddPhoto sees it. The
        // cast holds because onCreateLoader always returns an IssueDetailsLoader.
        loadedCount = ((IssueDetailsLoader)loader).count;
        super.onLoadFinished(loader, photoCursor);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The edits are copied into the in-memory current issue as well as queued for the
        // database, so other screens reading the current issue see them.
        String notes = notesEdit.getText().toString();
        issue.mNotes = notes;
        ((TaskInspectionIssue)issue).mIssueIncomplete = incomplete;

        // This layout must match saveToComm case 1: [job 1, parent task id as Long, issue id as
        // Long, notes, incomplete Boolean or null].
        Object[] params = new Object[5];
        params[0] = 1;
        params[1] = issue.mParentId;
        params[2] = issue.mId;
        params[3] = notes;
        params[4] = incomplete;

        //Check for null activity
        if(activity != null)
            activity.executeTask(this, params);
        else
            logNotAttached("saveData");
    }


    @Override
    public Response saveToComm(Object... params) {
        int taskId = (Integer)params[0];

        // The database instance is shared by both jobs and obtained before the switch.
        VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
        switch (taskId){
            case 2 :{
                int kco = (Integer)params[1];
                long issueId = (Long)params[2];
                String reportId = (String)params[3];
                // The count is updated by kco and the parent id string with type 3, and the
                // Response wraps the boolean result.
                boolean updated = db.updateIssuePhotoCount(kco, reportId, 3);
                return new Response(updated);
            }
            case 1 :{
                long reportId = (Long)params[1];
                long issueId = (Long) params[2];
                String notes = (String) params[3];
                Boolean incomplete = (Boolean) params[4];

                // Store the notes and the completion state (-1 when not set)
                ContentValues values = new ContentValues();
                values.put("his_notes", notes);
                // The nullable Boolean is stored as an integer. Example: null gives -1, TRUE gives
                // 1 and FALSE gives 0.
                values.put("hit_incomplete", Integer.valueOf(incomplete == null ? -1 : incomplete.booleanValue() ? 1 : 0));
                // The update targets the single Issues row with a matching _id, passed as a bound
                // argument.
                int updated = db.getDatabase().update("Issues", values, "Issues._id = ?", new String[]{String.valueOf(issueId)});

                // Observers of the parent task are notified only when a row actually changed.
                if(updated > 0) {
                    db.appContext.getContentResolver().notifyChange(CustomerCareTask.buildUri(reportId), null); //Notify the change of the parent task
                }

                // The Response carries the number of updated rows, widened to long.
                long uploadId = updated;
                return new Response(uploadId);
            }
            default:
                return super.saveToComm(params);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //Remove references to listeners
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the flag.
        outState.putBoolean("IS_PHOTO_PROCESSING_ARG", photoProcessing);
    }


    /**
     * Unlike the new-issue factory, this one stores only the photo settings and KCO_ARG, with
     * reportId as the photo parent id.
     */
    public static TaskIssueDetailsFragment newInstance(McareApplication app, String reportId) {
        int maxW = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxWidth());
        int maxH = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxHeight());
        int maxN = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxNumber());

        boolean stampPhoto = app.isStampPhoto();
        boolean stampPhotoGps = app.isStampPhotoGps();

        Bundle args = FormArgsBuilder.buildArguments(
                new PhotoParentInfo(reportId, 3), 1, 2,
                maxW, maxH, maxN, stampPhoto, stampPhotoGps);
        args.putInt("KCO_ARG", app.getKco());

        TaskIssueDetailsFragment fragment = new TaskIssueDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBackRequested() {
        //Prevent back while processing the photo
        if (!photoProcessing)
        {
            //Clear the current issue
            McareApplication app = (McareApplication)activity.getApplication();
            // The current issue is cleared before leaving, so later screens no longer see this
            // issue as current.
            app.setCurrentIssue(null);
            ((BaseActivity)getContext()).navigateTo(TaskActionsActivity.class, true); //Return to the actions page
        }
    }


    @Override
    public void onPhotoClicked(Photo photo) {

        // Type 3 photos open the editable photo details; every other photo is opened read-only in
        // the image viewer by its remote id.
        if(photo.photoType == 3)
            //Issue photo, open the photo details
            openPhotoDetails(photo);
        else {
            //Other photo, view it using the viewer
            Context context = getContext();
            Intent intent = ImageViewerActivity.createViewIntent(context, photo.remoteId);
            context.startActivity(intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is built with the base class's parentInfo and contentUri, and its own-photo
        // count feeds loadedCount.
        return new IssueDetailsLoader(getContext(), parentInfo, contentUri);
    }

    public static class IssueDetailsLoader extends PhotoCursorLoader {
        public int count;
        public IssueDetailsLoader(Context context, PhotoParentInfo parentInfo, Uri photoUri){
            super(context, parentInfo, photoUri);
        }


        @Override
        public Cursor queryCursor() {
            //Merge the parent task photos with the issue photos
            Cursor cursor = super.queryCursor();

            // The count is taken before merging, so it excludes task photos. Example: 2 issue
            // photos and 4 task photos give 6 merged rows but a count of 2.
            count = cursor.getCount();

            McareApplication app = (McareApplication)getContext().getApplicationContext();
            CommunicationHelper helper = (CommunicationHelper)app.commHelper;
            // Task photos are fetched for the same parent id string with parent type 2; the
            // Response's object is cast to a Cursor.
            Cursor taskPhotos = (Cursor)helper.getPhotoCursor(new PhotoParentInfo(parentInfo.id, 2)).object;

            // Task photos come first in the merged cursor, followed by the issue photos.
            return new MergeCursor(new Cursor[]{taskPhotos, cursor});
        }
    }

    /** Photo adapter that also renders the parent task photos as read-only rows */
    public static class IssuePhotoListAdapter extends PhotoListAdapter {
        public IssuePhotoListAdapter(Context context, FormArgsBuilder callback){
            super(context,callback);
        }

        @Override
        public void bindPhoto(HeaderViewHolder viewHolder, int position, Cursor cursor) {
            // Columns are looked up by name on each bind, because rows from the two merged cursors
            // are read through one cursor.
            int idIndex = cursor.getColumnIndex("Photo__id");
            int parentIdIndex = cursor.getColumnIndex("parent_id");
            int typeIndex = cursor.getColumnIndex("type");
            int pathIndex = cursor.getColumnIndex("path");
            int creationDateIndex = cursor.getColumnIndex("creation_date");
            int descriptionIndex = cursor.getColumnIndex("description");
            int tagIndex = cursor.getColumnIndex("tag");
            int tagRequiredIndex = cursor.getColumnIndex("is_tag_required");
            int remoteIdIndex = cursor.getColumnIndex("dm_pagelistRowid");
            int switcherIndex = cursor.getColumnIndex("switcher");
            int textInfoIndex = cursor.getColumnIndex("text_info");

            //Construct photo object
            long id = cursor.getLong(idIndex);
            String parentId = cursor.getString(parentIdIndex);
            int type = cursor.getInt(typeIndex);
            String path = cursor.getString(pathIndex);
            long creationDate = cursor.getLong(creationDateIndex);
            String description = cursor.getString(descriptionIndex);
            String tag = cursor.getString(tagIndex);
            boolean tagRequired = cursor.getInt(tagRequiredIndex) > 0;
            String remoteId = cursor.getString(remoteIdIndex);
            boolean switcher = cursor.getInt(switcherIndex) > 0;
            String textInfo = cursor.getString(textInfoIndex);
            // The Photo is built only to pick how the row is rendered by its photoType.
            Photo photo = new Photo(id, parentId, type, path, creationDate, description, tag, tagRequired, remoteId, switcher, textInfo);


            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;

            // Only issue photos use the base binding with delete and editable notes. Other rows
            // get no base binding; this method sets their notes, delete and tag views and loads
            // their thumbnail by remote id.
            if(photo.photoType == 3) {
                //Let the superclass bind the photo, then show the delete button and enable the notes
                super.bindPhoto(viewHolder, position, cursor);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.notesView.setEnabled(true);

            } else {
                //Hide the delete button and tag, show the notes read-only
                holder.deleteButton.setVisibility(View.GONE);
                holder.tagSpinner.setVisibility(View.GONE);
                holder.notesView.setText(photo.description);
                holder.notesView.setEnabled(false);

                //Load the remote thumbnail
                MobileFormsUtils.loadDocumentImage(context, photo.remoteId, holder.thumbnail);
            }
        }
    }
}
