/*
 * Routes numbered form commands from a DataHost caller to the local form store and to deferred web
 * requests, and passes every other DataHost call straight to a wrapped host. The first argument of
 * fetchFromComm and submitToComm is a request code that is tested against two bit masks. Commands
 * under the primary mask act on the signed-in user's domain and company taken from the shared
 * helper, while commands under the secondary mask use the fixed domain "internal" with company 0.
 * Reads return a Response, and writes update the store; command 8 also builds a JSON submission
 * and queues it as a deferred request, optionally followed by a deferred fetch of completed forms
 * for a linked record. The helper, which holds the user, session and form store, is looked up from
 * the delegate's context at construction.
 */
package app.forms.data;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import app.base.ui.AppConfig;
import app.base.ui.DataHost;
import app.base.ui.ViewHostFragment;
import app.comm.session.ContextTask;
import app.comm.session.DataException;
import app.comm.session.Response;
import app.comm.session.AbstractServiceLocator;
import app.form.model.FieldResponse;
import app.form.model.FormField;
import app.form.model.FormDatabaseLink;
import app.form.model.FormKeys;
import app.form.model.FormLink;
import app.form.model.FormSection;
import app.form.model.ResponseImageList;
import app.form.model.SectionResponseLink;
import app.form.model.NormalSectionResponseLink;
import app.form.model.WorkflowStep;
import app.form.model.WorkflowSteps;
import app.logging.Logger;
import app.m1x.submit.RequestBuilder;
import app.m1x.submit.WebServiceConsumer;
import app.forms.util.MobileFormsUtils;
import app.m1x.submit.api.body.JsonBody;
import app.model.AnalyticsEvent;
import app.settings.api.EntityAssocStore;
import app.support.AppUtilsKt;

import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataHost wrapper that handles form commands itself and forwards dialogs, navigation, actions,
 * async data and context lookups to the host it wraps.
 */
public class MobileFormsDispatcher implements DataHost {

    /**
     * Wrapped host; it also supplies the context used to find the helper, so it must be non-null
     * and is assigned before anything else in the constructor.
     */
    public final DataHost delegate;
    /**
     * Shared helper giving access to the current user, the session's service locator, the form
     * store and the application context.
     */
    public final MobileFormsHelper helper;
    /**
     * Bits that mark a request code as a command for the signed-in user's own forms; the remaining
     * bits give the command number.
     */
    public final int primaryMask;
    /**
     * Bits that mark a request code as a command for the "internal" form set with company 0.
     */
    public final int secondaryMask;

    public MobileFormsDispatcher(DataHost delegate, int primaryMask, int secondaryMask) {
        this.delegate = delegate;
        // getContext() reads from the delegate, so this line depends on the delegate having been
        // assigned on the line above.
        this.helper = MobileFormsHelper.getInstance(getContext());
        this.primaryMask = primaryMask;
        this.secondaryMask = secondaryMask;

        AppConfig appConfig = (AppConfig) getContext().getApplicationContext();
    }

    @Override
    public Response fetchFromComm(Object... args) {
        Response response = null;
        // The request code must be a boxed Integer; any other type fails this cast before any
        // command runs.
        int request = (int) args[0];

        // the request code carries a mask combined with the command number
        if ((primaryMask | request) == request) {
            // XOR clears the mask bits and leaves the command number: with a primary mask of 0x100
            // and request 0x103 the command is 3. A mask of 0 matches every request, and the
            // command is then the request itself.
            int comm = request ^ primaryMask;

            switch (comm) {
                case 1:
                    // The form types array is passed with no document code, so the helper's full
                    // result for those types is returned as is.
                    response = helper.loadForms((String[]) args[1], null);
                    break;
                case 3: {
                    String formCode = (String) args[1];
                    String docCode = (String) args[2];
                    List<Integer> items = (List<Integer>) args[3];
                    int seqId = (Integer) args[4];
                    User user = helper.user;
                    // Every primary command that needs the store checks for a signed-in user
                    // first; without one it logs a warning and returns Response.EMPTY instead of
                    // null.
                    if (user != null) {
                        int kco = user.kco;
                        String domain = user.domain;
                        // items and seqId come from args[3] and args[4] and go to the store
                        // unchanged to pick the section to load.
                        FormSection section = helper.formService.loadSection(domain, kco, formCode, docCode, items, seqId);
                        response = new Response(section);
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                        response = Response.EMPTY;
                    }
                    break;
                }
                case 11: {
                    String formCode = (String) args[1];
                    User user = helper.user;
                    if (user != null) {
                        String domain = user.domain;
                        int kco = user.kco;
                        Boolean hasForm = helper.formService.hasForm(domain, kco, formCode);
                        response = new Response(hasForm);
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                        response = Response.EMPTY;
                    }
                    break;
                }
                case 13: {
                    String formType = (String) args[1];
                    String docCode = (String) args[2];
                    // The helper's Response must carry a List in its object field; a document code
                    // narrows the lookup, and only the first match is returned.
                    List<?> forms = (List<?>) helper.loadForms(new String[]{formType}, docCode).object;
                    // An empty list yields Response.EMPTY, so callers can tell "no form" apart
                    // from an unknown command, which leaves the result null.
                    if (forms.isEmpty()) {
                        response = Response.EMPTY;
                    } else {
                        Object form = forms.get(0);
                        response = new Response(form);
                    }
                    break;
                }
                case 16: {
                    String formCode = (String) args[1];
                    String docCode = (String) args[2];
                    String details = (String) args[3];
                    User user = helper.user;
                    if (user != null) {
                        int kco = user.kco;
                        String domain = user.domain;
                        // The store call returns nothing, so TRUE is reported whenever the call
                        // does not throw.
                        helper.formService.updateFormDetails(domain, kco, formCode, docCode, details);
                        Boolean updated = Boolean.TRUE;
                        response = new Response(updated);
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                        response = Response.EMPTY;
                    }
                    break;
                }
                case 5: {
                    String formCode = (String) args[1];
                    int seqId = (Integer) args[2];
                    String docCode = (String) args[3];
                    User user = helper.user;
                    if (user != null) {
                        int kco = user.kco;
                        String domain = user.domain;
                        // Loads the section that follows seqId in the given form for this
                        // document.
                        FormSection section = helper.formService.loadNextSection(domain, kco, formCode, seqId, docCode);
                        response = new Response(section);
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                        response = Response.EMPTY;
                    }
                    break;
                }
                case 6: {
                    String docCode = (String) args[1];
                    int seqId = (Integer) args[2];
                    User user = helper.user;
                    if (user != null) {
                        int kco = user.kco;
                        String domain = user.domain;
                        Boolean inTransit = helper.formService.isTableSection(domain, kco, docCode, seqId);
                        response = new Response(inTransit);
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                        response = Response.EMPTY;
                    }
                    break;
                }
            }
        }

        // This check runs even when the primary mask already matched, so a request code carrying
        // both masks has its primary result replaced at the end of this block.
        if ((secondaryMask | request) == request) {
            Response internalResponse = null;
            int comm = request ^ secondaryMask;

            switch (comm) {
                case 1: {
                    String[] formTypes = (String[]) args[1];
                    // An empty error list is passed with the forms, so this Response carries no
                    // data errors.
                    ArrayList<DataException> errors = new ArrayList<>(0);
                    List<Form> forms = helper.formService.getFormsList("internal", 0, formTypes);
                    internalResponse = new Response(forms, errors);
                    break;
                }
                case 3: {
                    String formCode = (String) args[1];
                    String docCode = (String) args[2];
                    List<Integer> items = (List<Integer>) args[3];
                    int seqId = (Integer) args[4];
                    FormSection section = helper.formService.loadSection("internal", 0, formCode, docCode, items, seqId);
                    internalResponse = new Response(section);
                    break;
                }
                case 13: {
                    String formType = (String) args[1];
                    // Same single-type lookup as primary command 13, but without a document code
                    // and against the internal form set.
                    List<Form> forms = helper.formService.getFormsList("internal", 0, new String[]{formType});
                    if (forms.isEmpty()) {
                        internalResponse = Response.EMPTY;
                    } else {
                        Object form = forms.get(0);
                        internalResponse = new Response(form);
                    }
                    break;
                }
                case 16:
                    // Command 16 has no internal form; the exception reaches the caller of
                    // fetchFromComm.
                    throw new UnsupportedOperationException();
                case 5: {
                    String formCode = (String) args[1];
                    int seqId = (Integer) args[2];
                    String docCode = (String) args[3];
                    FormSection section = helper.formService.loadNextSection("internal", 0, formCode, seqId, docCode);
                    internalResponse = new Response(section);
                    break;
                }
                case 6: {
                    String docCode = (String) args[1];
                    int seqId = (Integer) args[2];
                    Boolean inTransit = helper.formService.isTableSection("internal", 0, docCode, seqId);
                    internalResponse = new Response(inTransit);
                    break;
                }
            }
            // Commands not listed in this switch leave internalResponse null, and that null
            // becomes the result.
            response = internalResponse;
        }

        return response;
    }

    @Override
    public void submitToComm(Object... args) {

        int request = (int) args[0];

        // Both mask checks use the same rule as fetchFromComm; a code carrying both masks runs the
        // matching command of each block in turn.
        if ((primaryMask | request) == request) {
            int comm = request ^ primaryMask;

            switch (comm) {
                case 7: {
                    String formCode = (String) args[1];
                    String docCode = (String) args[2];
                    List<FormField> workflows = (List<FormField>) args[3];
                    User user = helper.user;
                    if (user != null) {
                        int kco = user.kco;
                        String domain = user.domain;
                        // Stores the given fields as links between the document and the form under
                        // the user's domain and company.
                        helper.formService.saveLinks(domain, kco, docCode, formCode, workflows);
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                    }
                    break;
                }
                case 8: {
                    String formCode = (String) args[1];
                    String docCode = (String) args[2];
                    String zoneCode = (String) args[3];
                    List<String> emails = (List<String>) args[4];
                    // args[5] and args[6] are optional: with five arguments there is no link, with
                    // six the link is read, and seqId needs a seventh.
                    FormLink link = args.length >= 6 ? (FormLink) args[5] : null;
                    int seqId;
                    // seqId is read only when exactly seven arguments are passed; any other count
                    // gives 0, which then becomes part of the analytics key and the field lookup.
                    if (args.length == 7) {
                        seqId = (int) args[6];
                    } else {
                        seqId = 0;
                    }
                    User user = helper.user;
                    if (user == null) {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                    } else {
                        int kco = user.kco;
                        String domain = user.domain;
                        String userKey = helper.getName();
                        AbstractServiceLocator services = helper.session;
                        EntityAssocStore store = services != null ? services.resolve(EntityAssocStore.class) : null;
                        Integer company = kco;
                        // Analytics key built from the form code and sequence, for example form
                        // "INSP" with seqId 0 gives "INSP:0".
                        String formKey = formCode + ":" + seqId;
                        String companyText = company.toString();
                        String domainText = domain.toString();
                        String formKeyText = formKey.toString();
                        // The association is stored under the helper's name, the same key later
                        // used for the outgoing request.
                        store.saveAssociation(userKey, new AnalyticsEvent(companyText, domainText, formKeyText));
                        // A stored description for this form and document is taken as the
                        // submission id; its old values for this document are deleted first.
                        // Without one the document code itself becomes the submission id.
                        String submissionId = helper.formService.getFormDescription(domain, kco, formCode, docCode);
                        if (submissionId != null) {
                            helper.formService.deleteFormValues(domain, kco, docCode, submissionId);
                        } else {
                            submissionId = docCode;
                        }
                        // Field responses and workflow steps are both read by submission id, so
                        // they must be read before removeForm clears that submission.
                        List<FieldResponse> fieldResponses = helper.formService.getFieldList(domain, kco, submissionId, seqId);
                        List<WorkflowStep> steps = helper.formService.getFormLinks(domain, kco, submissionId, formCode);
                        // Status and the in-transit flag are set before the JSON is built, and the
                        // refresh is dispatched so form lists pick up the change at once.
                        helper.formService.updateFormStatus(domain, kco, submissionId, formCode, zoneCode);
                        helper.formService.setInTransit(domain, kco, submissionId, true);
                        AppUtilsKt.dispatch(helper.context, RefreshFormsAction.INSTANCE);
                        // With no field responses nothing is sent and removeForm is not called,
                        // but the completed flag set above stays.
                        if (!fieldResponses.isEmpty()) {
                            JSONObject form = new JSONObject();
                            List<FormDatabaseLink> links = helper.formService.getLinks(domain, kco, submissionId, formCode);
                            JSONArray fields = new JSONArray();
                            try {
                                // A JSONException stops this loop, but the fields already added
                                // are still sent because submission continues after the catch.
                                for (FieldResponse fieldResponse : fieldResponses) {
                                    JSONObject field = new JSONObject();
                                    field.put("smg_seq", fieldResponse.groupSeq);
                                    field.put("smh_seq", fieldResponse.headerSeq);
                                    field.put("sml_row", fieldResponse.row);
                                    // A field without a value is sent with an empty string rather
                                    // than leaving the key out.
                                    if (fieldResponse.hasValue()) {
                                        field.put("sme_value", fieldResponse.value);
                                    } else {
                                        field.put("sme_value", "");
                                    }
                                    field.put("FileExtension", "");
                                    Collection listValues = fieldResponse.getChoices();
                                    // Choices are sent comma-joined, for example ["A","B"] becomes
                                    // "A,B"; the key is left out when there are none.
                                    if (!listValues.isEmpty()) {
                                        field.put("sme_xlist", TextUtils.join(",", listValues));
                                    }
                                    fields.put(field);
                                }
                            } catch (JSONException e) {
                                Logger.error("MobileFormsParser", "Error generating form fields", e);
                            }
                            JSONArray workflowArray = new JSONArray();
                            try {
                                for (WorkflowStep step : steps) {
                                    JSONObject workflow = new JSONObject();
                                    workflow.put("wfp_code", step.code);
                                    workflow.put("smw_text", step.text);
                                    workflow.put("smw_seq", step.step);
                                    workflow.put("smg_seq", step.group);
                                    // Workflow rows are always sent with header sequence 0, unlike
                                    // field rows, which carry their own header sequence.
                                    workflow.put("smh_seq", 0);
                                    workflow.put("sml_row", step.row);
                                    if (step.hasDue()) {
                                        // Due dates are stored as milliseconds and sent as a day
                                        // only, in year-month-day order.
                                        workflow.put("smw_due", MobileFormsUtils.formatDate("yyyy-MM-dd", step.due.longValue()));
                                    }
                                    workflowArray.put(workflow);
                                }
                            } catch (JSONException e) {
                                Logger.error("MobileFormsParser", "Error generating form fields", e);
                            }
                            // The entry time is taken once, when the body is built, not when the
                            // deferred request is finally sent.
                            String enteredDateTime = WebServiceConsumer.formatDate(new Date());
                            try {
                                form.put("links", MobileFormsUtils.formLinksToJson(links));
                                form.put("fields", fields);
                                // The workflows key appears only when the submission has steps;
                                // links, fields and emailList are always present, even if empty.
                                if (!steps.isEmpty()) {
                                    form.put("workflows", workflowArray);
                                }
                                // Emails are joined with commas, and an empty list gives an empty
                                // string.
                                form.put("emailList", TextUtils.join(",", emails));
                                form.put("smz_code", zoneCode);
                                form.put("smf_code", formCode);
                                form.put("smk_complete", false);
                                Location location = LocationService.getBestLocation(helper.context);
                                // The value starts with a space and uses six dot decimals, for example
                                // " 12.500000,-3.250000". It is an empty string when no location is known.
                                form.put("smk_where",
                                        location != null
                                                ? String.format(Locale.US, " %.6f,%.6f",
                                                Double.valueOf(location.getLatitude()),
                                                Double.valueOf(location.getLongitude())) : "");
                                // A submission id made only of digits, such as "1234", is sent as
                                // smk_seq; any other id, such as "a7-b", goes in muid.
                                if (submissionId.matches("\\d+")) {
                                    form.put("smk_seq", submissionId);
                                } else {
                                    form.put("muid", submissionId);
                                }
                                form.put("enteredDateTime", enteredDateTime);
                                // kco is the signed-in user's company number, the same value used
                                // for every store call in this command.
                                form.put("kco", kco);
                            } catch (JSONException e) {
                                MobileFormsUtils.logRequestError("M1xDocuments", "SubmitMobileForm", e);
                                // This break leaves case 8 before build() and removeForm, so the
                                // form stays completed locally but is never marked submitted.
                                break;
                            }
                            Logger.trace();
                            // The request is addressed by service and operation name and keyed by
                            // the helper's name.
                            RequestBuilder submitRequest = new RequestBuilder(userKey, "M1xDocuments", "SubmitMobileForm");
                            submitRequest.requestType = 1;
                            // Deferred with a shared tag, so the submission is queued with the
                            // other form requests and sent later rather than inline.
                            submitRequest.deferred = true;
                            submitRequest.deferredTag = "documents:mobile:forms";
                            submitRequest.withBody(form);
                            submitRequest.build();
                            // The workflow responses sent above are removed once the request has
                            // been handed to build(), not when the server replies.
                            helper.formService.removeForm(domain, kco, submissionId);
                            if (link != null) {
                                // fetch the completed forms for the linked record
                                String linkTable = link.table;
                                // The fetch parameters start from the linked record's table and
                                // take every service name of the helper as form types.
                                FetchCompletedFormsParams.Builder builder = new FetchCompletedFormsParams.Builder(linkTable);
                                String[] formTypes = helper.serviceNames;
                                // helper.serviceNames must be non-null, because its entries become
                                // the query types.
                                AppUtilsKt.checkNotNull(formTypes);
                                Collections.addAll(builder.formTypes, formTypes);
                                String key1 = link.key1;
                                String key2 = link.key2;
                                String key3 = link.key3;
                                List<FormLink> builderLinks = builder.formLinks;
                                String builderTable = builder.subjectTable;
                                // Exactly one link is queried: the builder's table with the three
                                // keys of the link passed to this command.
                                builderLinks.add(new FormLink(builderTable, key1, key2, key3));
                                FetchCompletedFormsParams query = new FetchCompletedFormsParams(builder);
                                String fetchUserKey = helper.getName();
                                AbstractServiceLocator fetchServices = helper.session;
                                EntityAssocStore fetchStore = fetchServices != null ? fetchServices.resolve(EntityAssocStore.class) : null;
                                Context context = helper.context;
                                FormStore repository = helper.formService;
                                // The task is built here only to hold the user, store, parameters
                                // and entity store that the fetch body needs; its fields are read
                                // directly below.
                                FetchCompletedFormsRequest task = new FetchCompletedFormsRequest(context, user, repository, fetchUserKey, query, fetchStore);
                                AppUtilsKt.checkNotNull(task.params);
                                List<String> queryTypes = task.params.formTypes;
                                // The list of types is turned into an array because FormKeys takes
                                // an array.
                                String[] typeArray = queryTypes.toArray(new String[queryTypes.size()]);
                                FormKeys formKeys = new FormKeys(typeArray);
                                Collection<FormLink> queryLinks = task.params.formLinks;
                                ArrayList<Object> currentForms = new ArrayList<>();
                                // Row ids of forms already held locally for each queried link are
                                // gathered so the server can be told what the device has.
                                for (FormLink queryLink : queryLinks) {
                                    currentForms.addAll(task.owner.getRowIds(task.domain, task.companyId, formKeys, queryLink));
                                }
                                // Timestamp of the last completed-forms update for this task's
                                // key, sent so the server can limit its reply.
                                String updatesSince = task.owner.getCompletedFormsUpdatesSince(task.domain, task.companyId, task.getFormKey());
                                JSONObject fetch = new JSONObject();
                                try {
                                    fetch.put("kco", task.companyId);
                                    fetch.put("updatesSince", updatesSince);
                                    fetch.put("currentForms", new JSONArray(currentForms));
                                    List<String> fetchTypes = task.params.formTypes;
                                    fetch.put("smf_type", new JSONArray(fetchTypes));
                                    // The three key arrays are built in the same link order, so
                                    // index n of sml_key1, sml_key2 and sml_key3 describes the
                                    // same link.
                                    ArrayList<String> firstKeys = new ArrayList<>();
                                    for (FormLink queryLink : task.params.formLinks) {
                                        firstKeys.add(queryLink.key1);
                                    }
                                    fetch.put("sml_key1", new JSONArray(firstKeys));
                                    ArrayList<String> secondKeys = new ArrayList<>();
                                    for (FormLink queryLink : task.params.formLinks) {
                                        secondKeys.add(queryLink.key2);
                                    }
                                    fetch.put("sml_key2", new JSONArray(secondKeys));
                                    ArrayList<String> thirdKeys = new ArrayList<>();
                                    for (FormLink queryLink : task.params.formLinks) {
                                        thirdKeys.add(queryLink.key3);
                                    }
                                    fetch.put("sml_key3", new JSONArray(thirdKeys));
                                    fetch.put("sml_table", task.params.subjectTable);
                                } catch (JSONException e) {
                                    Logger.error("FetchCompletedForms",
                                            "Error generating fetch completed mobile forms", e);
                                }
                                Logger.trace();
                                String requestKey = task.getFormKey();
                                AnalyticsEvent fetchEvent = new AnalyticsEvent(requestKey);
                                // The fetch is recorded under the task's association id, keyed by
                                // the task's form key.
                                task.entityStore.saveAssociation(task.associationId, fetchEvent);
                                JsonBody body = new JsonBody(fetch);
                                String serviceName = task.serviceName;
                                String methodName = task.operation;
                                // Service and operation names come from the task, and the request
                                // uses the same deferred tag as the submission, so both wait in
                                // the same queue.
                                RequestBuilder fetchRequest = new RequestBuilder(fetchUserKey, serviceName, methodName);
                                fetchRequest.body = body;
                                fetchRequest.deferred = true;
                                fetchRequest.deferredTag = "documents:mobile:forms";
                                fetchRequest.build();
                            }
                        } else {
                            // With no field responses nothing is built or queued, but the status
                            // and refresh steps above have already run.
                            Logger.warn("MobileFormsCHelper", "There is no field responses");
                        }
                        new Response(Boolean.TRUE);
                    }
                    break;
                }
                case 14: {
                    // args[1] must be a NormalSectionResponseLink; any other SectionResponseLink
                    // fails this cast.
                    SectionResponseLink sectionRspLink = (NormalSectionResponseLink) args[1];
                    Map<Integer, WorkflowSteps> preparedWorkflows = (Map<Integer, WorkflowSteps>) args[2];
                    Map<Integer, ResponseImageList> preparedImages = (Map<Integer, ResponseImageList>) args[3];
                    User user = helper.user;
                    if (user != null) {
                        int kco = user.kco;
                        String domain = user.domain;
                        // Each map key is a row number; a row-level link is built from the section
                        // link's form code, completed sequence and section sequence plus that row.
                        for (Map.Entry<Integer, WorkflowSteps> entry : preparedWorkflows.entrySet()) {
                            String linkFormCode = sectionRspLink.formCode;
                            String linkDocumentId = sectionRspLink.completedSequence;
                            int linkSectionSeq = sectionRspLink.sectionSequence;
                            int row = entry.getKey();
                            SectionResponseLink rowLink = new SectionResponseLink(linkFormCode, linkDocumentId, linkSectionSeq, row);
                            // Workflow steps for the row replace the stored field record.
                            helper.formService.updateFieldRecord(domain, kco, rowLink, entry.getValue());
                        }
                        // Images are saved per row the same way, after all the workflow rows are
                        // written.
                        for (Map.Entry<Integer, ResponseImageList> entry : preparedImages.entrySet()) {
                            String linkFormCode = sectionRspLink.formCode;
                            String linkDocumentId = sectionRspLink.completedSequence;
                            int linkSectionSeq = sectionRspLink.sectionSequence;
                            int row = entry.getKey();
                            SectionResponseLink rowLink = new SectionResponseLink(linkFormCode, linkDocumentId, linkSectionSeq, row);
                            helper.formService.saveFieldValues(domain, kco, rowLink, entry.getValue());
                        }
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                    }
                    break;
                }
                case 17: {
                    String formCode = (String) args[1];
                    String docCode = (String) args[2];
                    // Marks the document completed through the helper; no user check is needed
                    // because the helper handles it.
                    helper.setCompleted(docCode, true);
                    break;
                }
                case 18: {
                    String uniqueId = (String) args[1];
                    String docCode = (String) args[2];
                    String newDocCode = (String) args[3];
                    User user = helper.user;
                    if (user != null) {
                        int kco = user.kco;
                        String domain = user.domain;
                        // Deletes stored values for the document under the given new document
                        // code, within the user's domain and company.
                        helper.formService.deleteFormValues(domain, kco, docCode, newDocCode);
                        new Response(Boolean.TRUE);
                    } else {
                        Logger.warn("MobileFormsCHelper", "No user defined");
                    }
                    break;
                }
            }
        }

        if ((secondaryMask | request) == request) {
            int comm = request ^ secondaryMask;

            switch (comm) {
                // Internal counterpart of primary command 7, saving the links under the "internal"
                // domain with company 0.
                case 7:
                    String formCode = (String) args[1];
                    String docCode = (String) args[2];
                    List<FormField> workflows = (List<FormField>) args[3];
                    helper.formService.saveLinks("internal", 0, docCode, formCode, workflows);
                    break;
            }
        }
    }

    @Override
    public void takeAction(int action, int comm, Object data) {
        // Actions are not handled here; they go straight to the wrapped host.
        delegate.takeAction(action, comm, data);
    }

    @Override
    public boolean handleAction(int action, int comm, Object data) {
        return delegate.handleAction(action, comm, data);
    }

    @Override
    public void fetchData(boolean force, Object... fetchArgs) {
        delegate.fetchData(force, fetchArgs);
    }

    @Override
    @Deprecated
    public void saveDataLegacy(Object... params) {
        delegate.saveDataLegacy(params);
    }

    @Override
    public Response saveToComm(Object... params) {
        return delegate.saveToComm(params);
    }

    @Override
    public DataHost getParentHost() {
        return delegate.getParentHost();
    }

    @Override
    public Context getContext() {
        // Used by the constructor to look up the helper, so the delegate must already return a
        // valid context at that point.
        return delegate.getContext();
    }

    @Override
    public void sendMessage(ContextTask task) {
        delegate.sendMessage(task);
    }

    @Override
    public void navigateTo(Class<?> cls, boolean removeStack) {
        delegate.navigateTo(cls, removeStack);
    }

    @Override
    public boolean canHandle(int type, boolean isPrivate) {
        return delegate.canHandle(type, isPrivate);
    }

    @Override
    public int getEventPriority(int appTaskType, DataException e) {
        // Returns 0 for every task type and error, without asking the delegate.
        return 0;
    }

    @Override
    public boolean handleAsyncData(Bundle params, int receiver, Response data) {
        // Async replies go to the wrapped host, which decides whether it handled them.
        return delegate.handleAsyncData(params, receiver, data);
    }

    @Override
    public ViewHostFragment<?> findChildFragment(String tag) {
        return delegate.findChildFragment(tag);
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    @Override
    public void dismissMCommonsDialog(int id) {
        delegate.dismissMCommonsDialog(id);
    }

    @Override
    public void showDialog(int dialogType, int dialogSubType, Object... data) {
        delegate.showDialog(dialogType, dialogSubType, data);
    }
}
