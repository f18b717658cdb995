/*
 * Stand-in for the app's back-end web services, used by the tests and by the start command
 * (java standin.server.StandInServer [port] [seed.json]). Not part of the app.
 *
 * Store: every table the stand-in serves, loaded from the seed. Rows carry a revision from one
 * global change counter and become tombstones when deleted, so each fetch can answer "what changed
 * since watermark rN". All access happens under the server's lock.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    /** Key fields of each table. Rows are further keyed by kco; kco 0 means "every company". */
    static final Map<String, String[]> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("configDefinitions", new String[]{"mcd_code"});
        KEYS.put("configValues", new String[]{"mcd_code", "mcv_key1", "mcv_key2", "mcv_key3", "mcv_rtype"});
        KEYS.put("terms", new String[]{"terminology", "term"});
        KEYS.put("coTable", new String[]{"cta_rtype", "cta_code"});
        KEYS.put("coIndex", new String[]{"coi_type", "coi_index1", "coi_index2", "coi_index3", "coi_char__1"});
        KEYS.put("issueLocations", new String[]{"vlo_code"});
        KEYS.put("checklists", new String[]{"hih_chklist"});
        KEYS.put("checklistItems", new String[]{"him_chkitem"});
        KEYS.put("inspectionTypes", new String[]{"hic_instype"});
        KEYS.put("inspectionChecklists", new String[]{"hic_instype", "hih_chklist", "hil_saleclass"});
        KEYS.put("developments", new String[]{"job_num", "jph_phase"});
        KEYS.put("plots", new String[]{"job_num", "jph_phase", "vwb_code"});
        KEYS.put("inspections", new String[]{"hin_insref"});
        KEYS.put("tasks", new String[]{"hta_ref"});
        KEYS.put("issues", new String[]{"his_ref"});
        KEYS.put("questionnaires", new String[]{"hqd_code"});
        KEYS.put("mobileForms", new String[]{"smf_code"});
        KEYS.put("workflows", new String[]{"wfp_code"});
        KEYS.put("formChecklists", new String[]{"smx_code"});
        KEYS.put("completedForms", new String[]{"smk_seq"});
        KEYS.put("activities", new String[]{"hsa_ref"});
    }

    static final class Row {
        final String table;
        final int kco;
        JsonObject data;
        /** Server-side state that is never sent (closed flag, arrival, ETA, completion ...). */
        final JsonObject meta = new JsonObject();
        long rev;
        long created;
        boolean deleted;

        Row(String table, int kco) {
            this.table = table;
            this.kco = kco;
        }

        String str(String key) {
            return Store.str(data, key);
        }

        boolean closed() {
            return meta.has("closed");
        }
    }

    static final class User {
        String domain;
        String userId;
        String password;
        String userName;
        String email;
        LocalDate passwordExpires;
        List<Integer> companies = new ArrayList<>();
        int defaultKco;
        JsonArray roles = new JsonArray();
        int security;
        JsonObject personnelData;
    }

    static final class Session {
        String key;
        String authToken;
        User user;
        ZonedDateTime end;
    }

    static final class StoredFile {
        String fileId;
        long pagelistId;
        byte[] bytes;
        String ext = "";
        String name = "";
        String description = "";
        String category = "";
        String group = "";
        int kco;
        JsonObject keys = new JsonObject();
        boolean described;

        JsonObject describe() {
            JsonObject o = new JsonObject();
            o.addProperty("fileId", fileId);
            o.addProperty("pagelistId", pagelistId);
            o.addProperty("ext", ext);
            o.addProperty("name", name);
            o.addProperty("description", description);
            o.addProperty("category", category);
            o.addProperty("group", group);
            o.addProperty("kco", kco);
            o.add("keys", keys.deepCopy());
            o.addProperty("size", bytes == null ? -1 : bytes.length);
            return o;
        }
    }

    final JsonObject settings;
    final LocalDate today = LocalDate.now();
    final Map<String, JsonObject> domains = new LinkedHashMap<>();
    final Map<String, JsonObject> companies = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Every Submit* / upload call as {service, operation, userId, body}. */
    final List<JsonObject> submissions = new ArrayList<>();
    private final Map<String, LinkedHashMap<String, Row>> tables = new HashMap<>();
    private final Map<String, Long> counters = new HashMap<>();
    private long revision;

    Store(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        JsonObject seed = resolveDates(new JsonParser().parse(text)).getAsJsonObject();
        settings = seed.getAsJsonObject("settings");
        for (JsonElement d : seed.getAsJsonArray("domains")) {
            domains.put(upper(str(d.getAsJsonObject(), "domain")), d.getAsJsonObject());
        }
        for (JsonElement c : seed.getAsJsonArray("companies")) {
            companies.put(str(c.getAsJsonObject(), "kco"), c.getAsJsonObject());
        }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            User user = parseUser(u.getAsJsonObject());
            users.put(userKey(user.domain, user.userId), user);
        }
        for (String table : KEYS.keySet()) {
            JsonArray rows = seed.has(table) ? seed.getAsJsonArray(table) : new JsonArray();
            for (JsonElement row : rows) {
                put(table, row.getAsJsonObject());
            }
        }
        for (JsonElement f : seed.getAsJsonArray("files")) {
            JsonObject o = f.getAsJsonObject();
            StoredFile file = new StoredFile();
            file.pagelistId = o.get("pagelistId").getAsLong();
            file.fileId = o.has("fileId") ? str(o, "fileId") : String.format("%032x", file.pagelistId);
            file.ext = str(o, "ext");
            file.name = o.has("name") ? str(o, "name") : file.pagelistId + "." + file.ext;
            file.description = str(o, "description");
            file.category = str(o, "category");
            file.kco = o.has("kco") ? o.get("kco").getAsInt() : 0;
            file.keys = o.has("keys") ? o.getAsJsonObject("keys") : new JsonObject();
            file.bytes = "pdf".equalsIgnoreCase(file.ext) ? DocumentService.pdf(file.description)
                    : DocumentService.png(64, 48, (int) file.pagelistId);
            file.described = true;
            files.put(file.fileId, file);
            counters.merge("pagelist", file.pagelistId, Math::max);
        }
    }

    // ---------------------------------------------------------------- users

    static String userKey(String domain, String userId) {
        return upper(domain) + "|" + upper(userId);
    }

    private User parseUser(JsonObject o) {
        User u = new User();
        u.domain = str(o, "domain");
        u.userId = str(o, "userId");
        u.password = str(o, "password");
        u.userName = str(o, "userName");
        u.email = str(o, "email");
        u.passwordExpires = str(o, "passwordExpires").isEmpty() ? null : LocalDate.parse(str(o, "passwordExpires"));
        for (JsonElement k : o.getAsJsonArray("companies")) {
            u.companies.add(k.getAsInt());
        }
        u.defaultKco = o.has("defaultKco") ? o.get("defaultKco").getAsInt() : u.companies.get(0);
        if (o.has("roles")) {
            u.roles = o.getAsJsonArray("roles");
        }
        u.security = o.has("security") ? o.get("security").getAsInt() : 0;
        u.personnelData = o.getAsJsonObject("personnelData");
        return u;
    }

    User findUser(String domain, String userId) {
        return users.get(userKey(domain, userId));
    }

    // ---------------------------------------------------------------- rows and revisions

    String watermark() {
        return "r" + revision;
    }

    /** A watermark as a revision; -1 (full fetch) for "" or anything this server did not issue. */
    static long since(String updatesSince) {
        if (updatesSince == null || !updatesSince.matches("r\\d+")) {
            return -1;
        }
        return Long.parseLong(updatesSince.substring(1));
    }

    long next(String counter, long floor) {
        long value = Math.max(counters.getOrDefault(counter, floor - 1), floor - 1) + 1;
        counters.put(counter, value);
        return value;
    }

    private LinkedHashMap<String, Row> table(String table) {
        if (!KEYS.containsKey(table)) {
            throw new IllegalArgumentException("Unknown table " + table);
        }
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    private static String key(int kco, String[] values) {
        return kco + "|" + upper(String.join("|", values));
    }

    private static String[] keyValues(String table, JsonObject data) {
        String[] fields = KEYS.get(table);
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = str(data, fields[i]);
        }
        return values;
    }

    /** Inserts or replaces a row (data may hold "kco"; absent = every company) and bumps its revision. */
    Row put(String table, JsonObject data) {
        int kco = data.has("kco") ? data.get("kco").getAsInt() : 0;
        JsonObject copy = data.deepCopy();
        copy.remove("kco");
        defaults(table, kco, copy);
        String key = key(kco, keyValues(table, copy));
        Row row = table(table).get(key);
        if (row == null) {
            row = new Row(table, kco);
            table(table).put(key, row);
        }
        row.data = copy;
        row.rev = ++revision;
        if (row.deleted || row.created == 0) {
            row.created = row.rev;
        }
        row.deleted = false;
        row.meta.remove("closed");
        return row;
    }

    /** The live row for kco (or a shared row), or null. */
    Row get(String table, int kco, String... values) {
        Row row = table(table).get(key(kco, values));
        if (row == null) {
            row = table(table).get(key(0, values));
        }
        return row == null || row.deleted ? null : row;
    }

    boolean delete(String table, int kco, String... values) {
        Row row = get(table, kco, values);
        if (row == null) {
            return false;
        }
        row.deleted = true;
        row.rev = ++revision;
        return true;
    }

    void touch(Row row) {
        row.rev = ++revision;
    }

    /** Rows of kco (and shared rows), tombstones included. */
    List<Row> rows(String table, int kco) {
        List<Row> list = new ArrayList<>();
        for (Row row : table(table).values()) {
            if (row.kco == kco || row.kco == 0) {
                list.add(row);
            }
        }
        return list;
    }

    /** Rows for a delta: every live row on a full fetch, else every row changed after the watermark. */
    List<Row> changed(String table, int kco, long since, Predicate<Row> filter) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows(table, kco)) {
            if (filter.test(row) && (since < 0 ? !row.deleted : row.rev > since)) {
                list.add(row);
            }
        }
        return list;
    }

    /** {"new":[…],"updated":[…],"deleted":[…]} for the rows a fetch may see. */
    JsonObject delta(String table, int kco, String updatesSince, Predicate<Row> filter,
                     Predicate<Row> live, Function<Row, JsonElement> out,
                     Function<Row, JsonElement> deletedOut) {
        long since = since(updatesSince);
        JsonArray added = new JsonArray();
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (Row row : changed(table, kco, since, filter)) {
            if (row.deleted || !live.test(row)) {
                if (since >= 0) {
                    deleted.add(deletedOut.apply(row));
                }
            } else if (since < 0 || row.created > since) {
                added.add(out.apply(row));
            } else {
                updated.add(out.apply(row));
            }
        }
        JsonObject body = new JsonObject();
        body.add("new", added);
        body.add("updated", updated);
        body.add("deleted", deleted);
        return body;
    }

    // ---------------------------------------------------------------- defaults

    private static final String[] PLOT_FIELDS = {"job_num", "jph_phase", "vwb_code", "vsi_name", "vsi_pcode",
            "hpg_group", "vud_code", "vwb_add__1", "vwb_add__2", "vwb_add__3", "vwb_add__4"};
    private static final String[] ISSUE_FIELDS = {"his_ref", "hcm_ref", "his_status", "his_employee", "his_desc",
            "his_abstract", "his_notes", "his_time", "his_priority", "vlo_code", "his_category", "his_subcat",
            "his_subloc", "hit_inst", "hit_comments", "his_raised"};

    /** Fills the keys the app requires with neutral values, joins plot details and builds inspection items. */
    private void defaults(String table, int kco, JsonObject o) {
        switch (table) {
            case "configDefinitions":
                fill(o, "mcd_datatype", "CHAR", "mcd_default", "");
                break;
            case "configValues":
                fill(o, "mcv_key1", "", "mcv_key2", "", "mcv_key3", "", "mcv_rtype", "G", "mcv_value", "");
                break;
            case "coTable":
                fill(o, "cta_desc", "", "cta_dormant", false);
                break;
            case "coIndex":
                fill(o, "coi_index1", "", "coi_index2", "", "coi_index3", "", "coi_char__1", "", "coi_char__2", "",
                        "coi_retired", false);
                break;
            case "issueLocations":
                fill(o, "vlo_desc", "", "vlo_retired", false);
                break;
            case "checklistItems":
                fill(o, "hih_chklist", "", "him_desc", "", "him_notes", "", "him_subject", "false", "vlo_code", "",
                        "his_subloc", "", "his_category", "", "his_subcat", "", "him_seq", "0");
                break;
            case "inspectionTypes":
                fill(o, "hic_desc", "", "hic_signreq", false, "hic_signwho", "");
                break;
            case "inspectionChecklists":
                fill(o, "hil_saleclass", "", "smf_code", "");
                break;
            case "developments":
                fill(o, "vsi_name", "", "vsi_pcode", "");
                break;
            case "plots":
                for (String f : PLOT_FIELDS) {
                    fill(o, f, "");
                }
                fill(o, "RO_vud_name", "", "vwb_salesclass", "");
                break;
            case "tasks":
                joinPlot(kco, o, "vwb_salesclass");
                fill(o, "hs_taskRowid", "hs_task-" + str(o, "hta_ref"), "hta_person", "", "hta_stadate", "",
                        "hta_statime", "", "hta_inst", "", "hta_key1", "", "hta_reason", "", "hcm_notes", "");
                for (String list : new String[]{"pp_person", "hs_issue", "hs_note", "hs_issueHistory"}) {
                    fill(o, list, new JsonArray());
                }
                for (String list : new String[]{"hs_issue", "hs_issueHistory"}) {
                    for (JsonElement issue : o.getAsJsonArray(list)) {
                        issueDefaults(issue.getAsJsonObject());
                    }
                }
                break;
            case "inspections":
                joinPlot(kco, o, "vwb_saleclass");
                fill(o, "hs_inspectRowid", "hs_inspect-" + str(o, "hin_insref"), "hin_inspector", "",
                        "hic_instype", "", "hin_insdate", "", "hin_cinstime", "", "hin_status", "", "hin_notes", "",
                        "pp_person", new JsonArray(), "hs_inspectHistory", new JsonArray());
                if (!o.has("hs_insitem")) {
                    o.add("hs_insitem", inspectionItems(kco, str(o, "hin_insref"), str(o, "hic_instype"),
                            str(o, "vwb_saleclass")));
                }
                for (JsonElement h : o.getAsJsonArray("hs_inspectHistory")) {
                    fill(h.getAsJsonObject(), "hs_issueInspectionHistory", new JsonArray());
                    for (JsonElement issue : h.getAsJsonObject().getAsJsonArray("hs_issueInspectionHistory")) {
                        issueDefaults(issue.getAsJsonObject());
                    }
                }
                break;
            case "questionnaires":
                fill(o, "hqd_desc", "", "questions", new JsonArray());
                for (JsonElement q : o.getAsJsonArray("questions")) {
                    JsonObject question = q.getAsJsonObject();
                    fill(question, "hqq_seq", question.get("hqq_num"), "hqq_text", "", "hqq_type", "FREETEXT",
                            "hqq_format", "", "hqq_multiple", "false", "hqq_blank", "false", "RW_min_val", 0,
                            "RW_max_val", 0, "hqq_help", "", "RW_ignore_zeros", "false", "hqq_param", "",
                            "hqq_removed", "false", "options", new JsonArray());
                }
                break;
            case "mobileForms":
                formDefaults(o);
                break;
            case "workflows":
                fill(o, "wfp_desc", "", "wfg_code", "");
                break;
            case "formChecklists":
                fill(o, "smx_desc", "", "smx_method", "", "smx_score", "", "checkListItem", new JsonArray());
                break;
            default:
                break;
        }
    }

    private static void issueDefaults(JsonObject issue) {
        for (String f : ISSUE_FIELDS) {
            fill(issue, f, "");
        }
        if (!issue.has("his_closed")) {
            issue.add("his_closed", JsonNull.INSTANCE);
        }
        fill(issue, "hs_issue_notes", new JsonArray());
    }

    /** "plot":"JOB/PHASE/PLOT" copies the plot's and its development's details into a visit. */
    private void joinPlot(int kco, JsonObject visit, String saleClassKey) {
        String[] parts = str(visit, "plot").split("/");
        visit.remove("plot");
        Row plot = parts.length == 3 ? get("plots", kco, parts) : null;
        if (plot != null) {
            Row development = get("developments", kco, parts[0], parts[1]);
            for (String f : PLOT_FIELDS) {
                String value = plot.str(f).isEmpty() && development != null ? development.str(f) : plot.str(f);
                fill(visit, f, value);
            }
            fill(visit, saleClassKey, plot.str("vwb_salesclass"));
        }
        for (String f : PLOT_FIELDS) {
            fill(visit, f, "");
        }
        fill(visit, saleClassKey, "");
    }

    /** The items of a new inspection: the check items of every checklist its type (and sale class) uses. */
    private JsonArray inspectionItems(int kco, String insRef, String type, String saleClass) {
        JsonArray items = new JsonArray();
        for (Row link : rows("inspectionChecklists", kco)) {
            if (link.deleted || !link.str("hic_instype").equalsIgnoreCase(type)
                    || !(link.str("hil_saleclass").isEmpty() || link.str("hil_saleclass").equalsIgnoreCase(saleClass))) {
                continue;
            }
            for (Row ci : rows("checklistItems", kco)) {
                if (ci.deleted || !ci.str("hih_chklist").equalsIgnoreCase(link.str("hih_chklist"))) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("hii_insitem", insRef + "-" + (items.size() + 1));
                item.addProperty("him_chkitem", ci.str("him_chkitem"));
                item.addProperty("hii_seq", String.valueOf(items.size() + 1));
                item.addProperty("hii_desc", ci.str("him_desc"));
                item.addProperty("vlo_code", ci.str("vlo_code"));
                item.addProperty("his_subloc", ci.str("his_subloc"));
                item.addProperty("his_category", ci.str("his_category"));
                item.addProperty("hii_status", "");
                items.add(item);
            }
        }
        return items;
    }

    private static void formDefaults(JsonObject form) {
        fill(form, "smf_desc", "", "smf_type", "", "smf_groups", "", "sfs_form", "", "smf_live", true,
                "smf_retired", false, "sections", new JsonArray(), "fields", new JsonArray(),
                "statuses", new JsonArray(), "elements", new JsonArray());
        for (JsonElement e : form.getAsJsonArray("sections")) {
            fill(e.getAsJsonObject(), "smg_start", false, "smg_retired", false, "smg_type", "Normal",
                    "smg_title", "", "smg_next", 0, "smg_error", 0, "smg_table", "", "smg_tabletype", "",
                    "smg_inclimg", false, "smg_wf", 0);
        }
        for (JsonElement e : form.getAsJsonArray("fields")) {
            JsonObject f = e.getAsJsonObject();
            fill(f, "smh_label", "", "smh_type", "CHAR", "smh_readonly", false, "smh_stepper", false,
                    "smh_format", "", "smh_mandatory", false, "smh_default", "", "smh_pvalues", "",
                    "smh_cdisplay", "", "smh_ivalues", "", "smh_order", f.get("smh_seq"), "smh_vpattern", "",
                    "smh_vmsg", "", "smh_lookuptable", "", "smh_retired", false, "smh_comment", "",
                    "smh_fid", "", "dpl_pagelistid", 0, "smh_mmvals", "", "smh_mmlist", "", "smx_code", "",
                    "smh_width", "", "smh_height", "", "smh_append", false, "smh_cols", 12, "smh_rows", 1,
                    "smh_lcols", 12, "smh_lrows", 1, "smh_lview", "top");
        }
        for (JsonElement e : form.getAsJsonArray("statuses")) {
            fill(e.getAsJsonObject(), "smz_desc", "", "sfs_form", "", "smz_circ", "", "smz_icalc", "",
                    "smz_pcalc", "", "smz_mob", true, "smz_next", "", "smz_ro", false);
        }
        for (JsonElement e : form.getAsJsonArray("elements")) {
            fill(e.getAsJsonObject(), "smy_desc", "", "smx_code", "");
        }
    }

    /** Adds each (key, value) pair the object does not have yet. */
    static void fill(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (o.has(key)) {
                continue;
            }
            if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else {
                o.addProperty(key, (String) value);
            }
        }
    }

    // ---------------------------------------------------------------- files

    StoredFile fileByPagelist(long pagelistId) {
        for (StoredFile f : files.values()) {
            if (f.pagelistId == pagelistId) {
                return f;
            }
        }
        return null;
    }

    /** A download reference: pagelist id, "id.ext", file id or file name. */
    StoredFile findFile(String reference) {
        String ref = reference == null ? "" : reference.trim();
        String digits = ref.replaceFirst("\\.[A-Za-z0-9]+$", "");
        if (digits.matches("\\d{1,18}")) {
            StoredFile f = fileByPagelist(Long.parseLong(digits));
            if (f != null) {
                return f;
            }
        }
        for (StoredFile f : files.values()) {
            if (f.fileId.equalsIgnoreCase(ref) || f.name.equalsIgnoreCase(ref)) {
                return f;
            }
        }
        return null;
    }

    /** Thumbnails of an issue: described hs_issue files keyed by its his_ref or its M1x_ref. */
    JsonArray thumbnails(int kco, JsonObject issue) {
        JsonArray list = new JsonArray();
        String hisRef = str(issue, "his_ref");
        String m1xRef = str(issue, "M1x_ref");
        for (StoredFile f : files.values()) {
            if (!f.described || f.bytes == null || !"hs_issue".equalsIgnoreCase(f.category)
                    || (f.kco != 0 && kco != 0 && f.kco != kco)) {
                continue;
            }
            boolean match = (!hisRef.isEmpty() && hisRef.equalsIgnoreCase(str(f.keys, "his_ref")))
                    || (!m1xRef.isEmpty() && m1xRef.equalsIgnoreCase(str(f.keys, "M1x_ref")));
            if (match) {
                JsonObject t = new JsonObject();
                t.addProperty("doc_docid", f.fileId);
                t.addProperty("doc_docdesc", f.description);
                t.addProperty("dm_pagelistRowid", String.valueOf(f.pagelistId));
                t.addProperty("ext", f.ext);
                list.add(t);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String upper(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }

    private static final Pattern DAY = Pattern.compile("\\{today([+-]\\d+)?}");

    /** Replaces "{today}", "{today+N}" and "{today-N}" in seed strings with yyyy-MM-dd dates. */
    private JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(resolveDates(m.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveDates(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = DAY.matcher(e.getAsString());
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                long offset = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                m.appendReplacement(sb, today.plusDays(offset).toString());
            }
            m.appendTail(sb);
            return new JsonPrimitive(sb.toString());
        }
        return e;
    }
}
