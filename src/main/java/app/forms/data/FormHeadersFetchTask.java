/*
 * Applies a form-headers sync reply to a FormStore. onSuccess parses "updatedForms" into
 * FormSummary objects and "deletedForms" into ids, deletes the removed forms, saves the summaries,
 * and keeps both lists in the public result. A reply that fails to parse leaves result null, which
 * callers can tell apart from an empty update. onSyncTime stores the server time as the headers'
 * next updatesSince.
 */
package app.forms.data;

import app.form.model.FormSummary;
import app.form.model.FormSummaryList;
import app.comm.session.UserBoundTask;
import app.forms.util.MobileFormsUtils;
import app.m1x.submit.ApiResponseBody;

import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

public class FormHeadersFetchTask extends UserBoundTask<FormStore> {

    /**
     * Set in the constructor; this class does not read it again.
     */
    public final String[] formIds;
    /**
     * Null until onSuccess runs, and null again after a parse failure.
     */
    public FormSummaryList result;

    public FormHeadersFetchTask(User user, FormStore store, String[] formIds) {
        super(user, store, "M1xDocuments", "FetchMobileFormHeaders");
        this.formIds = formIds;
    }

    @Override
    public void onSuccess(ApiResponseBody body) {
        FormSummaryList result;

        try {
            JSONObject response = new JSONObject(body.body);

            JSONArray headersArray = response.optJSONArray("updatedForms");
            if (headersArray == null)
                headersArray = new JSONArray();

            JSONArray deleteForms = response.optJSONArray("deletedForms");
            if (deleteForms == null)
                deleteForms = new JSONArray();

            // A bad entry is logged and left out, so the other summaries are still saved.
            List<FormSummary> formSummaries = new ArrayList<>(headersArray.length());
            for (int i = 0; i < headersArray.length(); i++) {
                try {
                    FormSummary summary = FormSummary.fromJson(headersArray.getJSONObject(i));

                    formSummaries.add(summary);
                } catch (JSONException ex) {
                    // Ignore error
                    Logger.error("MobileFormsParser", "Error in form headers", ex);
                }
            }

            List<String> deletedForms = MobileFormsUtils.parseDeletedForms(deleteForms);

            // Deletions are applied before the updated summaries are saved.
            owner.deleteForms(domain, companyId, deletedForms);
            owner.saveSections(domain, companyId, formSummaries);

            result = new FormSummaryList(formSummaries, deletedForms);
        } catch (JSONException ex) {
            Logger.error("FetchMobileFormHeaders", "Error parsing mobile forms fetch data", ex);
            result = null;
        }

        this.result = result;
    }

    @Override
    public void onSyncTime(String serverTime) {
        // The server time is stored as the next updatesSince of the form headers.
        owner.saveHeadersUpdatesSince(domain, companyId, serverTime);
    }
}
