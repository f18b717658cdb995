/*
 * Lets the user abort the current inspection visit. onClick first checks that the reason and the
 * notes are not blank, then asks for confirmation. handleAction turns a confirmed dialog into a
 * request array for host.executeTask. saveToComm writes the aborted status, reason and notes to
 * the Visits table. The visit id is read from the activity's application each time it is needed.
 * Reason and notes survive recreation through the instance-state bundle. A separate -2 action
 * clears the current visit, submits a type 0 request and returns to MainActivity.
 */
package app.inspection.actions;

import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;
import app.ui.BaseActivity;
import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.comm.session.Response;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.inspection.InspectionAbortActivity;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.location.LocationService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AbortInspectionFragment extends IssueFragmentBase implements View.OnClickListener {

    public TextView reasonField;
    public TextView notesField;

    public FloatingActionButton nextButton;
    /**
     * Valid only while this fragment sits in an InspectionAbortActivity, since every caller reads
     * that activity's application.
     */
    public InspectionAbortActivity getInspectionActivity() {
        return (InspectionAbortActivity)getActivity();
    }

    @Override
    public boolean handleAction(int id, int buttonNo, Object arg) {
        // Dialog id -7 is shared by the validation errors and the abort confirmation raised in
        // onClick. An error dialog passes button -1 with arg TRUE, which is neither CANCEL nor
        // button 0, so it falls to break and returns false.
        switch (id) {
            case -7:
                if (arg.equals("CANCEL")) {
                    return true;
                }
                else {
                    if (buttonNo == 0) {
                        if (arg.equals("OK")) {
                            long abortInspectionVisitId = getInspectionActivity().application.getCurrentVisitId();
                            // Request layout is index 0 = request type 1, then visit id, reason
                            // and notes, in the same order saveToComm casts them.
                            Object inputData[] = new Object[]{
                                1,
                                abortInspectionVisitId,
                                reasonField.getText().toString(),
                                notesField.getText().toString()
                            };
                            if(host != null) {
                                host.executeTask(this, inputData);
                            }
                            else {
                                logNotAttached("saveData");
                            }
                        }
                        return true;
                    }
                }
                break;
            case -2:
                // Proceeds only for button 1 with a true argument; the visit id is captured before
                // the current visit is cleared.
                if( buttonNo == 1 && (Boolean)arg )
                {
                    long abortInspectionVisitId = getInspectionActivity().application.getCurrentVisitId();
                    getInspectionActivity().application.setCurrentVisit(null);
                    Location location = LocationService.getBestLocation(this.getContext());
                    BaseActivity activity = host;
                    // Request type 0 carries the visit id and the location. The activity is then
                    // replaced by MainActivity and finished, so the abort screen does not stay on
                    // the back stack.
                    activity.taskRunner.submit(activity, new Object[]{0, abortInspectionVisitId, location});
                    activity.startActivity(new Intent(host, MainActivity.class));
                    activity.finish();
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        boolean shouldProceed = false;
        if(v.getId() == R.id.next_button){
            String inputReasonString = reasonField.getText().toString();
            // A reason made only of spaces, such as three blanks, trims to empty and is rejected
            // like an empty field. Notes are checked only after the reason passes.
            if(inputReasonString.length() == 0 || inputReasonString.trim().isEmpty()){
                showDialog(-7,-1,getString(R.string.error_abort_reason_shouldnt_be_empty),Boolean.TRUE);
            }
            else{
                String inputNoteString = notesField.getText().toString();
                if(inputNoteString.length() == 0 || inputNoteString.trim().isEmpty()){
                    showDialog(-7,-1,getString(R.string.error_abort_notes_shouldnt_be_empty),Boolean.TRUE);
                }
                else {
                    shouldProceed = true;
                }
            }
            if (shouldProceed){
                // Only a non-blank reason and notes reach this confirmation. It uses button 0, so
                // an OK answer reaches the save branch of handleAction.
                showDialog(-7, 0, getActivity().getString(R.string.confirm_abort_inspection), Boolean.FALSE, Boolean.TRUE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.abort_inspection, container, false);

        reasonField = (TextView) MobileFormsUtils.requireView(view, R.id.reason);
        notesField = (TextView) MobileFormsUtils.requireView(view, R.id.notes);

        // Restores the text written by onSaveInstanceState under the same two keys; on first
        // creation the fields keep the layout's contents.
        if (savedInstanceState != null) {
            String savedReason = savedInstanceState.getString("REASON_TAG");
            String savedNotes = savedInstanceState.getString("NOTES_TAG");
            reasonField.setText(savedReason);
            notesField.setText(savedNotes);
        }
        nextButton  = (FloatingActionButton)MobileFormsUtils.requireView(view,R.id.next_button);
        nextButton.setOnClickListener(this);
        getInspectionActivity().setTitle(R.string.abort_inspection_title);
        // The visit's reference is shown only when a current visit is set; with none, no message
        // appears.
        Visit abortInspectionVisit = getInspectionActivity().application.getCurrentVisit();
        if(abortInspectionVisit != null) {
            host.showMessage(abortInspectionVisit.mReference);
        }
        return view;
    }

    @Override
    public Response saveToComm(Object... args) {
        Response response = null;
        VisitDatabase visitDatabase = VisitDatabase.getInstance();
        boolean result;
        // Only request type 1 is handled; any other type returns null.
        int requestType = (Integer)args[0];
        switch(requestType) {
            case 1:
                Object emptyResponse = Response.EMPTY;
                long abortInspectionVisitId   = (long) args[1];
                String reason =  (String)args[2];
                String notes  =  (String)args[3];

                // The status is set through VisitDatabase first. The same row then gets
                // processing_status 7, the reason and the notes in one update keyed by _id.
                visitDatabase.updateInspectionStatus(abortInspectionVisitId, "Aborted");
                ContentValues values = new ContentValues();
                values.put("processing_status", Integer.valueOf(7));
                values.put("reason", reason);
                values.put("notes", notes);
                int rowsUpdated = visitDatabase.getDatabase().update("Visits", values, "Visits._id = ?",
                        new String[]{String.valueOf(abortInspectionVisitId)});
                // True when the update matched at least one row, for example 1 for an existing
                // visit id, and false when no row has that id.
                if (rowsUpdated > 0) {
                    result = true;
                } else {
                    result = false;
                }
                response = new Response(result);
                break;
        }
        return response;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("REASON_TAG", reasonField.getText().toString());
        outState.putString("NOTES_TAG", notesField.getText().toString());
    }
}
