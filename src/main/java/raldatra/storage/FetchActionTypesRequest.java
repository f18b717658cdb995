/*
 * Applies a server delta of action types to the store and keeps the server time as the next sync
 * token. onSuccess parses the body and writes the "new", "updated" and "deleted" arrays in that
 * order between onStop and onReady, with onStart in a finally. A JSON error is logged and ends
 * processing at the failing entry.
 */
package raldatra.storage;

import com.belroren.mcommons.raldatra.model.ActionType;
import com.belroren.mcommons.model.User;

import app.forms.util.MobileFormsUtils;
import app.comm.session.UserBoundTask;
import app.m1x.submit.ApiResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchActionTypesRequest extends UserBoundTask<RaldaTraStore> {

    /**
     * Only used when logging a parse failure.
     */
    public final String domainName;

    public FetchActionTypesRequest(User user, RaldaTraStore store, String domainName) {
        // Service and operation names of the request this task sends.
        super(user, store, "M1xDomainService", "FetchCOTable");
        this.domainName = domainName;
    }

    @Override
    public void onSuccess(ApiResponseBody responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody.body);

            // The inner try makes sure onStart runs even when an entry fails to parse midway; the
            // exception then reaches the outer catch.
            try {
                owner.onStop();

                JSONArray array;

                // A key that is missing or not an array is skipped, since optJSONArray returns
                // null.
                if ((array = json.optJSONArray("new")) != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        ActionType actionType = new ActionType(obj);
                        owner.insertActionType(domain, companyId, actionType);
                    }
                }

                // Updated entries go through the same insert because it replaces any row with the
                // same domain, company and code.
                if ((array = json.optJSONArray("updated")) != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        ActionType actionType = new ActionType(obj);
                        owner.insertActionType(domain, companyId, actionType);
                    }
                }

                if ((array = json.optJSONArray("deleted")) != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // A deleted entry needs only its cta_code.
                        String code = obj.getString("cta_code");
                        owner.deleteActionType(domain, companyId, code);
                    }
                }

                owner.onReady();

            } finally {
                owner.onStart();
            }
        } catch (JSONException ex) {
            MobileFormsUtils.logResponseError(serviceName, domainName, operation, ex);
        }
    }

    @Override
    public void onSyncTime(String serverTime) {
        // The server time is stored as the next updatesSince of the action types.
        owner.saveActionTypesSyncToken(domain, companyId, serverTime);
    }
}
