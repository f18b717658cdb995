/*
 * Records the reason a task visit had no access. The next button checks the reason text and shows
 * the -7 confirmation dialog. On OK, handleAction packs job 1 with the current visit id and the
 * reason, and the host runs it through executeTask into saveToComm. saveToComm stores the notes
 * and processing status 7 and returns the visit's CustomerCareTask. The -2 case of handleAction
 * takes that task, notifies visit observers, submits it with the best known location and returns
 * to the main page. Back navigation is sent as a message to the activity listener, which is held
 * only between onAttach and onDetach.
 */
package app.task.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.base.ui.BaseActivity;
import app.comm.session.Response;
import app.forms.util.MobileFormsUtils;
import app.issue.ui.IssueFragmentBase;
import app.sync.VisitDatabase;
import app.ui.ActionListener;


import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.McareContent;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.location.LocationService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class NoAccessTaskFragment extends IssueFragmentBase {
    /**
     * Set from the host activity in onAttach and cleared in onDetach, so it is non-null only while
     * attached.
     */
    public ActionListener navigationListener;

    /**
     * Bound in onCreateView; read both by the next button's check and by the confirmed save in
     * handleAction.
     */
    public EditText reasonEdit;


    @Override
    public boolean handleAction(int id, int type, Object result){
        switch (id){
            case -2 :{
                // Result of the no access task
                if(type == 1){
                    //Notify the change of the visits
                    getContext().getContentResolver().notifyChange(Visit.getContentUri(), null);

                    //Submit the task result with the last location
                    Location location = LocationService.getBestLocation(getContext());
                    // The result is cast directly, so anything other than a CustomerCareTask here
                    // throws a ClassCastException.
                    CustomerCareTask task = (CustomerCareTask) result;
                    submitData(1, task, location);
                    ((BaseActivity)getContext()).navigateTo(MainActivity.class, true); //Return to the main page

                    return true;
                }
                return false;
            }
            case -7 :{
                // Confirmation dialog result
                if(type == 1){
                    // Only an "OK" result saves; any other confirmation result is still consumed,
                    // because the method returns true below.
                    if(result.equals("OK")) {
                        // Without an attached host the current visit cannot be read, so the save
                        // is logged and dropped.
                        if(host == null) {
                            logNotAttached("saveData");
                            return true;
                        }
                        McareContent visit = host.application.getCurrentVisit();//Current visit from memory

                        // This layout must match saveToComm case 1: [job 1, visit id read as a
                        // Long, reason text].
                        Object[] params = new Object[3];
                        params[0] = 1;
                        params[1] = visit.mId;
                        params[2] = reasonEdit.getText().toString();

                        if(host != null)
                            host.executeTask(this, params);
                        else
                            logNotAttached("saveData");
                    }
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public void onBackRequested() {
        // Navigation is left to the host activity, which receives the target as a message string.
        navigationListener.onMessage("OnSiteFragment");
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Any host that does not implement ActionListener fails here, at attach time rather
            // than on the first back press.
            navigationListener = (ActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNavigationListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_access_task_fragment, container, false);

        reasonEdit = (EditText)MobileFormsUtils.requireView(view, R.id.no_access_reason);

        //Next button
        FloatingActionButton nextButton = (FloatingActionButton)MobileFormsUtils.requireView(view, R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check for an empty message
                String text = reasonEdit.getText().toString();
                // Whitespace counts as empty: "   " trims to "" and is rejected, while " x "
                // passes.
                boolean valid = text.length() != 0 && !text.trim().isEmpty();

                if(!valid) {
                    showDialog(-7,
                            -1,getString(R.string.error_no_access_notes_shouldnt_be_empty),Boolean.TRUE); //Show error dialog
                }
                else {
                    //Show confirmation dialog
                    showDialog(-7,
                            1, getString(R.string.confirm_cancel_task),Boolean.FALSE, Boolean.TRUE);
                }
            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //Fragment no longer alive to communicate with the activity
        navigationListener = null;
    }

    @Override
    public Response saveToComm(Object... params) {
        // params[0] selects the job; any id other than 1 is passed to the superclass.
        int taskId = (Integer)params[0];

        switch (taskId){
            case 1 : {
                long visitId = (Long)params[1];
                String notes = (String) params[2];

                // The database instance is obtained with the application context, not the
                // fragment's.
                VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext().getApplicationContext());
                db.updateVisitNotes(visitId, notes);
                // The notes are written before status 7 is set, and the task is then read back by
                // visit id to become the Response object.
                db.updateVisitProcessingStatus(visitId, 7);

                //Retrieve the task and return the result
                CustomerCareTask request = db.getCustomerCareTaskByVisit(visitId);
                return new Response(request);
            }
            default:
                return super.saveToComm(params);
        }
    }
}
