/*
 * Sends a locally stored activity as a deferred M1xDocuments/SubmitActivity request and applies
 * the server's reply to the local store. submitActivity loads the task by local id, records its id
 * under the request id in the association store, queues the request and saves the task with its
 * flags changed. matches later uses that association to find the same task, writes the returned
 * hsa_ref into it and resubmits it if it was edited while the request was pending. Every store
 * write is bracketed by onStop and onReady, with onStart in a finally. reset must have resolved
 * both store fields from the session before any submit or reply runs.
 */
package raldatra.storage;

import android.content.Context;

import app.comm.session.BaseSource;
import app.comm.session.MethodInvoker;
import app.comm.session.AbstractServiceLocator;
import app.base.ui.AppConfig;
import app.forms.util.MobileFormsUtils;
import app.model.AnalyticsEvent;
import app.settings.api.EntityAssocStore;
import app.support.AppUtilsKt;
import app.m1x.submit.RequestBuilder;
import app.m1x.submit.WebServiceConsumer;
import app.tasks.model.Task;
import app.m1x.submit.ApiResponseBody;
import app.m1x.submit.api.body.JsonBody;

import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.others.ObjectsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySubmitService extends BaseSource implements MethodInvoker {

    /**
     * Created once by getInstance, which also runs reset on it.
     */
    public static ActivitySubmitService instance;
    /**
     * Resolved from the session locator in reset; stays null while there is no session.
     */
    public RaldaTraStore activityStore;
    public EntityAssocStore documentService;
    public Context context;

    /**
     * The AppConfig kept here is the context used to notify ACTIVITIES_URI after each handled
     * reply.
     */
    public ActivitySubmitService(AppConfig appConfig) {
        context = appConfig;
    }

    /**
     * Synchronized so only one caller creates and resets the instance; later calls return it and
     * ignore their argument.
     */
    public synchronized static ActivitySubmitService getInstance(AppConfig appConfig) {
        if (instance == null) {
            instance = new ActivitySubmitService(appConfig);
            instance.reset();
        }
        return instance;
    }

    @Override
    public String getSourceName() {
        return "RaldaTra";
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public String[] getColumns() {
        return new String[]{"M1xDomainService"};
    }

    @Override
    public Object invoke(int method, Object[] args) {
        return null;
    }

    @Override
    public void reset() {
        // Each field is filled only while still null, so calling reset again after a session
        // appears keeps stores that are already resolved.
        if (activityStore == null) {
            AbstractServiceLocator locator = session;
            activityStore = locator != null ? locator.get(RaldaTraStore.class) : null;
        }
        if (documentService == null) {
            AbstractServiceLocator locator = session;
            documentService = locator != null ? locator.get(EntityAssocStore.class) : null;
        }
    }

    public void submitActivity(long localId) {
        try {
            // The finally block calls onStart even on the early return or a JSON error, while
            // onReady is reached only after a complete save.
            activityStore.onStop();

            Task task = activityStore.findActivity(localId);
            // A task still flagged isInserting has an insert awaiting its reply, so it is not
            // queued a second time.
            if (task == null || task.isInserting) {
                return;
            }

            JsonBody request = MobileFormsUtils.buildTaskActionBody(task);

            // The same id keys the association and the request, which is how matches maps a reply
            // back to this task.
            String requestId = getName();
            // Without a server ref the request is an insert, and only non-inserts are allowed to
            // retry.
            boolean isInsert = !task.hasRef();

            // The association's value1 is later parsed back as the local id with Long.parseLong.
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(String.valueOf(task.id));
            documentService.saveAssociation(requestId, analyticsEvent);

            RequestBuilder requestBuilder = new RequestBuilder(requestId, "M1xDocuments", "SubmitActivity");
            requestBuilder.requestType = 1;
            requestBuilder.body = request;
            requestBuilder.deferred = true;
            requestBuilder.allowRetry = !isInsert;
            requestBuilder.build();

            // For example, a task with no ref is saved with isInserting true, which blocks further
            // submits until a reply clears it.
            task.isInserting = isInsert;
            // Clearing updated lets matches detect an edit made after this point and resubmit.
            task.updated = false;
            activityStore.saveActivity(user.domain, task);

            activityStore.onReady();

        } catch (JSONException e) {
            MobileFormsUtils.logRequestError("M1xDocuments", "SubmitActivity", e);
        } finally {
            activityStore.onStart();
        }
    }

    /**
     * Called when a reply carries no ref to apply or cannot be parsed, so the task can be
     * submitted again; a failing parse of value1 propagates to the caller.
     */
    public void clearInsertingFlag(String requestId) {
        try {
            M1xWebServiceUser user = this.user;
            long localId = Long.parseLong(documentService.getAssociation(requestId).value1);

            activityStore.onStop();

            Task task = activityStore.findActivity(localId);
            if (task == null) {
                return;
            }

            task.isInserting = false;
            activityStore.saveActivity(user.domain, task);
            activityStore.onReady();

        } finally {
            activityStore.onStart();
        }
    }

    @Override
    public boolean matches(
            String requestId,
            String serviceName,
            String operation,
            ApiResponseBody responseBody,
            int statusCode,
            String statusMessage,
            int requestType) {
        // Type 1 is what submitActivity sets on its requests, so only those replies are taken.
        boolean isResponse = requestType == 1;
        if (!isResponse) return false;

        boolean isM1xDocumentsService = "M1xDocuments".equalsIgnoreCase(serviceName);
        if (!isM1xDocumentsService) return false;

        boolean isSubmitActivity = "SubmitActivity".equalsIgnoreCase(operation);
        if (!isSubmitActivity) return false;

        // Requests for which isCoinsRequest holds only have the inserting flag cleared; their body
        // is not read.
        if (WebServiceConsumer.isCoinsRequest(requestId)) {
            clearInsertingFlag(requestId);

        } else {
            long dseRef;
            try {
                // Any parse failure is logged, the flag is cleared and true is returned, so the
                // reply still counts as handled.
                AppUtilsKt.requireResponseBody(responseBody);
                JSONObject json = new JSONObject(responseBody.body);
                dseRef = json.getLong("hsa_ref");

            } catch (JSONException | NumberFormatException | ObjectsUtils.EmptyResponseBodyException e) {
                MobileFormsUtils.logResponseError("M1xDocuments", requestId, "SubmitActivity", e);
                clearInsertingFlag(requestId);
                MobileFormsUtils.notifyContentChanged(context, RaldaTraUris.ACTIVITIES_URI);
                return true;
            }

            Task task;
            try {
                String domain = user.domain;
                String temp = documentService.getAssociation(requestId).value1;
                long localId = Long.parseLong(temp);

                activityStore.onStop();

                // If the task was deleted locally in the meantime, nothing is written and only the
                // notification follows.
                task = activityStore.findActivity(localId);
                if (task != null) {
                    // the server reference replaces any local copy stored under it
                    activityStore.deleteActivityByRef(domain, task.kindCode, dseRef);

                    // The task keeps its local id and gains the server ref, which also makes any
                    // later submit an update.
                    task.ref = dseRef;
                    task.isInserting = false;
                    activityStore.saveActivity(domain, task);

                    activityStore.onReady();
                }

            } finally {
                activityStore.onStart();
            }

            // For example, if the user edited the task while the insert was pending, updated is
            // true here and the task is sent again as an update with its new ref.
            if (task != null && task.updated) {
                submitActivity(task.id);
            }
        }

        // Notified on both branches so views reload the activity list.
        MobileFormsUtils.notifyContentChanged(context, RaldaTraUris.ACTIVITIES_URI);
        return true;
    }
}
