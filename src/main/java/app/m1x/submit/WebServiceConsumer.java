/*
 * Sends JSON requests to a set of web services over OkHttp, either at once or by queueing them in
 * an SQLite outbound buffer, and records each outcome in an LRU cache keyed by request id. Callers
 * run initialize or initializeLibrary first, then login or loginAad to set currentUser and fill
 * connectionRouter with hosts. Later calls go through callSimple, callWithOptions or callWithData
 * into dispatchRequest, which checks the session, picks a host, builds the body and hands off to
 * executeRequest and processResponse. Query methods such as isSuccessResponse read only the cache,
 * so they must run after the call they ask about and before its entry is evicted. dispatchResponse
 * passes buffered results to the handler's listeners and, for submit operations, updates the visit
 * database or uploads photos again. All state is static and shared across threads; some methods
 * are synchronized, and changes to the router lock on connectionRouter.
 */
package app.m1x.submit;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import app.comm.session.AppDatabase;
import app.comm.session.BaseSource;
import app.m1x.submit.api.ApiException;
import app.m1x.submit.api.body.JsonBody;
import app.m1x.submit.model.ApiResponse;
import app.m1x.submit.model.ExecutionResult;
import app.m1x.submit.model.coins.CoinsInfo;
import app.m1x.submit.model.coins.CoinsWrapper;
import app.m1x.submit.model.message.ApiResponseData;
import app.m1x.submit.model.message.RequestHeader;
import app.model.AnalyticsEvent;
import net.rentarex.JsonStreamRequest;
import net.rentarex.ResultHolder;

import com.coins.semver.Version;
import com.belroren.comms.M1xBufferFlushService;
import com.belroren.comms.M1xRemoteDocument;
import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.comms.model.m1x.M1xWebServiceConnectionDetails;
import com.belroren.comms.model.m1x.M1xWebServiceConnectionRouter;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mcommons.model.Photo;

import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.sync.CommunicationHelper;
import app.inspection.submission.PlotDefectSubmitter;
import app.inspection.submission.IssueSubmitter;
import app.inspection.submission.TaskSubmitter;
import app.inspection.util.InspectionUtils;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains methods to consume M1x web services.
 */
public final class WebServiceConsumer {
    /*
     * Tag for logging
     **/
    private static final String LOGGING_TAG = "M1xWebServiceConsumer";

    /*
     * Application context
     **/
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /*
     * Outbound buffer
     * */
    public static BufferDatabase outboundBuffer;

    /*
     * The default version to start up with
     **/
    public static final int defaultVersion = Version.parse("2.3").toInt();

    /*
     * Flag to control if the library has been initialized
     **/
    public static boolean initialized = false;

    /*
     * Library version
     **/
    public static int libraryVersion;

    /*
     * Client identification
     **/
    public static String clientId = "";

    /*
     * Holds the names of the applications as defined on M1x WebServices.
     **/
    public static String[] applicationNames;

    /*
     * Holds the version name for the application
     **/
    public static String appVersionName;

    /*
     * Holds the client to use for the web services calls.
     **/
    public static BaseClient client;

    /**
     * Holds the current user associated with the app.
     */
    public static M1xWebServiceUser currentUser;

    /*
     * Handler for callbacks to consumer apps.
     **/
    public static IdentifiableRequest handler;

    /**
     * Holds the available services for the app.
     */
    public static String[] applicationServices;

    /**
     * Holds the router for the connection.
     */
    public static M1xWebServiceConnectionRouter connectionRouter = new M1xWebServiceConnectionRouter();

    // The date formatter
    @SuppressLint("SimpleDateFormat")
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    // Random for unique client id
    public static final Random random = new Random();

    /*
     * Flag that indicates if unique ids will be required in the calls
     **/
    public static final boolean uniqueIdsEnabled;

    /*
     * Cache of the latest responses by transaction id
     **/
    public static final LruCache<String, ApiResponse> responseCache;

    /**
     * Filter chain built once in the static block below, holding a single DomainRequestFilter.
     * handlesResponse and handleException ask it whether it accepts a service, operation and
     * exception. dispatchRequest asks whether it rejects a service and method before copying the
     * current user's credentials into a caller's header.
     */
    public static final CompositeRequestFilter responseHandlers;

    /**
     * Reads the cached response for requestId and returns true only when it carries an exception
     * whose source is exactly "Coins". A missing cache entry or a response without an exception
     * gives false, and a missing entry is also logged. dispatchRequest uses the result to decide
     * whether to delete request files, and dispatchResponse uses it to decide whether to upload
     * the photos of a failed submission again.
     */
    public static boolean isCoinsRequest(final String requestId) {
        boolean result = false;
        final ApiResponse response = responseCache.get(requestId);
        if (response != null) {
            final ApiException requestHeader = response.getException();
            if (requestHeader != null) {
                // The constant is on the left, so a null source compares as false instead of
                // throwing.
                result = "Coins".equals(requestHeader.source);
            }
        } else {
            Log.e(LOGGING_TAG, "Request header for transaction '" + requestId + "' not found");
        }
        return result;
    }

    /**
     * Follows the same lookup pattern as isCoinsRequest, but hands the cached exception to
     * responseHandlers together with service and operation. If no entry is cached, or the entry
     * has no exception, the filters are never asked and the result is false.
     */
    public static boolean handlesResponse(final String service, final String operation, final String requestId) {
        boolean result = false;
        final ApiResponse response = responseCache.get(requestId);
        if (response != null) {
            final ApiException requestHeader = response.getException();
            if (requestHeader != null) {
                result = responseHandlers.accepts(service, operation, requestHeader);
            }
        } else {
            Log.e(LOGGING_TAG, "Request header for transaction '" + requestId + "' not found");
        }
        return result;
    }

    static {
        // Runs once when the class loads, so BufferConfig is read a single time and later changes
        // to it have no effect here. The LruCache counts each entry as one by default, so
        // maxRequestsPerFlush is the number of responses kept. For example, with a value of 50,
        // the 51st distinct request id pushes out the least recently used entry. A value of zero
        // or less makes LruCache throw, and class initialisation then fails.
        final BufferConfig config = BufferConfig.getInstance();
        // uniqueIdsEnabled takes its value from config.deleteOnFailure. When it is true,
        // dispatchRequest adds a random suffix to the transaction id of requests marked
        // uniqueTransaction.
        uniqueIdsEnabled = config.deleteOnFailure;
        responseCache = new LruCache<>(config.maxRequestsPerFlush);
        final CompositeRequestFilter compositeFilter = new CompositeRequestFilter();
        final DomainRequestFilter domain = new DomainRequestFilter();
        // The composite starts with one filter. Any filter added later to its filters list takes
        // part in every accepts and rejects check.
        compositeFilter.filters.add(domain);
        responseHandlers = compositeFilter;
    }

    /**
     * Checks connectivity of the network interfaces.
     *
     * @return true/false
     */
    public static boolean isNetworkConnected() {
        // Returns false before initializeLibrary has set appContext, and logs that case, so an
        // unbuffered call made too early is recorded in the cache as error -4.
        boolean hasConnectivity = false;
        if (appContext != null) {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active. A network that exists
            // but is not connected also counts as offline.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                hasConnectivity = true;
            }
        } else {
            Log.e(LOGGING_TAG, "The library has not been initialized");
        }
        return hasConnectivity;
    }

    /**
     * Checks if the response is successful or not.
     *
     * @param requestId The request id
     * @return true or false
     */
    public static boolean isSuccessResponse(final String requestId) {
        // Success needs data.success and, when a coinsInfo part is present, coinsInfo.success as
        // well. For example, data.success true with coinsInfo.success false gives false.
        // data.success false gives false whatever coinsInfo holds. With no coinsInfo, data.success
        // alone decides. A request id with no cache entry, whether never sent, buffered or
        // evicted, gives false.
        boolean isSuccess;
        final ApiResponse response = responseCache.get(requestId);
        if (response != null) {
            isSuccess = response.data.success;
            final CoinsInfo coinsHeader = response.coinsInfo;
            if (coinsHeader != null && isSuccess) {
                isSuccess = coinsHeader.success;
            }
        } else {
            Log.e(LOGGING_TAG, "Request header for transaction '" + requestId + "' not found");
            isSuccess = false;
        }
        return isSuccess;
    }

    /*
     * Truncates a string to be logged.
     **/
    public static void logTruncated(final String header, final String value) {
        // Builds a copy of value cut to its first 4096 characters. value must not be null because
        // its length is read before anything else.
        String localValue = value;
        final int maxLength = 4096;
        if (localValue.length() > maxLength) {
            localValue = localValue.substring(0, maxLength);
        }
    }

    /**
     * Returns the exception details associated with a response.
     *
     * @param requestId The request identification
     * @return The {@link ApiException} if it exists
     */
    public static ApiException getResponseException(final String requestId) {
        // A missing entry returns the ApiException.UNKNOWN constant rather than null. The null
        // check in handleException therefore only matters when a cached response returns no
        // exception.
        final ApiResponse response = responseCache.get(requestId);
        if (response == null) {
            Log.e(LOGGING_TAG, "Request header for transaction '" + requestId + "' not found");
            return ApiException.UNKNOWN;
        } else {
            return response.getException();
        }
    }

    /**
     * Returns the date value of a string.
     *
     * @param dateString The value as string
     * @return The date
     */
    public static synchronized Date parseDate(final String dateString) {
        // Synchronized because dateFormat is one shared SimpleDateFormat, and that class keeps
        // mutable state while parsing. The last colon is removed so that an offset such as
        // "+01:00" becomes "+0100", which the Z pattern letter accepts; formatDate does the
        // reverse. Null or empty input returns null. Input with no colon makes deleteCharAt(-1)
        // throw, and that error, like any parse failure, is caught, logged and returns null.
        Date dateValue = null;
        try {
            if (dateString != null && !dateString.isEmpty()) {
                final StringBuilder result = new StringBuilder(dateString);
                int index = dateString.lastIndexOf(':');
                result.deleteCharAt(index);
                dateValue = dateFormat.parse(result.toString());
            }
        } catch (Exception e) {
            Log.e(LOGGING_TAG, "Fail to parse date", e);
        }
        return dateValue;
    }

    /*
     * Saves the version to its internal state.
     **/
    public static void saveVersion(final int version) {
        // Writes the preference only when the value changes. initialize later reads the same
        // "M1xVersion" key back. appContext must already be set by initializeLibrary because it
        // supplies the preferences; apply() writes to disk in the background.
        if (libraryVersion != version) {
            libraryVersion = version;
            PreferenceManager.getDefaultSharedPreferences(appContext)
                    .edit().putInt("M1xVersion", version).apply();
        }
    }

    /**
     * Updates the host connection details.
     *
     * @param hosts       Pairs of Hostname and Port to use for the service
     * @param serviceName The service name
     */
    public static void updateHostConnections(final JSONArray hosts, final String serviceName) throws JSONException {
        // Each element must carry "server", "svc" and "port". A missing key or a wrong type throws
        // JSONException while the list is being built, before the lock is taken, so a bad array
        // leaves the router unchanged.
        final int len = hosts.length();
        final List<M1xWebServiceConnectionDetails> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject host = hosts.getJSONObject(i);
            final M1xWebServiceConnectionDetails connection = new M1xWebServiceConnectionDetails(
                    host.getString("server"),
                    host.getString("svc"),
                    host.getInt("port"));
            list.add(connection);
        }
        final M1xWebServiceConnectionRouter router = connectionRouter;
        synchronized (router) {
            // Keys are lower-cased with Locale.US so that service names match whatever their case.
            // executeRequest and selectHost lower-case the same way when they look up hosts.
            final String key = serviceName.toLowerCase(Locale.US);
            final ArrayList<M1xWebServiceConnectionDetails> hostList = new ArrayList<>(list);
            // An empty array removes the service entirely. A non-empty array replaces the host
            // list and gives it a new, all-clear BitSet, so any problem marks on the old hosts are
            // lost.
            if (hostList.isEmpty()) {
                router.hosts.remove(key);
                router.hostsWithProblems.remove(key);
            } else {
                router.hosts.put(key, hostList);
                router.hostsWithProblems.put(key, new BitSet(hostList.size()));
            }
            // Drop the selected host if it is no longer available
            final M1xWebServiceConnectionDetails selected = router.selectedHosts.get(key);
            // The old selection stays only if an equal host is in the new list. Otherwise it is
            // removed, so the next lookup cannot return a host that was dropped.
            if (selected != null && !hostList.contains(selected)) {
                router.selectedHosts.remove(key);
            }
        }
    }

    /**
     * Fetches the connection details for a service.
     *
     * @param serviceName The service name
     * @param header      The current header
     */
    public static boolean fetchServiceConnections(final String serviceName,
                                                  final RequestHeader header) {
        // Returns false at once for an invalid header, without any network call. A request for the
        // domain service itself is passed to fetchDomainServices. Any other service first needs a
        // selected domain host, because the system request below is routed through the
        // "M1xDomainService" hosts.
        if (!header.isValid()) {
            return false;
        }
        if (serviceName.equals("M1xDomainService")) {
            return fetchDomainServices(serviceName, header);
        }
        if (connectionRouter.getSelectedHost("M1xDomainService") == null) {
            if (!fetchDomainServices(serviceName, header)) {
                return false;
            }
        }
        // handler must be set and must be an app.comm.session.CommunicationHelper; otherwise the
        // cast or getName() throws. Every fetch uses the helper's name as its request id, so each
        // fetch overwrites the cache entry left by the previous one under that id.
        final app.comm.session.CommunicationHelper<?> helper = (app.comm.session.CommunicationHelper<?>) handler;
        final String requestId = helper.getName();
        try {
            final RequestHeader systemHeader = new RequestHeader(header);
            // Service names
            final JSONArray serviceNames = new JSONArray();
            for (int i = 0; i < applicationNames.length; i++) {
                serviceNames.put(applicationNames[i]);
            }
            final String serviceName2 = "M1xSystemService";
            final String serverUrl = "M1xSystemService.svc";
            // baseUrl is null, so the host comes from the router under "M1xDomainService".
            // dispatchRequest writes transactionId, and may write credentials, into the header it
            // receives, so those writes land in systemHeader and not in the caller's header. Flags
            // 2 and buffered false send the request now and return its body.
            final ApiResponseBody result = callWithOptions(
                    requestId,
                    "M1xDomainService",
                    null,
                    serverUrl,
                    "FetchServiceConnectionDetails",
                    systemHeader,
                    new JsonBody("{\"serviceNames\":" + serviceNames.toString() + "}"),
                    -1,
                    null,
                    2,
                    false,
                    false,
                    false,
                    false,
                    false);
            if (isSuccessResponse(requestId)) {
                final JSONObject response = new JSONObject(result.body);
                final JSONArray serviceConnections = response.getJSONArray("serviceConnections");
                // Each entry names one service and its hosts. Every named service's host list is
                // replaced, while services not in the response keep their current hosts.
                for (int i = 0; i < serviceConnections.length(); i++) {
                    final JSONObject cdo = serviceConnections.getJSONObject(i);
                    final JSONArray connections = cdo.getJSONArray("connections");
                    final String serviceName3 = cdo.getString("serviceName");
                    updateHostConnections(connections, serviceName3);
                }
                // Save connection details
                ObjectOutputStream stream = null;
                try {
                    // MODE_PRIVATE replaces the file each time. clientId is written before the
                    // router, so anything reading this file has to read them in the same order. If
                    // the router cannot be serialised, the resulting IOException is swallowed and
                    // the method still returns true.
                    final FileOutputStream fileStream = appContext.openFileOutput("m1xrouteinfo.data", Context.MODE_PRIVATE);
                    stream = new ObjectOutputStream(fileStream);
                    stream.writeUTF(clientId);
                    stream.writeObject(connectionRouter);
                } catch (IOException e) {
                    // The route information is not persisted
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // Nothing
                        }
                    }
                }
                connectionRouter.toString();
                return true;
            } else {
                // Failure is reported with isDebugMode false, so only session codes are acted on
                // and the exception is logged locally, not sent through logOperationError.
                handleException(serviceName2, "FetchServiceConnectionDetails", requestId, systemHeader, false);
            }
        } catch (JSONException e) {
            Log.e(LOGGING_TAG, "Error parsing fetch connections details response", e);
        }
        return false;
    }

    /**
     * Fetches the connection details of the domain service.
     *
     * @param service The service name
     * @param header  The current header
     */
    public static boolean fetchDomainServices(final String service, final RequestHeader header) {
        // clientId is passed as baseUrl, so the URL is clientId +
        // "/M1xSystemService.svc/FetchDomainServices" and no router lookup happens. The body is
        // empty, so dispatchRequest sends only the header object. On success the
        // "M1xDomainService" host list is replaced from the response's domainServices array.
        if (!header.isValid()) {
            return false;
        }
        final app.comm.session.CommunicationHelper<?> helper = (app.comm.session.CommunicationHelper<?>) handler;
        final String requestId = helper.getName();
        try {
            final String serverUrl = "M1xSystemService.svc";
            final String serviceName = "M1xSystemService";
            final String methodName = "FetchDomainServices";
            final RequestHeader systemHeader = new RequestHeader(header);
            final ApiResponseBody result = callWithOptions(
                    requestId,
                    service,
                    clientId,
                    serverUrl,
                    methodName,
                    systemHeader,
                    new JsonBody(""),
                    -1,
                    null,
                    2,
                    false,
                    false,
                    false,
                    false,
                    false);
            final String body = result.body;
            if (isSuccessResponse(requestId)) {
                final JSONObject response = new JSONObject(body);
                final JSONArray domainServices = response.getJSONArray("domainServices");
                updateHostConnections(domainServices, "M1xDomainService");
                return true;
            } else {
                handleException(serviceName, methodName, requestId, systemHeader, false);
            }
        } catch (JSONException e) {
            Log.e(LOGGING_TAG, "Error fetching connections", e);
        }
        return false;
    }

    public static void logError(final String requestId, final String message) {
        // applicationNames must hold at least one name. With a first name of "Portal", for
        // example, the source becomes "Portal : Logging". The null header makes dispatchRequest
        // build the default header from currentUser.
        final String messageSource = applicationNames[0] + " : Logging";
        final String data = "";
        submitLog(requestId, null, messageSource, "ERROR", message, data);
    }

    /**
     * Method for developers to log.
     *
     * @param messageSource The source of the message
     * @param messageType   The type of the message
     * @param message       The message
     * @param data          The attachment
     */
    public static void logMessage(final String messageSource, final String messageType, final String message, final String data) {
        // Without a handler there is no request id to derive, so the message only reaches the
        // local log.
        if (handler != null) {
            final app.comm.session.CommunicationHelper<?> helper = (app.comm.session.CommunicationHelper<?>) handler;
            final String requestId = helper.getName();
            submitLog(requestId, null, messageSource, messageType, message, data);
        } else {
            Log.e(LOGGING_TAG, "There is no valid m1xHandler");
        }
    }

    /**
     * Method for sending log information to sever.
     *
     * @param requestId     The request id
     * @param header        The header
     * @param messageSource The source of the message
     * @param messageType   The type of the message
     * @param message       The message
     * @param data          The attachment
     */
    public static void submitLog(final String requestId, final RequestHeader header, final String messageSource, final String messageType, final String message, final String data) {
        // Creates the shared SerialExecutor the first time it is needed. The second check, inside
        // the lock, stops two threads that both saw null from each creating one.
        if (SerialExecutor.instance == null) {
            synchronized (SerialExecutor.class) {
                if (SerialExecutor.instance == null) {
                    SerialExecutor.instance = new SerialExecutor();
                }
            }
        }
        final SerialExecutor executor = SerialExecutor.instance;
        // The log request runs on the executor, so the caller does not wait for the JSON build or
        // the buffer insert.
        executor.executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject params = new JSONObject();
                try {
                    params.put("message", message);
                    params.put("messageSource", messageSource);
                    params.put("messageType", messageType);
                    params.put("attachment", data);
                    final JsonBody body = new JsonBody(params.toString());
                    // The "L" suffix keeps the log request's cache entry and buffer row apart from
                    // the caller's own transaction with the same id.
                    final String synchLogTransation = requestId + "L";
                    // Flags 1 with service M1xLogging and method SubmitLog let the buffer branch
                    // of dispatchRequest skip the insert when an identical log body is already
                    // pending. buffered true queues the request instead of sending it, and
                    // asynchronous true marks the header.
                    callWithOptions(
                            synchLogTransation,
                            "M1xLogging",
                            null,
                            null,
                            "SubmitLog",
                            header,
                            body,
                            -1,
                            null,
                            1,
                            true,
                            false,
                            false,
                            false,
                            true);
                } catch (JSONException e) {
                    Log.e(LOGGING_TAG, "Exception calling logging", e);
                }
            }
        });
    }

    /**
     * Calls a web service operation with the default header.
     *
     * @return The response body
     */
    public static ApiResponseBody callSimple(final String requestId, final String service, final String serviceMethod, final JsonBody body, final int flags, final boolean buffered) {
        // Passes a null header, so dispatchRequest builds the default header from currentUser. It
        // also passes a null baseUrl, so the host comes from the router. No file, pass-through or
        // unique transaction id is involved.
        ApiResponseBody call = callWithOptions(requestId, service, null, null, serviceMethod, null, body, -1, null, flags, buffered, false, false, false, false);
        return call;
    }

    /**
     * Calls a web service operation with a serialized header and body.
     *
     * @param requestId
     * @param service
     * @param serviceMethod
     * @param header
     * @param requestBodyString
     * @return Response
     */
    public static ApiResponseBody callWithData(final String requestId, final String service, final String serviceMethod, final String header, final String requestBodyString, final int fileType, final String filepath, final int flags, final boolean buffered, final boolean passthrough, final boolean asynchronous) {
        try {
            // header is parsed as JSON; malformed text becomes a RuntimeException. This path
            // always asks for a unique transaction id and never deletes the file afterwards.
            final RequestHeader clientHeader = new RequestHeader(header);
            return dispatchRequest(requestId, service, null, null, serviceMethod, clientHeader, new JsonBody(requestBodyString), fileType, filepath, false, flags, buffered, null, true, passthrough, false, asynchronous, null);
        } catch (JSONException e) {
            throw new RuntimeException("Exception creating json request", e);
        }
    }

    /*
     * Calls the webservice.
     * */
    public static ApiResponseBody callWithOptions(final String requestId, final String service, final String baseUrl, final String serviceUrl, final String method, final RequestHeader user,
                                                  final JsonBody body, final int fileType, final String filePath, final int flags, final boolean buffered, final boolean uniqueTransaction, final boolean passThrough, final boolean responseToFile, final boolean asynchronous) {
        // Sends no extra header fields and no tag, and never deletes a file afterwards.
        return dispatchRequest(requestId, service, baseUrl, serviceUrl, method, user, body, fileType, null, false, flags, buffered, null, uniqueTransaction, passThrough, responseToFile, asynchronous, null);
    }

    /**
     * Every call path ends here. It throws RuntimeException until initializeLibrary has run. The
     * returned ApiResponseBody holds the response text, a temporary file path, or null. An
     * unbuffered call also stores its outcome in the cache under requestId, never under the
     * suffixed id. When neither currentUser nor header is set, the method only logs and returns a
     * null body without caching anything.
     */
    public static ApiResponseBody dispatchRequest(final String requestId, final String service, final String baseUrl, final String serviceUrl, final String method, final RequestHeader header, final JsonBody body, final int fileType, final String file, final boolean deleteFile, final int flags, final boolean buffered, final String tag, final boolean uniqueTransaction, final boolean passThrough, final boolean responseToFile, final boolean asynchronous, final Map<String, String> extraFields) {
        String localRequestId = requestId;
        String operationPath = method;
        RequestHeader user = header;
        // Check initialisation
        if (!initialized) {
            throw new RuntimeException("the library has not been initialized.");
        }
        String result;
        if ((currentUser != null) || (header != null)) {
            if (uniqueIdsEnabled && uniqueTransaction) {
                // The suffix goes only into the header's transaction id sent to the server. For
                // example, requestId "abc" with nextInt() returning -1 becomes "abc-ffffffff",
                // while the cache still uses "abc".
                localRequestId = requestId + "-" + Integer.toHexString(random.nextInt());
            }
            boolean proceedWithRequest;
            if (header == null) {
                // The default user is assigned
                user = new RequestHeader(applicationNames[0], appVersionName, currentUser, formatDate(new Date()), localRequestId);
                if (service.equals("M1xLogging")) {
                    user.environment = "PRODUCTION";
                }
                if (extraFields != null) {
                    user.extraFields.putAll(extraFields);
                }
                proceedWithRequest = true;
            } else {
                // Matches only when the current user has a non-empty session key equal to the
                // header's session id, and the same user id and domain, compared without regard to
                // case.
                final boolean sessionsMatch = currentUser != null &&
                        (!currentUser.sessionKey.isEmpty() && (
                                currentUser.sessionKey.equals(header.sessionId)
                                        && currentUser.id.equalsIgnoreCase(header.userId)
                                        && currentUser.domain.equalsIgnoreCase(header.domain)));
                // True for a header of the same user and domain whenever the current user has a
                // session key and an end date, whatever session id the header carries. This is the
                // case of a header left over from an earlier session of that user.
                final boolean invalidSession = currentUser != null &&
                        (!currentUser.sessionKey.isEmpty()
                                && !currentUser.sessionEndDT.isEmpty() && (
                                currentUser.id.equalsIgnoreCase(header.userId)
                                        && currentUser.domain.equalsIgnoreCase(header.domain)));
                if (sessionsMatch) {
                    proceedWithRequest = true;
                } else if (invalidSession && responseHandlers.rejects(service, method)) {
                    header.password = currentUser.password;
                    header.sessionId = currentUser.sessionKey;
                    header.authToken = currentUser.authToken;
                    header.sessionEndDT = currentUser.sessionEndDT;
                    proceedWithRequest = true;
                } else if (currentUser != null && service.equals("M1xLogging")) {
                    header.userId = currentUser.id;
                    header.password = currentUser.password;
                    header.sessionId = currentUser.sessionKey;
                    header.authToken = currentUser.authToken;
                    header.sessionEndDT = currentUser.sessionEndDT;
                    header.domain = currentUser.domain;
                    header.role = currentUser.role;
                    proceedWithRequest = true;
                } else if (header.isValid() || serviceUrl == null || !serviceUrl.equalsIgnoreCase("M1xSystemService.svc") || !method.equalsIgnoreCase("NewSession")) {
                    final ApiResponse response = ApiResponse.error(requestId, -3, "M1x session not valid.", "M1xWebServiceConsumer.callM1xWebService()");
                    responseCache.put(requestId, response);
                    proceedWithRequest = false;
                } else {
                    proceedWithRequest = true;
                }
                // Set on the caller's header even when the request was refused, so the caller sees
                // the id that would have been sent.
                header.transactionId = localRequestId;
            }
            final Date dateValue = parseDate(user.sessionEndDT);
            // An end date that cannot be parsed gives null and counts as not expired. An expired
            // session replaces any earlier cached error with -2.
            final boolean expired = (dateValue != null) && (new Date().after(dateValue));
            if (expired) {
                final ApiResponse response = ApiResponse.error(requestId, -2, "M1x session has expired.", "M1xWebServiceConsumer.callM1xWebService()");
                responseCache.put(requestId, response);
                proceedWithRequest = false;
            } else if (!user.isValid() && (serviceUrl == null || !serviceUrl.equalsIgnoreCase("M1xSystemService.svc")) && !method.equalsIgnoreCase("NewSession")) {
                final ApiResponse response = ApiResponse.error(requestId, -3, "M1x session not valid.", "M1xWebServiceConsumer.callM1xWebService()");
                responseCache.put(requestId, response);
                proceedWithRequest = false;
            }
            if (asynchronous) {
                user.asynchronous = true;
            }
            if (!buffered) {
                // Check if the device is online
                if (!isNetworkConnected()) {
                    // The offline error -4 goes into the cache, and since message stays null
                    // below, this entry is what callers read.
                    final ApiResponse response = ApiResponse.error(requestId, -4, "Device does not have connectivity.", "M1xWebServiceConsumer.callM1xWebService()");
                    responseCache.put(requestId, response);
                    proceedWithRequest = false;
                }
                String message;
                int statusCode;
                if (proceedWithRequest) {
                    String requestBodyString;
                    // The pass-through body wraps the wrapped request in
                    // {"coins":{"header":[...]}}, Base64-encodes that text without line breaks and
                    // sends it as requestString next to the method name. getBytes() uses the
                    // platform default charset, which is UTF-8 on Android.
                    if (passThrough) {
                        String requestString;
                        try {
                            final CoinsWrapper oacloud = new CoinsWrapper(requestId, method, user, body);
                            requestString = oacloud.toJson();
                        } catch (JSONException e) {
                            Log.e(LOGGING_TAG, "Error wrap response", e);
                            requestString = null;
                        }
                        final String actualResponse = "{\"coins\":{\"header\":[" + requestString + "]}}";
                        requestString = "{\"oaServiceName\":\"" + method + "\", \"requestString\":\""
                                + Base64.encodeToString(actualResponse.getBytes(), Base64.NO_WRAP) + "\"}";
                        requestBodyString = requestString;
                    } else {
                        requestBodyString = body.json;
                    }
                    // Build the header
                    if ((flags & 0x100) != 0x100) {
                        String headerString;
                        try {
                            headerString = user.toJson();
                        } catch (JSONException ex) {
                            throw new RuntimeException("Fail to create header json");
                        }
                        // An empty body gives just {"header" : {...}}, with no body member unless
                        // this is a pass-through call. A non-empty body gives {"header" :
                        // {...},"body" : ...}.
                        if (body.json == null || body.json.length() == 0) {
                            requestBodyString = "{\"header\" : " + headerString
                                    + (passThrough ? ",\"body\" : " + requestBodyString : "") + "}";
                        } else {
                            requestBodyString = "{\"header\" : " + headerString + ",\"body\" : " + requestBodyString + "}";
                        }
                    }
                    logTruncated("Request - service name:" + service + " operation:" + method, requestBodyString);
                    if (passThrough) {
                        logTruncated("OA unwrapped request ", body.json);
                    }
                    // Execute the request
                    try {
                        if (passThrough) {
                            // Pass-through calls always post to the "PassThrough" operation; the
                            // real method name travels only inside the encoded body.
                            operationPath = "PassThrough";
                        }
                        M1xWebServiceConnectionDetails cdo = null;
                        String url = null;
                        if (baseUrl == null) {
                            cdo = WebServiceConsumer.connectionRouter.getSelectedHost(service);
                            // No host is selected yet. The service count leaves out the documents
                            // and system services, so a router that knows only those is treated as
                            // empty and triggers a full fetch of connection details. For example,
                            // with only "m1xsystemservice" known, the count is 0 and
                            // fetchServiceConnections runs. Otherwise selectHost gets a chance to
                            // pick from the known hosts or fetch again.
                            if (cdo == null) {
                                WebServiceConsumer.connectionRouter.toString();
                                final int serviceCount;
                                synchronized (connectionRouter) {
                                    final Set<String> set = new HashSet<>(connectionRouter.hosts.keySet());
                                    set.remove("m1xdocuments");
                                    set.remove("m1xsystemservice");
                                    serviceCount = set.size();
                                }
                                if (serviceCount == 0) {
                                    if (fetchServiceConnections(service, user)) {
                                        cdo = connectionRouter.getSelectedHost(service);
                                    }
                                } else {
                                    cdo = selectHost(service, user);
                                }
                            }
                            if (cdo == null) {
                                WebServiceConsumer.connectionRouter.toString();
                                Log.e(LOGGING_TAG, "Can not get a host for " + service);
                                // Caught below and turned into the message "- class
                                // java.lang.Exception : The app can not get a host.", with status
                                // code 0.
                                throw new Exception("The app can not get a host.");
                            }
                            url = cdo.buildUrl(operationPath);
                        } else {
                            // An explicit base joins with the service URL and operation, for
                            // example base + "/M1xSystemService.svc/NewSession". cdo stays null,
                            // so a network failure cannot mark any router host as having problems.
                            url = baseUrl + "/" + serviceUrl + "/" + operationPath;
                        }
                        // requestId, not the suffixed id, is passed on, so processResponse caches
                        // the result under the key that callers query.
                        final ExecutionResult executionResult = executeRequest(service, method, cdo, url, requestId, user, flags, fileType, file, requestBodyString, passThrough, responseToFile, uniqueTransaction);
                        result = executionResult.result;
                        message = executionResult.errorMessage;
                        statusCode = executionResult.statusCode;
                    } catch (Exception ex) {
                        result = null;
                        message = "- " + ex.getClass() + " : " + ex.getMessage();
                        Log.e(LOGGING_TAG, message, ex);
                        statusCode = 0;
                    }
                } else {
                    result = null;
                    message = null;
                    statusCode = 0;
                }
                if (message == null) {
                    // Adds an entry only when nothing is cached under requestId, whether left by a
                    // refusal above or by processResponse. An asynchronous call with no response
                    // gets a success placeholder; any other call gets error -1.
                    if (responseCache.get(requestId) == null) {
                        ApiResponse response;
                        if (asynchronous) {
                            final ApiResponseData data = new ApiResponseData(true, null, null, requestId);
                            response = new ApiResponse(data);
                        } else {
                            response = ApiResponse.error(requestId, -1, "Unknown exception occurred.", "M1xWebServiceConsumer.callM1xWebService()");
                        }
                        responseCache.put(requestId, response);
                    }
                } else {
                    // Any transport or processing message replaces whatever is cached. The source
                    // is "Client Library", and the status code is the HTTP code for a non-2xx
                    // reply or 0 for an exception.
                    final ApiException exception = new ApiException(-1, message, "", "Client Library", statusCode);
                    // Save the exception
                    final ApiResponseData data = new ApiResponseData(false, exception, null, requestId);
                    final ApiResponse response = new ApiResponse(data);
                    responseCache.put(requestId, response);
                }
                // Request files are deleted after success, or when the cached exception came from
                // the pass-through layer, so they are kept for other failures.
                if (deleteFile && (isSuccessResponse(requestId) || isCoinsRequest(requestId))) {
                    MobileFormsUtils.deleteFilesInPath(file);
                }
            } else {
                // An expired session with bit 2 set is not queued. The listeners get an empty body
                // at once, and the -2 error cached above tells them why.
                if (expired && (flags & 2) == 2) {
                    dispatchResponse(requestId, service, method, new ApiResponseBody(""), fileType, file, deleteFile, flags);
                } else {
                    String headerString;
                    // Build the header
                    try {
                        headerString = user.toJson();
                    } catch (JSONException e) {
                        throw new RuntimeException("Fail to create header json");
                    }
                    // Store the request in the outbound buffer
                    final BufferDatabase buffer = outboundBuffer;
                    final String sessionId = user.sessionId;
                    final String serializedBody = body.json;
                    buffer.database.beginTransaction();
                    final int retryFlag = flags & 2;
                    try {
                        // Both checks must pass for the row to be inserted. With bit 2 set, it is
                        // skipped when a row with the same service, operation and body is pending
                        // as type 2 or 258 (2 with 0x100 added). With bit 1 set, a SubmitLog to
                        // M1xLogging is skipped when an identical row is pending as type 1 or 257.
                        // For example, flags 2 with an identical pending row of type 258 inserts
                        // nothing.
                        if ((retryFlag != 2 || DatabaseUtils.longForQuery(buffer.database,
                                "SELECT COUNT(*) FROM Submit_Requests WHERE (request_type=? OR request_type=?) AND app_name=? AND operation=? AND serialized_body=?",
                                new String[]{Integer.toString(2), Integer.toString(258), service, method, serializedBody}) <= 0L)
                                && ((flags & 1) != 1 || !"M1xLogging".equalsIgnoreCase(service) || !"SubmitLog".equalsIgnoreCase(method)
                                || DatabaseUtils.longForQuery(buffer.database,
                                "SELECT COUNT(*) FROM Submit_Requests WHERE (request_type=? OR request_type=?) AND app_name=? AND operation=? AND serialized_body=?",
                                new String[]{Integer.toString(1), Integer.toString(257), service, method, serializedBody}) <= 0L)) {
                            final ContentValues values = new ContentValues();
                            values.put("transaction_id", requestId);
                            values.put("app_name", service);
                            values.put("session_id", sessionId);
                            values.put("operation", method);
                            values.put("serialized_header", headerString);
                            values.put("serialized_body", serializedBody);
                            values.put("file_type", fileType);
                            values.put("file_path", file);
                            values.put("delete_file_after_send", deleteFile);
                            values.put("request_type", flags);
                            values.put("pass_through", passThrough);
                            values.put("asynchronous", asynchronous);
                            values.put("tag", tag);
                            values.put("date_time_request", formatDate(new Date()));
                            // With CONFLICT_IGNORE, a conflicting row returns -1 instead of
                            // throwing, and only a log line follows. The flush service is
                            // scheduled only once the buffer reports ready.
                            if (buffer.database.insertWithOnConflict("Submit_Requests", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L) {
                                if (buffer.ready) {
                                    M1xBufferFlushService.schedule(buffer.context);
                                }
                            } else {
                                Log.e("M1xBufferHelper", "Transaction fail to be inserted into outbound buffer");
                            }
                            // The transaction is committed even when the insert returned -1. When
                            // a duplicate was skipped, nothing is committed and endTransaction
                            // rolls back an empty transaction.
                            buffer.database.setTransactionSuccessful();
                        }
                    } finally {
                        buffer.database.endTransaction();
                    }
                }
                // Buffered calls return no body; their result reaches listeners later through
                // dispatchResponse.
                result = null;
            }
        } else {
            Log.e(LOGGING_TAG, "No valid instance value, user and header not set");
            result = null;
        }
        // responseToFile is passed along so the caller can tell whether body holds text or a
        // temporary file path.
        return new ApiResponseBody(result, responseToFile);
    }

    /**
     * Executes the request against the server and processes the response.
     */
    public static ExecutionResult executeRequest(final String service, final String operation,
                                                 final M1xWebServiceConnectionDetails details, final String url,
                                                 final String requestId, final RequestHeader header, final int flags,
                                                 final int fileType, final String filePath, final String content,
                                                 final boolean passThrough, final boolean responseToFile,
                                                 final boolean uniqueTransaction) {
        // client must be an HttpClient; the cast below throws for any other BaseClient.
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, which dispatchRequest
        // catches as a failure message.
        final BaseClient baseClient = client;
        if (baseClient == null) {
            throw new RuntimeException("No valid M1x client");
        }
        final HttpClient httpClient = (HttpClient) baseClient;
        HttpUrl httpUrl = HttpUrl.get(url);
        // Send the header values as query parameters
        if ((flags & 0x100) == 0x100) {
            final HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            final ArrayMap<String, String> parameters = new ArrayMap<>();
            parameters.putAll(header.extraFields);
            parameters.put("transactionId", header.transactionId);
            parameters.put("SessionId", header.sessionId);
            parameters.put("authToken", header.authToken);
            parameters.put("sessionEndDT", header.sessionEndDT);
            parameters.put("AppName", header.appName);
            parameters.put("userId", header.userId);
            parameters.put("password", header.password);
            parameters.put("domain", header.domain);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                if (key == null) {
                    // A null key can only come from extraFields. It ends the call with the same
                    // message that OkHttp's builder uses.
                    throw new NullPointerException("name == null");
                }
                urlBuilder.addQueryParameter(key, value);
            }
            httpUrl = urlBuilder.build();
        }
        RequestBody requestBody;
        // File types 0 and 1 stream one file. Types 2 and 3 stream several paths joined with
        // File.pathSeparator, which is ":" on Android, so "/a.jpg:/b.jpg" becomes two files. Both
        // kinds of stream need a path.
        if (fileType == 0 || fileType == 1) {
            if (filePath == null) {
                throw new NullPointerException("filePath cannot be null");
            }
            requestBody = new JsonStreamRequest(fileType, content, filePath);
        } else if (fileType == 2 || fileType == 3) {
            if (filePath == null) {
                throw new NullPointerException("filePath cannot be null");
            }
            final String[] paths = TextUtils.split(filePath, File.pathSeparator);
            requestBody = new JsonStreamRequest(fileType, content, paths);
        } else {
            // Text body, UTF-8 when the media type has no charset
            MediaType mediaType = HttpClient.jsonMimeType;
            Charset charset = Util.UTF_8;
            if (mediaType != null) {
                try {
                    charset = mediaType.charset();
                } catch (IllegalArgumentException e) {
                    charset = null;
                }
                if (charset == null) {
                    charset = Util.UTF_8;
                    mediaType = MediaType.parse(mediaType + "; charset=utf-8");
                }
            }
            final byte[] bytes = content.getBytes(charset);
            final int length = bytes.length;
            requestBody = RequestBody.create(mediaType, bytes, 0, length);
        }
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(httpUrl);
        requestBuilder.post(requestBody);
        final Request request = requestBuilder.build();
        // Requests with bit 1 set use the separate timeout client; all others use the default
        // client.
        final OkHttpClient okClient = (flags & 1) == 1 ? httpClient.timeoutClient : httpClient.client;
        String result = null;
        String errorMessage = null;
        int statusCode = 0;
        // try-with-resources closes the response, which also frees its body whether or not
        // processResponse read it.
        try (final Response response = okClient.newCall(request).execute()) {
            final ResultHolder wrapper = new ResultHolder(response);
            // A non-2xx reply sets the reason phrase and code and leaves result null. Its body is
            // never read, so no cache entry is written here.
            if (!response.isSuccessful()) {
                errorMessage = response.message();
                statusCode = response.code();
                Log.e("OkHttpM1xServiceClient", "Response - service name:" + service + " operation:" + operation
                        + " " + statusCode + " - " + url);
            } else {
                result = processResponse(service, operation, requestId, header, wrapper, passThrough, filePath,
                        responseToFile, uniqueTransaction, flags);
                statusCode = response.code();
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            errorMessage = "- " + e.getClass() + " : " + e.getMessage();
            Log.e("OkHttpM1xServiceClient", errorMessage, e);
        } catch (IOException e) {
            // Mark the host as having problems
            if (details != null) {
                final M1xWebServiceConnectionRouter router = connectionRouter;
                if (router != null) {
                    synchronized (router) {
                        final String key = service.toLowerCase(Locale.US);
                        final List<M1xWebServiceConnectionDetails> hostList = router.hosts.get(key);
                        if (hostList != null) {
                            final int index = hostList.indexOf(details);
                            if (index != -1) {
                                router.hostsWithProblems.get(key).set(index);
                                final M1xWebServiceConnectionDetails selected = router.selectedHosts.get(key);
                                if (selected != null && selected.equals(details)) {
                                    router.selectedHosts.remove(key);
                                }
                            }
                        }
                    }
                }
            }
            errorMessage = "- " + e.getClass() + " : " + e.getMessage();
            Log.e("OkHttpM1xServiceClient", errorMessage, e);
        } catch (Exception e) {
            errorMessage = "- " + e.getClass() + " : " + e.getMessage();
            Log.e("OkHttpM1xServiceClient", errorMessage, e);
        }
        // statusCode is 0 whenever an exception ended the call, and result is null unless
        // processResponse returned.
        return new ExecutionResult(result, errorMessage, statusCode);
    }

    /**
     * Processes a successful response, either caching its header and returning its body,
     * or writing it to a file and returning the file path.
     */
    public static String processResponse(final String service, final String operation, final String transactionId,
                                         final RequestHeader header, final ResultHolder response,
                                         final boolean passThrough, final String filePath,
                                         final boolean responseToFile, final boolean uniqueTransaction,
                                         final int flags) throws IOException, JSONException {
        // Text mode reads the whole body, caches its header and returns the body text. File mode
        // copies the raw stream to a file and returns its path. Flags 264 always use file mode.
        String responseBody = null;
        ResponseBody body = null;
        CoinsInfo coinsInfo = null;
        if (!responseToFile && flags != 264) {
            final String responseString = response.value.body().string();
            if (responseString != null && !responseString.isEmpty()) {
                // The split expects compact JSON that starts with the 10-character prefix
                // {"header":. For example, {"header":{"a":1},"body":{"b":2}} gives headerJson
                // {"a":1} and body {"b":2}. The 7 skips "body": and the final character, the
                // closing brace, is dropped. Whitespace between these tokens breaks the slicing.
                final int bodyIndex = responseString.indexOf("\"body\":");
                String headerJson;
                if (bodyIndex != -1) {
                    responseBody = responseString.substring(bodyIndex + 7, responseString.length() - 1);
                    headerJson = responseString.substring(10, bodyIndex - 1);
                } else {
                    headerJson = responseString.substring(10);
                    responseBody = "";
                }
                final String headerString = new String(headerJson.getBytes());
                if (passThrough) {
                    // Unwrap the Coins response
                    try {
                        // responseString holds Base64 text, which is decoded and read at
                        // coins.header[0]. Bad JSON produces a failed CoinsInfo carrying an
                        // exception sourced "Coins". Bad Base64 makes Base64.decode throw
                        // IllegalArgumentException, which this catch does not cover and
                        // executeRequest reports.
                        final JSONObject object = new JSONObject(responseBody);
                        final String unwrapped = new String(Base64.decode(object.getString("responseString"), Base64.NO_WRAP));
                        if (!unwrapped.isEmpty()) {
                            coinsInfo = CoinsInfo.fromJson(new JSONObject(unwrapped).getJSONObject("coins")
                                    .getJSONArray("header").getJSONObject(0));
                        }
                    } catch (JSONException e) {
                        final ApiException exception = new ApiException(-1, "Invalid format", "", "Coins");
                        coinsInfo = new CoinsInfo(null, "EXCEPTION", null, null, null, "", new JSONObject(), false,
                                exception);
                    }
                    // Callers see only the inner body of a successful pass-through call; a failed
                    // one returns an empty string.
                    if (coinsInfo != null && coinsInfo.success) {
                        responseBody = coinsInfo.body.toString();
                    } else {
                        responseBody = "";
                    }
                }
                // The parsed header becomes the cached result, replacing any earlier entry for the
                // id. Its transactionId is set to the caller's id, not to the suffixed id that was
                // sent.
                final ApiResponseData data = new ApiResponseData(new JSONObject(headerString));
                data.transactionId = transactionId;
                final ApiResponse apiResponse = new ApiResponse(data, coinsInfo);
                responseCache.put(transactionId, apiResponse);
                if (responseString.length() > 4096) {
                    responseString.substring(0, 4096);
                }
                if (passThrough && coinsInfo != null) {
                    if (coinsInfo.success) {
                        logTruncated("OA unwrapped response ", responseBody);
                    } else {
                        final ApiException exception = coinsInfo.exception;
                        if (exception != null) {
                            logTruncated("OA exception ", exception.message);
                        }
                    }
                }
                // Errors are escalated through logOperationError only for requests without a
                // unique transaction id.
                handleException(service, operation, transactionId, header, !uniqueTransaction);
            } else if (flags == 260) {
                final ApiResponseData data = new ApiResponseData(true, null, null, transactionId);
                final ApiResponse apiResponse = new ApiResponse(data);
                responseCache.put(transactionId, apiResponse);
            } else {
                Log.e(LOGGING_TAG, "Response is empty");
            }
            return responseBody;
        }
        File file;
        OutputStream stream;
        // The response is deflate-compressed into a temporary mxreq file, so readers must inflate
        // it. The internal cache directory is used when external storage is absent, not mounted or
        // has less free space. For example, 200 MB free internally and 500 MB externally picks the
        // external directory.
        if (responseToFile) {
            // Compressed temporary file in the cache directory with more free space
            final File externalCacheDir = appContext.getExternalCacheDir();
            final File cacheDir = appContext.getCacheDir();
            file = File.createTempFile("mxreq", ".tmp",
                    externalCacheDir == null
                            || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(externalCacheDir))
                            || cacheDir.getFreeSpace() > externalCacheDir.getFreeSpace() ? cacheDir : externalCacheDir);
            stream = new DeflaterOutputStream(new FileOutputStream(file));
        } else {
            if (filePath == null) {
                // Flags 264 without responseToFile write the raw body to filePath, which must be
                // given.
                throw new NullPointerException("filePath cannot be null");
            }
            file = new File(filePath);
            stream = new FileOutputStream(file);
        }
        final Sink sink = Okio.sink(stream);
        final BufferedSink bufferedSink = Okio.buffer(sink);
        try {
            body = response.value.body();
            bufferedSink.writeAll(body.source());
        } finally {
            // Closing the buffered sink also closes stream, and for DeflaterOutputStream that
            // writes the remaining compressed data, so the file is complete before its path is
            // returned.
            Util.closeQuietly(bufferedSink);
            Util.closeQuietly(body);
        }
        stream.close();
        return file.getAbsolutePath();
    }

    /**
     * Performs a reset of the WebServices configurations.
     */
    public static synchronized void reset() {
        // Drops queued requests and cancels their flush, forgets all hosts and cached responses,
        // and stores defaultVersion. appContext must be set if the stored version differs.
        clearPendingRequests();
        connectionRouter.clear();
        responseCache.evictAll();
        // Clear the last version
        saveVersion(defaultVersion);
    }

    /**
     * Initializes the webservice consumer.
     *
     * @param context          Application context
     * @param handler          Handler for callbacks to consumer apps.
     * @param applicationNames Active Database application table names
     * @param clientId         This represents the OA cloud client id, if the app is to be used for OA clouds
     * @param libraryVersion   The library version
     */
    public static synchronized void initializeLibrary(
            final Context context,
            final IdentifiableRequest handler,
            final String[] applicationNames,
            final String clientId,
            M1xWebServiceUser user,
            M1xWebServiceConnectionRouter router,
            final int libraryVersion,
            final boolean isOASystem,
            final String[] productionUrls) {
        // A second call only logs and changes nothing, so a new handler or new names cannot be
        // installed this way. Every static that dispatchRequest reads is set before initialized
        // becomes true, and currentUser is cleared until login or setUser runs.
        if (initialized) {
            Log.e(LOGGING_TAG, "Library has already been initialised.");
        } else {
            // set app context
            appContext = context.getApplicationContext();
            // Under Robolectric, the buffer job schedule is skipped.
            boolean isTest = false;
            // Initialize the outbound buffer
            outboundBuffer = BufferDatabase.getInstance(context);
            // Create the client
            client = new HttpClient();
            WebServiceConsumer.handler = handler;
            WebServiceConsumer.libraryVersion = libraryVersion;
            WebServiceConsumer.clientId = clientId;
            WebServiceConsumer.applicationNames = applicationNames;
            WebServiceConsumer.currentUser = null;
            WebServiceConsumer.applicationServices = null;
            // Get the app version name
            String versionName = null;
            try {
                final String packageName = context.getPackageName();
                versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Nothing
            }
            // A package with no version name, or a failed package lookup, leaves "N/A" in the
            // default header.
            if (versionName == null) {
                versionName = "N/A";
            }
            WebServiceConsumer.appVersionName = versionName;
            // Set up the connection router data
            connectionRouter.loadRouteInfo(context, clientId);
            try {
                // Under Robolectric, the network job is not scheduled; everything else is set up
                // the same way.
                Class.forName("org.robolectric.Robolectric");
                isTest = true;
            } catch (ClassNotFoundException e) {
                // nothing
            }
            if (isTest == false) {
                BufferNetworkJob.schedule(context);
            }
            initialized = true;
        }
    }

    public static void setUser(M1xWebServiceUser user) {
        // Builds a new user from the given one's credentials and reloads the saved routes, so the
        // library must be initialised first.
        setCurrentUser(user.id, user.password, user.domain, user.sessionKey, user.authToken, user.sessionEndDT);
    }

    /**
     * Initializes the wrapper for using system authentication information from the app.
     *
     * @param context          The application context
     * @param m1xHandler       The handler from the application
     * @param applicationNames The names of the applications to use
     * @param clientId         The client id
     */
    public static synchronized void initialize(
            final Context context,
            final IdentifiableRequest m1xHandler,
            final String[] applicationNames,
            final String clientId) {
        final int version;

        // Appends "M1xLogging" to the names. For example, ["A","B"] becomes
        // ["A","B","M1xLogging"], and the first name, used in default headers, stays "A". An empty
        // array makes "M1xLogging" the first name.
        final String[] appNames = Arrays.copyOf(applicationNames, applicationNames.length + 1);
        appNames[applicationNames.length] = "M1xLogging";
        final int defaultValue = WebServiceConsumer.defaultVersion;
        // Look for the saved version
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The version saved by saveVersion survives restarts; defaultVersion applies only on first
        // run or after reset.
        version = preferences.getInt("M1xVersion", defaultValue);
        initializeLibrary(
                context,
                m1xHandler,
                appNames,
                clientId,
                null,
                null,
                version,
                false,
                null);
    }

    public static void setCurrentUser(String userId, String password, String domain, String sessionKey, String authToken, String sessionEndDT) {
        // Always replaces currentUser with a new object and reloads the routes saved for clientId,
        // which needs appContext set by initialisation.
        WebServiceConsumer.currentUser = new M1xWebServiceUser(userId, password, domain, "", sessionKey, authToken, sessionEndDT);
        // Set up the connection router data
        connectionRouter.loadRouteInfo(appContext, clientId);
    }

    /**
     * Performs the authentication process against the server resources.
     *
     * @param serial        The transaction id
     * @param authData      The client id
     * @param authOperation The operation to use
     * @return The authentication result
     */
    public static ApiResponseBody performAuthentication(final String serial, final String authData, final String authOperation) {
        // Set the current client id
        clientId = authData;
        // authData becomes both the stored clientId and the base URL, so the request goes to
        // authData + "/M1xSystemService.svc/" + authOperation. Routes are cleared first so that
        // only this response's hosts remain. The null header needs currentUser, which login and
        // loginAad set; without it no request is made and isSuccessResponse stays false.
        connectionRouter.clear();
        final String path = "";
        final String url = "M1xSystemService.svc";
        JsonBody data;
        try {
            final JSONObject appNameJSON = new JSONObject();
            appNameJSON.put("applicationName", applicationNames[0]);
            data = new JsonBody(appNameJSON);
        } catch (JSONException e) {
            throw new RuntimeException("Invalid json creation", e);
        }
        final ApiResponseBody authenticationResult = callWithOptions(
                serial, path, authData, url, authOperation, null, data, -1, null,
                2, false, false, false, false, false);
        if (isSuccessResponse(serial)) {
            // Set  version
            final ApiResponse response = responseCache.get(serial);
            // The version comes from coinsInfo when present, otherwise from the response data. An
            // empty or unparseable value keeps defaultVersion, and the result is saved either way.
            int versionNumber = defaultVersion;
            try {
                final CoinsInfo coinsResponse = response.coinsInfo;
                String versionValue;
                if (coinsResponse == null) {
                    versionValue = response.data.version;
                } else {
                    versionValue = coinsResponse.version;
                }
                if (!TextUtils.isEmpty(versionValue)) {
                    final Version v = Version.parse(versionValue);
                    versionNumber = v.toInt();
                }
            } catch (Exception ex) {
                Log.e(LOGGING_TAG, "Failed to parse version", ex);
            }
            // Save the version
            saveVersion(versionNumber);
            // Get services connection details
            try {
                final JSONObject responseJson = new JSONObject(authenticationResult.body);
                // optString returns "" for a missing userId, which is treated as an error. The
                // RuntimeException is not caught by the JSONException handler below, so it reaches
                // the caller. The server's user id replaces the local one while the other
                // credentials stay.
                if (authOperation.equalsIgnoreCase("NewAADSession")) {
                    final String userId = responseJson.optString("userId");
                    if (userId.isEmpty()) {
                        throw new RuntimeException("Missing userId in M1x NewAADSession response");
                    }
                    // Set the current user with the userId returned form the server
                    setCurrentUser(userId, currentUser.password, currentUser.domain,
                            currentUser.sessionKey, currentUser.authToken, currentUser.sessionEndDT);
                }
                // Domain services
                final JSONArray domainServices = responseJson.optJSONArray("domainServices");
                final JSONArray systemServices = responseJson.optJSONArray("systemServices");
                final JSONArray applications = responseJson.optJSONArray("applications");
                // A missing domainServices array also throws past the handler below. A missing
                // systemServices array leaves the system hosts unset, since the router was cleared
                // above.
                if (domainServices == null) {
                    throw new RuntimeException("Missing domainServices in M1x " + authOperation + "  response");
                } else {
                    updateHostConnections(domainServices, "M1xDomainService");
                }
                // System services
                if (systemServices != null) {
                    updateHostConnections(systemServices, "M1xSystemService");
                }
                //
                // Applications
                //
                if (applications == null || applications.length() == 0) {
                    // applicationServices is null for a missing or empty list, never an empty
                    // array.
                    applicationServices = null;
                } else {
                    final int len = applications.length();
                    applicationServices = new String[len];
                    for (int i = 0; i < len; i++) {
                        applicationServices[i] = applications.getString(i);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOGGING_TAG, "Error parsing authentication response", e);
            }
        }
        return authenticationResult;
    }

    /**
     * Performs the login process against the server resources.
     *
     * @param requestId The transaction id
     * @param domain    The domain
     * @param clientId  The client id
     * @param authToken The authentication token
     * @param userId    The user id
     * @return The authentication result
     */
    public static ApiResponseBody loginAad(final String requestId, final String domain, final String clientId, final String authToken, final String userId) {
        // Create a new user
        currentUser = new M1xWebServiceUser(userId, "", domain, "", "", authToken, "");
        // The new user has only id, domain and token. clientId serves as both client id and base
        // URL.
        return performAuthentication(requestId, clientId, "NewAADSession");
    }

    /**
     * Performs the login process against the server resources.
     *
     * @param requestId The transaction id
     * @param userId    The id
     * @param password  The password
     * @param domain    The domain
     * @param clientId  The client id
     * @return The authentication result
     */
    public static ApiResponseBody login(final String requestId, final String userId, final String password, final String domain, final String clientId) {
        // Create a new user
        currentUser = new M1xWebServiceUser(userId, password, domain, "", "", "", "");
        // The new user starts with an empty session key, which the NewSession exception in
        // dispatchRequest allows through.
        return performAuthentication(requestId, clientId, "NewSession");
    }

    /**
     * Cancels the buffer flush and deletes the buffered requests.
     */
    public static synchronized void clearPendingRequests() {
        // Cancels the flush before deleting, so a flush cannot start on rows about to vanish. The
        // where clause "1" matches every row.
        if (appContext != null) {
            M1xBufferFlushService.cancel(appContext);
        }
        if (outboundBuffer != null) {
            final BufferDatabase buffer = outboundBuffer;
            buffer.database.beginTransaction();
            try {
                buffer.database.delete("Submit_Requests", "1", null);
                buffer.database.setTransactionSuccessful();
            } finally {
                buffer.database.endTransaction();
            }
        }
    }

    /**
     * Returns the number of requests in the outbound buffer.
     */
    public static long getPendingRequestCount() {
        // Returns 0 before initialisation. The cursor is closed on both paths.
        long result = 0;
        if (outboundBuffer != null) {
            final SQLiteDatabase db = outboundBuffer.database;
            Cursor curs = db.rawQuery("SELECT COUNT(*) FROM Submit_Requests", new String[0]);
            if (curs != null && curs.moveToFirst()) {
                result = curs.getLong(0);
            } else {
                Log.e("M1xBufferHelper", "Problem getting the outbound buffer size");
            }
            if (curs != null) {
                curs.close();
            }
        }
        return result;
    }

    /**
     * Formats a date with a colon in the time zone offset.
     *
     * @param date The date
     * @return The formatted date
     */
    public static synchronized String formatDate(final Date date) {
        // Puts a colon before the last two characters, so "+0100" becomes "+01:00", which is the
        // form parseDate expects. Synchronized for the shared formatter. A null date gives null.
        StringBuilder result = null;
        try {
            if (date != null) {
                result = new StringBuilder(dateFormat.format(date));
                result.insert(result.length() - 2, ':');
            }
        } catch (Exception e) {
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Downloads a file from the document service.
     *
     * @param fileReference The document id
     * @param file          The path of the file to write
     * @param requestId     The transaction id
     * @return true if the download returned 200
     */
    public static boolean downloadFile(final String fileReference, final String file, final String requestId) {
        // Uses the URL from createDocument, so it needs a full, unexpired session. The body goes
        // straight into the target file through the separate client2. Only status 200 counts as
        // success, so another 2xx such as 204 returns false. A target that cannot be opened throws
        // FileNotFoundException, which is caught and logged.
        boolean isSuccess = false;
        final M1xRemoteDocument document = createDocument(fileReference, requestId);
        if (document != null) {
            final String url = document.getUrl();
            final File target = new File(file);
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            final Request request = requestBuilder.build();
            int statusCode = 0;
            BufferedSink sink = null;
            try (final Response response = HttpClient.client2.newCall(request).execute()) {
                statusCode = response.code();
                if (response.isSuccessful()) {
                    sink = Okio.buffer(Okio.sink(target));
                    sink.writeAll(response.body().source());
                } else {
                    Log.e("OkHttpM1xServiceClient", "Response - download " + statusCode + " " + response.message());
                }
            } catch (IOException e) {
                Log.e("OkHttpM1xServiceClient", "- " + e.getClass() + " : " + e.getMessage(), e);
            } finally {
                Util.closeQuietly(sink);
            }
            isSuccess = statusCode == 200;
        }
        return isSuccess;
    }

    /**
     * Gets the transaction result from the queue of responses.
     *
     * @param requestId The transaction id to get the response for.
     * @return The response
     */
    public static String getResponseMessage(final String requestId) {
        // Returns the pass-through message when one was cached, otherwise the data message. A
        // missing entry gives "", never null.
        String message = "";
        final ApiResponse response = responseCache.get(requestId);
        if (response == null) {
            Log.e(LOGGING_TAG, "Request header for transaction '" + requestId + "' not found");
        } else {
            final CoinsInfo coinsHeader = response.coinsInfo;
            if (coinsHeader != null) {
                message = coinsHeader.message;
            } else {
                message = response.data.message;
            }
        }
        return message;
    }

    /**
     * Creates a document.
     *
     * @param documentId The document id to download.
     * @return The document.
     */
    public static M1xRemoteDocument createDocument(String documentId, String transactionId) {

        M1xRemoteDocument document = null;
        HttpUrl url = null;

        if (initialized) {
            // A document is built only for an initialised library with a user whose session is
            // complete, not expired and valid. Otherwise null is returned without any request.
            if ((initialized) && (currentUser != null) && currentUser.isSessionComplete() && !currentUser.isSessionExpired() && currentUser.valid) {
                final String helper = ((app.comm.session.CommunicationHelper<?>) handler).getName();
                RequestHeader requestHeader = new RequestHeader(applicationNames[0], appVersionName, currentUser, formatDate(new Date()), helper);
                // Select the host
                M1xWebServiceConnectionDetails con = selectHost("M1xDocuments", requestHeader);
                if (con != null) {
                    String addr = con.buildUrl("Streaming/DownloadFile");
                    url = HttpUrl.get(addr);
                } else {
                    WebServiceConsumer.connectionRouter.toString();
                    Log.e(LOGGING_TAG, "There is no host selected for document service");
                }
            }
            if (url != null) {
                document = new M1xRemoteDocument(currentUser, handler, url.toString(), applicationNames[0], documentId, transactionId);
            }
        }
        return document;
    }

    /**
     * Selects the best host for a service.
     *
     * @param serviceName The service name
     * @param header      The header for updates
     * @return The selected host
     */
    public static M1xWebServiceConnectionDetails selectHost(final String serviceName, final RequestHeader header) {
        // A host already selected is returned at once. Otherwise the connection details are
        // fetched again; if that fails, the service's problem marks and selection are cleared, and
        // the router is asked once more. A null result is logged and returned.
        M1xWebServiceConnectionDetails connection = WebServiceConsumer.connectionRouter.getSelectedHost(serviceName);
        if (connection == null) {
            if (fetchServiceConnections(serviceName, header) == false) {
                // Clear the problems of the known hosts
                final M1xWebServiceConnectionRouter router = connectionRouter;
                synchronized (router) {
                    final String key = serviceName.toLowerCase(Locale.US);
                    if (router.hosts.get(key) != null) {
                        router.hostsWithProblems.get(key).clear();
                        router.selectedHosts.remove(key);
                    }
                }
            }
            connection = WebServiceConsumer.connectionRouter.getSelectedHost(serviceName);
            if (connection == null) {
                WebServiceConsumer.connectionRouter.toString();
                Log.e(LOGGING_TAG, "No host available for " + serviceName);
            }
        }

        return connection;
    }

    /*
     * Dispatches the response to the listeners and handles the submit responses.
     * */
    public static void dispatchResponse(final String messageUniqueIdentifier, final String service, final String method, final ApiResponseBody body, final int fileType, final String filePath, final boolean deleteFile, final int flags) {
        // Flag 0x100 is removed unless flags are exactly 260 or 264, so 257 becomes 1 and 258
        // becomes 2. Only the resulting value 1 leads to the submit handling below.
        if (handler != null) {
            int currentFlags = flags;
            if (currentFlags != 260 && currentFlags != 264) {
                currentFlags &= ~0x100;
            }
            final app.comm.session.CommunicationHelper<?> helper = (app.comm.session.CommunicationHelper<?>) handler;
            if (helper.user != null) {
                // Stop at the first listener that handles the response
                final Iterator<?> iterator = helper.extensions.iterator();
                // Listeners are tried in order, and the loop stops at the first whose matches
                // returns true, so later listeners never see that response.
                while (iterator.hasNext() && !((BaseSource) iterator.next()).matches(messageUniqueIdentifier, service, method, body, fileType, filePath, currentFlags)) {
                }
                // The same handler is also cast to app.sync.CommunicationHelper, so it must be of
                // that type for this path.
                final CommunicationHelper communicationHelper = (CommunicationHelper) helper;
                final String content = body.body;
                MobileFormsUtils.logDebug("handleM1xWebServiceResponse", "operation = " + method + ", body = "
                        + (content == null ? "" : content) + ", isSuccess = " + isSuccessResponse(messageUniqueIdentifier));
                if (currentFlags == 1) {
                    if (isSuccessResponse(messageUniqueIdentifier)) {
                        switch (method) {
                            // The reference comes from hin_insref. A missing or unknown reference
                            // logs and leaves the switch, and the association is still deleted
                            // below. In demo mode, item statuses and issue links are not
                            // processed, but the inspection is still completed and its visit
                            // status is cleared.
                            case "SubmitInspection": {
                                final VisitDatabase database = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                try {
                                    final JSONObject object = new JSONObject(body.body);
                                    final String reference;
                                    final Inspection inspection;
                                    if (object.has("hin_insref") && !object.isNull("hin_insref")) {
                                        reference = object.getString("hin_insref");
                                        inspection = database.getInspectionByReference(reference);
                                    } else {
                                        reference = null;
                                        inspection = null;
                                    }
                                    if (inspection == null) {
                                        Log.e("CommunicationHelper",
                                                "handleSubmitInspection: inspection reference is not in the response,"
                                                        + object.toString());
                                        break;
                                    }
                                    final int kco = inspection.mVisit.mKco;
                                    if (!((McareApplication) communicationHelper.appContext).isDemoMode()) {
                                        communicationHelper.updateInspectionStatus(kco, MobileFormsUtils.parseInspectionItemRows(object));
                                        final List<IssueSubmitter> submitters = MobileFormsUtils.parseInspectionIssueLinks(object);
                                        for (IssueSubmitter submitter : submitters) {
                                            submitter.submit(kco, database, communicationHelper);
                                        }
                                    }
                                    communicationHelper.submitInspectionComplete(kco, reference);
                                    final long visitId = inspection.mVisit.mId;
                                    database.setInspectionVisitStatus(kco, visitId, false);
                                    database.updateVisit(visitId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            // Works like SubmitInspection but keys on hta_ref, and does not report
                            // completion.
                            case "SubmitTask": {
                                final VisitDatabase database = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                try {
                                    final JSONObject object = new JSONObject(body.body);
                                    final CustomerCareTask task;
                                    if (object.has("hta_ref") && !object.isNull("hta_ref")) {
                                        task = database.getCustomerCareTaskByRef(object.getString("hta_ref"));
                                    } else {
                                        task = null;
                                    }
                                    if (task == null) {
                                        Log.e("CommunicationHelper",
                                                "handleSubmitTask: task reference is not in the response,"
                                                        + object.toString());
                                        break;
                                    }
                                    final int kco = task.visit.mKco;
                                    if (!((McareApplication) communicationHelper.appContext).isDemoMode()) {
                                        final List<TaskSubmitter> submitters = MobileFormsUtils.parseIssueRowLinks(object);
                                        for (TaskSubmitter submitter : submitters) {
                                            submitter.submit(kco, database, communicationHelper);
                                        }
                                    }
                                    final long visitId = task.visit.mId;
                                    database.setTaskVisitStatus(kco, visitId, false);
                                    database.updateVisit(visitId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case "SubmitPlotDefects": {
                                if (!((McareApplication) communicationHelper.appContext).isDemoMode()) {
                                    final String response = body.body;
                                    final VisitDatabase database = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                    // The company number comes from the current app user, not from
                                    // a visit, because the response is not looked up by reference.
                                    final int kco = communicationHelper.appContext.getCurrentUser().kco;
                                    try {
                                        final List<PlotDefectSubmitter> submitters = MobileFormsUtils.parseIssueLinks(new JSONObject(response));
                                        for (PlotDefectSubmitter submitter : submitters) {
                                            submitter.submit(kco, database, communicationHelper);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                            case "SubmitTaskETA":
                                communicationHelper.handleTaskEtaResponse(body.body);
                                break;
                            default:
                                break;
                        }
                    } else if (!((McareApplication) communicationHelper.appContext).isDemoMode() && isCoinsRequest(messageUniqueIdentifier)) {
                        // Resubmit the photos of the failed submission
                        switch (method) {
                            case "SubmitInspection": {
                                final VisitDatabase database = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                communicationHelper.resetState();
                                database.ensureInitialized();
                                final AnalyticsEvent entry = database.searchDao.getAssociation(messageUniqueIdentifier);
                                if (entry == null) {
                                    logMessage("CommunicationHelper", "WARN",
                                            "Inspection reference is not in the EntityAssociatedData table",
                                            "parentTransactionId=" + messageUniqueIdentifier);
                                } else {
                                    final String reference = entry.value1;
                                    final Inspection inspection = database.getInspectionByReference(reference);
                                    if (inspection == null) {
                                        logMessage("CommunicationHelper", "WARN", "Inspection was not found",
                                                "parentTransactionId=" + messageUniqueIdentifier + " inspectionReference=" + reference);
                                    } else {
                                        MobileFormsUtils.logDebug("CommunicationHelper",
                                                "handleUnsuccessfulSubmitInspection. Inspection reference is " + reference);
                                        final Visit visit = inspection.mVisit;
                                        final int kco = visit.mKco;
                                        final long visitId = visit.mId;
                                        final List<Long> itemIds = new ArrayList<>();
                                        Cursor cursor = null;
                                        try {
                                            cursor = database.getDatabase()
                                                    .query("InspectionItems", new String[]{"_id"},
                                                            "InspectionItems.visit_id = ?", new String[]{String.valueOf(visitId)},
                                                            null, null, null);
                                            while (cursor.moveToNext()) {
                                                itemIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                                            }
                                        } finally {
                                            database.closeCursor(cursor);
                                        }
                                        // Adds up item photos and each item's issue photos. For
                                        // example, item 1 with 3 photos and 1 issue photo gives 4;
                                        // item 2 with 0 and 2 gives 6 in total.
                                        int photoCount = 0;
                                        for (Long itemId : itemIds) {
                                            final AppDatabase itemDatabase = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                            final String itemKey = String.valueOf(itemId);
                                            itemDatabase.ensureInitialized();
                                            final List<Photo> itemPhotos = itemDatabase.photoDao.loadPhotos(kco, itemKey, 6);
                                            final Map<String, String> attributes = InspectionUtils.buildSubmitParams(kco, "hs_inspect", reference,
                                                    String.valueOf(itemId), messageUniqueIdentifier);
                                            int itemPhotoCount = 0;
                                            for (Photo photo : itemPhotos) {
                                                final CoinsDocument document = new CoinsDocument(photo.localPath, photo.name,
                                                        photo.extension, "", new Date(photo.creationDate));
                                                final String description = photo.description;
                                                MobileFormsUtils.uploadCoinsDocumentWithComment(communicationHelper, document, kco, attributes, "hs_insitem",
                                                        description == null ? "" : description, "", true,
                                                        "SubmitInspection");
                                                itemPhotoCount++;
                                            }
                                            final int subtotal = photoCount + itemPhotoCount;
                                            final VisitDatabase issueDatabase = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                            int issuePhotoCount = 0;
                                            for (Issue issue : issueDatabase.getIssuesForVisit(itemId)) {
                                                final String uuid = issue.mUuid;
                                                issueDatabase.ensureInitialized();
                                                for (Photo photo : issueDatabase.photoDao.loadPhotos(kco, uuid, 1)) {
                                                    final String description = InspectionUtils.buildIssueDocName(photo.description, issue);
                                                    MobileFormsUtils.uploadCoinsDocumentWithComment(communicationHelper,
                                                            new CoinsDocument(photo.localPath, photo.name,
                                                                    photo.extension, "", new Date(photo.creationDate)), kco,
                                                            InspectionUtils.buildSubmitParams(kco, "hs_inspect", reference,
                                                                    String.valueOf(issue.mId), messageUniqueIdentifier), "hs_inspect", description, "", true,
                                                            "SubmitInspection");
                                                    issuePhotoCount++;
                                                }
                                            }
                                            photoCount = subtotal + issuePhotoCount;
                                        }
                                        // The inspection visit is marked true after the uploads,
                                        // the opposite of the success branch above.
                                        VisitDatabase.getOrCreateInstance(communicationHelper.appContext).setInspectionVisitStatus(kco, visitId, true);
                                        database.updateVisit(visitId);
                                        logMessage("CommunicationHelper", "DEBUG",
                                                "handleUnsuccessfulSubmitInspection: " + photoCount
                                                        + " photos have been submitted",
                                                "parentTransactionId=" + messageUniqueIdentifier + " inspectionReference=" + reference);
                                    }
                                }
                                break;
                            }
                            case "SubmitTask": {
                                final VisitDatabase database = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                database.ensureInitialized();
                                final AnalyticsEvent entry = database.searchDao.getAssociation(messageUniqueIdentifier);
                                if (entry == null) {
                                    logMessage("CommunicationHelper", "WARN",
                                            "Task reference is not in the EntityAssociatedData table",
                                            "parentTransactionId=" + messageUniqueIdentifier);
                                } else {
                                    final String reference = entry.value1;
                                    final CustomerCareTask task = database.getCustomerCareTaskByRef(reference);
                                    if (task == null) {
                                        logMessage("CommunicationHelper", "WARN", "CustomerCareTask was not found",
                                                "parentTransactionId=" + messageUniqueIdentifier + " taskReference=" + reference);
                                    } else {
                                        MobileFormsUtils.logDebug("CommunicationHelper",
                                                "handleUnsuccessfulSubmitTask. Task reference is " + reference);
                                        final Visit visit = task.visit;
                                        final int kco = visit.mKco;
                                        final long visitId = visit.mId;
                                        int photoCount = 0;
                                        // Issue photos of the task's visit are uploaded with their
                                        // tag in the document name; the count goes into the DEBUG
                                        // log.
                                        for (Issue issue : database.getIssuesForVisit(visitId)) {
                                            for (Photo photo : database.loadPhotos(kco, String.valueOf(issue.mUuid), 3)) {
                                                final String description = InspectionUtils.buildIssueDocNameWithTag(photo.description, photo.tag, issue);
                                                MobileFormsUtils.uploadCoinsDocumentWithComment(communicationHelper,
                                                        new CoinsDocument(photo.localPath, photo.name,
                                                                photo.extension, "", new Date(photo.creationDate)), kco,
                                                        InspectionUtils.buildSubmitParams(kco, "hs_task", reference,
                                                                String.valueOf(issue.mId), messageUniqueIdentifier), "hs_task", description, "", true,
                                                        "SubmitTask");
                                                photoCount++;
                                            }
                                        }
                                        database.setTaskVisitStatus(kco, visitId, true);
                                        database.updateVisit(visitId);
                                        logMessage("CommunicationHelper", "DEBUG",
                                                "handleUnsuccessfulSubmitTask: " + photoCount
                                                        + " photos have been submitted",
                                                "parentTransactionId=" + messageUniqueIdentifier + " taskReference=" + reference);
                                    }
                                }
                                break;
                            }
                            case "SubmitPlotDefects": {
                                final VisitDatabase database = VisitDatabase.getOrCreateInstance(communicationHelper.appContext);
                                final int kco = communicationHelper.appContext.getCurrentUser().kco;
                                database.ensureInitialized();
                                final AnalyticsEvent entry = database.searchDao.getAssociation(messageUniqueIdentifier);
                                if (entry == null) {
                                    logMessage("CommunicationHelper", "WARN",
                                            "issueUUID is not in the EntityAssociatedData table",
                                            "parentTransactionId=" + messageUniqueIdentifier);
                                } else {
                                    final String uuid = entry.value1;
                                    MobileFormsUtils.logDebug("CommunicationHelper",
                                            "handleUnsuccessfulSubmitCallIssue. UUID reference is " + uuid);
                                    final Issue issue = database.getIssueByUuid(uuid);
                                    if (issue == null) {
                                        logMessage("CommunicationHelper", "WARN",
                                                "issue was not found by issueUUID ",
                                                "parentTransactionId=" + messageUniqueIdentifier);
                                    } else {
                                        int photoCount = 0;
                                        for (Photo photo : database.loadPhotos(kco, String.valueOf(uuid), 5)) {
                                            final String description = InspectionUtils.buildIssueDocNameWithTag(photo.description, photo.tag, issue);
                                            MobileFormsUtils.uploadCoinsDocumentWithComment(communicationHelper,
                                                    new CoinsDocument(photo.localPath, photo.name,
                                                            photo.extension, "", new Date(photo.creationDate)), kco,
                                                    InspectionUtils.buildSubmitParams(kco, "hs_task", uuid, String.valueOf(issue.mId),
                                                            messageUniqueIdentifier), "hs_task", description, "", true, "SubmitPlotDefects");
                                            photoCount++;
                                        }
                                        // The local issue is deleted once its photos have been
                                        // queued for upload again.
                                        database.deleteIssueByUuid(uuid);
                                        logMessage("CommunicationHelper", "DEBUG",
                                                "handleUnsuccessfulSubmitCallIssue: " + photoCount
                                                        + " photos have been submitted",
                                                "parentTransactionId=" + messageUniqueIdentifier + " issueUUID=" + uuid);
                                    }
                                }
                                break;
                            }
                            case "SubmitTaskETA":
                                communicationHelper.handleTaskEtaResponse(body.body);
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs for every response whose flags become 1, successful or not, so the
                    // association is used once.
                    final AppDatabase submitDatabase = communicationHelper.cacheHelper;
                    submitDatabase.ensureInitialized();
                    submitDatabase.deleteAssociation(messageUniqueIdentifier);
                }
            }
            if (filePath != null && !filePath.isEmpty()) {
                if (currentFlags == 1) {
                    // A single request file is deleted only for a successful flags-1 response.
                    // deleteFile, by contrast, removes the path whatever the outcome.
                    if (isSuccessResponse(messageUniqueIdentifier)) {
                        MobileFormsUtils.deleteFile(filePath);
                    }
                }
            }
            if (deleteFile) {
                MobileFormsUtils.deleteFilesInPath(filePath);
            }
        } else {
            Log.e(LOGGING_TAG, "There is no valid m1xHandler");
        }
    }

    /**
     * Handles the exception reported in the response of a transaction.
     *
     * @param service     The name of the service
     * @param operation   The operation
     * @param requestId   The id of the request
     * @param user        The header of the request
     * @param isDebugMode Whether a failure other than logging is reported
     */
    public static synchronized void handleException(final String service, final String operation, final String requestId, final RequestHeader user, final boolean isDebugMode) {
        // Exceptions the filters accept are left alone. Only when the header belongs to the
        // current session are M1x codes mapped to user status: 1000 to 1002 set -3, and 1003 sets
        // -2. Exceptions that are not session exceptions go to logOperationError only with
        // isDebugMode and outside M1xLogging; everything else is logged locally.
        final ApiException exceptionDetails = getResponseException(requestId);
        // Nothing happens when no exception is cached. Exceptions that the filters accept stop
        // here, before any session handling or logging.
        if (exceptionDetails != null) {
            if (responseHandlers.accepts(service, operation, exceptionDetails)) {
                return;
            }
            if (currentUser != null) {
                // user must not be null whenever a current user exists, since its session id is
                // read here. Callers pass the header that was sent.
                boolean same_user = currentUser.sessionKey.equals(user.sessionId)
                        && currentUser.id.equalsIgnoreCase(user.userId)
                        && currentUser.domain.equalsIgnoreCase(user.domain);

                // Set the current user action
                if (same_user == true) {
                    int code = exceptionDetails.code;
                    if ("M1x".equals(exceptionDetails.source)) {
                        switch (code) {
                            case 1000:
                                currentUser.markInvalid(-3);
                                break;
                            case 1001:
                                currentUser.markInvalid(-3);
                                break;
                            case 1002:
                                currentUser.markInvalid(-3);
                                break;
                            case 1003:
                                currentUser.markInvalid(-2);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Session exceptions always go only to the local log, whatever isDebugMode says.
            if (!exceptionDetails.isSessionException()) {
                if (isDebugMode && !service.equalsIgnoreCase("M1xLogging")) {
                    MobileFormsUtils.logOperationError(service, operation, requestId, exceptionDetails);
                } else {
                    Log.e(LOGGING_TAG, "Exception \n" + exceptionDetails);
                }
            } else {
                Log.e(LOGGING_TAG, "Session Exception \n" + exceptionDetails);
            }
        }
    }
}
