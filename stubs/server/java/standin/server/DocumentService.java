/*
 * Stand-in for the app's back-end web services, used by the tests and by the start command
 * (java standin.server.StandInServer [port] [seed.json]). Not part of the app.
 *
 * DocumentService: M1xDocuments (questionnaires, mobile-form definitions, workflows and checklists,
 * completed forms, form/questionnaire/activity submits, print requests, file upload, description
 * and download) and M1xLogging/SubmitLog. Generated files (small PNG pictures, one-page PDFs) stand
 * in for seeded documents and printed reports.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Fault;

final class DocumentService {

    private final StandInServer server;
    private final Store store;

    DocumentService(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("M1xDocuments", "FetchQuestionnaires", this::fetchQuestionnaires);
        server.route("M1xDocuments", "SubmitQuestionnaire", c -> new JsonObject());
        server.route("M1xDocuments", "FetchMobileFormHeaders", this::fetchFormHeaders);
        server.route("M1xDocuments", "FetchMobileFormDetails", this::fetchFormDetails);
        server.route("M1xDocuments", "FetchWorkFlows", this::fetchWorkflows);
        server.route("M1xDocuments", "FetchMobileFormCheckLists", this::fetchFormChecklists);
        server.route("M1xDocuments", "FetchCompletedMobileForms", this::fetchCompletedForms);
        server.route("M1xDocuments", "SubmitMobileForm", this::submitMobileForm);
        server.route("M1xDocuments", "SubmitMobileFormCompletion", this::submitCompletion);
        server.route("M1xDocuments", "SubmitMobileFormPrint", this::submitPrint);
        server.route("M1xDocuments", "SubmitActivity", this::submitActivity);
        server.route("M1xDocuments", "Streaming/UploadFile", this::upload);
        server.route("M1xDocuments", "SubmitFile", this::submitFile);
        server.route("M1xLogging", "SubmitLog", c -> new JsonObject());
    }

    // ---------------------------------------------------------------- definitions

    private JsonObject fetchQuestionnaires(Call call) {
        List<String> codes = call.strings("hqd_codes");
        JsonArray questionnaires = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (Store.Row row : store.changed("questionnaires", call.kco(), Store.since(call.str("updatesSince")),
                r -> AccountService.asked(codes, r.str("hqd_code")))) {
            if (row.deleted) {
                deleted.add(row.str("hqd_code"));
            } else {
                questionnaires.add(row.data.deepCopy());
            }
        }
        JsonObject body = new JsonObject();
        body.add("deletedQuestionnaires", deleted);
        body.add("questionnaires", questionnaires);
        return body;
    }

    private static boolean typeMatches(List<String> types, String formTypes) {
        if (types.isEmpty()) {
            return true;
        }
        for (String t : formTypes.split("\\s*,\\s*")) {
            if (AccountService.asked(types, t)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject fetchFormHeaders(Call call) {
        List<String> types = call.strings("smf_types");
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (Store.Row row : store.changed("mobileForms", call.kco(), Store.since(call.str("updatesSince")),
                r -> typeMatches(types, r.str("smf_type")))) {
            if (row.deleted) {
                deleted.add(row.str("smf_code"));
            } else {
                updated.add(CareService.pick(row.data, "smf_code", "smf_desc", "smf_type", "smf_groups", "sfs_form",
                        "smf_live", "smf_retired"));
            }
        }
        JsonObject body = new JsonObject();
        body.add("updatedForms", updated);
        body.add("deletedForms", deleted);
        return body;
    }

    /** Sections, fields, statuses and elements of the changed forms; a deleted form's parts come back as deleted. */
    private JsonObject fetchFormDetails(Call call) {
        List<String> codes = call.strings("smf_codes");
        JsonObject body = new JsonObject();
        String[][] parts = {{"sections", "Sections", "smg_seq"}, {"fields", "Fields", "smg_seq", "smh_seq"},
                {"statuses", "Status", "smz_seq"}, {"elements", "Elements", "smg_seq", "smy_seq"}};
        for (String[] part : parts) {
            body.add("updated" + part[1], new JsonArray());
            body.add("deleted" + part[1], new JsonArray());
        }
        for (Store.Row row : store.changed("mobileForms", call.kco(), Store.since(call.str("updatesSince")),
                r -> AccountService.asked(codes, r.str("smf_code")))) {
            for (String[] part : parts) {
                for (JsonElement e : row.data.getAsJsonArray(part[0])) {
                    JsonObject item = row.deleted ? new JsonObject() : e.getAsJsonObject().deepCopy();
                    item.addProperty("smf_code", row.str("smf_code"));
                    for (int k = 2; row.deleted && k < part.length; k++) {
                        JsonElement value = e.getAsJsonObject().get(part[k]);
                        if (part[0].equals("sections")) {
                            item.addProperty(part[k], value.getAsString());
                        } else {
                            item.add(part[k], value.deepCopy());
                        }
                    }
                    body.getAsJsonArray((row.deleted ? "deleted" : "updated") + part[1]).add(item);
                }
            }
        }
        return body;
    }

    private JsonObject fetchWorkflows(Call call) {
        List<String> codes = call.strings("wfp_codes");
        JsonObject delta = store.delta("workflows", call.kco(), call.str("updatesSince"),
                r -> AccountService.asked(codes, r.str("wfp_code")), r -> true,
                r -> CareService.pick(r.data, "wfp_code", "wfp_desc", "wfg_code"),
                r -> CareService.pick(r.data, "wfp_code"));
        JsonObject body = new JsonObject();
        body.add("updatedWorkflows", delta.get("updated"));
        body.add("newWorkflows", delta.get("new"));
        body.add("deletedWorkflows", delta.get("deleted"));
        return body;
    }

    private JsonObject fetchFormChecklists(Call call) {
        List<String> codes = call.strings("smx_codes");
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (Store.Row row : store.changed("formChecklists", call.kco(), Store.since(call.str("updatesSince")),
                r -> AccountService.asked(codes, r.str("smx_code")))) {
            if (row.deleted) {
                deleted.add(row.str("smx_code"));
            } else {
                updated.add(row.data.deepCopy());
            }
        }
        JsonObject body = new JsonObject();
        body.add("updatedCheckLists", updated);
        body.add("deletedCheckLists", deleted);
        return body;
    }

    // ---------------------------------------------------------------- completed forms

    /**
     * Completed forms linked to any of the asked (sml_table, key1, key2, key3) and of the asked form
     * types: those changed since the watermark go in updatedForms; every currentForms entry that no
     * longer qualifies goes in deletedForms.
     */
    private JsonObject fetchCompletedForms(Call call) {
        int kco = call.kco();
        long since = Store.since(call.str("updatesSince"));
        List<String> types = call.strings("smf_type");
        List<String> key1 = call.strings("sml_key1");
        List<String> key2 = call.strings("sml_key2");
        List<String> key3 = call.strings("sml_key3");
        String table = call.str("sml_table");
        JsonArray updated = new JsonArray();
        Set<String> qualifying = new HashSet<>();
        for (Store.Row row : store.rows("completedForms", kco)) {
            Store.Row form = store.get("mobileForms", kco, row.str("smf_code"));
            boolean linked = false;
            for (JsonElement l : row.data.getAsJsonArray("links")) {
                JsonObject link = l.getAsJsonObject();
                for (int i = 0; i < key1.size(); i++) {
                    linked |= Store.str(link, "sml_table").equalsIgnoreCase(table)
                            && Store.str(link, "sml_key1").equalsIgnoreCase(key1.get(i))
                            && Store.str(link, "sml_key2").equalsIgnoreCase(i < key2.size() ? key2.get(i) : "")
                            && Store.str(link, "sml_key3").equalsIgnoreCase(i < key3.size() ? key3.get(i) : "");
                }
            }
            if (row.deleted || !linked || !typeMatches(types, form == null ? "" : form.str("smf_type"))) {
                continue;
            }
            qualifying.add(row.str("smk_seq"));
            if (row.rev > since) {
                JsonObject out = CareService.pick(row.data, "smf_code", "smk_seq", "smk_entered", "smk_serial",
                        "smz_code", "sur_primegroup", "su-security", "su-group", "su-userid", "fields", "links");
                updated.add(out);
            }
        }
        JsonArray deleted = new JsonArray();
        for (String seq : call.strings("currentForms")) {
            if (!qualifying.contains(seq)) {
                JsonObject key = new JsonObject();
                key.addProperty("smk_seq", Long.parseLong(seq.replaceAll("\\D", "0")));
                deleted.add(key);
            }
        }
        JsonObject body = new JsonObject();
        body.add("updatedForms", updated);
        body.add("deletedForms", deleted);
        return body;
    }

    /** Stores a completed form; a new muid gets the next smk_seq and serial, a known one (or smk_seq) is replaced. */
    private JsonObject submitMobileForm(Call call) {
        int kco = call.kco();
        String formCode = call.str("smf_code");
        if (store.get("mobileForms", kco, formCode) == null) {
            throw new Fault(1201, "M1x", "Unknown form " + formCode);
        }
        String muid = call.str("muid");
        Store.Row existing = call.str("smk_seq").isEmpty() ? null : store.get("completedForms", kco, call.str("smk_seq"));
        for (Store.Row row : store.rows("completedForms", kco)) {
            if (existing == null && !row.deleted && !muid.isEmpty() && muid.equals(row.str("muid"))) {
                existing = row;
            }
        }
        if (existing == null && !call.str("smk_seq").isEmpty()) {
            throw new Fault(1202, "M1x", "Completed form " + call.str("smk_seq") + " not found");
        }
        long seq = existing == null ? store.next("smk_seq", 1) : existing.data.get("smk_seq").getAsLong();
        Store.User user = call.user();
        JsonObject form = new JsonObject();
        form.addProperty("kco", kco);
        form.addProperty("smk_seq", seq);
        form.addProperty("muid", existing == null ? muid : existing.str("muid"));
        form.addProperty("smf_code", formCode);
        form.addProperty("smk_serial", existing == null ? String.format("F-%06d", seq) : existing.str("smk_serial"));
        form.addProperty("smz_code", call.str("smz_code"));
        String entered = call.str("enteredDateTime");
        form.addProperty("smk_entered", entered.length() >= 10 ? entered.substring(0, 10) : LocalDate.now().toString());
        form.addProperty("smk_complete", existing != null && existing.data.get("smk_complete").getAsBoolean());
        form.addProperty("smk_where", call.str("smk_where"));
        form.addProperty("emailList", call.str("emailList"));
        JsonArray fields = new JsonArray();
        for (JsonElement e : CareService.array(call.body, "fields")) {
            JsonObject f = CareService.pick(e.getAsJsonObject(), "smg_seq", "smh_seq", "sml_row", "sme_value", "sme_xlist");
            Store.fill(f, "sml_row", 0, "sme_value", "", "sme_xlist", "");
            f.addProperty("sme_text", Store.str(f, "sme_value"));
            fields.add(f);
        }
        form.add("fields", fields);
        JsonArray links = new JsonArray();
        for (JsonElement e : CareService.array(call.body, "links")) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject link = new JsonObject();
            link.addProperty("sml_table", Store.str(sent, "sml_table"));
            for (int k = 1; k <= 3; k++) {
                String value = sent.has("sml_key" + k) ? Store.str(sent, "sml_key" + k) : Store.str(sent, "smh_key" + k);
                link.addProperty("sml_key" + k, value);
            }
            link.addProperty("sml_row", sent.has("sml_row") ? sent.get("sml_row").getAsInt() : 0);
            links.add(link);
        }
        form.add("links", links);
        form.add("workflows", CareService.array(call.body, "workflows").deepCopy());
        form.addProperty("su-userid", user.userId);
        form.addProperty("sur_primegroup", user.roles.size() > 0 ? user.roles.get(0).getAsString() : "");
        form.addProperty("su-security", user.security);
        form.add("su-group", user.roles.deepCopy());
        store.put("completedForms", form);
        JsonObject body = new JsonObject();
        body.addProperty("muid", form.get("muid").getAsString());
        body.addProperty("smk_serial", form.get("smk_serial").getAsString());
        body.addProperty("smk_seq", seq);
        return body;
    }

    private JsonObject submitCompletion(Call call) {
        int kco = call.kco();
        for (String seq : call.strings("mobileForms")) {
            Store.Row row = store.get("completedForms", kco, seq);
            if (row == null) {
                throw new Fault(1202, "M1x", "Completed form " + seq + " not found");
            }
            row.data.addProperty("smk_complete", true);
            store.touch(row);
        }
        return new JsonObject();
    }

    /** Produces the form's report as a downloadable PDF named Report-<smk_seq>.pdf. */
    private JsonObject submitPrint(Call call) {
        int kco = call.kco();
        Store.Row row = store.get("completedForms", kco, call.str("smk_seq"));
        if (row == null) {
            throw new Fault(1202, "M1x", "Completed form " + call.str("smk_seq") + " not found");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Form " + row.str("smf_code") + " " + row.str("smk_serial") + " (" + row.str("smk_entered") + ")");
        for (JsonElement e : row.data.getAsJsonArray("fields")) {
            JsonObject f = e.getAsJsonObject();
            lines.add(Store.str(f, "smg_seq") + "." + Store.str(f, "smh_seq") + ": " + Store.str(f, "sme_value"));
        }
        lines.add("Sent to: " + String.join(", ", call.strings("emailList")));
        Store.StoredFile report = new Store.StoredFile();
        report.pagelistId = store.next("pagelist", 10001);
        report.fileId = String.format("%032x", report.pagelistId);
        report.name = "Report-" + row.str("smk_seq") + ".pdf";
        report.ext = "pdf";
        report.category = "report";
        report.description = "Report of " + row.str("smk_serial");
        report.kco = kco;
        report.keys.addProperty("smk_seq", row.str("smk_seq"));
        report.bytes = pdf(lines.toArray(new String[0]));
        report.described = true;
        store.files.put(report.fileId, report);
        return new JsonObject();
    }

    /** rsp_action "I" allocates hsa_ref; "U" replaces the activity with that ref. */
    private JsonObject submitActivity(Call call) {
        int kco = call.kco();
        JsonObject activity = call.body.deepCopy();
        long ref;
        if ("U".equalsIgnoreCase(call.str("rsp_action"))) {
            if (store.get("activities", kco, call.str("hsa_ref")) == null) {
                throw new Fault(1301, "M1x", "Activity " + call.str("hsa_ref") + " not found");
            }
            ref = Long.parseLong(call.str("hsa_ref"));
        } else {
            ref = store.next("hsa_ref", 70001);
        }
        activity.addProperty("hsa_ref", ref);
        activity.addProperty("kco", kco);
        activity.remove("rsp_action");
        store.put("activities", activity);
        JsonObject body = new JsonObject();
        body.addProperty("hsa_ref", ref);
        return body;
    }

    // ---------------------------------------------------------------- files

    /** The raw bytes under the query's fileId; linked once SubmitFile has described them (either order). */
    private JsonObject upload(Call call) {
        String fileId = call.header("fileId");
        if (fileId.isEmpty()) {
            throw new Fault(1401, "M1x", "fileId missing");
        }
        Store.StoredFile file = store.files.computeIfAbsent(fileId, id -> {
            Store.StoredFile f = new Store.StoredFile();
            f.fileId = id;
            return f;
        });
        file.bytes = call.raw;
        if (file.ext.isEmpty()) {
            file.ext = call.header("fileExtension");
        }
        link(file);
        return null;
    }

    private JsonObject submitFile(Call call) {
        int kco = call.kco();
        String fileId = call.str("fileID");
        if (fileId.isEmpty()) {
            throw new Fault(1401, "M1x", "fileID missing");
        }
        Store.StoredFile file = store.files.computeIfAbsent(fileId, id -> {
            Store.StoredFile f = new Store.StoredFile();
            f.fileId = id;
            return f;
        });
        file.kco = kco;
        file.category = call.str("category");
        file.description = call.str("description");
        file.group = call.str("group");
        file.ext = call.str("fileExtension");
        file.name = call.str("originalFilename");
        file.keys = new JsonObject();
        for (JsonElement e : CareService.array(call.body, "keys")) {
            file.keys.addProperty(Store.str(e.getAsJsonObject(), "field"), Store.str(e.getAsJsonObject(), "value"));
        }
        if ("2".equals(call.str("linkType"))) {
            store.files.values().removeIf(f -> f != file && f.described && f.kco == kco
                    && f.category.equalsIgnoreCase(file.category) && f.keys.equals(file.keys));
        }
        file.described = true;
        if (file.pagelistId == 0) {
            file.pagelistId = store.next("pagelist", 10001);
        }
        link(file);
        return new JsonObject();
    }

    /**
     * Once a file has both bytes and description, the visit that shows it is re-sent: an open task
     * whose issue it belongs to (thumbnail), or a completed form whose SIG/IMAGE/PHOTO field it fills.
     */
    private void link(Store.StoredFile file) {
        if (!file.described || file.bytes == null) {
            return;
        }
        if ("hs_issue".equalsIgnoreCase(file.category)) {
            for (Store.Row task : store.rows("tasks", file.kco)) {
                for (JsonElement issue : task.data.getAsJsonArray("hs_issue")) {
                    if (!task.deleted && store.thumbnails(file.kco, issue.getAsJsonObject()).toString().contains(file.fileId)) {
                        store.touch(task);
                    }
                }
            }
        }
        Store.Row form = store.get("completedForms", file.kco, Store.str(file.keys, "smk_seq"));
        if (form != null && file.keys.has("smh_seq")) {
            for (JsonElement e : form.data.getAsJsonArray("fields")) {
                JsonObject field = e.getAsJsonObject();
                if (Store.str(field, "smg_seq").equals(Store.str(file.keys, "smg_seq"))
                        && Store.str(field, "smh_seq").equals(Store.str(file.keys, "smh_seq"))
                        && Store.str(field, "sml_row").equals(Store.str(file.keys, "sml_row"))) {
                    field.addProperty("sme_value", file.pagelistId + "." + file.ext);
                    field.addProperty("sme_text", file.pagelistId + "." + file.ext);
                    store.touch(form);
                }
            }
        }
    }

    /** Streaming/DownloadFile: the query names the file by fileName (or fileId, documentId, docId). */
    Store.StoredFile download(Call call) {
        String reference = "";
        for (String key : new String[]{"fileName", "fileId", "documentId", "docId"}) {
            if (reference.isEmpty()) {
                reference = call.header(key);
            }
        }
        Store.StoredFile file = store.findFile(reference);
        if (file == null || file.bytes == null) {
            throw new Fault(404, "M1x", "No file '" + reference + "'");
        }
        return file;
    }

    // ---------------------------------------------------------------- generated files

    /** A one-page PDF with the given lines of (ASCII) text. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 56 780 Td 16 TL");
        for (String line : lines) {
            String safe = line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append(" (").append(safe).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A small RGB PNG: a colour gradient picked by seed. */
    static byte[] png(int width, int height, int seed) {
        byte[] pixels = new byte[height * (width * 3 + 1)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            pixels[p++] = 0;
            for (int x = 0; x < width; x++) {
                pixels[p++] = (byte) (seed * 37 + x * 4);
                pixels[p++] = (byte) (seed * 91 + y * 5);
                pixels[p++] = (byte) (seed * 53 + (x + y) * 2);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(header, 0, width);
        putInt(header, 4, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.writeBytes(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        putInt(crcBytes, 0, (int) crc.getValue());
        out.writeBytes(crcBytes);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }
}
