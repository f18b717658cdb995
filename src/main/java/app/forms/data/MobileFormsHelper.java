/*
 * Mobile-forms data source that connects the form store and the web service layer. Outgoing work
 * covers fetchStep (headers, details, action types, workflows, checklists), loadForms, getForm and
 * setCompleted on stored forms, PDF downloads, and the submitCompletion and uploadImage requests.
 * Incoming deferred replies reach matches, which recovers domain, kco and ids from the
 * EntityAssocStore association saved under the same request uuid. A successful submit reply
 * uploads the form's images and then queues the completion request; the completion reply clears
 * the in-transit state and posts a bundle to the activity. formService and activityStore are null
 * until reset resolves them from the session, and most methods log and return an empty or null
 * result when no user is set.
 */
package app.forms.data;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.comm.session.BaseSource;
import app.comm.session.DataException;
import app.comm.session.MethodInvoker;
import app.comm.session.Response;
import app.comm.session.ServiceLocator;
import app.comm.session.UserBoundTask;
import app.form.model.Document;
import app.form.model.FormDatabaseLink;
import app.form.model.FormLink;
import app.form.model.PdfFilesKt;
import app.model.AnalyticsEvent;
import app.base.ui.AppConfig;
import app.settings.api.EntityAssocStore;
import raldatra.storage.RaldaTraStore;
import app.m1x.submit.RequestBuilder;
import app.m1x.submit.WebServiceConsumer;
import app.forms.util.MobileFormsUtils;
import app.m1x.submit.api.ApiException;
import app.m1x.submit.ApiResponseBody;
import app.m1x.submit.api.body.JsonBody;
import app.logging.Logger;
import raldatra.storage.FetchActionTypesRequest;

import app.form.model.CheckList;
import com.belroren.mcommons.mforms.model.DocumentTemplate;
import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.model.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileFormsHelper extends BaseSource implements MethodInvoker {
    private final static String TAG = "MobileFormsCHelper";
    /**
     * The same table name tags outgoing requests and identifies replies in matches.
     */
    private static final String TABLE = "M1xDocuments";

    public final Context context;
    /**
     * Null after construction until reset resolves it from the session.
     */
    public FormStore formService;
    public static MobileFormsHelper instance;
    public RaldaTraStore activityStore;
    /**
     * Sent with the form headers fetch in fetchStep. It starts empty.
     */
    public String[] serviceNames = new String[0];

    /**
     * The instance is created once and holds the application context, never the caller's activity
     * context.
     */
    public static synchronized MobileFormsHelper getInstance(Context context) {

        if (instance == null) {
            instance = new MobileFormsHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Creating an instance here does not set the shared instance.
     */
    public MobileFormsHelper(Context context) {
        this.context = context;
        formService = null;
    }

    @Override
    public String getSourceName() {
        return "MobileForms";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * @return Table names handled by this source
     */
    @Override
    public String[] getColumns() {
        return new String[]{TABLE};
    }

    /**
     * @param methodId Method id
     * @param args     Arguments
     * @return Result of the method, or null if the method is not supported
     */
    @Override
    public Object invoke(int methodId, Object[] args) {
        // Only method id 1 is handled. args[0] holds the form names and args[1] is passed to
        // loadForms as its version; any other id logs and returns null.
        switch (methodId) {
            case 1: //mobile forms
                String[] formNames = (String[]) args[0];
                String locale = (String) args[1];
                return loadForms(formNames, locale);
            default:
                Logger.error(TAG, "Type " + methodId + " is not supported");
        }
        return null;
    }

    /**
     * Checks if a deferred operation concerns mobile forms and processes its response.
     *
     * @param requestUuid Request id
     * @param table       Table
     * @param operation   Operation
     * @param body        Response body
     * @param bodyId      Body id
     * @param previousTag Previous tag
     * @param requestType Request type
     * @return true for SubmitMobileForm and FetchCompletedMobileForms responses
     */
    @Override
    public boolean matches(String requestUuid, String table, String operation, ApiResponseBody body,
                                      int bodyId, String previousTag, int requestType) {
        if (requestType == 1 && TABLE.equalsIgnoreCase(table)) {
            if ("SubmitMobileForm".equalsIgnoreCase(operation)) {
                // The reply is processed only on success, but true is returned either way, so a
                // failed submit reply is still claimed.
                if (WebServiceConsumer.isSuccessResponse(requestUuid)) {
                    //get serial when request is completed
                    ServiceLocator session = this.session;
                    //noinspection ConstantConditions
                    EntityAssocStore entityAssoc = (session != null ? session.resolve(EntityAssocStore.class) : null);

                    // The submit association holds kco in value1, domain in value2 and "uid" or
                    // "uid:instance" in value3. This order differs from the completion
                    // association. For example, "abc:2" gives uid abc and instance 2, while "abc"
                    // or "abc:x" gives instance 0.
                    AnalyticsEvent entityData = entityAssoc.getAssociation(requestUuid);
                    if (entityData == null) {
                        Logger.warn(TAG, "Lost entity associated data " + requestUuid);
                    } else {
                        int kco = Integer.parseInt(entityData.value1);
                        String domain = entityData.value2;
                        String[] partsId = entityData.value3.split(":");
                        String uid = partsId[0];

                        //parts of ID on completion
                        int instance = 0;
                        try {
                            if (partsId.length > 1) instance = Integer.parseInt(partsId[1]);
                        } catch (NumberFormatException ignored) {
                        }

                        // Removed before the body is parsed, so a JSON error still leaves no
                        // association behind.
                        entityAssoc.deleteAssociation(requestUuid);

                        try {
                            // smk_serial and smk_seq are required. If either is missing, the
                            // exception skips the image upload and the completion request. muid
                            // may be absent.
                            JSONObject formField = new JSONObject(body.body);
                            String muid = formField.optString("muid");
                            String fSerial = formField.getString("smk_serial");
                            long sequenceOnCompletion = formField.getInt("smk_seq");
                            // The store is updated only when muid is present. Images and
                            // completion are sent in both cases.
                            if (!TextUtils.isEmpty(muid)) {
                                Logger.trace();
                                formService.beginTransaction();
                                // endTransaction sits in finally so the transaction is always
                                // closed, even when updateFormDate or updateSerial throws.
                                try {
                                    formService.updateFormDate(domain, kco, muid, uid, sequenceOnCompletion);
                                    formService.updateSerial(domain, kco, String.valueOf(sequenceOnCompletion), uid, fSerial);
                                    formService.setTransactionSuccessful();
                                } finally {
                                    formService.endTransaction();
                                }
                                //update completed forms list
                                MobileFormsUtils.notifyContentChanged(context, CompletedFormsUri.contentUri);
                            }
                            //upload form images
                            attachImages(domain, kco, uid, sequenceOnCompletion, instance);
                            //send form completion
                            submitCompletion(domain, kco, sequenceOnCompletion);
                        } catch (JSONException jsonEx) {
                            MobileFormsUtils.logResponseError(TABLE, requestUuid, "SubmitMobileForm", jsonEx);
                        }
                    }
                }
                return true;
            }


        }
        // requestType 2 marks fetch replies. Here the completed forms list is parsed by a task
        // built for this request uuid.
        if (requestType == 2 && TABLE.equalsIgnoreCase(table)) {
            if ("FetchCompletedMobileForms".equalsIgnoreCase(operation)) {

                ServiceLocator session = this.session;
                //noinspection ConstantConditions
                EntityAssocStore entityAssoc = (session != null ? session.resolve(EntityAssocStore.class) : null);

                UserBoundTask process = new FetchCompletedFormsRequest(context, user, formService, requestUuid, null, entityAssoc);

                if (WebServiceConsumer.isSuccessResponse(requestUuid)) {

                    String message = WebServiceConsumer.getResponseMessage(requestUuid);

                    // The task parses the body first; the reply message is then passed to
                    // onSyncTime.
                    process.onSuccess(body);

                    process.onSyncTime(message);

                    //update completed forms list
                    MobileFormsUtils.notifyContentChanged(context, CompletedFormsUri.contentUri);
                } else {
                    ApiException apiException = WebServiceConsumer.getResponseException(requestUuid);
                    MobileFormsUtils.logOperationError(process.serviceName, process.operation, requestUuid, apiException);
                }

                // Removed on success and on failure alike, and the reply is always claimed.
                entityAssoc.deleteAssociation(requestUuid);
                return true;
            }
        }

        //SubmitMobileFormCompletion
        if (requestType == 1 && TABLE.equalsIgnoreCase(table)) {
            // The completion association comes from submitCompletion and holds domain, kco and the
            // completed form sequence, in that order.
            if ("SubmitMobileFormCompletion".equalsIgnoreCase(operation)) {
                ServiceLocator session = this.session;
                //noinspection ConstantConditions
                EntityAssocStore entityAssoc = (session != null ? session.resolve(EntityAssocStore.class) : null);

                AnalyticsEvent entityData = entityAssoc.getAssociation(requestUuid);
                if (entityData == null) {
                    Logger.warn(TAG, "Lost entity associated data " + requestUuid);
                } else {
                    String domain = entityData.value1;
                    int kco = Integer.parseInt(entityData.value2);
                    String sequence = entityData.value3;
                    //finish submit, reset form "in transit" state
                    formService.setInTransit(domain, kco, sequence, false);

                    // In-transit was cleared above whatever the outcome. Only a success posts a
                    // bundle to the activity carrying the completed sequence.
                    if (WebServiceConsumer.isSuccessResponse(requestUuid)) {
                        Logger.trace();
                        AppConfig applicationContext = (AppConfig) context.getApplicationContext();
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", -2030043135);
                        bundle.putString("completed_from_sequence", sequence);
                        applicationContext.postToActivity(null, bundle,
                                -1, null);
                    }
                }
            }
        }
        // Also reached after the completion branch, so that reply is reported as not matched.
        return false;
    }

    @Override
    public void reset() {
        // Each store is resolved only while it is still null. Without a session, both stay null.
        if (formService == null) {
            ServiceLocator session = this.session;
            //noinspection ConstantConditions
            formService = (session != null ? session.resolve(FormStore.class) : null);
        }
        if (activityStore == null) {
            ServiceLocator session = this.session;
            //noinspection ConstantConditions
            activityStore = (session != null ? session.resolve(RaldaTraStore.class) : null);
        }
    }

    /**
     * The user's domain and kco are passed first, followed by the caller's domain, table and link.
     * Without a user, null is returned.
     */
    public FormDatabaseLink requestForms(String domain, String table, FormLink link) {
        if (user != null) {
            int kco = user.kco;
            String domainName = user.domain;

            return formService.insertLink(domainName, kco, domain, table, link);
        }
        Logger.error(TAG, "No user defined");
        return null;
    }

    /**
     * Skips the download when the PDF already exists, then returns false. Otherwise the document
     * is flagged as downloading and listeners are notified. An empty file is created and filled by
     * downloading the pagelistId. A failed download deletes the file, and any IOException or
     * SecurityException leaves the result false.
     */
    public final boolean downloadFormFile(AppConfig applicationContext, Document document) {
        //Downloading form file
        File pdfFile = PdfFilesKt.getPdfFile(applicationContext, document.docId, "");
        boolean downloaded = false;
        if (!pdfFile.exists()) {
            try {
                //set form as downloading
                long formDocId = document.docId;
                formService.setDownloadFlag(formDocId, true);
                MobileFormsUtils.notifyContentChanged(applicationContext, DocumentsUri.contentUri);
                File filesDir = PdfFilesKt.getPdfDirectory(applicationContext);
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                pdfFile.createNewFile();
                downloaded = WebServiceConsumer.downloadFile(String.valueOf(document.pagelistId),
                        pdfFile.getAbsolutePath(), "Document");
                if (downloaded) { //the file was successfully downloaded
                    //clear the download flag
                    formService.clearDownloadFlag(document.docId);
                } else {
                    // if not downloaded then delete file forcibly
                    pdfFile.delete();
                }
            } catch (SecurityException | IOException e) {
            }
        }
        //set form as not downloading
        long formDocId = document.docId;

        // Reached on every path, so the downloading flag is always false when the method returns.
        formService.setDownloadFlag(formDocId, false);
        MobileFormsUtils.notifyContentChanged(applicationContext, DocumentsUri.contentUri);
        return downloaded;
    }

    /**
     * Downloads document as pdf file
     *
     * @return true if document is downloaded
     */
    public final boolean downloadDocumentPdf(AppConfig applicationContext, DocumentTemplate docTemplate) {
        boolean downloaded = false;

        // The file is named after the template sequence, for example 42 becomes "42.pdf", but it
        // is downloaded by pagelistId. No store flags are touched.
        long formDocId = docTemplate.sequence;
        File file = new File(MobileFormsUtils.getDocumentTemplatesDir(applicationContext), formDocId + ".pdf");
        if (!file.exists()) {
            try {
                File filesDir = MobileFormsUtils.getDocumentTemplatesDir(applicationContext);
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                file.createNewFile();
                downloaded = WebServiceConsumer.downloadFile(String.valueOf(docTemplate.pagelistId),
                        file.getAbsolutePath(), "Document");
                if (!downloaded) {
                    // if not downloaded then delete file forcibly
                    file.delete();
                }
            } catch (SecurityException | IOException e) {
            }
        }

        return downloaded;
    }

    /**
     * One forms step of the first load (the low code of the operations step): 1 form headers and
     * the details of every form held, 0x13 action types, 0x14 workflows, 0x15 checklists. Each
     * reply goes to its task, and the reply message is kept as the next updatesSince.
     */
    public Response fetchStep(int code) {
        // Each failed call adds one DataException. The Response reports success only when this
        // list stays empty.
        ArrayList<DataException> errors = new ArrayList<>(0);
        if (user == null) {
            Logger.error(TAG, "No user defined");
            return new Response(null, errors);
        }
        String domain = user.domain;
        int kco = user.kco;
        try {
            switch (code) {
                // One headers fetch runs first. The form codes are read after it, so codes saved
                // from the headers reply also get their own details fetch, each with its own
                // updatesSince.
                case 1:
                    FormHeadersFetchTask headers = new FormHeadersFetchTask(user, formService, serviceNames);
                    fetch(headers, "smf_types", serviceNames, formService.getHeadersUpdatesSince(domain, kco), errors);
                    for (String formCode : formService.getFormCodes(domain, kco)) {
                        FormDetailsFetchTask details = new FormDetailsFetchTask(context, user, formService,
                                Collections.singletonList(formCode));
                        fetch(details, "smf_codes", new String[]{formCode},
                                formService.getFormDetailsUpdatesSince(domain, kco, formCode), errors);
                    }
                    break;
                // Values are null here, so cta_rtype is sent as an empty string.
                case 0x13:
                    fetch(new FetchActionTypesRequest(user, activityStore, domain), "cta_rtype", null,
                            activityStore.getSyncToken(domain, kco), errors);
                    break;
                case 0x14:
                    fetch(new WorkflowsFetchTask(user, formService, Collections.<String>emptyList()), "wfp_codes",
                            new String[0], formService.getWorkflowsUpdatesSince(domain, kco), errors);
                    break;
                // Checklists are handled inline rather than through a task. Missing deleted or
                // updated arrays count as empty, and the reply message becomes the next checklist
                // updatesSince.
                case 0x15:
                    String name = getName();
                    JSONObject request = new JSONObject().put("kco", kco).put("smx_codes", new JSONArray())
                            .put("updatesSince", formService.getChecklistsUpdatesSince(domain, kco));
                    ApiResponseBody body = WebServiceConsumer.callSimple(name, TABLE, "FetchMobileFormCheckLists",
                            new JsonBody(request.toString()), 2, false);
                    if (WebServiceConsumer.isSuccessResponse(name)) {
                        JSONObject reply = new JSONObject(body.body);
                        JSONArray deleted = reply.optJSONArray("deletedCheckLists");
                        List<String> codes = new ArrayList<>();
                        for (int i = 0; deleted != null && i < deleted.length(); i++) {
                            codes.add(deleted.getString(i));
                        }
                        formService.deleteChecklists(domain, kco, codes);
                        JSONArray updated = reply.optJSONArray("updatedCheckLists");
                        List<CheckList> checkLists = MobileFormsUtils.parseChecklists(updated == null ? new JSONArray() : updated);
                        formService.saveCheckLists(domain, kco, checkLists);
                        formService.saveChecklistsUpdatesSince(domain, kco, WebServiceConsumer.getResponseMessage(name));
                    } else {
                        errors.add(new DataException(2, (app.comm.session.InvocationKey) null));
                    }
                    // The cached response for this request name is removed whether the call
                    // succeeded or not.
                    WebServiceConsumer.responseCache.remove(name);
                    break;
                default:
                    Logger.error(TAG, "Step " + code + " is not supported");
            }
        } catch (JSONException e) {
            MobileFormsUtils.logRequestError(TABLE, "Forms step " + code, e);
            errors.add(new DataException(2, (app.comm.session.InvocationKey) null));
        }
        return new Response(errors.isEmpty(), errors);
    }

    /** Sends one fetch of a task: {kco, key: values (or "" when values is null), updatesSince}. */
    private void fetch(UserBoundTask<?> task, String key, String[] values, String since, List<DataException> errors)
            throws JSONException {
        // Each call gets a fresh name, used as the request name and as the cache key. For example,
        // kco 5 and code F1 with no since give {"kco":5,"smf_codes":["F1"],"updatesSince":""}.
        String name = getName();
        JSONObject request = new JSONObject().put("kco", task.companyId)
                .put(key, values == null ? "" : new JSONArray(Arrays.asList(values)))
                .put("updatesSince", since == null ? "" : since);
        ApiResponseBody body = WebServiceConsumer.callSimple(name, task.serviceName, task.operation,
                new JsonBody(request.toString()), 2, false);
        // On success the task stores the reply and the reply message as its sync time. On failure,
        // one error is recorded.
        if (WebServiceConsumer.isSuccessResponse(name)) {
            task.onSuccess(body);
            task.onSyncTime(WebServiceConsumer.getResponseMessage(name));
        } else {
            errors.add(new DataException(2, (app.comm.session.InvocationKey) null));
        }
        WebServiceConsumer.responseCache.remove(name);
    }

    /**
     * An empty names array returns an empty list without checking the user. Otherwise a template
     * download job is queued and the store is read. A null version gives the plain list; a version
     * adds completed forms.
     */
    public Response loadForms(String[] formNames, String version) {
        List<Form> forms;
        ArrayList<DataException> errors = new ArrayList<DataException>(0);
        if (formNames.length == 0) {
            forms = new ArrayList<Form>();
        } else {
            if (user != null) {
                String domain = user.domain;
                int kco = user.kco;
                // The company's templates that the cache lists for download are fetched alongside.
                androidx.core.app.JobIntentService.enqueueWork(context,
                        com.belroren.mcommons.mforms.service.DownloadDocumentTemplatesService.class, 11, new android.content.Intent());
                if (version == null) {
                    forms = formService.getFormsList(domain, kco, formNames);
                } else {
                    forms = formService.getFormsWithCompleted(domain, kco, formNames, version);
                }
                // An empty result only sends a warning log. No error is added, so the Response
                // still carries an empty error list.
                if (forms.isEmpty()) {
                    errors.clear();
                    WebServiceConsumer.logMessage("mFM", "WARN",
                            "Possible error, the mobile form(s) '" +
                                    Arrays.asList(formNames) + "' is/are missing", "");
                }
            } else {
                Logger.error(TAG, "No user defined");
                forms = new ArrayList<Form>();
            }
        }
        return new Response(forms, errors);
    }


    /**
     * Returns current form or invalid default as stub
     *
     * @param uid Form unique id
     * @return Form
     */
    public Form getForm(String uid) {
        if (user != null) {
            String domain = user.domain;
            int kco = user.kco;
            return formService.getForm(domain, kco, uid);
        }

        Logger.error(TAG, "No user defined");
        // Without a user, a stub Form with null and empty values is returned instead of null.
        return new Form(null, null, false, "", "");
    }

    public void setCompleted(String uid, boolean completed) {
        if (user != null) {
            int kco = user.kco;
            String domain = user.domain;

            // The completed flag is passed through to deleteForm. The completed forms list is then
            // refreshed.
            formService.deleteForm(domain, kco, Collections.singletonList(uid), completed);
            MobileFormsUtils.notifyContentChanged(context, CompletedFormsUri.contentUri);
        } else {
            Logger.error(TAG, "No user defined");
        }
    }

    /**
     * Queues a deferred request with body {"kco":kco,"mobileForms":[sequence]}. Response(true)
     * means the request was queued, not that it was answered. A JSON error returns Response.EMPTY.
     */
    public final Response submitCompletion(String domain, int kco, long sequence) {
        String uuid = getName();
        JSONArray array = new JSONArray();
        array.put(sequence);
        JSONObject request = new JSONObject();
        try {
            request.put("kco", kco);
            request.put("mobileForms", array);
        } catch (JSONException e) {
            MobileFormsUtils.logRequestError(TABLE, "SubmitMobileFormCompletion", e);
            return Response.EMPTY;
        }
        Logger.trace();

        ServiceLocator session = this.session;
        //noinspection ConstantConditions
        EntityAssocStore entityAssoc = (session != null ? session.resolve(EntityAssocStore.class) : null);
        // Saved under the request uuid as domain, kco, sequence. The completion branch of matches
        // reads them back in that order.
        entityAssoc.saveAssociation(uuid,
                new AnalyticsEvent(domain.toString(), Integer.valueOf
                        (kco).toString(), Long.valueOf(sequence).toString()));
        RequestBuilder builder = new RequestBuilder(uuid, TABLE, "SubmitMobileFormCompletion");
        builder.requestType = 1;
        builder.deferred = true;
        builder.deferredTag = "documents:mobile:forms";
        builder.withBody(request);

        builder.build();
        return new Response(true);
    }

    /**
     * Uploads the answer images of the given instance first, then the form's marking images. Each
     * image gets its URL from the store in description before upload, and saveSignature runs last.
     */
    public final void attachImages(String domain, int kco, String uid, long sequence, int instance) {
        Logger.trace();
        List<ResponseImage> imagesForm = formService.getImages(domain, kco, String.valueOf(sequence), instance);
        String serialIdx = String.valueOf(sequence);
        for (ResponseImage image : imagesForm) {
            image.description = formService.getImageUrl(domain, kco, uid, serialIdx, image);
            uploadImage(kco, sequence, image, false);
        }
        List<ResponseImage> markings = formService.getFormImages(domain, kco, serialIdx);
        for (ResponseImage marking : markings) {
            marking.description = formService.getImageUrl(domain, kco, uid, serialIdx, marking);
            uploadImage(kco, sequence, marking, true);
        }
        formService.saveSignature(domain, kco, serialIdx);
    }

    public final void uploadImage(int kco, long sequence, ResponseImage image, boolean marking) {
        // Images already remote, or without a local file, are skipped before any field is changed.
        if (image.remote || !image.hasLocalFile()) {
            return;
        }
        // These values are set on the caller's image object itself, then copied into the request
        // parameters.
        image.kco = kco;
        image.completedFormSequence = sequence;
        Logger.trace();
        //request parameters
        ArrayMap<String, String> values = new ArrayMap<>();

        values.put("kco", String.valueOf(image.kco));
        values.put("sml_row", String.valueOf(image.tableLinkOrder));
        values.put("smg_seq", String.valueOf(image.sectionSequence));
        values.put("smh_seq", String.valueOf(image.fieldSequence));
        values.put("smk_seq", String.valueOf(image.completedFormSequence));

        // Only the marking flag differs between the two upload calls.
        if (marking) {
            MobileFormsUtils.uploadDocument(this, image, kco, values, true, false);
        } else {
            MobileFormsUtils.uploadDocument(this, image, kco, values, false, false);
        }
    }
}
