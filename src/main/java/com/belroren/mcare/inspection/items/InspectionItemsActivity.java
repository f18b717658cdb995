/*
 * Runs the inspection-items screen, which switches among five fragments (items list, issue list,
 * item photos, item notes and issue editing) inside one container, reconfiguring two toolbars and
 * a floating photo button for each. onCreate binds the views, decides from fromComplete whether
 * back presses leave the screen, and picks the first tag. showFragment then does the swap and
 * stores the tag in the base class's currentFragmentTag. After a photo is processed,
 * PhotoUploadTask hands a PhotoActionTask to sendMessage, and that task writes the photo to
 * VisitDatabase and notifies observers of its Uri. saveToComm writes an inspection status for
 * source id 39029.
 */
package com.belroren.mcare.inspection.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.VisitLoaderActivity;
import app.sync.VisitDatabase;
import app.inspection.actions.IssueEditFragment;
import c.k.b.e.photolist.InspectionIssuesFragment;
import c.k.b.e.photolist.InspectionItemsFragment;
import c.k.b.e.photolist.ItemNotesFragment;
import c.k.b.e.photolist.PhotoListFragment;
import app.photos.PhotoListHost;
import app.issue.ui.BackRequestListener;
import app.comm.session.AbstractContextTask;
import app.comm.session.Response;
import app.base.ui.DataHost;
import app.photo.PhotoPostProcessingTask;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Issue;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

public class InspectionItemsActivity extends VisitLoaderActivity implements PhotoListHost {
    public Issue issue;
    /**
     * When true, back presses run the inherited behaviour; when false they go to the shown
     * fragment. It is read from the intent on first launch and from the saved bundle after
     * recreation.
     */
    public boolean fromComplete;
    /**
     * Loaded from the CCSTAMPPHOTOGPS configuration flag at the end of onCreate, after the first
     * fragment has been shown.
     */
    public boolean stampPhotoGps;
    /**
     * At most one of editToolbar and addToolbar is made visible by each showFragment case, and the
     * visible one is installed as the support action bar.
     */
    public Toolbar editToolbar;
    public Toolbar addToolbar;
    public PhotoListFloatingActionButton photoAddFab;

    @Override
    public Response saveToComm(Object... args) {

        VisitDatabase db = VisitDatabase.getInstance();
        // args[0] must be an Integer source id. For id 39029, args[1] must be a Long and args[2] a
        // String, passed straight to updateInspectionStatus. Any other id returns null without
        // touching the database.
        int sourceId = (Integer)args[0];
        Response response = null;

        switch (sourceId)
        {
            case 39029:
                response = new Response(db.updateInspectionStatus((Long)args[1], (String)args[2]));
                break;
        }
        return response;
    }

    @Override
    public boolean handleAction(int source, int actionType, Object payload) {
        // Only source -2 is handled. For it, action 39029 returns the payload cast to Boolean;
        // every other source or action returns false.
        if (source != -2)
        {
            return false;
        }
        switch (actionType)
        {
            case 39029:
                return (Boolean)payload;
        }
        return false;
    }

    @Override
    public PhotoListFloatingActionButton getPhotoListButton() {
        return photoAddFab;
    }

    @Override
    public void showMessage(String message) {

        getSupportActionBar().setSubtitle(message);
    }

    @Override
    public Response fetchFromComm(Object... objects) {
        return null;
    }

    /**
     * Static and holding only data, so it keeps no reference to the activity. run gets its
     * Context from the caller.
     */
    public static class PhotoActionTask extends AbstractContextTask
    {
        public final Photo photo;
        public final int index;
        public final Uri uri;

        public PhotoActionTask(int index, Photo photo, Uri uri) {
            this.photo = photo;
            this.index = index;
            this.uri = uri;
        }

        @Override
        public void run(Context context) {
            // The photo is inserted at index first and the change is announced on uri afterwards,
            // so observers reloading from that Uri see the stored row.
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            db.insertPhoto(index, photo);
            MobileFormsUtils.notifyContentChanged(context, this.uri);
        }
    }

    /**
     * Builds the launch intent used from a sub-location, carrying the sub-location code and a true
     * flag; showFragment copies both into InspectionItemsFragment's arguments. No fragment tag or
     * fromComplete extra is set, so onCreate reads a null tag, shows InspectionItemsFragment, and
     * fromComplete stays false.
     */
    public static Intent createIntent(Context context, String sublocationCode)
    {
        Intent intent = new Intent(context, InspectionItemsActivity.class);
        intent.putExtra("SUB_LOCATION_CODE_ARG", sublocationCode);
        intent.putExtra("FROM_SUB_LOCATION_FRAGMENT_ARG", true);
        return intent;
    }

    /**
     * An inner, non-static class, because onPostExecute dismisses the dialog and sends a message
     * through the enclosing activity; each instance therefore holds that activity.
     */
    public class PhotoUploadTask extends PhotoPostProcessingTask {
        public final Photo photo;
        public final int index;
        public final Uri uri;

        public PhotoUploadTask(DataHost application, Photo photo, int index, Uri uri,
                               int newWidth, int newHeight, String fontPath) {
            // The parent receives null and -1 for its third and fourth arguments. Photo, index and
            // uri are also kept here for the follow-up database write.
            super(application, photo, null, -1, newWidth, newHeight, fontPath);
            this.photo = photo;
            this.index = index;
            this.uri = uri;
        }

        @Override
        public void onPostExecute(Void v) {


            // The dialog is dismissed first. The insert is then passed on as a PhotoActionTask,
            // which holds no activity reference and takes its Context in run.
            InspectionItemsActivity.this.dismissMCommonsDialog(-2);
            PhotoActionTask action = new PhotoActionTask(index, photo, uri);
            InspectionItemsActivity.this.sendMessage(action);
        }
    }

    /**
     * setSupportActionBar must run before showMessage and setDisplayHomeAsUpEnabled, because both
     * act on getSupportActionBar. The subtitle, the current visit's mReference, then lands on the
     * edit toolbar.
     */
    public final void showEditToolbar( String title) {
        editToolbar.setVisibility(View.VISIBLE);
        editToolbar.setTitle(title);
        addToolbar.setVisibility(View.GONE);
        setSupportActionBar(editToolbar);
        showMessage(application.getCurrentVisit().mReference);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // With fromComplete false, back goes to the shown fragment if it is a BackRequestListener
        // and is otherwise dropped. With fromComplete true, super.onBackPressed runs instead.
        if (!fromComplete)
        {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(currentFragmentTag);

            //check if fragment is instance of BackRequestListener
            if (!(fragment instanceof BackRequestListener)) {
                return;
            }

            // propagate back request to a fragment in order to let it
            // decide what to do
            ((BackRequestListener) fragment).onBackRequested();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls, and both toolbars and photoAddFab
        // must be bound before showFragment, which uses all three.
        setContentView(R.layout.activity_with_add_edit_toolbar);
        editToolbar = findViewById(R.id.edit_toolbar_id);
        addToolbar = findViewById(R.id.add_toolbar_id);
        issue = application.getCurrentIssue();
        photoAddFab = (PhotoListFloatingActionButton) findViewById(R.id.photo_add_fab);
        // restore fragment's state
        String fragmentTag;
        // On a new launch both the tag and fromComplete come from the intent extras. After
        // recreation only fromComplete is read here, and the tag is whatever the base class holds
        // in currentFragmentTag.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();

            if (extras != null) {
                //New invocation requested
                fragmentTag = extras.getString("CURRENT_FRAGMENT_TAG_KEY");
                currentFragmentTag = fragmentTag;
                fromComplete = extras.getBoolean("fromCompleteTagKey");
            }
        }else
        {
            fromComplete = savedInstanceState.getBoolean("fromCompleteTagKey");
        }

        fragmentTag = currentFragmentTag;
        // A null or empty tag, as with an intent from createIntent, falls back to
        // InspectionItemsFragment titled inspection_items_label.
        if (fragmentTag != null && !fragmentTag.isEmpty())
        {
            showFragment(currentFragmentTag);
        }
        else
        {
            showFragment("InspectionItemsFragment");
        }
        stampPhotoGps = this.application.getConfigBoolean("CCSTAMPPHOTOGPS",null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromCompleteTagKey", fromComplete);
    }

    /**
     * Every case reuses a fragment already attached under the same tag and builds one only when
     * the lookup returns null. The result replaces R.id.container and its tag becomes
     * currentFragmentTag.
     */
    public void showFragment(String fragmentTag) {
        long sublocationCode;
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentByTag(fragmentTag);
        FragmentTransaction transaction = fm.beginTransaction();
        switch (fragmentTag) {
            case "InspectionItemsPhotoListFragment":
                //Inspection Photos
                photoAddFab.show();
                if (current == null) {
                    // mId is read here without a null check, so a current inspection item must
                    // exist when the photo list is first built.
                    sublocationCode = application.getCurrentInspectionItem().mId;
                    Bundle args = PhotoListFragment.createArguments(new PhotoParentInfo(sublocationCode,
                            6), this.application);

                    current = new PhotoListFragment();
                    current.setArguments(args);
                }
                editToolbar.setVisibility(View.VISIBLE);
                editToolbar.setTitle(getResources().getString(R.string.inspection_item_photos_label));

                addToolbar.setVisibility(View.GONE);
                setSupportActionBar(editToolbar);
                showMessage(this.application.getCurrentInspectionItem().description);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            case "InspectionItemNotesAndPhotoListFragment":
                // Inspection Notes
                photoAddFab.show();
                if (current == null) {
                    // A missing inspection item yields parent id 0 and empty notes instead of
                    // failing.
                    sublocationCode = application.getCurrentInspectionItem() != null
                            ? application.getCurrentInspectionItem().mId : 0L;
                    current = ItemNotesFragment.newInstance(new PhotoParentInfo(sublocationCode,
                            6), (McareApplication)this.application, this.application.getCurrentInspectionItem() != null
                            ? this.application.getCurrentInspectionItem().notes : "");
                }
                String addNotesLabel = this.application.getCurrentInspectionItem() != null
                        ? this.application.getCurrentInspectionItem().notes : "";
                // Empty notes select the add label and any text selects the edit label. For
                // example, notes "" shows add_notes_label, while notes "Leak" shows
                // edit_notes_label.
                boolean isAddNotes = addNotesLabel.isEmpty();
                // The add toolbar shows its title in its own TextView, which is why the action
                // bar's title display is turned off below.
                TextView title = (TextView) MobileFormsUtils.requireView(addToolbar, R.id.title);
                title.setText(isAddNotes ? getResources().getString(R.string.add_notes_label)
                        : getResources().getString(R.string.edit_notes_label));
                editToolbar.setVisibility(View.GONE);
                addToolbar.setVisibility(View.VISIBLE);
                setSupportActionBar(addToolbar);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                break;
            case "InspectionItemsFragment":
                //Inspection Itmes
                photoAddFab.hide();
                if (current == null) {

                    current = new InspectionItemsFragment();
                    // The intent's sub-location code and flag are copied into the fragment's
                    // arguments only when it is first built; the flag defaults to false when
                    // absent.
                    Bundle extras = this.getIntent().getExtras();
                    if (extras != null) {
                        String subLocationCode = extras.getString("SUB_LOCATION_CODE_ARG");
                        Boolean fromSubLocationFragment = extras.getBoolean("FROM_SUB_LOCATION_FRAGMENT_ARG",false);
                        Bundle args = new Bundle();
                        args.putString("SUB_LOCATION_CODE_ARG", subLocationCode);
                        args.putBoolean("FROM_SUB_LOCATION_FRAGMENT_ARG", fromSubLocationFragment);
                        current.setArguments(args);
                    }
                }
                showEditToolbar(getResources().getString(R.string.inspection_items_label));
                break;
            case "InspectionIssueListFragment":
                //Inspection Issues
                photoAddFab.hide();
                if (current == null) {
                    current = new InspectionIssuesFragment();
                }
                showEditToolbar(getResources().getString(R.string.inspection_issues_label));
                break;
            case "PhotoListFragment":
                // Inspection Issue Edit
                photoAddFab.show();
                // The issue field is refreshed from the application each time this tag is shown,
                // not only in onCreate.
                this.issue = application.getCurrentIssue();
                // A saved issue gets the edit toolbar titled issue_details_label and an edit
                // fragment for that issue. No issue, or an unsaved one, gets the add toolbar and a
                // fragment built with null.
                if(this.issue != null && this.issue.isSaved()) {
                    showEditToolbar(getResources().getString(R.string.issue_details_label));
                }
                else
                {
                    editToolbar.setVisibility(View.GONE);
                    addToolbar.setVisibility(View.VISIBLE);
                    setSupportActionBar(addToolbar);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
               if (current == null) {
                   if( this.issue != null && this.issue.isSaved()){
                       current = IssueEditFragment.newInstance(this.application,this.issue);
                   }
                   else{
                       current = IssueEditFragment.newInstance(this.application,null);
                   }

               }
                break;

        }
        transaction.replace(R.id.container, current, fragmentTag);
        // The tag is stored before commit so that onBackPressed finds the fragment just shown.
        currentFragmentTag = fragmentTag;
        transaction.commit();
    }
}
