/*
 * Parses a streamed JSON sync response of customer care tasks and writes each task to a
 * VisitDatabase, summing the counts its save and delete calls return. A caller attaches a Reader
 * with setReader, then calls readStream. readStream walks the root object: the header becomes an
 * ApiResponse placed in the shared WebServiceConsumer response cache, and the body is split into
 * new, updated and deleted task lists. Each task object is built field by field, together with its
 * contacts, inspection issues, thumbnails, notes and issue history, and is saved or deleted as
 * soon as its closing brace is read, so at most one task is held at a time. All read methods share
 * the single jsonReader cursor, and close releases it.
 */
package app.sync;

import android.util.Log;

import app.inspection.util.ArrayUtils;
import app.inspection.util.InspectionUtils;
import app.m1x.submit.WebServiceConsumer;
import app.m1x.submit.api.ApiException;
import app.m1x.submit.model.ApiResponse;
import app.m1x.submit.model.message.ApiResponseData;
import app.support.json.reader.JsonReader;

import com.coins.support.jsonreader.JsonToken;
import com.belroren.mcare.model.Contact;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcare.model.TaskIssueNote;
import com.belroren.mcare.model.TaskNote;
import com.belroren.mcare.model.TaskThumbnail;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.User;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Only readStream, setReader and close lock the instance. readBody, readHeader, readException,
 * readNotifications and readTasks are public but unsynchronized, so calling them directly bypasses
 * that lock while they move the shared jsonReader.
 */
public class CustomerCareTaskProcessor {

    /**
     * Account whose id is written into every saved visit and used, together with userKco, to scope
     * every deletion.
     */
    public User user;
    /**
     * A copy of user.kco taken once in the constructor; being an int, it does not follow later
     * changes to user.kco.
     */
    public int userKco;
    /**
     * Cursor over the current response. It is null before setReader and after close, and
     * readStream then only logs an error and returns 0.
     */
    public JsonReader jsonReader;
    /**
     * Set once readHeader finishes. While it is true, readStream skips any further root "header"
     * property instead of parsing it. setReader does not clear it, so a header read earlier on the
     * same instance causes headers in later streams to be skipped.
     */
    public boolean headerParsed = false;
    /**
     * When true, readStream treats the root value as the body object itself instead of a wrapper
     * holding header and body. setReader resets it to false, so it has to be set after each reader
     * is attached.
     */
    public boolean bodyOnly = false;
    /**
     * The response built by the most recent readHeader call, which is the same object put into
     * WebServiceConsumer.responseCache.
     */
    public ApiResponse response;
    /**
     * Receives every saved task and every deletion; the integers it returns are what the read
     * methods add up and return.
     */
    public VisitDatabase taskDao;

    /**
     * user must be non-null, because user.kco is read from it right away.
     */
    public CustomerCareTaskProcessor(User user, VisitDatabase taskDao) {

        this.taskDao = taskDao;
        this.userKco = user.kco;
        this.user = user;
    }

    /**
     * Safe to call twice: the second call finds jsonReader null and does nothing.
     */
    public synchronized void close() {
        if (jsonReader != null) {
            try {
                jsonReader.close();
            } catch (IOException e) {
                // A close failure is only logged and is not rethrown to the caller.
                Log.e("M1xWSResStreamProc", "Error closing the reader", e);
            }
            // Cleared even when close threw, so a reader that failed to close is never used again.
            jsonReader = null;
        }
    }

    /**
     * Closes any previous reader first, so one instance handles one stream at a time and can be
     * reused for the next response.
     */
    public synchronized void setReader(Reader reader) {
        close();
        // The body-only mode is turned off for each new reader; a caller that wants it sets
        // bodyOnly after this call.
        bodyOnly = false;
        jsonReader = new JsonReader(reader);
    }

    /**
     * Returns the count from readBody, or 0 when no reader is attached or the root has no body
     * property. total is assigned rather than added to, so if a root holds two body properties,
     * both are written to the database but only the second one's count is returned.
     */
    public final synchronized int readStream() {

        int total = 0;

        if (jsonReader == null) {
            Log.e("M1xWSResStreamProc", "Processor is not initialized");
        } else if (bodyOnly) {
            total = readBody();
        } else {
            // The root must be an object. Properties are handled in the order they arrive, so a
            // body that comes before the header is processed before any ApiResponse exists for
            // this stream.
            jsonReader.expect(JsonToken.BEGIN_OBJECT);

            // Evaluate every root property
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                // A second header, or any header after headerParsed is set, falls through to the
                // skip branch below.
                if ((!headerParsed) && name.equals("header")) {

                    // Read the header
                    readHeader();

                } else if (name.equals("body")) {
                    total = readBody();
                } else {
                    // Unknown root properties are consumed whole, so the loop stays aligned on the
                    // next property name.
                    jsonReader.skipValue();
                }
            }

            // The closing brace is required; a truncated stream fails here after everything before
            // it has already been written.
            jsonReader.expect(JsonToken.END_OBJECT);
        }

        return total;
    }

    /**
     * "new" and "updated" are both task arrays and go through readTasks in the same way; "deleted"
     * lists references of tasks to remove. The result is the sum over all three: if readTasks
     * returns 3 for new and 2 for updated, and one deletion returns 1, the body yields 6.
     */
    public int readBody() {
        String key;
        int total = 0;
        jsonReader.expect(JsonToken.BEGIN_OBJECT);

        while (jsonReader.hasNext()) {
            key = jsonReader.nextName();
            switch (key) {
                case "new":
                case "updated":
                    // Both keys add to the same total, so the caller cannot tell inserts from
                    // updates in the returned count.
                    total += readTasks();
                    break;
                case "deleted":
                    // A null deleted value is consumed and adds nothing to the count.
                    if (jsonReader.peek() != JsonToken.NULL) {
                        jsonReader.expect(JsonToken.BEGIN_ARRAY);
                        while (jsonReader.hasNext()) {
                            jsonReader.expect(JsonToken.BEGIN_OBJECT);
                            // Reset for each entry, so a reference never carries over from the
                            // previous deleted object.
                            String taskRef = null;
                            while (jsonReader.hasNext()) {
                                key = jsonReader.nextName();
                                switch (key) {
                                    case "hta_ref":
                                        // Only hta_ref is used from a deleted entry; every other
                                        // property is skipped.
                                        taskRef = jsonReader.nextString();
                                        break;
                                    default:
                                        jsonReader.skipValue();
                                }
                            }
                            jsonReader.expect(JsonToken.END_OBJECT);
                            // Entries without hta_ref are ignored. Other entries remove the stored
                            // visit for this user and userKco, passing the constant 2 and true,
                            // the same 2 that readTasks gives to the visits it builds.
                            if (taskRef != null)
                                total += taskDao.deleteVisitByReference(userKco, user.id, taskRef, 2, true);
                        }
                        jsonReader.expect(JsonToken.END_ARRAY);
                    } else
                        jsonReader.skipValue();
                    break;
                default:
                    jsonReader.skipValue();
            }
        }
        // The body must close as an object after all of its properties are consumed.
        jsonReader.expect(JsonToken.END_OBJECT);
        return total;
    }

    /**
     * This method deserialize the exception obtained
     * inside the response object of the WebService.
     *
     * @return The API Exception obtaind from the response object
     */
    public final ApiException readException() {

        // The exception value must be an object. A null here does not match and is not tolerated,
        // unlike the notification and task arrays.
        jsonReader.expect(JsonToken.BEGIN_OBJECT);
        String name;
        String message = "Unknown exception occurred.";
        String thrownAt = "";
        String source = "Client Library";
        // These defaults stay in place for any property the server leaves out, so the returned
        // ApiException is never missing a message or source.
        int exceptionCode = -1;

        while (jsonReader.hasNext()) {
            name = jsonReader.nextName();
            // exceptionCode may arrive as a JSON string or a JSON number. The raw token text is
            // parsed by hand instead of through a typed next call, and the reader is moved on
            // explicitly afterwards.
            if (name.equals("exceptionCode")) {
                // Read the value as an int
                jsonReader.peek();
                JsonToken token = jsonReader.token;
                // Any token other than a string or a number, including null, stops parsing with an
                // IllegalStateException that names the token found.
                if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
                    throw new IllegalStateException("Expected an int but was " + jsonReader.token);
                }
                try {
                    // Example: "42" parses directly to 42. "42.0" fails parseInt, parses as 42.0,
                    // casts to 42 and is accepted because 42 equals 42.0. "42.5" casts to 42, does
                    // not match, and throws NumberFormatException carrying the original text.
                    exceptionCode = Integer.parseInt(jsonReader.value);
                } catch (NumberFormatException e) {
                    double parsed = Double.parseDouble(jsonReader.value);
                    exceptionCode = (int) parsed;
                    // The comparison widens the int back to double, so any fractional part, or a
                    // value beyond the int range that the cast clamps, is rejected.
                    if (exceptionCode != parsed) {
                        throw new NumberFormatException(jsonReader.value);
                    }
                }
                // The value was only inspected through peek and the value field, so this call
                // moves past it before the loop reads the next property name.
                jsonReader.advance();
            } else if (name.equals("message")) {
                message = jsonReader.nextString();
            } else if (name.equals("thrownAt")) {
                thrownAt = jsonReader.nextString();
            } else if (name.equals("source")) {
                source = jsonReader.nextString();
            } else {
                // Properties other than the four read here are skipped, so extra server fields do
                // not break parsing.
                jsonReader.skipValue();
            }
        }

        jsonReader.expect(JsonToken.END_OBJECT);
        return new ApiException(exceptionCode, message, thrownAt, source);
    }

    /**
     * This method deserialize the header and then
     * it creates the response from it.
     */
    public final void readHeader() {
        // A header that is missing properties still produces a response: success false, no
        // exception, an empty notification list, and empty transactionId and serverDt.
        String key;
        jsonReader.expect(JsonToken.BEGIN_OBJECT);
        String transactionId = "";
        String serverDt = "";
        ApiException exception = null;
        ArrayList<String> notifications = new ArrayList<String>();
        boolean success = false;

        while (jsonReader.hasNext()) {
            key = jsonReader.nextName();

            if (key.equals("success")) {
                // Read the value as a boolean
                jsonReader.peek();
                // Unlike exceptionCode, success must be a real JSON boolean; a quoted "true"
                // string fails here.
                if (jsonReader.token != JsonToken.BOOLEAN) {
                    throw new IllegalStateException("Expected a boolean but was " + jsonReader.token);
                }
                // The raw token text is compared, so only the exact text true gives success;
                // anything else leaves it false.
                success = "true".equals(jsonReader.value);
                jsonReader.advance();
            } else if (key.equals("transactionId")) {
                transactionId = jsonReader.nextString();
            } else if (key.equals("exception")) {
                // The nested exception object is parsed in place by readException, which uses the
                // same shared reader.
                exception = readException();
            } else if (key.equals("serverDT")) {
                serverDt = jsonReader.nextString();
            } else if (key.equals("notifications")) {
                // Replaces the default list; readNotifications returns an empty list for null, so
                // notifications is never null.
                notifications = readNotifications();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.expect(JsonToken.END_OBJECT);

        // Built only after the closing brace, so the header's properties may appear in any order.
        ApiResponseData data = new ApiResponseData(success, exception, notifications, transactionId, serverDt);
        // Stored on the instance and, on the next line, in WebServiceConsumer.responseCache under
        // transactionId. That cache is static and shared beyond this processor.
        this.response = new ApiResponse(data);
        // Add the response in the CACHE
        WebServiceConsumer.responseCache.put(transactionId, this.response);
        // Set only after the whole header has been read and cached; if an exception is thrown
        // partway through, the flag stays false.
        headerParsed = true;
    }

    /**
     * Returns an empty list, never null, when the value is JSON null. Each array element must be a
     * string.
     */
    public final ArrayList<String> readNotifications() {

        ArrayList<String> notifications = new ArrayList<String>();

        if (jsonReader.peek() != JsonToken.NULL) {
            jsonReader.expect(JsonToken.BEGIN_ARRAY);
            while (jsonReader.hasNext()) {
                notifications.add(jsonReader.nextString());
            }
            jsonReader.expect(JsonToken.END_ARRAY);
        } else {
            jsonReader.skipValue();
        }
        return notifications;
    }

    /**
     * Reads one task array, treating null as empty, and writes each task to taskDao as soon as its
     * object closes. Returns the sum of the save or delete results. Every string field starts as
     * an empty string, and a task-level property whose value is JSON null is skipped before the
     * switch, so that field stays empty as well.
     */
    public final int readTasks() {

        String key;
        int total = 0;
        if (jsonReader.peek() != JsonToken.NULL) {
            jsonReader.expect(JsonToken.BEGIN_ARRAY);

            while (jsonReader.hasNext()) {

                // Each array element must be an object; when one is malformed, an exception is
                // thrown after the earlier tasks in the same array have already been saved.
                jsonReader.expect(JsonToken.BEGIN_OBJECT);

                // Start date and start time arrive as separate properties and are joined with a
                // space when the visit start is parsed at the end of the task.
                String hta_stadate = "", hta_statime = "";//DATE
                String hta_inst = "";
                String hta_key1 = "";
                String hta_ref = "";
                String hcm_notes = "";

                String hs_taskRowid = "";
                String job_num = "", vsi_name = "", jph_phase = "";
                String vwb_code = "", hpg_group = "", vwb_salesclass = "";
                String vud_code = "", vsi_pcode = "";
                String hta_reason = "";
                String vwb_add__1 = "", vwb_add__2 = "", vwb_add__3 = "", vwb_add__4 = "";

                // These collections start empty, so a task without pp_person, hs_issue, hs_note or
                // hs_issueHistory still passes non-null lists to the model objects.
                ArrayList<Contact> contacts = new ArrayList<>();
                ArrayList<TaskInspectionIssue> taskIssues = new ArrayList<>();
                ArrayList<TaskNote> taskNotes = new ArrayList<>();
                ArrayList<Issue> taskIssuesHistory = new ArrayList<>();

                if (jsonReader.peek() != JsonToken.NULL) {
                    while (jsonReader.hasNext()) {

                        key = jsonReader.nextName();
                        // Null values at the task level are consumed here once, so none of the
                        // cases below meets a null at this level. Nested objects get no such
                        // check.
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.skipValue();
                        } else {
                            switch (key) {
                                case "hta_stadate":
                                    hta_stadate = jsonReader.nextString();
                                    break;
                                case "hta_statime":
                                    hta_statime = jsonReader.nextString();
                                    break;
                                case "hta_inst":
                                    hta_inst = jsonReader.nextString();
                                    break;
                                case "hta_ref":
                                    hta_ref = jsonReader.nextString();
                                    break;
                                case "hta_key1":
                                    hta_key1 = jsonReader.nextString();
                                    break;
                                case "hcm_notes":
                                    hcm_notes = jsonReader.nextString();
                                    break;
                                case "hs_taskRowid":
                                    hs_taskRowid = jsonReader.nextString();
                                    break;
                                case "job_num":
                                    job_num = jsonReader.nextString();
                                    break;
                                case "vsi_name":
                                    vsi_name = jsonReader.nextString();
                                    break;
                                case "jph_phase":
                                    jph_phase = jsonReader.nextString();
                                    break;
                                case "vwb_code":
                                    vwb_code = jsonReader.nextString();
                                    break;
                                case "hpg_group":
                                    hpg_group = jsonReader.nextString();
                                    break;
                                case "vwb_salesclass":
                                    vwb_salesclass = jsonReader.nextString();
                                    break;
                                case "vud_code":
                                    vud_code = jsonReader.nextString();
                                    break;
                                case "vsi_pcode":
                                    vsi_pcode = jsonReader.nextString();
                                    break;
                                case "hta_reason":
                                    hta_reason = jsonReader.nextString();
                                    break;
                                case "vwb_add__1":
                                    vwb_add__1 = jsonReader.nextString();
                                    break;
                                case "vwb_add__2":
                                    vwb_add__2 = jsonReader.nextString();
                                    break;
                                case "vwb_add__3":
                                    vwb_add__3 = jsonReader.nextString();
                                    break;
                                case "vwb_add__4":
                                    vwb_add__4 = jsonReader.nextString();
                                    break;
                                case "pp_person":
                                    // The list is replaced rather than appended to, so if
                                    // pp_person appears twice in one task only the last array's
                                    // contacts are kept; the same holds for the other list cases.
                                    contacts = new ArrayList<>();
                                    if (jsonReader.peek() != JsonToken.NULL) {

                                        jsonReader.expect(JsonToken.BEGIN_ARRAY);

                                        while (jsonReader.hasNext()) {
                                            // Each person's fields are reset per object, so one
                                            // person's phone numbers never carry over to the next.
                                            jsonReader.expect(JsonToken.BEGIN_OBJECT);
                                            String personRole = "";
                                            String fullName = "";
                                            String phoneMobile = "";
                                            String phoneHome = "";
                                            while (jsonReader.hasNext()) {
                                                key = jsonReader.nextName();
                                                switch (key) {
                                                    case "personRole":
                                                        personRole = jsonReader.nextString();
                                                        break;
                                                    case "ppp_fullname":
                                                        fullName = jsonReader.nextString();
                                                        break;
                                                    case "ppp_mphone":
                                                        phoneMobile = jsonReader.nextString();
                                                        break;
                                                    case "ppp_hphone":
                                                        phoneHome = jsonReader.nextString();
                                                        break;
                                                    default:
                                                        jsonReader.skipValue();
                                                        break;
                                                }
                                            }
                                            jsonReader.expect(JsonToken.END_OBJECT);
                                            Contact contact = null;
                                            // Persons with an empty ppp_fullname are dropped, even
                                            // if they have phone numbers or a role.
                                            if (fullName.length() > 0) {
                                                contact = new Contact(-1, -1, personRole, fullName, phoneMobile, phoneHome);
                                            }
                                            if (contact != null)
                                                contacts.add(contact);
                                        }
                                        jsonReader.expect(JsonToken.END_ARRAY);
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                    break;
                                case "hs_issue":
                                    //The issues
                                    taskIssues = new ArrayList<>();
                                    if (jsonReader.peek() != JsonToken.NULL) {
                                        jsonReader.expect(JsonToken.BEGIN_ARRAY);

                                        while (jsonReader.hasNext()) {

                                            // Created fresh for each issue, so thumbnails and
                                            // notes from one issue never appear on the next.
                                            ArrayList<TaskThumbnail> issueThumbnails = new ArrayList<>();
                                            ArrayList<TaskIssueNote> issueNotes = new ArrayList<>();

                                            jsonReader.expect(JsonToken.BEGIN_OBJECT);

                                            // All issue fields default to empty strings, so absent
                                            // properties reach the TaskInspectionIssue as empty
                                            // rather than null.
                                            String his_ref = "";
                                            String hcm_ref = "";
                                            String his_status = "";
                                            String his_employee = "";
                                            String his_desc = "";
                                            String his_abstract = "";
                                            String his_notes = "";
                                            String his_time = "";
                                            String his_priority = "";
                                            String vlo_code = "";
                                            String his_category = "";
                                            String his_subcat = "";
                                            String his_subloc = "";
                                            String hit_inst = "";
                                            String hit_comments = "";
                                            String his_raised = "";
                                            String his_closed = "";

                                            while (jsonReader.hasNext()) {
                                                key = jsonReader.nextName();
                                                switch (key) {
                                                    case "his_raised":
                                                        his_raised = jsonReader.nextString();
                                                        break;
                                                    case "his_closed":
                                                        // At this nesting level, his_closed is the only
                                                        // property checked for null: a null closing date is
                                                        // skipped and stays empty.
                                                        if (jsonReader.peek() != JsonToken.NULL) {
                                                            his_closed = jsonReader.nextString();
                                                        } else {
                                                            jsonReader.skipValue();
                                                        }
                                                        break;
                                                    case "his_ref":
                                                        his_ref = jsonReader.nextString();
                                                        break;
                                                    case "hcm_ref":
                                                        hcm_ref = jsonReader.nextString();
                                                        break;
                                                    case "his_status":
                                                        his_status = jsonReader.nextString();
                                                        break;
                                                    case "his_employee":
                                                        his_employee = jsonReader.nextString();
                                                        break;
                                                    case "his_desc":
                                                        his_desc = jsonReader.nextString();
                                                        break;
                                                    case "his_abstract":
                                                        his_abstract = jsonReader.nextString();
                                                        break;
                                                    case "his_notes":
                                                        his_notes = jsonReader.nextString();
                                                        break;
                                                    case "his_time":
                                                        his_time = jsonReader.nextString();
                                                        break;
                                                    case "his_priority":
                                                        his_priority = jsonReader.nextString();
                                                        break;
                                                    case "vlo_code":
                                                        vlo_code = jsonReader.nextString();
                                                        break;
                                                    case "his_category":
                                                        his_category = jsonReader.nextString();
                                                        break;
                                                    case "his_subcat":
                                                        his_subcat = jsonReader.nextString();
                                                        break;
                                                    case "his_subloc":
                                                        his_subloc = jsonReader.nextString();
                                                        break;
                                                    case "hit_inst":
                                                        hit_inst = jsonReader.nextString();
                                                        break;
                                                    case "hit_comments":
                                                        hit_comments = jsonReader.nextString();
                                                        break;
                                                    case "issueThumbnails":
                                                        //The Thumbnails
                                                        issueThumbnails = new ArrayList<>();
                                                        if (jsonReader.peek() != JsonToken.NULL) {
                                                            jsonReader.expect(JsonToken.BEGIN_ARRAY);
                                                            while (jsonReader.hasNext()) {
                                                                // Each thumbnail must be an object, and its fields
                                                                // are reset for every element.
                                                                jsonReader.expect(JsonToken.BEGIN_OBJECT);

                                                                String doc_docid = "";
                                                                String doc_docdesc = "";
                                                                String dm_pagelistRowid = "";
                                                                String ext = "";
                                                                while (jsonReader.hasNext()) {
                                                                    key = jsonReader.nextName();
                                                                    switch (key) {
                                                                        case "doc_docid":
                                                                            doc_docid = jsonReader.nextString();
                                                                            break;
                                                                        case "doc_docdesc":
                                                                            doc_docdesc = jsonReader.nextString();
                                                                            break;
                                                                        case "dm_pagelistRowid":
                                                                            dm_pagelistRowid = jsonReader.nextString();
                                                                            break;
                                                                        case "ext":
                                                                            ext = jsonReader.nextString();
                                                                            break;
                                                                        default:
                                                                            jsonReader.skipValue();
                                                                            break;
                                                                    }
                                                                }
                                                                jsonReader.expect(JsonToken.END_OBJECT);
                                                                TaskThumbnail taskThumbnail = null;
                                                                // Thumbnails without a doc_docid are dropped,
                                                                // whatever their description or extension.
                                                                if (doc_docid.length() > 0) {
                                                                    taskThumbnail = new TaskThumbnail(-1, -1, doc_docid, doc_docdesc, dm_pagelistRowid, ext);
                                                                }
                                                                if (taskThumbnail != null)
                                                                    issueThumbnails.add(taskThumbnail);
                                                            }
                                                            jsonReader.expect(JsonToken.END_ARRAY);
                                                        } else {
                                                            jsonReader.skipValue();
                                                        }
                                                        break;
                                                    case "hs_issue_notes":
                                                        //The Notes
                                                        issueNotes = new ArrayList<>();
                                                        if (jsonReader.peek() != JsonToken.NULL) {
                                                            jsonReader.expect(JsonToken.BEGIN_ARRAY);
                                                            while (jsonReader.hasNext()) {

                                                                // Issue notes use the same two fields as task notes
                                                                // but become TaskIssueNote objects on the issue.
                                                                jsonReader.expect(JsonToken.BEGIN_OBJECT);

                                                                String hsn_sysdate = "";
                                                                String hsn_note = "";

                                                                while (jsonReader.hasNext()) {
                                                                    key = jsonReader.nextName();
                                                                    switch (key) {
                                                                        case "hsn_sysdate":
                                                                            hsn_sysdate = jsonReader.nextString();
                                                                            break;
                                                                        case "hsn_note":
                                                                            hsn_note = jsonReader.nextString();
                                                                            break;
                                                                        default:
                                                                            jsonReader.skipValue();
                                                                            break;
                                                                    }
                                                                }
                                                                jsonReader.expect(JsonToken.END_OBJECT);

                                                                TaskIssueNote taskIssueNote = null;
                                                                // Notes with empty text are dropped, whatever their
                                                                // hsn_sysdate.
                                                                if (hsn_note.length() > 0) {
                                                                    taskIssueNote = new TaskIssueNote(-1, -1, hsn_sysdate, hsn_note);
                                                                }
                                                                if (taskIssueNote != null)
                                                                    issueNotes.add(taskIssueNote);
                                                            }
                                                            jsonReader.expect(JsonToken.END_ARRAY);
                                                        } else {
                                                            jsonReader.skipValue();
                                                        }
                                                        break;
                                                    default:
                                                        jsonReader.skipValue();
                                                        break;
                                                }
                                            }
                                            jsonReader.expect(JsonToken.END_OBJECT);

                                            // Raised and closed dates go through different
                                            // helpers; whichever helper returns null is stored as
                                            // 0 rather than failing the issue, and any other date
                                            // is stored as epoch milliseconds from getTime.
                                            Date issueRaised = InspectionUtils.parseDateOrNow(his_raised);
                                            Date issueClosed = InspectionUtils.parseDateOrNull(his_closed);
                                            // generateKey is called once for each issue built
                                            // here, including issues that arrive again in a later
                                            // sync.
                                            TaskInspectionIssue taskInspIssue = new TaskInspectionIssue(-1,
                                                    2, -1,
                                                    hcm_ref,
                                                    his_ref,
                                                    -1,
                                                    (issueRaised != null) ? issueRaised.getTime() : 0,
                                                    his_status,
                                                    his_employee,
                                                    his_desc,
                                                    his_abstract,
                                                    (issueClosed != null) ? issueClosed.getTime() : 0,
                                                    his_notes,
                                                    his_time, null,
                                                    his_priority,
                                                    vlo_code,
                                                    his_category,
                                                    his_subcat,
                                                    his_subloc,
                                                    issueThumbnails,
                                                    hit_inst,
                                                    null,
                                                    hit_comments,
                                                    ArrayUtils.generateKey(),
                                                    ""
                                            );
                                            // Notes are set on the field after construction
                                            // instead of being passed to the constructor.
                                            taskInspIssue.taskIssueNotes = issueNotes;
                                            // Issues are kept in array order; there is no check
                                            // for a repeated his_ref within a task.
                                            taskIssues.add(taskInspIssue);
                                        }
                                        jsonReader.expect(JsonToken.END_ARRAY);
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                    break;
                                // Task-level notes have the same shape as issue notes but become
                                // TaskNote objects attached to the task rather than to an issue.
                                case "hs_note":
                                    //The Notes
                                    taskNotes = new ArrayList<>();
                                    if (jsonReader.peek() != JsonToken.NULL) {
                                        jsonReader.expect(JsonToken.BEGIN_ARRAY);
                                        while (jsonReader.hasNext()) {

                                            jsonReader.expect(JsonToken.BEGIN_OBJECT);

                                            String hsn_sysdate = "";
                                            String hsn_note = "";

                                            while (jsonReader.hasNext()) {
                                                key = jsonReader.nextName();
                                                switch (key) {
                                                    case "hsn_sysdate":
                                                        hsn_sysdate = jsonReader.nextString();
                                                        break;
                                                    case "hsn_note":
                                                        hsn_note = jsonReader.nextString();
                                                        break;
                                                    default:
                                                        jsonReader.skipValue();
                                                        break;
                                                }
                                            }
                                            jsonReader.expect(JsonToken.END_OBJECT);

                                            TaskNote taskNote = null;
                                            // A note with empty text is dropped; a note with text
                                            // but no date is kept with an empty date.
                                            if (hsn_note.length() > 0) {
                                                taskNote = new TaskNote(-1, -1, hsn_sysdate, hsn_note);
                                            }
                                            if (taskNote != null)
                                                taskNotes.add(taskNote);
                                        }
                                        jsonReader.expect(JsonToken.END_ARRAY);
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                    break;
                                // Historic issues read fewer fields than hs_issue (no inspection
                                // text, comments, thumbnails or notes) and are built as plain
                                // Issue objects, with the constant 4 where the other model
                                // receives 2.
                                case "hs_issueHistory":
                                    //The issue History
                                    taskIssuesHistory = new ArrayList<>();
                                    if (jsonReader.peek() != JsonToken.NULL) {
                                        jsonReader.expect(JsonToken.BEGIN_ARRAY);

                                        while (jsonReader.hasNext()) {

                                            jsonReader.expect(JsonToken.BEGIN_OBJECT);

                                            String his_ref = "";
                                            String hcm_ref = "";
                                            String his_status = "";
                                            String his_employee = "";
                                            String his_desc = "";
                                            String his_abstract = "";
                                            String his_notes = "";
                                            String his_time = "";
                                            String his_priority = "";
                                            String vlo_code = "";
                                            String his_category = "";
                                            String his_subcat = "";
                                            String his_subloc = "";
                                            String his_raised = "";
                                            String his_closed = "";

                                            while (jsonReader.hasNext()) {
                                                key = jsonReader.nextName();

                                                if (key.equals("his_raised")) {
                                                    his_raised = jsonReader.nextString();
                                                } else if (key.equals("his_closed") && jsonReader.peek() != JsonToken.NULL) {
                                                    his_closed = jsonReader.nextString();
                                                } else if (key.equals("his_ref")) {
                                                    his_ref = jsonReader.nextString();
                                                } else if (key.equals("hcm_ref")) {
                                                    hcm_ref = jsonReader.nextString();
                                                } else if (key.equals("his_status")) {
                                                    his_status = jsonReader.nextString();
                                                } else if (key.equals("his_employee")) {
                                                    his_employee = jsonReader.nextString();
                                                } else if (key.equals("his_desc")) {
                                                    his_desc = jsonReader.nextString();
                                                } else if (key.equals("his_abstract")) {
                                                    his_abstract = jsonReader.nextString();
                                                } else if (key.equals("his_notes")) {
                                                    his_notes = jsonReader.nextString();
                                                } else if (key.equals("his_time")) {
                                                    his_time = jsonReader.nextString();
                                                } else if (key.equals("his_priority")) {
                                                    his_priority = jsonReader.nextString();
                                                } else if (key.equals("vlo_code")) {
                                                    vlo_code = jsonReader.nextString();
                                                } else if (key.equals("his_category")) {
                                                    his_category = jsonReader.nextString();
                                                } else if (key.equals("his_subcat")) {
                                                    his_subcat = jsonReader.nextString();
                                                } else if (key.equals("his_subloc")) {
                                                    his_subloc = jsonReader.nextString();
                                                } else {
                                                    jsonReader.skipValue();
                                                }
                                            }
                                            jsonReader.expect(JsonToken.END_OBJECT);

                                            // Dates are converted as they are for current issues:
                                            // a null result is stored as 0.
                                            Date issueRaised = InspectionUtils.parseDateOrNow(his_raised);
                                            Date issueClosed = InspectionUtils.parseDateOrNull(his_closed);
                                            Issue issue = new Issue(-1, 0, ArrayUtils.generateKey(), -1, -1, 4,
                                                    his_ref,
                                                    hcm_ref,
                                                    (issueRaised != null) ? issueRaised.getTime() : 0,
                                                    his_status,
                                                    his_employee,
                                                    his_desc,
                                                    his_abstract,
                                                    (issueClosed != null) ? issueClosed.getTime() : 0,
                                                    his_notes,
                                                    his_time, null,
                                                    his_priority,
                                                    vlo_code,
                                                    his_category,
                                                    his_subcat,
                                                    his_subloc,
                                                    ""
                                            );
                                            // History entries are always kept; unlike notes and
                                            // contacts, there is no emptiness filter.
                                            taskIssuesHistory.add(issue);
                                        }
                                        jsonReader.expect(JsonToken.END_ARRAY);
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                    break;
                                default:
                                    jsonReader.skipValue();
                                    break;
                            }
                        }
                    }
                }
                // The task object must close before anything is saved, so a malformed task throws
                // before any database write for that task.
                jsonReader.expect(JsonToken.END_OBJECT);

                // The two parts are joined with a single space before lenient parsing; when both
                // are missing, the text is just that space. A null result decides the branch
                // below.
                Date visitStart = InspectionUtils.parseDateLenient(hta_stadate + " " + hta_statime);
                // The visit carries this user's id and userKco, the constant 2 also used for
                // deletions in readBody, the parsed start in epoch milliseconds, and the task's
                // contacts. The start is 0 only in the branch that is not saved.
                Visit visit = new Visit(-1, 0,
                        hs_taskRowid,
                        user.id,
                        userKco,
                        2,
                        hta_ref,
                        job_num, vsi_name, jph_phase, vwb_code, hpg_group,
                        vwb_salesclass, vud_code, vsi_pcode,
                        (visitStart != null) ? visitStart.getTime() : 0,
                        null, hta_reason, null, vwb_add__1, vwb_add__2, vwb_add__3, vwb_add__4,
                        0,
                        -1, contacts,
                        new ArrayList<>(), null);
                // The same hta_ref serves as the task reference and as the visit reference, so a
                // later deletion by reference reaches both.
                CustomerCareTask customerCareTask = new CustomerCareTask(-1, 0,
                        hta_ref,
                        hta_inst,
                        hta_key1,
                        null,
                        visit,
                        hcm_notes,
                        taskIssues,
                        taskNotes,
                        taskIssuesHistory
                );
                // Only tasks with a parsable start are saved. Otherwise a warning is logged and
                // any stored visit with this reference is deleted, so a task whose date no longer
                // parses also loses its earlier stored copy. The delete result is added to total
                // too.
                if (visitStart != null) {
                    total += taskDao.saveCustomerCareTask(customerCareTask);
                } else {
                    WebServiceConsumer.logMessage("CustomerCareTaskProcessor", "WARN", "The Date " + hta_stadate + "-" + hta_statime +
                            " of the task is not correct. The task " + hta_ref + " was not saved.", "");
                    // Uses the reference and visit type taken from the task just built, not the
                    // constants in readBody, so both paths stay tied to what the constructors
                    // hold.
                    total += taskDao.deleteVisitByReference(userKco, user.id, customerCareTask.taskReference, customerCareTask.visit.mVisitType, true);
                }
            }
            // The array must close after its last task; by then every task in it has already been
            // written.
            jsonReader.expect(JsonToken.END_ARRAY);
        } else {
            // A null task array is consumed and contributes 0.
            jsonReader.skipValue();
        }
        return total;
    }
}
