/*
 * Stand-in for the app's back-end web services, used by the tests and by the start command
 *   java -cp <classes>:gson-2.8.5.jar standin.server.StandInServer [port=18080] [seed=stubs/server/seed.json]
 * Not part of the app.
 *
 * StandInServer: the HTTP server (127.0.0.1 only), routing, the reply envelope, session checks,
 * injected failures and the test hooks. The operations live in AccountService (central discovery,
 * M1xSystemService, M1xDomainService), CareService (mCare, M1xPassThrough) and DocumentService
 * (M1xDocuments, M1xLogging); the data lives in Store.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** Every service the app may route to; all are published on this one host. */
    static final String[] SERVICES = {"M1xSystemService", "M1xDomainService", "mCare", "M1xDocuments",
            "M1xPassThrough", "M1xLogging", "M1xLocation"};

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One operation. A null result means "empty 200 reply" (stream upload). */
    interface Handler {
        JsonObject handle(Call call);
    }

    /** An error reply: success:false with {exceptionCode, message, thrownAt, source}. */
    static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String source;

        Fault(int code, String source, String message) {
            super(message);
            this.code = code;
            this.source = source;
        }
    }

    /** One request as the handlers see it. Header keys (and query keys) are case-insensitive. */
    static final class Call {
        final String service;
        final String operation;
        final Map<String, String> header = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JsonObject body = new JsonObject();
        byte[] raw = new byte[0];
        String baseUrl;
        Store.Session session;

        Call(String service, String operation) {
            this.service = service;
            this.operation = operation;
        }

        String header(String key) {
            String value = header.get(key);
            return value == null ? "" : value;
        }

        String str(String key) {
            return Store.str(body, key);
        }

        Store.User user() {
            return session == null ? null : session.user;
        }

        /** The company of the request (body key, else the user's default), checked against the user's companies. */
        int kco(String key) {
            int kco;
            try {
                kco = str(key).isEmpty() ? -1 : (int) Double.parseDouble(str(key));
            } catch (NumberFormatException e) {
                throw new Fault(1010, "M1x", "Invalid company '" + str(key) + "'");
            }
            Store.User user = user();
            if (user != null && kco == -1) {
                kco = user.defaultKco;
            }
            if (user != null && !user.companies.contains(kco)) {
                throw new Fault(1010, "M1x", "Company " + kco + " is not available to " + user.userId);
            }
            return kco;
        }

        int kco() {
            return kco("kco");
        }

        List<String> strings(String key) {
            List<String> list = new ArrayList<>();
            JsonElement e = body.get(key);
            if (e != null && e.isJsonArray()) {
                for (JsonElement item : e.getAsJsonArray()) {
                    list.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
                }
            } else if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) {
                list.addAll(Arrays.asList(e.getAsString().split("\\s*,\\s*")));
            }
            return list;
        }
    }

    private static final class Failure {
        final int httpStatus;
        final Fault fault;

        Failure(int httpStatus, Fault fault) {
            this.httpStatus = httpStatus;
            this.fault = fault;
        }
    }

    final Store store;
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Deque<Failure>> failures = new HashMap<>();
    private final DocumentService documents;

    private StandInServer(int port, Path seedFile) throws IOException {
        store = new Store(seedFile);
        new AccountService(this).register();
        new CareService(this).register();
        documents = new DocumentService(this);
        documents.register();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    public static StandInServer start(int port, Path seedFile) throws IOException {
        return new StandInServer(port, seedFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StandInServer server = start(port, seed);
        System.out.println("Stand-in web services on " + server.baseUrl() + " (seed " + seed.toAbsolutePath()
                + "); central discovery: GET " + server.baseUrl() + "/central/<domain>");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    void route(String service, String operation, Handler handler) {
        routes.put((service + "/" + operation).toLowerCase(), handler);
    }

    Handler handler(String service, String operation) {
        return routes.get((service + "/" + operation).toLowerCase());
    }

    // ================================================================ test hooks

    /** The stored password of a user, or null for an unknown user. */
    public String password(String domain, String userId) {
        synchronized (store) {
            Store.User user = store.findUser(domain, userId);
            return user == null ? null : user.password;
        }
    }

    /** Changes a seed setting (e.g. "passwordCheckStrength") for the replies that follow. */
    public void setting(String key, boolean value) {
        synchronized (store) {
            store.settings.addProperty(key, value);
        }
    }

    /** The next call of the operation (e.g. "FetchTasks", "hsj001") replies success:false with this exception. */
    public void failNext(String operation, int exceptionCode, String source, String message) {
        synchronized (store) {
            failures.computeIfAbsent(operation.toLowerCase(), k -> new ArrayDeque<>())
                    .add(new Failure(200, new Fault(exceptionCode, source, message)));
        }
    }

    /** The next call of the operation gets a bare HTTP error status (e.g. 500 or 503). */
    public void failNextHttp(String operation, int httpStatus) {
        synchronized (store) {
            failures.computeIfAbsent(operation.toLowerCase(), k -> new ArrayDeque<>())
                    .add(new Failure(httpStatus, null));
        }
    }

    /** Bodies of the Submit* / UploadFile calls received for an operation (null = all, as {service, operation, userId, body}). */
    public List<JsonObject> submitted(String operation) {
        synchronized (store) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject s : store.submissions) {
                if (operation == null) {
                    list.add(s.deepCopy());
                } else if (Store.str(s, "operation").equalsIgnoreCase(operation)) {
                    list.add(s.getAsJsonObject("body").deepCopy());
                }
            }
            return list;
        }
    }

    /**
     * A copy of a live row ("kco" included), or null. Tables: configDefinitions, configValues, terms,
     * coTable, coIndex, issueLocations, checklists, checklistItems, inspectionTypes, inspectionChecklists,
     * developments, plots, inspections, tasks, issues, questionnaires, mobileForms, workflows,
     * formChecklists, completedForms, activities (see Store.KEYS for their key fields).
     */
    public JsonObject row(String table, int kco, String... keyValues) {
        synchronized (store) {
            Store.Row row = store.get(table, kco, keyValues);
            if (row == null) {
                return null;
            }
            JsonObject copy = row.data.deepCopy();
            copy.addProperty("kco", row.kco);
            return copy;
        }
    }

    /** What the server recorded about a row but never sends (closed, arrival, ETA, completion ...). */
    public JsonObject serverState(String table, int kco, String... keyValues) {
        synchronized (store) {
            Store.Row row = store.get(table, kco, keyValues);
            return row == null ? null : row.meta.deepCopy();
        }
    }

    /** Inserts or replaces a row exactly as the seed does (defaults, plot join); returns the stored copy. */
    public JsonObject putRow(String table, JsonObject row) {
        synchronized (store) {
            Store.Row stored = store.put(table, row);
            JsonObject copy = stored.data.deepCopy();
            copy.addProperty("kco", stored.kco);
            return copy;
        }
    }

    /** Deletes a row; the next delta fetch reports it as deleted. */
    public boolean deleteRow(String table, int kco, String... keyValues) {
        synchronized (store) {
            return store.delete(table, kco, keyValues);
        }
    }

    /** Adds (or replaces) a customer-care task, e.g. {"kco":1,"hta_ref":"T9","hta_person":"ALICE","plot":"J100/01/P001","hta_stadate":"2024-05-01","hta_statime":"0900"}. */
    public JsonObject addTask(JsonObject task) {
        return putRow("tasks", task);
    }

    public boolean deleteInspection(int kco, String hinInsref) {
        return deleteRow("inspections", kco, hinInsref);
    }

    /** Metadata of every stored file ({fileId, pagelistId, ext, name, description, category, group, kco, keys, size}). */
    public List<JsonObject> files() {
        synchronized (store) {
            List<JsonObject> list = new ArrayList<>();
            for (Store.StoredFile f : store.files.values()) {
                list.add(f.describe());
            }
            return list;
        }
    }

    /** The bytes of a stored file by pagelist id, file id or name; null when unknown or not uploaded yet. */
    public byte[] fileBytes(String reference) {
        synchronized (store) {
            Store.StoredFile f = store.findFile(reference);
            return f == null || f.bytes == null ? null : f.bytes.clone();
        }
    }

    // ================================================================ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            synchronized (store) {
                dispatch(ex, raw);
            }
        } catch (com.google.gson.JsonParseException e) {
            send(ex, 400, "text/plain; charset=utf-8", ("Malformed JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", ("Stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void dispatch(HttpExchange ex, byte[] raw) throws IOException {
        URI uri = ex.getRequestURI();
        String[] segments = Arrays.stream(uri.getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        int index = -1;
        String service = null;
        for (int i = segments.length - 2; i >= 0 && service == null; i--) {
            for (String name : SERVICES) {
                if (segments[i].equalsIgnoreCase(name) || segments[i].equalsIgnoreCase(name + ".svc")) {
                    service = name;
                    index = i;
                }
            }
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String baseUrl = host == null || host.isEmpty() ? baseUrl() : "http://" + host;
        if (service == null) {
            String domain = segments.length == 0 ? "" : segments[segments.length - 1];
            if ("GET".equals(ex.getRequestMethod()) && store.domains.containsKey(Store.upper(domain))) {
                JsonArray reply = AccountService.discovery(store.domains.get(Store.upper(domain)), baseUrl);
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("No service or domain at " + uri.getPath()).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String operation = String.join("/", Arrays.copyOfRange(segments, index + 1, segments.length));
        Call call = new Call(service, operation);
        call.baseUrl = baseUrl;
        call.header.putAll(query(uri.getRawQuery()));
        boolean stream = operation.toLowerCase().startsWith("streaming/");
        if (stream) {
            call.raw = raw;
        } else {
            JsonElement root = raw.length == 0 ? new JsonObject() : new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            JsonObject envelope = root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
            if (envelope.has("header") && envelope.get("header").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : envelope.getAsJsonObject("header").entrySet()) {
                    call.header.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "");
                }
            }
            if (envelope.has("body") && envelope.get("body").isJsonObject()) {
                call.body = envelope.getAsJsonObject("body");
            }
        }
        String opName = operation.substring(operation.lastIndexOf('/') + 1);
        if ("GET".equals(ex.getRequestMethod())) {
            if (!opName.equalsIgnoreCase("DownloadFile")) {
                send(ex, 405, "text/plain", "GET is only for Streaming/DownloadFile".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Failure failure = takeFailure(opName);
            if (failure != null) {
                send(ex, failure.fault == null ? failure.httpStatus : 403, "text/plain",
                        "Injected failure".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                call.session = checkSession(call);
                Store.StoredFile file = documents.download(call);
                send(ex, 200, contentType(file.ext), file.bytes);
            } catch (Fault f) {
                send(ex, f.code == 404 ? 404 : 403, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Handler handler = handler(service, operation);
        if (handler == null) {
            send(ex, 404, "text/plain", ("Unknown operation " + service + "/" + operation).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject header;
        JsonObject body = new JsonObject();
        try {
            Failure failure = takeFailure(opName);
            if (failure != null && failure.fault == null) {
                send(ex, failure.httpStatus, "text/plain", "Injected failure".getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean open = service.equals("M1xSystemService")
                    && Arrays.asList("newsession", "newaadsession", "fetchdomainservices").contains(opName.toLowerCase());
            if (!open) {
                call.session = checkSession(call);
            }
            if (opName.startsWith("Submit") || opName.equalsIgnoreCase("UploadFile")) {
                record(call, opName);
            }
            if (failure != null) {
                throw failure.fault;
            }
            JsonObject result = handler.handle(call);
            if (result == null) {
                send(ex, 200, "text/plain", new byte[0]);
                return;
            }
            body = result;
            header = replyHeader(call, true);
        } catch (Fault f) {
            header = replyHeader(call, false);
            header.add("exception", exception(f, opName));
        }
        String text = "{\"header\":" + GSON.toJson(header) + ",\"body\":" + GSON.toJson(body) + "}";
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Failure takeFailure(String opName) {
        Deque<Failure> queue = failures.get(opName.toLowerCase());
        return queue == null ? null : queue.poll();
    }

    /** Takes an injected failure for an inner (pass-through) operation, as a Fault, or null. */
    Fault injectedFault(String opName) {
        Failure failure = takeFailure(opName);
        return failure == null ? null : failure.fault != null ? failure.fault
                : new Fault(failure.httpStatus, "Coins", "Injected failure " + failure.httpStatus);
    }

    JsonObject replyHeader(Call call, boolean success) {
        JsonObject header = new JsonObject();
        header.addProperty("success", success);
        header.addProperty("transactionId", call.header("transactionId"));
        header.addProperty("serverDT", store.watermark());
        header.addProperty("message", store.watermark());
        header.addProperty("version", Store.str(store.settings, "version"));
        return header;
    }

    static JsonObject exception(Fault f, String thrownAt) {
        JsonObject e = new JsonObject();
        e.addProperty("exceptionCode", f.code);
        e.addProperty("message", f.getMessage());
        e.addProperty("thrownAt", thrownAt);
        e.addProperty("source", f.source);
        return e;
    }

    private Store.Session checkSession(Call call) {
        Store.Session session = store.sessions.get(call.header("sessionId"));
        if (session == null || !session.user.userId.equalsIgnoreCase(call.header("userId"))
                || !session.user.domain.equalsIgnoreCase(call.header("domain"))) {
            throw new Fault(1002, "M1x", "Session not valid");
        }
        if (ZonedDateTime.now().isAfter(session.end)) {
            store.sessions.remove(session.key);
            throw new Fault(1003, "M1x", "Session has expired");
        }
        return session;
    }

    private void record(Call call, String opName) {
        JsonObject entry = new JsonObject();
        entry.addProperty("service", call.service);
        entry.addProperty("operation", opName);
        entry.addProperty("userId", call.user() == null ? "" : call.user().userId);
        JsonObject body = call.body.deepCopy();
        if (opName.equalsIgnoreCase("UploadFile")) {
            body.addProperty("fileId", call.header("fileId"));
            body.addProperty("fileExtension", call.header("fileExtension"));
            body.addProperty("size", call.raw.length);
        }
        entry.add("body", body);
        store.submissions.add(entry);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String contentType(String ext) {
        switch (ext.toLowerCase()) {
            case "pdf":
                return "application/pdf";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
