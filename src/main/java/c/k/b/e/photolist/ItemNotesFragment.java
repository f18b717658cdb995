/*
 * Photo list for an inspection item's notes that also shows the notes text and saves edited notes
 * from a Save menu entry. newInstance adds the notes to the arguments built by createArguments,
 * and onCreateContentView displays them. Adding or removing a photo notifies the item URI built
 * from parentInfo.id. On Save, the session's current item gets the text at once, a SaveNotesAction
 * is sent to the activity to write it to the database, and the fragment returns to the issue list.
 */
package c.k.b.e.photolist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.base.ui.AppConfig;
import app.comm.session.AbstractContextTask;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

public class ItemNotesFragment extends PhotoListFragment {

    public TextView notesView;

    /**
     * parentInfo.id must hold a numeric item id, because the photo callbacks and Save parse it
     * with Long.parseLong.
     */
    public static ItemNotesFragment newInstance(PhotoParentInfo parentInfo, McareApplication application, String itemNotes) {
        Bundle args = createArguments(parentInfo, application);
        args.putString("itemNotes", itemNotes);

        ItemNotesFragment fragment = new ItemNotesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_note_card, null, false);
        Bundle args = getArguments();

        notesView = (TextView) MobileFormsUtils.requireView(rootView, R.id.itemNotes);
        // Without arguments, the notes view keeps its layout text.
        if (args != null) {
            notesView.setText(args.getString("itemNotes"));
        }

        return rootView;
    }

    @Override
    public void onPhotoAdded(Photo photo) {
        // Notifies observers of the item's URI when a photo is added, just as onPhotoRemoved does
        // when one is removed.
        MobileFormsUtils.notifyContentChanged(getContext(), InspectionItem.getInspectionItemUri(Long.parseLong(parentInfo.id)));
    }

    @Override
    public void onPhotoRemoved(long photoId) {
        MobileFormsUtils.notifyContentChanged(getContext(), InspectionItem.getInspectionItemUri(Long.parseLong(parentInfo.id)));
    }
    
    @Override
    public void onBackRequested() {
        ((InspectionItemsActivity) host).showFragment("InspectionIssueListFragment");
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true); // required for onCreateOptionsMenu() to be called
        View result = super.onCreateView(inflater, container, savedInstanceState);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        final int itemId = item.getItemId();
        if (itemId == R.id.menu_save) {
            // The action captures the text now, so later edits do not change what gets written.
            SaveNotesAction saveAction = new SaveNotesAction(notesView.getText().toString(), Long.parseLong(parentInfo.id));

            AppConfig config = (McareApplication) getActivity().getApplication();
            String notes = notesView.getText().toString();
            McareSession session = (McareSession) config.session;
            // The session and its listeners see the new notes immediately, before the database
            // write runs.
            session.currentInspectionItem.notes = notes;
            session.pCSupport.firePropertyChange("", null, null);

            // Without an attached activity the save is only logged, yet the session already holds
            // the new text and the screen still goes back.
            if (activity != null) {
                activity.sendMessage(saveAction);
            } else {
                logNotAttached("saveData");
            }
            onBackRequested();
            return true;
        }

        // Any other menu item returns false after the base class has handled it, whatever the base
        // class returned.
        return false;
    }

    /**
     * Writes the given notes to the item's row, using the context passed to run.
     */
    public static class SaveNotesAction extends AbstractContextTask {

        public final String notes;
        public final long itemId;

        public SaveNotesAction(String notes, long itemId){
            this.notes = notes;
            this.itemId = itemId;
        }

        @Override
        public void run(Context context) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            db.updateInspectionItemNotes(itemId, notes);
        }
    }
}
