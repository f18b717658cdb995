/*
 * Server task bound to a user that fetches completed forms into a FormStore. onSuccess parses the
 * response body, caches files referenced by image-type answers, deletes the forms listed as
 * removed and saves the updated ones; onSyncTime records the server time under the key from
 * getFormKey, which is built once from the params or, without params, read from the entity
 * association store.
 */
package app.forms.data;

import android.content.Context;
import android.text.TextUtils;

import app.comm.session.UserBoundTask;
import app.form.model.CompletedForm;
import app.form.model.FieldResponse;
import app.form.model.FormLink;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.m1x.submit.ApiResponseBody;
import app.model.AnalyticsEvent;
import app.settings.api.EntityAssocStore;
import app.support.AppUtilsKt;

import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchCompletedFormsRequest extends UserBoundTask<FormStore> {
    final public FetchCompletedFormsParams params;
    final public EntityAssocStore entityStore;
    public String formType;

    final public Context context;
    final public String associationId;

    public FetchCompletedFormsRequest(Context context, User user, FormStore formStore,
            String associationId, FetchCompletedFormsParams params, EntityAssocStore assocSvc) {
        super(user, formStore, "M1xDocuments", "FetchCompletedMobileForms");

        AppUtilsKt.checkNotNull(context);
        AppUtilsKt.checkNotNull(assocSvc);
        AppUtilsKt.checkNotNull(associationId);

        this.associationId = associationId;
        this.context = context;
        this.params = params;
        this.entityStore = assocSvc;
    }

    @Override
    public void onSuccess(ApiResponseBody result) {

        try {
            final JSONObject json = new JSONObject(result.body);
            JSONArray list = json.optJSONArray("updatedForms");
            // Either array may be absent; each then counts as empty, so the delete and save calls
            // below still run, with empty lists.
            if (list == null) list = new JSONArray();
            JSONArray removedArray = json.optJSONArray("deletedForms");
            if (removedArray == null) removedArray = new JSONArray();
            final List<CompletedForm> completedForms = new ArrayList<>(list.length());

            for (int ix = 0; ix < list.length(); ix++) {
                // A bad entry is logged and skipped on its own, so the other forms in the batch
                // are still stored.
                try {
                    final CompletedForm completedForm = CompletedForm.fromJson(list.getJSONObject(ix));
                    completedForms.add(completedForm);
                } catch (JSONException ex) {
                    Logger.exception("MobileFormsParser", "Error in completed form", ex);
                }
            }
            final List<String> removedForms = new ArrayList<>(removedArray.length());
            for (int ix = 0; ix < removedArray.length(); ix++) {
                try {
                    // Removed forms are identified by smk_seq, passed as text to deleteForm.
                    int smkSeq = removedArray.getJSONObject(ix).getInt("smk_seq");
                    removedForms.add(String.valueOf(smkSeq));
                } catch (JSONException ex) {
                    Logger.exception("MobileFormsParser", "Error in form deleted array", ex);
                }
            }
            // Files are cached before the store changes; a body that is not valid JSON skips all
            // three steps.
            prefetchFiles(completedForms);
            owner.deleteForm(domain, companyId, removedForms, true);
            owner.saveCompletedForms(domain, companyId, completedForms);
        } catch (JSONException ex) {
            Logger.exception("FetchCompletedForms", "Error parsing mobile forms fetch data", ex);
        }
    }

    @Override
    public void onSyncTime(String serverTime) {
        owner.saveCompletedFormsUpdatesSince(domain, companyId, getFormKey(), serverTime);
    }

    public final void prefetchFiles(List<CompletedForm> completedForms) {

        for (CompletedForm completedForm : completedForms) {
            // The field type is looked up from the stored form definition by form code, group and
            // header sequence.
            for (FieldResponse fieldResponse : Collections.unmodifiableList(completedForm.fields)) {
                final String fieldType = owner.getFormValue(domain, companyId, completedForm.formCode,
                        fieldResponse.groupSeq, fieldResponse.headerSeq);
                //cache the photo, image or signature files
                if ("SIG".equals(fieldType) || "IMAGE".equals(fieldType) || "PHOTO".equals(fieldType)) {
                    final String value = fieldResponse.value;
                    if (!TextUtils.isEmpty(value)) {
                        // Only the part before the first dot is cached, so "abc123.jpg" caches
                        // "abc123".
                        String fileName = value.split("\\.")[0];
                        Logger.trace();
                        MobileFormsUtils.cacheImage(context, fileName);
                    }
                }
            }
        }
    }


    /**
     * The result is kept in formType, so later calls return it without recomputing.
     */
    public final String getFormKey() {
        // Without params the key comes from the association's value1, or is empty when the
        // association is gone.
        if ((formType == null) && (params == null)) {
            final AnalyticsEvent eventData = entityStore.getAssociation(associationId);
            if (eventData == null) {
                Logger.warn("FetchCompletedForms", new StringBuilder("Old request, EntityAssociatedData missing for ").append(associationId).toString());
                formType = "";
            } else {
                formType = eventData.value1;
            }
        }
        if (formType == null) {
            final List<String> fragments = new ArrayList<>();
            fragments.add(params.subjectTable);
            fragments.addAll(params.formTypes);
            final List<String> linkCodes = new ArrayList<>();
            for (FormLink link : params.formLinks) {
                linkCodes.add(MobileFormsUtils.joinNonEmptyValues(".", link.table, link.key1, link.key2));
            }

            fragments.addAll(linkCodes);
            // Sorting makes the key independent of the order of types and links: subject "WO",
            // type "INSP" and a link with table "EQ", key1 "7" and no key2 give the parts "EQ.7",
            // "INSP", "WO", joined in that order with "_".
            Collections.sort(fragments);
            formType = MobileFormsUtils.joinNonEmpty("_", fragments);
        }
        return formType;
    }

}
