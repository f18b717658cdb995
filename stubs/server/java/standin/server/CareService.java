/*
 * Stand-in for the app's back-end web services, used by the tests and by the start command
 * (java standin.server.StandInServer [port] [seed.json]). Not part of the app.
 *
 * CareService: the mCare fetches (lookup tables, inspections, tasks, plots) as watermark deltas,
 * the mCare submits (tasks, inspections, arrivals, ETA, plot defects) and the M1xPassThrough
 * wrapper with its one inner operation, hsj001.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Fault;

final class CareService {

    private final StandInServer server;
    private final Store store;

    CareService(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("mCare", "FetchCOTableItems", c -> lookup(c, "coTable", "cta_rtype", "cta_rtypeList",
                r -> pick(r.data, "cta_code", "cta_desc", "cta_dormant"), r -> pick(r.data, "cta_code")));
        server.route("mCare", "FetchCOIndexItems", c -> lookup(c, "coIndex", "coi_type", "coi_types",
                r -> r.data.deepCopy(), r -> r.data.deepCopy()));
        server.route("mCare", "FetchCheckLists", c -> lookup(c, "checklists", null, null,
                r -> r.data.deepCopy(), r -> pick(r.data, "hih_chklist")));
        server.route("mCare", "FetchCheckListItems", c -> lookup(c, "checklistItems", null, null,
                r -> r.data.deepCopy(), r -> pick(r.data, "him_chkitem")));
        server.route("mCare", "FetchInspectionCheckListItems", c -> lookup(c, "inspectionChecklists", null, null,
                r -> r.data.deepCopy(), r -> r.data.deepCopy()));
        server.route("mCare", "FetchInspectionTypes", c -> lookup(c, "inspectionTypes", null, null,
                r -> r.data.deepCopy(), r -> {
                    JsonObject key = new JsonObject();
                    key.addProperty("hs_instype", r.str("hic_instype"));
                    return key;
                }));
        server.route("mCare", "FetchIssueLocations", c -> lookup(c, "issueLocations", null, null,
                r -> r.data.deepCopy(), r -> pick(r.data, "vlo_code")));
        server.route("mCare", "FetchInspections", c -> visits(c, "inspections", "hin_insref", "hin_inspector",
                "hin_insrefList"));
        server.route("mCare", "FetchTasks", c -> visits(c, "tasks", "hta_ref", "hta_person", "hta_refList"));
        server.route("mCare", "FetchPlotsByDevelopment", this::fetchPlots);
        server.route("mCare", "SubmitTask", this::submitTask);
        server.route("mCare", "SubmitInspection", this::submitInspection);
        server.route("mCare", "SubmitInspectionComplete", this::submitInspectionComplete);
        server.route("mCare", "SubmitInspectionOnSite", c -> arrive(c, "inspections", "hin_insref", "hin_"));
        server.route("mCare", "SubmitTaskOnSite", c -> arrive(c, "tasks", "hta_ref", "hta_"));
        server.route("mCare", "SubmitTaskETA", this::submitTaskEta);
        server.route("mCare", "SubmitPlotDefects", this::submitPlotDefects);
        server.route("M1xPassThrough", "PassThrough", this::passThrough);
        server.route("Coins", "hsj001", this::hsj001);
    }

    // ---------------------------------------------------------------- fetches

    /** A lookup-table delta, optionally narrowed to the types named by a body key. */
    private JsonObject lookup(Call call, String table, String typeField, String typeKey,
                              Function<Store.Row, JsonElement> out, Function<Store.Row, JsonElement> deletedOut) {
        List<String> types = typeKey == null ? List.of() : call.strings(typeKey);
        Predicate<Store.Row> filter = r -> typeField == null || AccountService.asked(types, r.str(typeField));
        return store.delta(table, call.kco(), call.str("updatesSince"), filter, r -> true, out, deletedOut);
    }

    /**
     * Inspections or tasks of one person. Live = assigned to the person and still open. Rows that
     * stopped being live since the watermark, and every ref of the client's open list that is not
     * live, come back as deleted.
     */
    private JsonObject visits(Call call, String table, String refKey, String personKey, String listKey) {
        int kco = call.kco();
        String person = call.str(personKey).isEmpty() ? call.user().userId : call.str(personKey);
        List<String> openList = call.strings(listKey);
        Predicate<Store.Row> mine = r -> r.str(personKey).equalsIgnoreCase(person);
        JsonObject body = store.delta(table, kco, call.str("updatesSince"),
                r -> mine.test(r) || AccountService.asked(openList, r.str(refKey)) && !openList.isEmpty(),
                r -> mine.test(r) && !r.closed(),
                r -> visitOut(kco, r), r -> pick(r.data, refKey));
        Set<String> deleted = new LinkedHashSet<>();
        for (JsonElement e : body.getAsJsonArray("deleted")) {
            deleted.add(Store.upper(Store.str(e.getAsJsonObject(), refKey)));
        }
        for (String ref : openList) {
            Store.Row row = store.get(table, kco, ref);
            if ((row == null || row.closed() || !mine.test(row)) && deleted.add(Store.upper(ref))) {
                JsonObject key = new JsonObject();
                key.addProperty(refKey, ref);
                body.getAsJsonArray("deleted").add(key);
            }
        }
        return body;
    }

    /** A task or inspection as sent: open task issues carry the thumbnails of their stored photos. */
    private JsonObject visitOut(int kco, Store.Row row) {
        JsonObject out = row.data.deepCopy();
        if (out.has("hs_issue")) {
            for (JsonElement issue : out.getAsJsonArray("hs_issue")) {
                issue.getAsJsonObject().add("issueThumbnails", store.thumbnails(kco, issue.getAsJsonObject()));
            }
        }
        return out;
    }

    private JsonObject fetchPlots(Call call) {
        int kco = call.kco();
        JsonObject body = new JsonObject();
        JsonArray added = new JsonArray();
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        JsonElement developments = call.body.get("listOfDevelopments");
        if (developments != null && developments.isJsonArray()) {
            for (JsonElement d : developments.getAsJsonArray()) {
                JsonObject dev = d.getAsJsonObject();
                String job = Store.str(dev, "job_num");
                String phase = Store.str(dev, "jph_phase");
                JsonObject delta = store.delta("plots", kco, Store.str(dev, "updatesSince"),
                        r -> r.str("job_num").equalsIgnoreCase(job) && r.str("jph_phase").equalsIgnoreCase(phase),
                        r -> true, r -> r.data.deepCopy(), r -> pick(r.data, "job_num", "jph_phase", "vwb_code"));
                added.addAll(delta.getAsJsonArray("new"));
                updated.addAll(delta.getAsJsonArray("updated"));
                deleted.addAll(delta.getAsJsonArray("deleted"));
            }
        }
        body.add("deleted", deleted);
        body.add("updated", updated);
        body.add("new", added);
        return body;
    }

    // ---------------------------------------------------------------- pass-through

    /**
     * Body {"oaServiceName", "requestString": base64 of {"coins":{"header":[W]}}}. The inner
     * operation runs on W.body (or W); its result or failure travels back base64-wrapped as
     * {"coins":{"header":[C]}}, with C.success false and a "Coins" exception on failure.
     */
    private JsonObject passThrough(Call call) {
        JsonObject wrapper;
        try {
            String decoded = new String(Base64.getDecoder().decode(call.str("requestString")), StandardCharsets.UTF_8);
            wrapper = new JsonParser().parse(decoded).getAsJsonObject().getAsJsonObject("coins")
                    .getAsJsonArray("header").get(0).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fault(1020, "M1x", "Invalid pass-through request");
        }
        String operation = call.str("oaServiceName").isEmpty() ? Store.str(wrapper, "operation") : call.str("oaServiceName");
        Call inner = new Call("Coins", operation);
        inner.header.putAll(call.header);
        inner.session = call.session;
        inner.baseUrl = call.baseUrl;
        inner.body = wrapper.has("body") && wrapper.get("body").isJsonObject() ? wrapper.getAsJsonObject("body") : wrapper;

        JsonObject coins = new JsonObject();
        coins.addProperty("success", true);
        coins.addProperty("status", "OK");
        coins.addProperty("transactionId", Store.str(wrapper, "transactionId"));
        coins.addProperty("operation", operation);
        coins.addProperty("serverDT", store.watermark());
        coins.addProperty("version", Store.str(store.settings, "version"));
        coins.addProperty("message", store.watermark());
        try {
            Fault injected = server.injectedFault(operation);
            if (injected != null) {
                throw injected;
            }
            StandInServer.Handler handler = server.handler("Coins", operation);
            if (handler == null) {
                throw new Fault(404, "Coins", "Unknown operation " + operation);
            }
            coins.add("body", handler.handle(inner));
        } catch (Fault f) {
            coins.addProperty("success", false);
            coins.addProperty("status", "EXCEPTION");
            coins.add("exception", StandInServer.exception(new Fault(f.code, "Coins", f.getMessage()), operation));
            coins.add("body", new JsonObject());
        }
        JsonArray header = new JsonArray();
        header.add(coins);
        JsonObject inside = new JsonObject();
        inside.add("header", header);
        JsonObject root = new JsonObject();
        root.add("coins", inside);
        JsonObject body = new JsonObject();
        body.addProperty("responseString", Base64.getEncoder().encodeToString(
                StandInServer.GSON.toJson(root).getBytes(StandardCharsets.UTF_8)));
        return body;
    }

    /** The developments (sites) of company CID the user is assigned to. */
    private JsonObject hsj001(Call call) {
        int kco = call.kco("CID");
        String userId = call.user().userId;
        JsonArray sites = new JsonArray();
        for (Store.Row row : store.rows("developments", kco)) {
            JsonElement users = row.data.get("users");
            boolean assigned = users == null || users.toString().toUpperCase().contains("\"" + Store.upper(userId) + "\"");
            if (!row.deleted && assigned) {
                sites.add(pick(row.data, "job_num", "jph_phase", "vsi_name"));
            }
        }
        JsonObject body = new JsonObject();
        body.add("vp_site", sites);
        return body;
    }

    // ---------------------------------------------------------------- submits

    private Store.Row visit(Call call, String table, String refKey) {
        Store.Row row = store.get(table, call.kco(), call.str(refKey));
        if (row == null) {
            throw new Fault(1101, "M1x", ("tasks".equals(table) ? "Task " : "Inspection ") + call.str(refKey) + " not found");
        }
        return row;
    }

    /** Closes the task, applies its issues (new ones get a his_ref) and keeps the completion details. */
    private JsonObject submitTask(Call call) {
        int kco = call.kco();
        Store.Row task = visit(call, "tasks", "hta_ref");
        JsonArray issueRows = new JsonArray();
        JsonElement issues = call.body.get("issues");
        if (issues != null && issues.isJsonArray()) {
            for (JsonElement e : issues.getAsJsonArray()) {
                JsonObject issue = e.getAsJsonObject();
                JsonObject existing = findIssue(task.data.getAsJsonArray("hs_issue"), Store.str(issue, "his_ref"));
                if (existing == null) {
                    issueRows.add(issueRow(issue, newIssue(kco, issue, "hta_ref", task.str("hta_ref"))));
                } else {
                    for (String key : issue.keySet()) {
                        if (!key.equals("externalRef") && !key.equals("hit_incomplete")) {
                            existing.add(key, issue.get(key).deepCopy());
                        }
                    }
                    boolean incomplete = issue.has("hit_incomplete") && issue.get("hit_incomplete").getAsBoolean();
                    existing.addProperty("his_status", incomplete ? "OPEN" : "COMPLETED");
                }
            }
        }
        JsonObject completion = pick(call.body, "hta_notes", "hta_complete", "hta_compdate", "hta_failed",
                "hta_cancreas", "hta_latcomp", "hta_longcomp");
        close(task, completion);
        JsonObject body = new JsonObject();
        body.addProperty("hta_ref", task.str("hta_ref"));
        body.add("hs_issueRow", issueRows);
        return body;
    }

    /** Closes the inspection: item results, new items and issues, meter readings, shared applicable locations. */
    private JsonObject submitInspection(Call call) {
        int kco = call.kco();
        Store.Row inspection = visit(call, "inspections", "hin_insref");
        String ref = inspection.str("hin_insref");
        JsonArray issueRows = new JsonArray();
        JsonArray itemRows = new JsonArray();
        for (JsonElement e : array(call.body, "adHocIssues")) {
            issueRows.add(issueRow(e.getAsJsonObject(), newIssue(kco, e.getAsJsonObject(), "hin_insref", ref)));
        }
        JsonArray items = inspection.data.getAsJsonArray("hs_insitem");
        for (JsonElement e : array(call.body, "hs_insitemRow")) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject item = null;
            for (JsonElement i : items) {
                if (!Store.str(sent, "hii_insitem").isEmpty()
                        && Store.str(i.getAsJsonObject(), "hii_insitem").equalsIgnoreCase(Store.str(sent, "hii_insitem"))) {
                    item = i.getAsJsonObject();
                }
            }
            if (item == null) {
                item = new JsonObject();
                item.addProperty("hii_insitem", ref + "-" + store.next("insitem:" + ref, items.size() + 1));
                items.add(item);
            }
            for (String key : new String[]{"hii_seq", "hii_desc", "his_category", "vlo_code", "his_subloc",
                    "hii_status", "him_chkitem", "M1x_ref", "hii_notes"}) {
                if (sent.has(key)) {
                    item.add(key, sent.get(key).deepCopy());
                }
            }
            JsonObject itemRow = new JsonObject();
            itemRow.add("externalRef", sent.get("externalRef"));
            itemRow.addProperty("hii_insitem", Store.str(item, "hii_insitem"));
            itemRows.add(itemRow);
            for (JsonElement issue : array(sent, "hs_issue")) {
                JsonObject source = issue.getAsJsonObject().deepCopy();
                source.addProperty("hii_insitem", Store.str(item, "hii_insitem"));
                issueRows.add(issueRow(issue.getAsJsonObject(), newIssue(kco, source, "hin_insref", ref)));
            }
        }
        for (JsonElement e : array(call.body, "applicableLocationRow")) {
            JsonObject location = pick(e.getAsJsonObject(), "coi_index1", "coi_index2", "coi_index3", "coi_char__1");
            location.addProperty("kco", kco);
            location.addProperty("coi_type", "HS_APPLOC");
            store.put("coIndex", location);
        }
        if (call.body.has("hin_status")) {
            inspection.data.add("hin_status", call.body.get("hin_status").deepCopy());
        }
        close(inspection, pick(call.body, "hin_notes", "hin_reason", "hin_compdt", "hin_status", "hin_complete",
                "hs_transRow", "hin_latcomp", "hin_longcomp"));
        JsonObject body = new JsonObject();
        body.addProperty("hin_insref", ref);
        body.add("hs_issue", issueRows);
        body.add("hs_insitemRow", itemRows);
        return body;
    }

    private JsonObject submitInspectionComplete(Call call) {
        Store.Row inspection = visit(call, "inspections", "hin_insref");
        inspection.meta.addProperty("completeConfirmed", true);
        if (!inspection.closed()) {
            close(inspection, new JsonObject());
        }
        return new JsonObject();
    }

    /** Records an arrival (hin_arrive/hta_arrive and position) without changing what is sent. */
    private JsonObject arrive(Call call, String table, String refKey, String prefix) {
        Store.Row row = visit(call, table, refKey);
        row.meta.add("arrival", pick(call.body, prefix + "arrive", prefix + "latarr", prefix + "longarr"));
        return new JsonObject();
    }

    private JsonObject submitTaskEta(Call call) {
        Store.Row task = visit(call, "tasks", "hta_ref");
        String eta = call.str("hta_etarevise").isEmpty() ? call.str("hta_eta") : call.str("hta_etarevise");
        task.meta.add("eta", pick(call.body, "hta_eta", "hta_etarevise", "hta_lateta", "hta_longeta"));
        JsonObject body = new JsonObject();
        body.addProperty("hta_ref", task.str("hta_ref"));
        body.addProperty("eta", eta);
        return body;
    }

    /** Raises each sent issue (a new call) against the plot and returns its his_ref. */
    private JsonObject submitPlotDefects(Call call) {
        int kco = call.kco();
        Store.Row plot = store.get("plots", kco, call.str("job_num"), call.str("jph_phase"), call.str("vwb_code"));
        if (plot == null) {
            throw new Fault(1102, "M1x", "Plot " + call.str("job_num") + "/" + call.str("jph_phase") + "/"
                    + call.str("vwb_code") + " not found");
        }
        JsonArray rows = new JsonArray();
        for (JsonElement e : array(call.body, "issue")) {
            JsonObject source = e.getAsJsonObject().deepCopy();
            source.add("plot", pick(plot.data, "job_num", "jph_phase", "vwb_code"));
            JsonObject row = new JsonObject();
            row.addProperty("externalRef", Store.str(e.getAsJsonObject(), "externalRef"));
            row.addProperty("his_ref", newIssue(kco, source, null, null));
            rows.add(row);
        }
        JsonObject body = new JsonObject();
        body.add("issue", rows);
        return body;
    }

    // ---------------------------------------------------------------- helpers

    private void close(Store.Row row, JsonObject completion) {
        row.meta.addProperty("closed", true);
        row.meta.add("completion", completion);
        store.touch(row);
    }

    /** Stores a new issue in the issues table and returns its his_ref. */
    private String newIssue(int kco, JsonObject source, String parentKey, String parentRef) {
        String hisRef = "IS" + store.next("issue", 5001);
        JsonObject issue = source.deepCopy();
        for (String key : new String[]{"externalRef", "rsp_action", "hs_issue", "hit_incomplete"}) {
            issue.remove(key);
        }
        issue.addProperty("kco", kco);
        issue.addProperty("his_ref", hisRef);
        issue.addProperty("his_status", "OPEN");
        if (Store.str(issue, "his_raised").isEmpty()) {
            issue.addProperty("his_raised", LocalDate.now().toString());
        }
        if (parentKey != null) {
            issue.addProperty(parentKey, parentRef);
        }
        store.put("issues", issue);
        return hisRef;
    }

    private static JsonObject issueRow(JsonObject sent, String hisRef) {
        JsonObject row = new JsonObject();
        row.addProperty("externalRef", Store.str(sent, "externalRef"));
        row.addProperty("his_ref", hisRef);
        row.addProperty("tableRowId", "hs_issue-" + hisRef);
        return row;
    }

    private static JsonObject findIssue(JsonArray issues, String hisRef) {
        for (JsonElement e : issues) {
            if (!hisRef.isEmpty() && Store.str(e.getAsJsonObject(), "his_ref").equalsIgnoreCase(hisRef)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A new object with the listed keys the source has. */
    static JsonObject pick(JsonObject source, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (source.has(key)) {
                out.add(key, source.get(key).deepCopy());
            }
        }
        return out;
    }
}
