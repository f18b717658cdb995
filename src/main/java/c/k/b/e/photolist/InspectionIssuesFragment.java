/*
 * Shows one inspection item's issues, its notes and its photo count, and sends taps on to other
 * fragments of the hosting InspectionItemsActivity. onCreateView takes the current item and
 * location from the application, reads the photo config values and starts loader 1. IssuesLoader
 * then reads the item's issues, and the item with its photos, on a background thread.
 * onLoadFinished passes that result to showItemData, which fills in the photo button and gives the
 * issue cursor to IssuesAdapter. Removing an issue or clearing the notes first shows a
 * confirmation dialog, whose answer arrives in handleAction; that method then sends a
 * SaveItemNotesAction or a ClearItemNotesAction to the host. The application's current issue is
 * the state shared by the row controls, the dialog and the photo list.
 */
package c.k.b.e.photolist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.comm.session.AbstractContextTask;
import app.comm.session.ContentLoader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.widget.IssueListItemView;
import com.belroren.mcommons.model.PhotoParentInfo;
import com.belroren.mcommons.widget.TintableCompoundDrawablesButton;

public class InspectionIssuesFragment extends IssueFragmentBase implements LoaderManager.LoaderCallbacks,
    View.OnClickListener, AdapterView.OnItemClickListener {

    public FloatingActionButton addButton;
    public ListView issuesList;

    public McareApplication application;

    public IssuesAdapter issuesAdapter;

    /**
     * Current inspection item. It is first taken from the application in onCreateView, then
     * replaced by the loaded copy in showItemData, and it is read by the loader, the notes view
     * and handleAction.
     */
    public InspectionItem item;

    public Location location;

    public TextView itemNotesView;

    public View notesCard;

    public View notesButton;

    public View deleteNotesButton;

    public TintableCompoundDrawablesButton photosButton;

    /**
     * Photo rules read from config in onCreateView. minPhotos and maxPhotos stay as strings:
     * maxPhotos is only shown as text, and minPhotos is parsed only when photoMandatory is true.
     */
    public boolean photoMandatory;

    public String minPhotos;

    public String maxPhotos;

    /**
     * Handles the photos and delete controls inside each issue row. The Issue comes from the
     * tapped view's tag, so a control without a tagged Issue does nothing.
     */
    public class IssueClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final Issue issue = (Issue) view.getTag();
            if (issue == null) {
                return;
            }
            int id = view.getId();
            switch (id) {
                case R.id.photos:
                    openPhotos(issue);
                    break;
                case R.id.delete:
                    // The issue is stored as current because the dialog answer reaches
                    // handleAction with command 0, and only the current issue tells it which issue
                    // to remove.
                    application.setCurrentIssue(issue);
                    // Dialog id -7 with command 0 is answered in handleAction; the message
                    // includes the issue's description.
                    showDialog(-7, 0,
                            getActivity().getString(R.string.remove_issue_confirm_message, issue.getDescription()),
                            false, true);
            }
        }

    }

    /**
     * One listener instance, shared by every row that newView builds.
     */
    private final IssueClickListener controlsListener = new IssueClickListener();

    /**
     * The constructor ignores c and starts with no cursor. Rows arrive later through changeCursor
     * in showItemData.
     */
    public class IssuesAdapter extends CursorAdapter {

        public IssuesAdapter(Context context, Cursor c) {
            super(context, null, 0);
            // Since super received null, the swapped-out cursor is null here, so nothing is
            // closed; the list stays empty until showItemData supplies rows.
            Cursor oldCursor = swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            IssueListItemView itemView = new IssueListItemView(context);
            itemView.setControlsClickListener(controlsListener);
            return itemView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // An Issue is built from the current row only when the cursor has rows. The photo
            // settings are passed along so each row can show its own photo state.
            if (cursor.getCount() > 0) {
                Issue issue = new Issue(cursor);
                IssueListItemView itemView = (IssueListItemView) view;
                itemView.setIssue(issue, minPhotos, maxPhotos, photoMandatory);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.inspection_issues_list_fragment, container, false);

        // The application comes from the hosting InspectionItemsActivity, while the item comes
        // from the application context. Both are read before any view is filled, because the steps
        // below use them.
        application = getItemsActivity().application;

        McareApplication mcApp = (McareApplication) getContext().getApplicationContext();
        item = mcApp.getCurrentInspectionItem();

        location = application.getCurrentLocation();

        // Without a current location the description text keeps its layout value. With one, it
        // reads location then item, for example "Kitchen-Sink".
        if (location != null) {
            TextView descText = (TextView) MobileFormsUtils.requireView(rootView, R.id.item_desc_text);
            descText.setText(location.description + "-" + item.description);
        }
        
        notesButton = MobileFormsUtils.requireView(rootView, R.id.notesButton);
        notesCard = MobileFormsUtils.requireView(rootView, R.id.notesCard);
        deleteNotesButton = MobileFormsUtils.requireView(rootView, R.id.deleteItemNotesButton);
        itemNotesView = (TextView) MobileFormsUtils.requireView(rootView, R.id.itemNotes);
        photosButton = (TintableCompoundDrawablesButton) MobileFormsUtils.requireView(rootView, R.id.itemPhotos);
        
        // updateNotesView needs item and the notes views assigned just above, so it runs after
        // them.
        updateNotesView();
        notesCard.setOnClickListener(this);
        deleteNotesButton.setOnClickListener(this);
        
        addButton = (FloatingActionButton) MobileFormsUtils.requireView(rootView, R.id.add_button);
        addButton.setOnClickListener(this);
        issuesList = (ListView) MobileFormsUtils.requireView(rootView, R.id.inspection_issues_list);
        issuesList.setOnItemClickListener(this);
        issuesAdapter = new IssuesAdapter(getContext(), null);
        issuesList.setAdapter(issuesAdapter);
        // The config values are read before initLoader, because showItemData and bindView use them
        // once data arrives.
        photoMandatory = application.getConfigBoolean("CCPHOTOMANDATORY", null);
        minPhotos = application.getConfigString("CCPHOTOMINNUMBER", null);
        maxPhotos = application.getConfigString("CCPHOTOMAXNUMBER", null);

        // Loader id 1: LoaderManager calls onCreateLoader, then onLoadFinished with an
        // IssuesLoadResult.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        return rootView;
    }

    /**
     * Shows either the notes card with its text or the add-notes button, never both. Null and
     * empty notes count the same, so the "" set by handleAction command 1 brings the button back.
     */
    public final void updateNotesView() {
        boolean hasNotes = item.notes != null && !item.notes.isEmpty();
        if(hasNotes){
            notesCard.setVisibility(View.VISIBLE);
            itemNotesView.setText(item.notes);
            notesButton.setVisibility(View.GONE);
        } else {
            notesCard.setVisibility(View.GONE);
            notesButton.setVisibility(View.VISIBLE);
            // The button's listener is set only in this branch. onClick sends both the button and
            // the card to the same notes fragment.
            notesButton.setOnClickListener(this);
        }
    }
    
    public InspectionItemsActivity getItemsActivity() {
        return (InspectionItemsActivity) getActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_button:
                // Clears the current issue so PhotoListFragment opens with none, unlike
                // openPhotos, which sets one.
                application.setCurrentIssue(null);
                getItemsActivity().showFragment("PhotoListFragment");
                break;
            case R.id.deleteItemNotesButton:
                // The answer is handled in handleAction with command 1.
                showDialog(-7, 1,
                        getContext().getString(R.string.remove_item_notes_confirm_message), false, true);
                break;
            case R.id.notesButton:
            case R.id.notesCard:
                getItemsActivity().showFragment("InspectionItemNotesAndPhotoListFragment");
                break;
        }
    }

    @Override
    public void onBackRequested() {
        // Clears both the current issue and the current item in the application before returning
        // to the item list.
        application.setCurrentIssue(null);
        application.setCurrentInspectionItem(null);
        getItemsActivity().showFragment("InspectionItemsFragment");
    }

    @Override
    public Loader<IssuesLoadResult> onCreateLoader(int id, Bundle args) {
        // The current item's id serves both as the watched URI and as the query key; the
        // application's kco limits the photo join.
        return new IssuesLoader(getActivity(), InspectionItem.getInspectionItemUri(item.mId), item.mId, application.getKco());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showItemData((IssuesLoadResult) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Unlike changeCursor, swapCursor does not close the old cursor; it only detaches it from
        // the list.
        if (issuesAdapter != null) {
            issuesAdapter.swapCursor(null);
        }
    }

    /**
     * Sets the issue as current and as the photo parent (its uuid and issue type) before
     * switching, so PhotoListFragment works on this issue.
     */
    public void openPhotos(Issue issue) {
        application.setCurrentIssue(issue);
        application.setPhotoParent(new PhotoParentInfo(issue.mUuid, issue.mIssueType));
        getItemsActivity().showFragment("PhotoListFragment");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Like the row controls, this relies on the row view's tag holding the Issue; rows without
        // one are ignored.
        Issue issue = (Issue) view.getTag();
        if (issue == null) {
            return;
        }
        openPhotos(issue);
    }

    public void showItemData(IssuesLoadResult result) {
        // Dismisses dialog -2 first, then takes the freshly loaded item, so later notes changes
        // and removals use its values.
        getItemsActivity().dismissMCommonsDialog(-2);
        item = result.item;

        // Example: 2 photos with maxPhotos "5" gives the label "2 of 5".
        String photosDesc = item.photosAmount + " of " + maxPhotos;
        photosButton.setText(photosDesc);
        // The text and icon turn red only when photos are mandatory and the count is below
        // minPhotos. For example, with min "3", 2 photos is red and 3 is green; in every other
        // case they are green.
        if (photoMandatory) {
            int minPhotosAmount = Integer.valueOf(minPhotos);
            if(item.photosAmount < minPhotosAmount){
                photosButton.setTextColor(ContextCompat.getColor(getContext(), R.color.coins_flat_red));
                photosButton.setCompoundDrawableTint(getResources().getColor(R.color.coins_flat_red));
            } else {
                photosButton.setTextColor(ContextCompat.getColor(getContext(), R.color.coins_card_green));
                photosButton.setCompoundDrawableTint(getResources().getColor(R.color.coins_card_green));
            }
        } else {
            photosButton.setTextColor(ContextCompat.getColor(getContext(), R.color.coins_card_green));
            photosButton.setCompoundDrawableTint(getResources().getColor(R.color.coins_card_green));
        }
        // changeCursor closes the previous cursor, so each load's issue cursor belongs to the
        // adapter until the next load replaces it.
        issuesAdapter.changeCursor(result.issues);
    }
    
    @Override
    public boolean handleAction(int id, int command, Object o) {
        // -7 is the confirmation dialog: command 0 removes the current issue, 1 clears the item notes
        if (id == -7) {
            // A cancel answer is consumed without any change.
            if (o.equals("CANCEL")) {
                return true;
            }
            switch (command) {
                case 0:
                    // This is the issue stored as current by the row's delete control.
                    Issue issue = application.getCurrentIssue();
                    if (issue != null) {
                        // The third argument is the issue's uuid; the action deletes that issue
                        // and its photos.
                        SaveItemNotesAction remove = new SaveItemNotesAction(application.getKco(), item.mId, issue.mUuid);
                        // Without a host the action is only logged, yet the current issue is still
                        // cleared below.
                        if (host != null) {
                            host.sendMessage(remove);
                        } else {
                            logNotAttached("saveData");
                        }
    
                        application.setCurrentIssue(null);
                    }
                   break;
                case 1:
                    ClearItemNotesAction clear = new ClearItemNotesAction(application.getKco(), item.mId);
                    if (host != null) {
                        host.sendMessage(clear);
                    } else {
                        logNotAttached("saveData");
                    }
                    // Clears the notes locally and in the session before the background action
                    // runs. It then fires a change for session listeners and refreshes the view so
                    // the add button shows.
                    item.notes = "";
                    McareSession session = application.session;
                    session.currentInspectionItem.notes = "";
                    session.pCSupport.firePropertyChange("", null, null);
                    updateNotesView();
                    break;
            }
           

        }

        // Returns true for every id and command, so every dialog answer is reported as handled.
        return true;
    }
    
    /**
     * Carries both results of one load to the UI thread; item is null when no item row matched.
     */
    public static class IssuesLoadResult {
        public final Cursor issues;
        public final InspectionItem item;

        public IssuesLoadResult(Cursor issues, InspectionItem item) {
            this.issues = issues;
            this.item = item;
        }
    }

    /**
     * Background loader for one item. kco restricts the photo join, and itemId selects both the
     * item and its issues.
     */
    public static class IssuesLoader extends ContentLoader {

        public final int kco;
        public final long itemId;

        public IssuesLoader(Context context, Uri uri, long itemId, int kco) {
            super(context, uri);
            this.itemId = itemId;
            this.kco = kco;
        }

        @Override
        public Object loadInBackground() {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            // Selects issues of type 1 whose parent is this item. This cursor is returned open and
            // later owned by the adapter.
            Cursor issues = db.queryIssues("Issues.parent_id = ? AND Issues.issue_type = 1",
                new String[] { String.valueOf(itemId) });
            Cursor c = null;
            InspectionItem inspectionItem = null;
            try {
                // The left join keeps the item row even when it has no type 6 photos. Only the
                // first row, ordered by hii_seq, becomes the InspectionItem, and the finally block
                // closes the cursor even if building it throws.
                c = db.getDatabase().query("InspectionItems LEFT JOIN Photo ON Photo.kco =?  AND Photo.parent_id=InspectionItems._id AND type = 6",
                        InspectionItem.PHOTO_COLUMNS,
                        "InspectionItems._id = ?",
                        new String[]{String.valueOf(kco), String.valueOf(itemId)},
                        "InspectionItems.hii_seq",
                        null,
                        null);
                if (c.moveToFirst()) {
                    inspectionItem = new InspectionItem(c);
                }
            } finally {
                db.closeCursor(c);
            }
            return new IssuesLoadResult(issues, inspectionItem);
        }

    }

    /**
     * Removes one issue: it deletes the issue row by the uuid held in notes, removes that uuid's
     * type 1 photos for kco, then notifies the item's URI, which is the URI IssuesLoader is built
     * with.
     */
    public static class SaveItemNotesAction extends AbstractContextTask {
        
        public final int kco;
        public final long itemId;
        public final String notes;

        public SaveItemNotesAction(int kco, long itemId, String notes) {
           this.kco = kco;
           this.itemId = itemId;
           this.notes = notes; 
        }
        
        @Override
        public void run(Context context) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            db.deleteIssueByUuid(notes);
            db.removePhotos(kco, notes, 1);
            MobileFormsUtils.notifyContentChanged(context, InspectionItem.getInspectionItemUri(itemId));
        }
        
    }

    /**
     * Empties the item's notes in the database and removes the item's type 6 photos, the same
     * photo type that IssuesLoader joins.
     */
    public static class ClearItemNotesAction extends AbstractContextTask {
        
        public final int kco;
        public final long itemId;
        
        public ClearItemNotesAction(int kco, long itemId) {
           this.kco = kco;
           this.itemId = itemId; 
        }
        
        @Override
        public void run(Context context) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            db.updateInspectionItemNotes(itemId, "");
            db.removePhotos(kco, String.valueOf(itemId), 6);
        }
        
    }

}
