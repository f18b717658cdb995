/*
 * Applies a form-details sync reply to a FormStore. onSuccess reads eight optional JSON arrays:
 * four deletion lists and four update lists. It saves the deletions through saveForm, caches
 * images for the updated image fields, then saves the updates through saveRecords. onSyncTime
 * records the server time as the next updatesSince of each requested name. A missing array counts
 * as empty, and a malformed entry in the section, status or field lists is logged and dropped
 * rather than aborting the batch.
 */
package app.forms.data;

import android.content.Context;

import app.form.model.FormField;
import app.form.model.FormSection;
import app.form.model.IndexedValue;
import app.form.model.FormItem;
import app.form.model.SequencedLabel;
import app.form.model.LabeledValue;
import app.form.model.PositionedItem;
import app.form.model.SectionRow;
import app.forms.util.MobileFormsUtils;
import app.comm.session.UserBoundTask;
import app.m1x.submit.ApiResponseBody;

import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

public class FormDetailsFetchTask extends UserBoundTask<FormStore> {

    public final Context context;
    /**
     * Names whose updatesSince receives the server time in onSyncTime; nothing else in this class
     * reads them.
     */
    public final Collection<String> fieldNames;

    public FormDetailsFetchTask(Context context, User user, FormStore store,
                                Collection<String> fieldNames) {
        super(user, store, "M1xDocuments", "FetchMobileFormDetails");

        this.fieldNames = fieldNames;
        this.context = context;
    }

    /**
     * Only fields of type "IMAGE" are looked at. Each one with a nonzero pageListId has its image
     * cached under that id as a string. One with pageListId 0 counts as having no image and is
     * appended, one per line, to a single error entry. An empty list does nothing.
     */
    public static void cacheImageFields(Context context, List<FormField> fields) {
        StringBuilder errorFields = new StringBuilder();

        for (final FormField f : fields) {
            if ("IMAGE".equals(f.getType())) {
                boolean validImage = f.pageListId != 0L;

                if (validImage) {
                    String imageId = String.valueOf(f.pageListId);

                    String message = "Caching response image " + imageId + " for field " + f;
                    Logger.trace();

                    MobileFormsUtils.cacheImage(context, imageId);
                } else {
                    errorFields.append(f).append('\n');
                }
            }
        }

        // The string is empty only when every image field had an id, so logError runs at most once
        // per call.
        String errors = errorFields.toString();

        if (!errors.isEmpty()) {
            MobileFormsUtils.logError("FetchMobileFormDetails",
                    "Annotatable image fields with no valid image set", errors);
        }
    }

    @Override
    public void onSuccess(ApiResponseBody body) {
        final Context context = this.context;
        final FormStore owner = this.owner;
        final String domain = this.domain;
        final int companyId = this.companyId;

        try {
            // A body that is not a JSON object throws here and the outer catch logs it, so nothing
            // is saved.
            JSONObject response = new JSONObject(body.body);

            // Each array falls back to an empty one, so the parsers and loops below never see
            // null. For example, a reply holding only "updatedFields" still passes empty deletion
            // lists to saveForm.
            JSONArray deleteHeaders = response.optJSONArray("deletedElements");
            if (deleteHeaders == null)
                deleteHeaders = new JSONArray();

            JSONArray deleteSections = response.optJSONArray("deletedSections");
            if (deleteSections == null)
                deleteSections = new JSONArray();

            JSONArray deleteStatus = response.optJSONArray("deletedStatus");
            if (deleteStatus == null)
                deleteStatus = new JSONArray();

            JSONArray deleteFields = response.optJSONArray("deletedFields");
            if (deleteFields == null)
                deleteFields = new JSONArray();

            JSONArray headersArray = response.optJSONArray("updatedElements");
            if (headersArray == null)
                headersArray = new JSONArray();

            JSONArray updatedSections = response.optJSONArray("updatedSections");
            if (updatedSections == null)
                updatedSections = new JSONArray();

            JSONArray updatedStatusArray = response.optJSONArray("updatedStatus");
            if (updatedStatusArray == null)
                updatedStatusArray = new JSONArray();

            JSONArray updatedFieldArray = response.optJSONArray("updatedFields");
            if (updatedFieldArray == null)
                updatedFieldArray = new JSONArray();

            // The deletion lists and the updated elements go through MobileFormsUtils parsers; the
            // updated sections, statuses and fields are parsed item by item below.
            List<IndexedValue> deleteValues = MobileFormsUtils.parseElementHeaders(deleteHeaders);
            List<LabeledValue> sections = MobileFormsUtils.parseSectionHeaders(deleteSections);
            List<SequencedLabel> resultkeys = MobileFormsUtils.parseStatusHeaders(deleteStatus);
            List<PositionedItem> fields = MobileFormsUtils.parseFieldHeaders(deleteFields);
            List<SectionRow> rows = MobileFormsUtils.parseElements(headersArray);

            List<FormSection> formSections = new ArrayList<>(updatedSections.length());
            // An entry that is not an object, or that FormSection.fromJson rejects with a
            // JSONException, is logged and left out, so the list can be shorter than the array.
            for (int i = 0; i < updatedSections.length(); i++) {
                try {
                    FormSection section = FormSection.fromJson(updatedSections.getJSONObject(i));

                    formSections.add(section);
                } catch (JSONException ex) {
                    // Ignore error
                    Logger.error("MobileFormsParser", "Error in section", ex);
                }
            }

            List<FormItem> formStatus = new ArrayList<>(updatedStatusArray.length());
            for (int i = 0; i < updatedStatusArray.length(); i++) {
                try {
                    FormItem status = FormItem.fromJson(updatedStatusArray.getJSONObject(i));

                    formStatus.add(status);
                } catch (JSONException ex) {
                    // Ignore error
                    Logger.error("MobileFormsParser", "Error in status", ex);
                }
            }

            List<FormField> formFields = new ArrayList<>(updatedFieldArray.length());
            for (int i = 0; i < updatedFieldArray.length(); i++) {
                try {
                    FormField field = FormField.fromJson(updatedFieldArray.getJSONObject(i));

                    formFields.add(field);
                } catch (JSONException ex) {
                    // Ignore error
                    Logger.error("MobileFormsParser", "Error in field", ex);
                }
            }

            // Order here is deletions first, then image caching for the parsed updated fields,
            // then the updated records.
            owner.saveForm(domain, companyId, deleteValues, sections, resultkeys, fields);
            cacheImageFields(context, formFields);
            owner.saveRecords(domain, companyId, rows, formSections, formStatus, formFields);
        } catch (JSONException ex) {
            Logger.error("FetchMobileFormDetails", "Error parsing mobile forms fetch data", ex);
        }
    }

    /**
     * Records the server time as the next updatesSince of each requested form. An empty
     * collection records nothing.
     */
    @Override
    public void onSyncTime(String serverTime) {
        // One store write per name, all with the same server time; a duplicated name is simply
        // written twice.
        for (String fieldName : fieldNames) {
            owner.saveFormDetailsUpdatesSince(domain, companyId, fieldName, serverTime);
        }
    }
}
