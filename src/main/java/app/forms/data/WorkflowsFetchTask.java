/*
 * Applies a workflow sync reply to a FormStore. onSuccess parses "updatedWorkflows" and
 * "newWorkflows" with the same parser and merges them into one list, and reads the "wfp_code" of
 * each "deletedWorkflows" entry. It then deletes workflows before saving. onSyncTime stores the
 * server time as the workflows' next updatesSince.
 */
package app.forms.data;

import com.belroren.mcommons.mforms.model.Workflow;
import com.belroren.mcommons.model.User;

import app.comm.session.UserBoundTask;
import app.forms.util.MobileFormsUtils;
import app.m1x.submit.ApiResponseBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

public class WorkflowsFetchTask extends UserBoundTask<FormStore> {

    /**
     * Set in the constructor; this class does not read it again.
     */
    public final Collection<String> workflowIds;

    public WorkflowsFetchTask(User user, FormStore store, Collection<String> workflowIds) {
        super(user, store, "M1xDocuments", "FetchWorkFlows");
        this.workflowIds = workflowIds;
    }

    @Override
    public void onSuccess(ApiResponseBody body) {
        try {
            JSONObject response = new JSONObject(body.body);

            // A missing array counts as empty, so a reply with only deletions still runs both
            // store calls.
            JSONArray updateWorkArray = response.optJSONArray("updatedWorkflows");
            if (updateWorkArray == null)
                updateWorkArray = new JSONArray();

            JSONArray newWorkArray = response.optJSONArray("newWorkflows");
            if (newWorkArray == null)
                newWorkArray = new JSONArray();

            JSONArray deleteWorkArray = response.optJSONArray("deletedWorkflows");
            if (deleteWorkArray == null)
                deleteWorkArray = new JSONArray();

            List<Workflow> updateWorkflows = MobileFormsUtils.parseWorkflows(updateWorkArray);
            List<Workflow> newWorkflows = MobileFormsUtils.parseWorkflows(newWorkArray);

            // Updated workflows come first, then new ones, all in one list, so saveWorkflows is
            // not told which were new.
            List<Workflow> formStageDefinitions = new ArrayList<>();
            formStageDefinitions.addAll(updateWorkflows);
            formStageDefinitions.addAll(newWorkflows);

            List<String> deleteWorkflows = new ArrayList<>();
            // An entry that is not an object or lacks "wfp_code" is logged and skipped; the other
            // codes are still deleted.
            for (int i = 0; i < deleteWorkArray.length(); i++) {
                try {
                    JSONObject obj = deleteWorkArray.getJSONObject(i);
                    deleteWorkflows.add(obj.getString("wfp_code"));
                } catch (JSONException ex) {
                    Logger.error("MobileFormsParser", "Error in deleting workflow", ex);
                }
            }

            // Deletion runs before the merged list is saved.
            owner.deleteWorkflows(domain, companyId, deleteWorkflows);
            owner.saveWorkflows(domain, companyId, formStageDefinitions);
        } catch (JSONException ex) {
            Logger.error("FetchWorkflows", "Error parsing workflows fetch data", ex);
        }
    }

    @Override
    public void onSyncTime(String serverTime) {
        // The server time is stored as the next updatesSince of the workflows.
        owner.saveWorkflowsUpdatesSince(domain, companyId, serverTime);
    }
}
