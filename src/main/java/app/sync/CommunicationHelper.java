/*
 * Fetches reference data, inspections, tasks, developments and plots from the remote services into
 * the local visit database, and uploads completed tasks and inspections with their photos and
 * signatures. Most fetch methods follow one shape: read the last sync timestamp stored for a table
 * key, send it as updatesSince, and on success hand the body and the server's response message to
 * the DeltaSyncer, which writes the rows. syncTasks, syncPlotsByDevelopment and syncQuestionnaires
 * write their own rows and timestamps instead. syncAll runs the fetches in a fixed order inside
 * one SessionExecutionManager session and stops at the first exception. The submit methods queue
 * deferred requests first and then upload signatures and photo documents that reference the same
 * task or inspection.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import app.base.ui.SessionExecutionManager;
import app.comm.session.AppDatabase;
import app.comm.session.BaseSource;
import app.comm.session.Config;
import app.comm.session.DataException;
import app.comm.session.InvocationKey;
import app.comm.session.Response;
import app.forms.data.MobileFormsHelper;
import app.forms.util.MobileFormsUtils;
import app.inspection.util.InspectionUtils;
import app.inspection.util.ArrayUtils;
import app.m1x.submit.RequestBuilder;
import app.m1x.submit.WebServiceConsumer;
import app.m1x.submit.ApiResponseBody;
import app.m1x.submit.api.body.JsonBody;
import app.model.AnalyticsEvent;
import app.support.AppUtilsKt;

import androidx.collection.ArrayMap;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Development;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.McareContent;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcare.model.Plot;
import com.belroren.mcare.model.Signature;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.User;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specialises the session-level helper for the visit database: the inherited cacheHelper, user,
 * appContext and appNames are shared by every method here, and most methods return early when
 * isLoggedIn() is false.
 */
public class CommunicationHelper extends app.comm.session.CommunicationHelper<VisitDatabase> {

    public static CommunicationHelper instance;
    /**
     * Parses fetch responses and writes them into the same VisitDatabase as cacheHelper;
     * syncPlotsByDevelopment also uses its application and repository fields directly.
     */
    public final DeltaSyncer recordSaver;
    /**
     * Filled once by initMobileForms from the registered extensions; later calls keep the first
     * value.
     */
    public MobileFormsHelper mobileForms;

    /**
     * The three service names are fixed by position: index 0 serves most fetch and submit calls,
     * and the second and third names are also passed as literals in syncUserLocations and
     * syncQuestionnaires.
     */
    public CommunicationHelper(McareApplication application, String serviceUrl) {
        // appNames[0] is "mCare", the service most fetch and submit calls use. M1xDocuments is
        // named directly by syncQuestionnaires.
        super(new String[]{"mCare", "M1xPassThrough", "M1xDocuments"}, application, serviceUrl);
        // Must be assigned before the DeltaSyncer is built on the next line, since the syncer
        // receives this database object.
        cacheHelper = VisitDatabase.getOrCreateInstance(application);
        recordSaver = new DeltaSyncer(application, cacheHelper);
        // Runs last so that the extension lookup happens on a fully built helper.
        initMobileForms();
    }


    /**
     * Fetches cancellation reason records changed since the last stored timestamp and returns how
     * many the DeltaSyncer reports; it returns 0 when not logged in or when the call does not
     * succeed.
     */
    public int syncCancellationReasons() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        // Used only as the key under which the last sync timestamp is read; the tuple ("", kco,
        // table name, user id) keys every timestamp in this class.
        String cancelationReasonsTableName = "CancelationReason";
        // Called before every timestamp read in this class, so the reads do not depend on whether
        // the database was opened earlier in the session.
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, cancelationReasonsTableName, user.id);

        int kco = user.kco;
        // Selects which table items the shared FetchCOTableItems endpoint returns; syncPriorities
        // and syncCategories use the same endpoint with other record types.
        String recordType = "CCCANCREAS";


        //build the request
        JSONObject cancelationReasonsRequestObject = new JSONObject();
        try {
            cancelationReasonsRequestObject.put("kco", kco);
            cancelationReasonsRequestObject.put("cta_rtypeList", recordType);
            cancelationReasonsRequestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same name keys every later lookup for this call: isSuccessResponse,
        // getResponseMessage and the responseCache entry. A second getName() call would not find
        // this response.
        String requestName = getName();
        String request = cancelationReasonsRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCOTableItems", new JsonBody(request), 2, false);
        // Success is decided from the stored result for requestName rather than from responseBody,
        // and the body is read only after this check.
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                // The response message is taken as the server's timestamp for this fetch and
                // passed to the DeltaSyncer together with the rows.
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncCancelationReasons(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                // Rethrown after logging so that syncAll records a DataException and skips every
                // step after this one.
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;

    }

    /**
     * Fetches issue categories the same way as syncCancellationReasons, with only the record type
     * and timestamp key changed.
     */
    public int syncCategories() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String categoriesTableName = "Category";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, categoriesTableName, user.id);

        int kco = user.kco;
        // Record type sent as cta_rtypeList to FetchCOTableItems.
        final String recordType = "HSISSCAT";


        //build the request
        JSONObject categoriesRequestObject = new JSONObject();
        try {
            categoriesRequestObject.put("kco", kco);
            categoriesRequestObject.put("cta_rtypeList", recordType);
            categoriesRequestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = categoriesRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCOTableItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncCategories(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Fetches checklist items through their own endpoint; unlike the table-item fetches, the
     * request carries only kco and updatesSince.
     */
    public int syncChecklistItems() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String checklistItemsTableName = "ChecklistItems";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, checklistItemsTableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject checklistItemsRequestObject = new JSONObject();
        try {
            checklistItemsRequestObject.put("kco", kco);
            checklistItemsRequestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = checklistItemsRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCheckListItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncChecklistItems(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;

    }

    /**
     * Fetches checklists through FetchCheckLists with kco and updatesSince only, and returns the
     * DeltaSyncer's count.
     */
    public int syncChecklists() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String tableName = "Checklists";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, tableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = requestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCheckLists", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncChecklists(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;

    }

    /**
     * Fetches customer care tasks as a stream and parses them with CustomerCareTaskProcessor
     * instead of the DeltaSyncer. This method also stores the new timestamp itself and raises the
     * visit-updates notice.
     */
    public int syncTasks() throws JSONException, IOException {
        if (!isLoggedIn())
            return 0;

        int totalUpdates = 0;

        String tableName = "CustomerCareTask";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, tableName, user.id);
        String requestName = getName();
        JSONObject requestObject = new JSONObject();
        // Collects the references of local visits with visit_type 2 and processing_status below 6;
        // they go to the server as hta_refList next to the user's id.
        List<String> openVisitReferences = cacheHelper.getVisitReferences("Visits.visit_type = ? AND Visits.processing_status < 6", new String[]{String.valueOf(2)});

        int kco = user.kco;
        String userId = user.id;

        try {
            requestObject.put("kco", kco);
            requestObject.put("hta_person", userId);
            requestObject.put("updatesSince", lastSyncTimestamp);
            JSONArray visitReferencesArray = new JSONArray();
            // An empty result still sends hta_refList as an empty JSON array.
            for (String reference : openVisitReferences) {
                visitReferencesArray.put(reference);
            }
            requestObject.put("hta_refList", visitReferencesArray);
        } catch (JSONException exception) {
            exception.printStackTrace();

        }
        //call the ws
        try {
            // Built directly instead of through callSimple so that stream can be set, which lets
            // the reply be read through toReader() rather than as one string.
            RequestBuilder requestBuilder = new RequestBuilder(requestName, appNames[0], "FetchTasks");
            requestBuilder.body = new JsonBody(requestObject.toString());
            requestBuilder.stream = true;
            ApiResponseBody responseBody = requestBuilder.build();

            // A null body skips parsing, the timestamp update and the notice, but the
            // responseCache removal below still runs and 0 is returned.
            if (responseBody.body != null) {
                CustomerCareTaskProcessor processor = new CustomerCareTaskProcessor(user, cacheHelper);
                try {
                    //  save the records to the cache db
                    processor.setReader(responseBody.toReader());

                    // readStream returns the number of task records it wrote, and that number is
                    // the method's result.
                    totalUpdates = processor.readStream();

                } catch (IOException exception) {
                    WebServiceConsumer.logError(requestName, "- Parsing exception: " + exception.getMessage());
                    throw exception;
                } catch (IllegalStateException exception) {
                    WebServiceConsumer.logError(requestName, "- Parsing exception: " + exception.getMessage());
                    throw exception;
                } finally {
                    processor.close();
                    responseBody.close();

                }
                // The timestamp is advanced only when the call succeeded and at least one task
                // changed. With 0 updates the stored value is left as is, so the next call sends
                // the same updatesSince again.
                if (WebServiceConsumer.isSuccessResponse(requestName) && totalUpdates > 0) {

                    String timeStamp = WebServiceConsumer.getResponseMessage(requestName);

                    // Written under the same key tuple that was read at the start of the method.
                    cacheHelper.updateRecord("", user.kco, tableName, user.id, timeStamp);

                    // In the foreground the application shows the in-app visit update; otherwise a
                    // system notification with the same title and message is posted, using id 1.
                    if (appContext.inForeground)
                        ((McareApplication) appContext).notifyVisitUpdates(1);
                    else
                        appContext.showNotification(appContext.getApplicationContext().getString(R.string.visit_notification_updates_title), appContext.getApplicationContext().getString(R.string.alert_message_visit_updates), null, 1);

                }
            }
        } catch (OutOfMemoryError exception) {
            WebServiceConsumer.logError(requestName, "- Out of memory exception: " + exception);
            throw exception;
        }


        //response cache cleanup request
        WebServiceConsumer.responseCache.remove(requestName);

        return totalUpdates;
    }


    /**
     * Requests data through the pass-through service and hands the reply to the DeltaSyncer's
     * syncDevelopments with the user's kco and id. It always returns an empty Response, so callers
     * cannot tell from the result whether anything changed.
     */
    public Response syncUserLocations() {


        if (!isLoggedIn())
            return new Response(null);


        String hqHTAValue = user.id;
        int kco = user.kco;

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("CID", kco);
            // updatesSince is always sent empty here; no stored timestamp is read or written by
            // this method.
            requestObject.put("updatesSince", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        RequestBuilder requestBuilder = new RequestBuilder(requestName, "M1xPassThrough", "hsj001");
        // passThrough marks the body as a direct call to the named service code rather than a
        // standard fetch.
        requestBuilder.passThrough = true;
        requestBuilder.withBody(requestObject);
        ApiResponseBody responseBody = requestBuilder.build();
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            try {
                recordSaver.syncDevelopments(kco, hqHTAValue, responseBody.body);

            } catch (JSONException e) {
                // A parse failure is only printed, so unlike the other fetches it does not stop
                // syncAll.
                e.printStackTrace();
            }
        }
        return new Response(null);
    }

    /**
     * Fetches the links between inspection types and checklists through
     * FetchInspectionCheckListItems; the timestamp key InspectionTypeToChecklists matches the
     * DeltaSyncer method it feeds.
     */
    public int syncInspectionChecklistItems() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String checklistItemsTableName = "InspectionTypeToChecklists";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, checklistItemsTableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject checklistItemsRequestObject = new JSONObject();
        try {
            checklistItemsRequestObject.put("kco", kco);
            checklistItemsRequestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = checklistItemsRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchInspectionCheckListItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncInspectionTypeToChecklists(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Fetches inspection types through FetchInspectionTypes and returns the DeltaSyncer's count.
     */
    public int syncInspectionTypes() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String inspectionTypesTableName = "InspectionTypes";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, inspectionTypesTableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject inspectionTypesRequestObject = new JSONObject();
        try {
            inspectionTypesRequestObject.put("kco", kco);
            inspectionTypesRequestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = inspectionTypesRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchInspectionTypes", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncInspectionTypes(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);

        }
        return totalUpdates;
    }

    /**
     * Fetches inspections for the current inspector, sending the references of open local
     * inspection visits, and raises the visit-updates notice when any record changed.
     */
    public int syncInspections() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String inspectionsTableName = "Inspection";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, inspectionsTableName, user.id);

        // Same filter as in syncTasks, except that visit_type is 1 here; the references are sent
        // as hin_insrefList.
        List<String> openVisitReferences = cacheHelper.getVisitReferences("Visits.visit_type = ? AND Visits.processing_status < 6", new String[]{String.valueOf(1)});
        int kco = user.kco;
        String inspectorId = user.id;

        //build the request
        JSONObject inspectionRequestObject = new JSONObject();
        try {
            inspectionRequestObject.put("kco", kco);
            inspectionRequestObject.put("hin_inspector", inspectorId);
            inspectionRequestObject.put("updatesSince", lastSyncTimestamp);
            JSONArray visitReferencesArray = new JSONArray();
            for (String reference : openVisitReferences) {
                visitReferencesArray.put(reference);
            }
            inspectionRequestObject.put("hin_insrefList", visitReferencesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = inspectionRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchInspections", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncInspections(responseBodyString, timeStamp);

                // The notice is raised inside the try, so it is skipped when parsing throws; the
                // count checked here comes from the DeltaSyncer.
                if (totalUpdates > 0) {
                    if (appContext.inForeground)
                        ((McareApplication) appContext).notifyVisitUpdates(1);
                    else
                        appContext.showNotification(appContext.getApplicationContext().getString(R.string.visit_notification_updates_title), appContext.getApplicationContext().getString(R.string.alert_message_visit_updates), null, 1);
                }
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Fetches issue locations through FetchIssueLocations and returns the DeltaSyncer's count.
     */
    public int syncLocations() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String locationsTableName = "Locations";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, locationsTableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = requestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchIssueLocations", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncLocations(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Refreshes the local development list from the visits table, drops developments that have not
     * been refreshed in five days, and then fetches plots for every remaining development. The
     * return value is the plot change count from syncPlotsByDevelopment only.
     */
    public int syncDevelopments() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int kco = user.kco;
        String userId = user.id;

        // collect the developments referenced by the user's visits
        ArrayList<Development> visitDevelopments = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The LEFT JOIN keeps visits that have no matching development row, in which case
            // vsi_name is null. The GROUP BY yields one row per kco, user, job number and phase,
            // so each development appears once even when many visits share it.
            cursor = cacheHelper.getDatabase()
                    .query("Visits LEFT JOIN Developments ON Visits.kco = Developments.kco AND Visits.user_id = Developments.user_id AND Visits.job_num = Developments.job_num AND Visits.jph_phase = Developments.jph_phase",
                            Visit.developmentProjection, "Visits.kco = ? AND Visits.user_id = ?", new String[]{String.valueOf(kco), userId},
                            "Visits.kco,Visits.user_id,Visits.job_num,Visits.jph_phase", null, null, null);
            int developmentNumberIndex = cursor.getColumnIndex("job_num");
            int developmentPhaseIndex = cursor.getColumnIndex("jph_phase");
            int developmentNameIndex = cursor.getColumnIndex("vsi_name");
            while (cursor.moveToNext()) {
                String developmentNumber = cursor.getString(developmentNumberIndex);
                String developmentPhase = cursor.getString(developmentPhaseIndex);
                String developmentName = cursor.getString(developmentNameIndex);
                // The -1L ids are placeholders for a row that is not yet in the database; only the
                // key fields and name are used below.
                visitDevelopments.add(new Development(-1L, kco, userId, developmentNumber, developmentPhase, developmentName, -1L));
            }
        } finally {
            cacheHelper.closeCursor(cursor);
        }
        // The expiry block sits inside this loop, so it runs once for each visit development and
        // does not run at all when the user has no visits.
        for (Development development : visitDevelopments) {
            ContentValues values = new ContentValues();
            // Refreshing the timestamp on every run is what keeps developments linked to visits
            // out of the five-day expiry below.
            values.put("date_time_milliseconds", System.currentTimeMillis());
            values.put("vsi_name", development.developmentName);
            // Stored as 0, and the expiry and reload queries select only rows with removable=0, so
            // every development written here is eligible for both.
            values.put("removable", Boolean.FALSE);
            // update returns the number of rows changed; 0 means no row exists for this kco, user,
            // number and phase, so the development is inserted instead.
            if (cacheHelper.getDatabase()
                    .update("Developments", values,
                            "Developments.kco = ? AND Developments.user_id = ? AND Developments.job_num = ? AND Developments.jph_phase = ?",
                            new String[]{String.valueOf(development.kco), development.userId, development.developmentNumber,
                                    development.developmentPhase}) == 0) {
                ContentValues newValues = development.toContentValues();
                newValues.put("date_time_milliseconds", System.currentTimeMillis());
                cacheHelper.getDatabase().insert("Developments", null, newValues);
            }
            // developments not refreshed within the last five days are dropped
            Calendar calendar = Calendar.getInstance();
            // Calendar is lenient, so subtracting past the start of the month rolls into the
            // previous one: the 3rd minus 5 gives day -2, which becomes the 26th of a 28-day
            // February. The time of day stays at the current time.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 5);
            long expiryTime = calendar.getTimeInMillis();
            // The expired rows are read into a list first, because their plots and timestamps must
            // be cleared before the rows themselves are deleted.
            ArrayList<Development> expiredDevelopments = new ArrayList<>();
            Cursor expiredCursor = null;
            try {
                expiredCursor = cacheHelper.getDatabase()
                        .query("Developments", Development.COLUMNS,
                                "Developments.kco = ? AND Developments.user_id = ? AND Developments.date_time_milliseconds < ? AND Developments.removable=0",
                                new String[]{String.valueOf(kco), userId, String.valueOf(expiryTime)}, null, null, null);
                while (expiredCursor.moveToNext()) {
                    expiredDevelopments.add(new Development(expiredCursor));
                }
            } finally {
                cacheHelper.closeCursor(expiredCursor);
            }
            for (Development expiredDevelopment : expiredDevelopments) {
                cacheHelper.deletePlots(expiredDevelopment);
                // Resetting the development's timestamp to an empty string means that a later plot
                // fetch for the same key sends an empty updatesSince.
                cacheHelper.updateRecord("", kco, expiredDevelopment.getDevelopmentKey(), userId, "");
            }
            // Uses the same filter and expiry time as the query above, so it deletes exactly the
            // rows whose plots were just removed, unless rows changed in between.
            cacheHelper.getDatabase().delete("Developments",
                    "Developments.kco = ? AND Developments.user_id = ? AND Developments.date_time_milliseconds < ? AND Developments.removable=0",
                    new String[]{String.valueOf(kco), userId, String.valueOf(expiryTime)});
        }

        // Reads every remaining non-removable development for the user, including ones written by
        // syncUserLocations and not linked to a visit.
        int currentKco = user.kco;
        String currentUserId = user.id;
        ArrayList<Development> developments = new ArrayList<>();
        Cursor developmentsCursor = null;
        try {
            developmentsCursor = cacheHelper.getDatabase()
                    .query("Developments", Development.COLUMNS,
                            "Developments.kco = ? AND Developments.user_id = ? AND Developments.removable=0",
                            new String[]{String.valueOf(currentKco), currentUserId}, null, null, null);
            while (developmentsCursor.moveToNext()) {
                developments.add(new Development(developmentsCursor));
            }
        } finally {
            cacheHelper.closeCursor(developmentsCursor);
        }
        return syncPlotsByDevelopment(developments);
    }

    /**
     * Sends one FetchPlotsByDevelopment request that lists every development with its own last
     * sync timestamp, then applies the reply's deleted, updated and new arrays in that order. It
     * returns the total number of plot rows deleted, updated and inserted.
     */
    public int syncPlotsByDevelopment(List<Development> developments) throws JSONException {
        int result = 0;
        if (!isLoggedIn())
            return 0;

        JSONArray developmentsListArray = new JSONArray();
        for (Development development : developments) {
            // Each development's plots have their own timestamp, keyed by getDevelopmentKey()
            // instead of a table name.
            String developmentsTableName = development.getDevelopmentKey();
            cacheHelper.ensureInitialized();
            String lastSyncTimestamp = cacheHelper.readValue("", user.kco, developmentsTableName, user.id);
            String developmentNumber = development.developmentNumber;
            String developmentPhase = development.developmentPhase;
            JSONObject plotsRequestObject = new JSONObject();
            try {
                plotsRequestObject.put("job_num", developmentNumber);
                plotsRequestObject.put("jph_phase", developmentPhase);
                plotsRequestObject.put("updatesSince", lastSyncTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty developments list still sends the request, with listOfDevelopments as an
            // empty array.
            developmentsListArray.put(plotsRequestObject);
        }
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", user.kco);
            requestObject.put("listOfDevelopments", developmentsListArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestName = getName();
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchPlotsByDevelopment", new JsonBody(requestObject.toString()), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            String userId = user.id;
            String responseBodyString = responseBody.body;
            String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
            // A malformed body throws JSONException straight to the caller without the parse-error
            // log that other fetches write.
            JSONObject responseObject = new JSONObject(responseBodyString);
            // The kco used for the local lookups and timestamps comes from the application, while
            // the request used user.kco.
            int kco = recordSaver.application.getKco();

            JSONArray deletedPlots = responseObject.optJSONArray("deleted");
            if (deletedPlots != null) {
                for (int index = 0; index < deletedPlots.length(); index++) {
                    JSONObject plotObject = deletedPlots.getJSONObject(index);
                    String developmentNumber = ArrayUtils.getJsonString(plotObject, "job_num");
                    String developmentPhase = ArrayUtils.getJsonString(plotObject, "jph_phase");
                    String developmentKey = MobileFormsUtils.joinNonEmptyValues(":", new String[]{developmentNumber, developmentPhase});
                    long developmentId = recordSaver.repository.getDevelopmentId(kco, userId, developmentNumber, developmentPhase);
                    // getDevelopmentId returns -1L when no local development matches, and such
                    // plots are skipped without changing the count or any timestamp.
                    if (developmentId != -1L) {
                        Plot plot = new Plot(developmentId, plotObject);
                        // Adds the number of rows deleted, which is 0 when the plot was not stored
                        // locally.
                        result += recordSaver.repository.getDatabase()
                                .delete("Plots", "Plots.development_id = ? AND Plots.vwb_code = ?",
                                        new String[]{String.valueOf(plot.developmentId), plot.plotCode});
                        // The development's timestamp is written once for each plot processed,
                        // always with the same reply timestamp.
                        recordSaver.repository.updateRecord("", kco, developmentKey, userId, timeStamp);
                    }
                }
            }
            JSONArray updatedPlots = responseObject.optJSONArray("updated");
            if (updatedPlots != null) {
                for (int index = 0; index < updatedPlots.length(); index++) {
                    JSONObject plotObject = updatedPlots.getJSONObject(index);
                    String developmentNumber = ArrayUtils.getJsonString(plotObject, "job_num");
                    String developmentPhase = ArrayUtils.getJsonString(plotObject, "jph_phase");
                    String developmentKey = MobileFormsUtils.joinNonEmptyValues(":", new String[]{developmentNumber, developmentPhase});
                    long developmentId = recordSaver.repository.getDevelopmentId(kco, userId, developmentNumber, developmentPhase);
                    if (developmentId != -1L) {
                        Plot plot = new Plot(developmentId, plotObject);
                        // An update matches only existing rows, so a plot listed as updated but
                        // missing locally adds 0 and is not inserted.
                        result += recordSaver.repository.getDatabase()
                                .update("Plots", plot.toContentValues(), "Plots.development_id = ? AND Plots.vwb_code = ?",
                                        new String[]{String.valueOf(plot.developmentId), plot.plotCode});
                        recordSaver.repository.updateRecord("", kco, developmentKey, userId, timeStamp);
                    }
                }
            }
            JSONArray newPlots = responseObject.optJSONArray("new");
            if (newPlots != null) {
                for (int index = 0; index < newPlots.length(); index++) {
                    JSONObject plotObject = newPlots.getJSONObject(index);
                    String developmentNumber = ArrayUtils.getJsonString(plotObject, "job_num");
                    String developmentPhase = ArrayUtils.getJsonString(plotObject, "jph_phase");
                    String developmentKey = MobileFormsUtils.joinNonEmptyValues(":", new String[]{developmentNumber, developmentPhase});
                    long developmentId = recordSaver.repository.getDevelopmentId(kco, userId, developmentNumber, developmentPhase);
                    if (developmentId != -1L) {
                        Plot plot = new Plot(developmentId, plotObject);
                        // insert returns the new row id, or -1 on failure, so each plot adds 1 or
                        // 0; for example, two new plots with one failed insert add 1.
                        result += recordSaver.repository.getDatabase().insert("Plots", null, plot.toContentValues()) > 0L ? 1 : 0;
                        recordSaver.repository.updateRecord("", kco, developmentKey, userId, timeStamp);
                    }
                }
            }

            // Removed only on success; a JSONException thrown above leaves the entry in place.
            WebServiceConsumer.responseCache.remove(requestName);
        }

        return result;
    }

    /**
     * Fetches priorities through FetchCOTableItems with its own record type and returns the
     * DeltaSyncer's count.
     */
    public int syncPriorities() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String prioritiesTableName = "Priority";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, prioritiesTableName, user.id);

        int kco = user.kco;
        final String recordType = "HSPRTY";


        //build the request
        JSONObject prioritiesRequestObject = new JSONObject();
        try {
            prioritiesRequestObject.put("kco", kco);
            prioritiesRequestObject.put("cta_rtypeList", recordType);
            prioritiesRequestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = prioritiesRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCOTableItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncPriorities(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;

    }

    /**
     * Fetches each configured questionnaire with its own request and timestamp, and imports the
     * replies into the application's database. It uses the cacheHelper and user of the
     * application's registered helper rather than this instance's fields, and it does not call
     * isLoggedIn().
     */
    public final int syncQuestionnaires() throws JSONException {
        int totalUpdates = 0;
        CommunicationHelper coreHelper = (CommunicationHelper) ((McareApplication) appContext).commHelper;
        AppDatabase cacheHelper = coreHelper.cacheHelper;
        User user = coreHelper.user;
        // A non-empty CCQSURVEY value is fetched first; it is not checked against the values taken
        // from the CCQHS block, so the same code can be fetched twice.
        String path = appContext.getConfigString("CCQSURVEY", null);
        ArrayList<String> filteredQuestionnaires = new ArrayList<>();

        if (!TextUtils.isEmpty(path)) {
            filteredQuestionnaires.add(path);
        }

        Config config;
        // configMap is read under its own lock, so the block can be fetched while other code
        // updates the map.
        synchronized (appContext.configMap) {
            config = appContext.configMap.get("CCQHS");
        }
        List<String> list;
        if (config == null) {
            list = Collections.emptyList();
        } else {
            // first non-empty value, plus all contract values
            TreeSet<String> values = new TreeSet<>();
            if (!TextUtils.isEmpty(config.userValue)) {
                values.add(config.userValue);
            }
            // Each fallback applies only while the set is still empty, giving the order user,
            // company, global, default. For example, an empty user value and a company value "Q1"
            // with contract values {"a":"Q3","b":"Q1"} yield ["Q1","Q3"]; the TreeSet removes the
            // duplicate and sorts the result.
            if (values.isEmpty() && !TextUtils.isEmpty(config.companyValue)) {
                values.add(config.companyValue);
            }
            if (values.isEmpty() && !TextUtils.isEmpty(config.globalValue)) {
                values.add(config.globalValue);
            }
            if (values.isEmpty() && !TextUtils.isEmpty(config.defaultValue)) {
                values.add(config.defaultValue);
            }
            values.addAll(config.contractValues.values());
            list = new ArrayList<>(values);
        }
        filteredQuestionnaires.addAll(list);


        for (String filteredQuestionnaire : filteredQuestionnaires) {
            // The skip applies per questionnaire, so connectivity is checked again before each
            // request.
            if ((user == null && !appContext.sessionInitialized) || !WebServiceConsumer.isNetworkConnected())
                continue;

            String identifier = "Questionnaires:" + filteredQuestionnaire;
            cacheHelper.ensureInitialized();
            // Each questionnaire keeps its own timestamp under the key "Questionnaires:" followed
            // by its code.
            String lastSyncTimeStamp = cacheHelper.readValue("", user.kco, identifier, user.id);

            ArrayList<String> questionnaireRefList = new ArrayList<>();
            questionnaireRefList.add(filteredQuestionnaire);

            JSONObject requestObject = new JSONObject();
            try {
                JSONArray questCodeArray = new JSONArray();
                for (String questionnaireRef : questionnaireRefList) {
                    questCodeArray.put(questionnaireRef);
                }
                requestObject.put("kco", user.kco);
                // hqd_codes always holds exactly one code here, because the list is rebuilt for
                // each loop pass.
                requestObject.put("hqd_codes", questCodeArray);
                requestObject.put("updatesSince", lastSyncTimeStamp);
            } catch (JSONException exception) {
                exception.printStackTrace();

            }

            String requestName = coreHelper.getName();
            String request = requestObject.toString();
            ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, "M1xDocuments", "FetchQuestionnaires", new JsonBody(request), 2, false);
            if (WebServiceConsumer.isSuccessResponse(requestName)) {
                try {
                    // importQuestionnaires writes through the writable database and returns its
                    // count, which is added to the running total across all codes.
                    totalUpdates += AppUtilsKt.importQuestionnaires(user.kco, responseBody.body, cacheHelper.getWritableDatabase());
                    String timeStamp = WebServiceConsumer.getResponseMessage(requestName);

                    //update last sync timestamp
                    cacheHelper.updateRecord("", user.kco,
                            "Questionnaires:" + filteredQuestionnaire, user.id, timeStamp);
                } catch (Exception jsonException) {
                    WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                    // Any exception is rethrown, which stops the loop; codes not yet processed
                    // keep their old timestamps.
                    throw jsonException;
                }
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Fetches standard issue descriptions from FetchCOIndexItems, selected by the coi_types value,
     * and returns the DeltaSyncer's count.
     */
    public int syncStandardIssueDescriptions() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String tableName = "StandardIssueDescriptions";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, tableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("coi_types", "HSSTDISSUE");
            requestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = requestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCOIndexItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncStandardIssueDescriptions(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Fetches sub-categories through FetchCOIndexItems with the HS_SUBCAT index type.
     */
    public int syncSubCategories() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String tableName = "SubCategory";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, tableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("coi_types", "HS_SUBCAT");
            // On Android, JSONObject.put with a null value removes the key, so coi_index1 is left
            // out of the request body altogether.
            requestObject.put("coi_index1", null);
            requestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = requestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCOIndexItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncSubCategories(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Fetches sub-locations the same way as syncSubCategories, with the HS_SUBLOC index type and
     * the SubLocation timestamp key.
     */
    public int syncSubLocations() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;


        String tableName = "SubLocation";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, tableName, user.id);

        int kco = user.kco;


        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("coi_types", "HS_SUBLOC");
            // As in syncSubCategories, the null value means coi_index1 is not sent.
            requestObject.put("coi_index1", null);
            requestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = requestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCOIndexItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                totalUpdates = recordSaver.syncSubLocations(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }

    /**
     * Parses a task ETA reply, finds the local task by hta_ref, stores the returned eta in
     * etaFromServer, and notifies observers of the task's visit URI so they reload it.
     */
    public final void handleSubmitEta(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            CustomerCareTask task;

            // A missing key and an explicit JSON null are handled alike, so both lead to the
            // log-and-return branch below.
            if (jsonObject.has("hta_ref") && !jsonObject.isNull("hta_ref")) {
                String taskReferenceValue = jsonObject.getString("hta_ref");
                task = cacheHelper.getCustomerCareTaskByRef(taskReferenceValue);
            } else {
                task = null;
            }
            if (task == null) {
                Log.e("CommunicationHelper", "handleSubmitETA: task reference is not in the response," + jsonObject.toString());
                return;
            }

            // getString throws when eta is absent; the exception is caught at the end and printed,
            // and nothing is written.
            String eta = jsonObject.getString("eta");

            ContentValues values = new ContentValues();
            values.put("etaFromServer", eta);
            // The update matches on the task's local row id, not on the reference, so at most one
            // row changes.
            cacheHelper.getDatabase().update("CustomerCareTask", values, "CustomerCareTask._id = ?", new String[]{String.valueOf(task.mId)});
            MobileFormsUtils.notifyContentChanged(appContext, CustomerCareTask.buildUri(task.visit.mId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply of SubmitTaskETA: same as handleSubmitEta.
     */
    public final void handleTaskEtaResponse(String response) {
        handleSubmitEta(response);
    }

    /**
     * Reply of SubmitInspection: queues the item photos for the server item ids the reply
     * returned (hs_insitemRow).
     */
    public final void updateInspectionStatus(int kco, List<InspectionItem.KeyValuePair> inspectionItemIds) {
        submitInspectionItemPhotos(kco, inspectionItemIds);
    }

    /**
     * Binds every extension source to this helper again and lets each one resolve its stores, as
     * the application does when it creates the helper.
     */
    public final void resetState() {
        for (BaseSource extension : extensions) {
            extension.reader = this;
            extension.reset();
        }
    }

    /**
     * Queues a deferred SubmitTask request for a completed or failed task, uploads the visit's
     * signatures, and then uploads photos of the visit's issues. When the submit-by-reference
     * setting is on, it also uploads photos of the visit's open task issues.
     */
    public void submitTask(CustomerCareTask task, Location location) {
        int kco = task.visit.mKco;

        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("hta_ref", task.visit.mReference);
            requestObject.put("hta_notes", task.visit.mNotes);
            requestObject.put("hta_complete", true);

            Date completedDate = new Date();
            // The completion time is taken when the request is built, not from any stored field of
            // the task.
            String valueOfDate = InspectionUtils.formatTimestamp(completedDate.getTime());
            requestObject.put("hta_compdate", valueOfDate);

            // Status 7 and status 8 both mark the task as failed; only status 8 also sends
            // task.reason as hta_cancreas. Other statuses send neither key.
            if (task.visit.mProcessingStatus == 7) {
                requestObject.put("hta_failed", true);
            } else if (task.visit.mProcessingStatus == 8) {
                requestObject.put("hta_failed", true);
                requestObject.put("hta_cancreas", task.reason);
            }

            // Coordinates are optional; without a location, neither hta_longcomp nor hta_latcomp
            // is sent.
            if (location != null) {
                requestObject.put("hta_longcomp", location.getLongitude());
                requestObject.put("hta_latcomp", location.getLatitude());
            }

            List<Issue> issues = new ArrayList<Issue>();

            issues.addAll(task.taskInspectionIssues);

            // With no task issues, the issues key is left out rather than sent as an empty array.
            if (issues.size() > 0) {
                JSONArray issueArrayJsonObject = new JSONArray();

                for (Issue issue : issues) {
                    JSONObject object = MobileFormsUtils.taskIssueToJson(issue);
                    issueArrayJsonObject.put(object);
                }

                requestObject.put("issues", issueArrayJsonObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();

        // Under this setting, the task reference is stored against requestName so that the reply
        // to this request can be tied back to the task.
        if (((McareApplication) appContext).isSubmitDocWithM1xRef()) {
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(task.taskReference);
            cacheHelper.saveAssociation(requestName, analyticsEvent);
        }

        RequestBuilder requestBuilder = new RequestBuilder(requestName, appNames[0], "SubmitTask");
        requestBuilder.requestType = 1;
        requestBuilder.withBody(requestObject);
        // The request is marked deferred with the SubmitTask tag, so the value returned by build()
        // is not used here.
        requestBuilder.deferred = true;
        requestBuilder.deferredTag = "SubmitTask";
        requestBuilder.build();

        // Signatures are uploaded after the task request is queued and are attached to the hs_task
        // form by the visit reference.
        submitSignatures(kco, task.visit.mId, "hs_task", task.visit.mReference);

        List<TaskInspectionIssue> taskInspectionIssues = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Selects issues of type 2 whose parent is this visit; their photos are then loaded
            // with photo type 3.
            cursor = cacheHelper.queryTaskIssues("Issues.issue_type = 2 AND Issues.parent_id = ?", new String[]{String.valueOf(task.visit.mId)}, null);
            while (cursor.moveToNext()) {
                taskInspectionIssues.add(new TaskInspectionIssue(cursor));
            }
        } finally {
            cacheHelper.closeCursor(cursor);
        }
        for (TaskInspectionIssue taskInspectionIssue : taskInspectionIssues) {
            List<Photo> issuePhotos = cacheHelper.loadPhotos(kco, taskInspectionIssue.mUuid, 3);

            for (Photo photo : issuePhotos) {
                String docname = InspectionUtils.buildIssueDocNameWithTag(photo.description, photo.tag, taskInspectionIssue);
                CoinsDocument coinsDocument = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));
                Map<String, String> refParams = new ArrayMap<>();
                // With the setting on, each document carries only the issue's external reference;
                // otherwise it carries reference parameters built from kco, hs_issue and the
                // issue's own reference.
                if (((McareApplication) appContext).isSubmitDocWithM1xRef()) {
                    refParams.put("M1x_ref", taskInspectionIssue.mM1xRef);
                } else {
                    refParams = InspectionUtils.buildReferenceParams(kco, "hs_issue", taskInspectionIssue.mReference, null,
                            null, null);
                }

                MobileFormsUtils.uploadCoinsDocument(this, coinsDocument, kco, refParams, "hs_issue", docname, "", true);
            }
        }
        if (((McareApplication) appContext).isSubmitDocWithM1xRef()) {
            // This second pass uses the open-issue query, so an issue returned by both queries has
            // its photos uploaded in each loop.
            List<TaskInspectionIssue> allTaskInspectionIssues = cacheHelper.getOpenTaskIssues(task.visit.mId);
            for (TaskInspectionIssue taskInspectionIssue : allTaskInspectionIssues) {
                List<Photo> issuePhotos = cacheHelper.loadPhotos(kco, taskInspectionIssue.mUuid, 3);

                for (Photo photo : issuePhotos) {
                    String docname = InspectionUtils.buildIssueDocNameWithTag(photo.description, photo.tag, taskInspectionIssue);
                    CoinsDocument coinsDocument = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));
                    ArrayMap<String, String> refParams = new ArrayMap<>();
                    refParams.put("M1x_ref", taskInspectionIssue.mM1xRef);

                    MobileFormsUtils.uploadCoinsDocument(this, coinsDocument, kco, refParams, "hs_issue", docname, "", true);
                }
            }
        }

    }

    /**
     * Queues a deferred SubmitInspection request with the inspection's issues, items, meter
     * readings and optional applicable locations, then uploads the signatures and meter-reading
     * photos. With the submit-by-reference setting on, it also uploads issue and item photos; with
     * it off, item photos are sent later by updateInspectionStatus once the reply supplies server
     * item ids.
     */
    public final void submitInspection(Inspection inspection, final Location location) {
        if (inspection == null)
            return;

        List<InspectionItem> inspectionItems = inspection.getInspectionItems();
        List<MeterReading> meterReadings = inspection.getMeterReadings();
        List applicableLocationsKVPList;

        int kco = user.kco;
        List<TaskInspectionIssue> issues = new ArrayList<>(inspection.mTaskInspectionIssues);
        Visit visit = inspection.mVisit;

        // Both configuration flags must be true; if either is false, the applicable locations are
        // left out of the request.
        boolean isShareApplicableLocationWithM1XConfig = appContext.getConfigBoolean("CCSHAREAPPLOCATIONS", null) && appContext.getConfigBoolean("CCRETAPLILOC", null);


        if (isShareApplicableLocationWithM1XConfig) {
            applicableLocationsKVPList = new ArrayList<>();
            applicableLocationsKVPList.addAll(inspection.mApplicableLocations);

        } else {
            applicableLocationsKVPList = new ArrayList<>();
        }

        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("hin_insref", visit.mReference);
            requestObject.put("hin_notes", visit.mNotes);

            Date completedDate = new Date();
            String valueOfDate = InspectionUtils.formatTimestamp(completedDate.getTime());
            requestObject.put("hin_compdt", valueOfDate);

            String reason = visit.mReason;
            requestObject.put("hin_reason", reason);
            requestObject.put("hin_status", inspection.mStatus);
            requestObject.put("hin_complete", true);

            // The issues go out under the key adHocIssues, each extended with its location code
            // and incomplete flag.
            if (issues.size() > 0) {
                JSONArray issueArrayJsonObject = new JSONArray();

                for (TaskInspectionIssue taskInspectionIssue : issues) {
                    JSONObject object = MobileFormsUtils.issueToJson(taskInspectionIssue);
                    try {
                        object.put("vlo_code", taskInspectionIssue.mLocation);
                        // A null mIssueIncomplete is sent as false.
                        object.put("hit_incomplete", taskInspectionIssue.mIssueIncomplete != null && taskInspectionIssue.mIssueIncomplete);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    issueArrayJsonObject.put(object);
                }

                requestObject.put("adHocIssues", issueArrayJsonObject);
            }

            // Items, meter readings and applicable locations are each added only when their list
            // is non-empty, so an empty list omits its key.
            if (inspectionItems.size() > 0) {
                JSONArray itemsArrayJsonObject = MobileFormsUtils.inspectionItemsToJson(inspectionItems);
                requestObject.put("hs_insitemRow", itemsArrayJsonObject);
            }

            if (meterReadings.size() > 0) {
                JSONObject meterReadingsArrayJsonObject = MobileFormsUtils.meterReadingsToJson(inspection, meterReadings);
                requestObject.put("hs_transRow", meterReadingsArrayJsonObject);
            }

            if (applicableLocationsKVPList.size() > 0) {
                JSONArray itemsArrayJsonObject = MobileFormsUtils.applicableLocationsToJson(kco, applicableLocationsKVPList);
                requestObject.put("applicableLocationRow", itemsArrayJsonObject);
            }

            if (location != null) {
                requestObject.put("hin_longcomp", location.getLongitude());
                requestObject.put("hin_latcomp", location.getLatitude());
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        String requestName = getName();
        // The association is saved when the submit-by-reference setting is off, which is the
        // opposite condition from the one in submitTask.
        if (!((McareApplication) appContext).isSubmitDocWithM1xRef()) {
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(inspection.mInspectionReference);
            cacheHelper.saveAssociation(requestName, analyticsEvent);
        }

        RequestBuilder requestBuilder = new RequestBuilder(requestName, appNames[0], "SubmitInspection");
        requestBuilder.requestType = 1;
        requestBuilder.withBody(requestObject);
        requestBuilder.deferred = true;
        // Shares its deferred tag with submitInspectionComplete and with the photo uploads below,
        // which pass SubmitInspection as their comment tag.
        requestBuilder.deferredTag = "SubmitInspection";
        requestBuilder.build();

        //handle signatures
        Visit visitInfo = inspection.mVisit;
        int visitKco = visitInfo.mKco;
        // Signatures use the visit's kco, while the request body above used the logged-in user's
        // kco.
        submitSignatures(visitKco, visitInfo.mId, "hs_inspect", visitInfo.mReference);

        String developmentNumber = visitInfo.mDevelopmentNumber; //job num
        String developmentPhaseCode = visitInfo.mDevelopmentPhase;
        String plotCode = visitInfo.mPlotCode;
        //vp_wbsdef
        List<MeterReading> readings = cacheHelper.getMeterReadings(visitInfo.mId);
        for (MeterReading reading : readings) {
            // Meter-reading photos are loaded with photo type 4 by the reading's uuid.
            List<Photo> readingPhotos = cacheHelper.loadPhotos(visitKco, String.valueOf(reading.mUuid), 4);
            for (Photo readingPhoto : readingPhotos) {
                String docDescription = readingPhoto.description;
                // For example, meter code "GAS", reading "123" and description "front" give "GAS-"
                // plus the formatted reading date plus "-123-front"; an empty or null description
                // adds nothing.
                String readingDocname = reading.mMeterCode + "-" + InspectionUtils.formatDisplayDate(reading.mDatetime) + "-" + reading.mReading;
                if (docDescription != null && !docDescription.isEmpty()) {
                    readingDocname = readingDocname + "-" + docDescription;
                }

                CoinsDocument coinsDocument = new CoinsDocument(readingPhoto.localPath, readingPhoto.name, readingPhoto.extension, "", new Date(readingPhoto.creationDate));
                // These documents attach to the plot by development number, phase and plot code
                // instead of to the inspection reference.
                Map<String, String> refParams = InspectionUtils.buildReferenceParams(visitKco, "vp_wbsdef", null, developmentNumber, developmentPhaseCode, plotCode);
                MobileFormsUtils.uploadCoinsDocumentWithComment(this, coinsDocument, visitKco, refParams, "vp_wbsdef", readingDocname, "", true, "SubmitInspection");
            }
        }

        if (((McareApplication) appContext).isSubmitDocWithM1xRef()) {
            List<InspectionItem> allInspectionItems = inspection.getInspectionItems();
            for (McareContent inspectionItem : allInspectionItems) {
                // For each inspection item, the issues stored under the item's id are loaded and
                // their type 1 photos uploaded.
                List<Issue> allIssues = cacheHelper.getIssuesForVisit(inspectionItem.mId);
                for (Issue issue : allIssues) {
                    List<Photo> allPhotos = cacheHelper.loadPhotos(visitKco, issue.mUuid, 1);
                    submitIssuePhotos(visitKco, issue, allPhotos);
                }
            }
            // Issues from the visit's history use photo type 7 rather than 1.
            List<TaskInspectionIssue> openIssues = cacheHelper.getTaskIssuesByHistory(inspection.mVisit.mId);

            for (Issue issue : openIssues) {
                List<Photo> allPhotos = cacheHelper.loadPhotos(visitKco, issue.mUuid, 7);
                submitIssuePhotos(visitKco, issue, allPhotos);

            }

            //check inspection item documents
            List<InspectionItem> checkedInspectionItems = inspection.getInspectionItems();
            for (InspectionItem inspectionItem : checkedInspectionItems) {
                cacheHelper.ensureInitialized();
                // Item photos use photo type 6 by the local item id, the same type that
                // submitInspectionItemPhotos loads.
                List<Photo> inspectionItemPhotos = cacheHelper.loadPhotos(visitKco, String.valueOf(inspectionItem.mId), 6);
                ArrayMap<String, String> refParams = new ArrayMap<>();
                refParams.put("M1x_ref", inspectionItem.m1xRef);
                for (Photo photo : inspectionItemPhotos) {
                    CoinsDocument coinsDocument = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));
                    String photoName = photo.description;
                    // A null description becomes an empty document name instead of the text
                    // "null".
                    photoName = photoName == null ? "" : photoName;
                    MobileFormsUtils.uploadCoinsDocumentWithComment(this, coinsDocument, visitKco, refParams, "hs_insitem", photoName, "", true, "SubmitInspection");
                }
            }
        }
    }

    /**
     * Queues a deferred SubmitInspectionComplete request that carries only kco and the inspection
     * reference; it uses the same SubmitInspection tag as submitInspection.
     */
    public final void submitInspectionComplete(int kco, String reference) {

        //build the request
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("kco", kco);
            requestObject.put("hin_insref", reference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestName = getName();
        RequestBuilder requestBuilder = new RequestBuilder(requestName, appNames[0], "SubmitInspectionComplete");
        requestBuilder.requestType = 1;
        requestBuilder.withBody(requestObject);
        requestBuilder.deferred = true;
        requestBuilder.deferredTag = "SubmitInspection";
        requestBuilder.build();
    }

    /**
     * Uploads each photo as an hs_issue document named from its description and the issue,
     * referenced only by the issue's external reference field and tagged SubmitInspection.
     */
    public final void submitIssuePhotos(int kco, Issue issue, List<Photo> allPhotos) {
        for (Photo photo : allPhotos) {
            String name = InspectionUtils.buildIssueDocName(photo.description, issue);
            CoinsDocument coinsDocument = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));
            ArrayMap<String, String> refParams = new ArrayMap<>();
            refParams.put("M1x_ref", issue.mM1xRef);
            MobileFormsUtils.uploadCoinsDocumentWithComment(this, coinsDocument, kco, refParams, "hs_issue", name, "", true, "SubmitInspection");
        }
    }

    /**
     * For each pair, the key is the local item id used to find its type 6 photos, and the value is
     * the server item id sent as hii_insitem, so the photos attach to the record the server
     * created.
     */
    public final void submitInspectionItemPhotos(int kco, List<InspectionItem.KeyValuePair> inspectionItemIds) {
        for (InspectionItem.KeyValuePair pair : inspectionItemIds) {

            cacheHelper.ensureInitialized();
            List<Photo> photos = cacheHelper.loadPhotos(kco, String.valueOf(pair.key), 6);

            ArrayMap<String, String> refParams = new ArrayMap<>();
            // kco is sent as a string because the reference map holds only strings.
            refParams.put("kco", String.valueOf(kco));
            refParams.put("hii_insitem", pair.value);
            for (Photo photo : photos) {
                CoinsDocument coinsDocument = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));
                String photoName = photo.description;
                photoName = photoName == null ? "" : photoName;
                MobileFormsUtils.uploadCoinsDocumentWithComment(this, coinsDocument, kco, refParams, "hs_insitem", photoName, "", true, "SubmitInspection");
            }
        }
    }

    /**
     * Uploads each stored signature of the visit as a document on the given form and reference,
     * and returns the number of signatures found rather than the number of uploads confirmed.
     */
    public final int submitSignatures(int kco, long visitId, String mFormName, String reference) {
        List<Signature> signatures = cacheHelper.getSignatures(visitId);
        for (Signature signature : signatures) {
            // The config flag is read again for each signature, so a change during the loop
            // affects the signatures that follow.
            boolean showTime = ((McareApplication) appContext).getConfigBoolean("CCTIMEINSIGNDESC", null);
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String timePrefix;
            if (showTime) {
                Date creationDate = null;
                if (signature.creationDateTime != null) {
                    creationDate = (Date) signature.creationDateTime.clone();
                }
                // When enabled, the description starts with the creation time in dd/MM/yyyy
                // HH:mm:ss followed by "-"; a null creation time gives no prefix, with or without
                // the flag.
                timePrefix = creationDate != null ? dateFormat.format(creationDate) + "-" : "";
            } else {
                timePrefix = "";
            }
            // For example, role "Owner" and name "A" with no prefix give "Owner-A".
            String signatureDescription = timePrefix + signature.mContactRole + "-" + signature.name;
            Map<String, String> refParams = InspectionUtils.buildReferenceParams(kco, mFormName, reference, null, null, null);
            MobileFormsUtils.uploadCoinsDocument(this, signature, kco, refParams, mFormName, signatureDescription, "", true);
        }
        return signatures.size();
    }

    /**
     * Looks up the MobileForms extension once and assigns its service names from a fresh array
     * copy. Later calls do nothing while mobileForms is set.
     */
    public final void initMobileForms() {
        if (mobileForms == null) {
            mobileForms = (MobileFormsHelper) findExtension("MobileForms");
            String[] serviceNames = {"PLOT", "FLDMOBJOB"};
            mobileForms.serviceNames = Arrays.copyOf(serviceNames, serviceNames.length);
        }
    }

    /**
     * Runs every fetch in a fixed order inside one execution session and returns their summed
     * update count with any exceptions. The count is null when not logged in, and it holds the
     * partial sum when a step throws.
     */
    public Response syncAll() {
        ArrayList<DataException> exceptions = new ArrayList<>();

        Integer totalUpdates = null;
        if (isLoggedIn()) {
            totalUpdates = 0;
            SessionExecutionManager.beginSession();
            try {
                // The setup fetch adds 1 when it returns any result; alerts or notifications are
                // shown only when that result has no exceptions.
                Response languageSyncResult = fetchMobileSetup(true);
                if (!languageSyncResult.isEmptyResult()) {
                    totalUpdates++;
                    if (!languageSyncResult.hasExceptions()) {
                        McareApplication app = (McareApplication) appContext;

                        if (app.alertsEnabled) {
                            appContext.showAlerts();
                        } else {
                            appContext.showNotifications();
                        }
                    }
                }

                // Each step runs only after the previous one has returned, so an exception from
                // any step skips all the steps after it, while the counts already added stay in
                // totalUpdates.
                totalUpdates += syncQuestionnaires();

                // Inspection types and checklists are fetched before inspections and tasks, which
                // come last among the unconditional steps.
                totalUpdates += syncInspectionTypes();

                totalUpdates += syncChecklists();
                totalUpdates += syncInspectionChecklistItems();

                totalUpdates += syncChecklistItems();

                totalUpdates += syncLocations();

                totalUpdates += syncPriorities();
                totalUpdates += syncCategories();
                totalUpdates += syncCancellationReasons();

                totalUpdates += syncSubCategories();
                totalUpdates += syncSubLocations();
                totalUpdates += syncApplicableLocations();
                totalUpdates += syncStandardIssueDescriptions();

                totalUpdates += syncInspections();
                totalUpdates += syncTasks();
                //sync development linked to visits
                McareApplication application = (McareApplication) appContext;
                // Developments, plots and the pass-through location data are fetched only when the
                // application allows adding calls; the Response from syncUserLocations is ignored.
                if (application.isAddCallAllowed()) {
                    totalUpdates += syncDevelopments();
                    syncUserLocations();
                }


                McareApplication app = (McareApplication) appContext;
                // Set only after every step has succeeded. While it stays false, the setup result
                // above shows notifications instead of alerts.
                app.alertsEnabled = true;

            } catch (JSONException jsonException) {
                // JSONException and any other Exception are both recorded as DataException code 2,
                // with no invocation key; Errors are not caught here.
                exceptions.add(new DataException(2, (InvocationKey) null));
                String serviceStatus = "json error " + jsonException;
                jsonException.printStackTrace();
            } catch (Exception exception) {
                exceptions.add(new DataException(2, (InvocationKey) null));
                exception.printStackTrace();
            } finally {
                // The session ends on every path, including when an Error such as OutOfMemoryError
                // propagates out of a step.
                SessionExecutionManager.endSession();
            }
        } else {
            // When not logged in, no session is started; the result carries a null count and one
            // DataException with code 3.
            exceptions.add(new DataException(3, (InvocationKey) null));
        }
        return new Response(totalUpdates, exceptions);
    }

    /**
     * Fetches applicable locations through FetchCOIndexItems with the HS_APPLOC index type, but
     * only when both configuration flags used by submitInspection are true; otherwise it returns 0
     * without a request.
     */
    public int syncApplicableLocations() throws JSONException {
        if (!isLoggedIn())
            return 0;
        int totalUpdates = 0;

        boolean isShareApplicableLocationWithM1XConfig = appContext.getConfigBoolean("CCSHAREAPPLOCATIONS", null) && appContext.getConfigBoolean("CCRETAPLILOC", null);


        if (!isShareApplicableLocationWithM1XConfig) {
            return 0;
        }

        String applicableLocationsTableName = "ApplicableLocation";
        cacheHelper.ensureInitialized();
        String lastSyncTimestamp = cacheHelper.readValue("", user.kco, applicableLocationsTableName, user.id);

        // The request's kco comes from the application's current user, while the timestamp above
        // was read under user.kco.
        int kco = appContext.getCurrentUser().kco;


        //build the request
        JSONObject applicableLocationsRequestObject = new JSONObject();
        try {
            applicableLocationsRequestObject.put("kco", kco);
            applicableLocationsRequestObject.put("coi_types", "HS_APPLOC");
            applicableLocationsRequestObject.put("updatesSince", lastSyncTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestName = getName();
        String request = applicableLocationsRequestObject.toString();
        //call the ws
        ApiResponseBody responseBody = WebServiceConsumer.callSimple(requestName, appNames[0], "FetchCOIndexItems", new JsonBody(request), 2, false);
        if (WebServiceConsumer.isSuccessResponse(requestName)) {
            //  save the records to the cache db
            String responseBodyString = responseBody.body;

            try {
                String timeStamp = WebServiceConsumer.getResponseMessage(requestName);
                // The DeltaSyncer's count is returned to syncAll, which adds it to the total after
                // the sub-location fetch.
                totalUpdates = recordSaver.syncApplicableLocations(responseBodyString, timeStamp);
            } catch (JSONException jsonException) {
                WebServiceConsumer.logError(requestName, "- Parsing exception: " + jsonException.getMessage());
                throw jsonException;
            }
            //response cache cleanup request
            WebServiceConsumer.responseCache.remove(requestName);
        }
        return totalUpdates;
    }


}
