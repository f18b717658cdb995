/*
 * Stand-in for the app's back-end web services, used by the tests and by the start command
 * (java standin.server.StandInServer [port] [seed.json]). Not part of the app.
 *
 * AccountService: central discovery, M1xSystemService (NewSession, NewAADSession,
 * FetchDomainServices, SubmitUserPassword) and M1xDomainService (FetchUserData,
 * FetchServiceConnectionDetails, FetchMobileSetup, FetchOATerminology, SubmitMobileUserActivity,
 * FetchCOTable).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Fault;

/**
 * The store is taken once from the server at construction, so every handler that reads or changes
 * users, sessions or rows works on that same object, and none of the handlers is reachable until
 * register has run.
 */
final class AccountService {

    /** Session dates as the app parses them: offset with a colon, never "Z". */
    static final DateTimeFormatter SESSION_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final StandInServer server;
    private final Store store;

    AccountService(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    /**
     * Binds each service and method name pair to its handler; SubmitMobileUserActivity is accepted
     * and answered with an empty object without touching the store.
     */
    void register() {
        server.route("M1xSystemService", "NewSession", this::newSession);
        server.route("M1xSystemService", "NewAADSession", this::newAadSession);
        server.route("M1xSystemService", "FetchDomainServices", this::fetchDomainServices);
        server.route("M1xSystemService", "SubmitUserPassword", this::submitUserPassword);
        server.route("M1xDomainService", "FetchUserData", this::fetchUserData);
        server.route("M1xDomainService", "FetchServiceConnectionDetails", this::fetchServiceConnectionDetails);
        server.route("M1xDomainService", "FetchMobileSetup", this::fetchMobileSetup);
        server.route("M1xDomainService", "FetchOATerminology", this::fetchTerminology);
        server.route("M1xDomainService", "SubmitMobileUserActivity", call -> new JsonObject());
        server.route("M1xDomainService", "FetchCOTable", this::fetchCoTable);
    }

    /** GET {central}/{domain}: a plain JSON array naming this server as the master host. */
    static JsonArray discovery(JsonObject domain, String baseUrl) {
        JsonObject entry = new JsonObject();
        entry.addProperty("azure_tenant", Store.str(domain, "azure_tenant"));
        entry.addProperty("azure_client_id", Store.str(domain, "azure_client_id"));
        entry.addProperty("masterhost", baseUrl);
        // A domain without azure_ad reports false; with Gson a string value counts as true only
        // when it reads "true".
        entry.addProperty("azure_ad", domain.has("azure_ad") && domain.get("azure_ad").getAsBoolean());
        JsonArray reply = new JsonArray();
        reply.add(entry);
        return reply;
    }

    /** The hosts of one service, all on this server: [{server, svc, port}]. */
    static JsonArray hosts(Call call, String service) {
        java.net.URI base = java.net.URI.create(call.baseUrl);
        JsonObject host = new JsonObject();
        host.addProperty("server", base.getScheme() + "://" + base.getHost());
        host.addProperty("svc", service + ".svc");
        host.addProperty("port", base.getPort() < 0 ? 80 : base.getPort());
        JsonArray list = new JsonArray();
        list.add(host);
        return list;
    }

    // ---------------------------------------------------------------- M1xSystemService

    private JsonObject newSession(Call call) {
        // The domain is checked before the user, so an unknown domain and an unknown user get
        // distinct messages, though both carry fault code 1000; a wrong password gets 1001.
        if (!store.domains.containsKey(Store.upper(call.header("domain")))) {
            throw new Fault(1000, "M1x", "Unknown domain '" + call.header("domain") + "'");
        }
        Store.User user = store.findUser(call.header("domain"), call.header("userId"));
        if (user == null) {
            throw new Fault(1000, "M1x", "Unknown user '" + call.header("userId") + "'");
        }
        // The comparison is exact and case-sensitive, and a missing password header never equals
        // the stored one, so it also ends in 1001.
        if (!user.password.equals(call.header("password"))) {
            throw new Fault(1001, "M1x", "Invalid user or password");
        }
        return sessionReply(call, user, false);
    }

    /** The token is the sign-in stand-in's unsigned JWT; its "email" claim names the user. */
    private JsonObject newAadSession(Call call) {
        // Only the middle (payload) part of header.payload.signature is read; a token without a
        // dot makes parts[1] throw inside the try, so it becomes fault 1001 just like bad Base64
        // or JSON that is not an object.
        String[] parts = call.header("authToken").split("\\.");
        JsonObject claims;
        try {
            claims = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fault(1001, "M1x", "Invalid Azure AD token");
        }
        // exp is in seconds since the epoch, so it is compared with the current time divided by
        // 1000; a token without exp is never treated as expired here.
        if (claims.has("exp") && claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new Fault(1001, "M1x", "Azure AD token has expired");
        }
        String email = Store.str(claims, "email");
        // The first user in the store's iteration order whose domain matches ignoring case and
        // whose email or userId equals the claim ignoring case wins; this path asks for no
        // password.
        for (Store.User user : store.users.values()) {
            if (user.domain.equalsIgnoreCase(call.header("domain"))
                    && (user.email.equalsIgnoreCase(email) || user.userId.equalsIgnoreCase(email))) {
                return sessionReply(call, user, true);
            }
        }
        throw new Fault(1000, "M1x", "No user with e-mail '" + email + "' in domain '" + call.header("domain") + "'");
    }

    /**
     * Every sign-in creates and registers a new session and this method removes none of the
     * earlier ones; key and token are random UUIDs with the dashes stripped, 32 hex characters
     * each.
     */
    private JsonObject sessionReply(Call call, Store.User user, boolean withUserId) {
        Store.Session session = new Store.Session();
        session.key = UUID.randomUUID().toString().replace("-", "");
        session.authToken = UUID.randomUUID().toString().replace("-", "");
        session.user = user;
        // Nanoseconds are dropped so the stored end matches the whole-second text SESSION_DATE
        // prints, e.g. sessionHours 8 at 09:15:30.5 gives 17:15:30 with the local offset.
        session.end = ZonedDateTime.now().plusHours(store.settings.get("sessionHours").getAsLong()).withNano(0);
        store.sessions.put(session.key, session);

        LocalDate today = LocalDate.now();
        // A password is expired from its expiry day onward: with passwordExpires today, isBefore
        // is false and daysLeft is 0. With no expiry date it never expires and daysLeft is
        // Long.MAX_VALUE, which keeps it out of the warning test.
        boolean expired = user.passwordExpires != null && !today.isBefore(user.passwordExpires);
        long daysLeft = user.passwordExpires == null ? Long.MAX_VALUE : ChronoUnit.DAYS.between(today, user.passwordExpires);
        JsonObject rules = new JsonObject();
        rules.addProperty("checkStrength", store.settings.get("passwordCheckStrength").getAsBoolean());
        rules.addProperty("minLength", store.settings.get("passwordMinLength").getAsInt());
        if (user.passwordExpires != null) {
            // Clamped at 0, so a date 3 days past, giving daysLeft -3, reports 0.
            rules.addProperty("daysBeforeExpiry", Math.max(0, daysLeft));
        }

        JsonObject body = new JsonObject();
        body.addProperty("userAuthenticated", true);
        if (withUserId) {
            body.addProperty("userId", user.userId);
        }
        body.addProperty("password", user.password);
        body.addProperty("sessionEndDT", SESSION_DATE.format(session.end));
        body.addProperty("sessionKey", session.key);
        body.addProperty("authenticationToken", session.authToken);
        body.addProperty("userName", user.userName);
        body.addProperty("passwordExpired", expired);
        // The warning is shown only while not expired and daysLeft is at most passwordWarningDays;
        // e.g. with 14 warning days, 10 days left gives true, while 0 days left counts as expired
        // instead.
        body.addProperty("passwordExpiryWarning",
                !expired && daysLeft <= store.settings.get("passwordWarningDays").getAsLong());
        body.add("passwordRules", rules);
        body.add("domainServices", hosts(call, "M1xDomainService"));
        body.add("systemServices", hosts(call, "M1xSystemService"));
        JsonArray applications = new JsonArray();
        applications.add("mCare");
        body.add("applications", applications);
        return body;
    }

    private JsonObject fetchDomainServices(Call call) {
        JsonObject body = new JsonObject();
        body.add("domainServices", hosts(call, "M1xDomainService"));
        return body;
    }

    private JsonObject submitUserPassword(Call call) {
        Store.User user = call.user();
        String password = call.str("newPassword");
        // Length is checked before equality, so a short password that also repeats the current one
        // gets 1005; on success the expiry restarts at today plus passwordLifetimeDays, and
        // existing sessions are left as they are.
        if (password.length() < store.settings.get("passwordMinLength").getAsInt()) {
            throw new Fault(1005, "M1x", "The password must have at least "
                    + store.settings.get("passwordMinLength").getAsInt() + " characters");
        }
        if (password.equals(user.password)) {
            throw new Fault(1006, "M1x", "The new password must differ from the current one");
        }
        user.password = password;
        user.passwordExpires = LocalDate.now().plusDays(store.settings.get("passwordLifetimeDays").getAsLong());
        return new JsonObject();
    }

    // ---------------------------------------------------------------- M1xDomainService

    private JsonObject fetchUserData(Call call) {
        Store.User user = call.user();
        JsonObject body = new JsonObject();
        JsonObject kcoList = new JsonObject();
        JsonObject defaultCompany = new JsonObject();
        defaultCompany.addProperty("kco", user.defaultKco);
        kcoList.add("defaultCompany", defaultCompany);
        JsonArray companies = new JsonArray();
        // Each company number is looked up in store.companies by its decimal string, e.g. kco 100
        // reads key "100".
        for (int kco : user.companies) {
            JsonObject company = new JsonObject();
            company.addProperty("kco", kco);
            company.addProperty("company", Store.str(store.companies.get(String.valueOf(kco)), "company"));
            companies.add(company);
        }
        kcoList.add("companies", companies);
        body.add("kcoList", kcoList);

        // Copying keeps the added kco out of the stored personnelData, which would otherwise gain
        // the field on the first fetch.
        JsonObject personnel = user.personnelData.deepCopy();
        personnel.addProperty("kco", user.defaultKco);
        body.add("personnelData", personnel);

        JsonObject security = new JsonObject();
        // The first role is reported as the prime group, or an empty string for a user with no
        // roles.
        security.addProperty("sur_primegroup", user.roles.size() > 0 ? user.roles.get(0).getAsString() : "");
        security.addProperty("su-security", user.security);
        // Copied as well, so later changes to the reply cannot reach the stored roles array.
        security.add("su-group", user.roles.deepCopy());
        body.add("securityDetails", security);
        return body;
    }

    private JsonObject fetchServiceConnectionDetails(Call call) {
        JsonArray connections = new JsonArray();
        // One entry for each name in StandInServer.SERVICES, every one pointing at this server
        // through hosts.
        for (String service : StandInServer.SERVICES) {
            JsonObject entry = new JsonObject();
            entry.addProperty("serviceName", service);
            entry.add("connections", hosts(call, service));
            connections.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("serviceConnections", connections);
        return body;
    }

    /** Definitions and values of the asked codes; values of other users are left out. */
    private JsonObject fetchMobileSetup(Call call) {
        int kco = call.kco();
        long since = Store.since(call.str("updatesSince"));
        List<String> codes = call.strings("mcd_codes");
        String userId = call.user().userId;
        JsonArray definitions = new JsonArray();
        JsonArray deletedDefinitions = new JsonArray();
        // Rows flagged deleted are sent only as their mcd_code; the rest go out as copies of their
        // data, so the stored rows are never shared with the reply.
        for (Store.Row row : store.changed("configDefinitions", kco, since, r -> asked(codes, r.str("mcd_code")))) {
            if (row.deleted) {
                deletedDefinitions.add(row.str("mcd_code"));
            } else {
                definitions.add(row.data.deepCopy());
            }
        }
        JsonArray values = new JsonArray();
        JsonArray deletedValues = new JsonArray();
        // Rows whose mcv_rtype is USER (ignoring case) pass only when mcv_key1 equals the caller's
        // userId ignoring case; rows of any other rtype pass for every caller.
        for (Store.Row row : store.changed("configValues", kco, since, r -> asked(codes, r.str("mcd_code"))
                && (!"USER".equalsIgnoreCase(r.str("mcv_rtype")) || r.str("mcv_key1").equalsIgnoreCase(userId)))) {
            if (row.deleted) {
                // A deleted value is named by mcd_code, mcv_key1 and mcv_rtype together rather
                // than by its code alone.
                JsonObject key = new JsonObject();
                key.addProperty("mcd_code", row.str("mcd_code"));
                key.addProperty("mcv_key1", row.str("mcv_key1"));
                key.addProperty("mcv_rtype", row.str("mcv_rtype"));
                deletedValues.add(key);
            } else {
                values.add(row.data.deepCopy());
            }
        }
        JsonObject body = new JsonObject();
        body.add("definitions", definitions);
        body.add("values", values);
        body.add("deletedDefinitions", deletedDefinitions);
        body.add("deletedValues", deletedValues);
        return body;
    }

    private JsonObject fetchTerminology(Call call) {
        String terminology = call.str("terminology");
        List<String> codes = call.strings("terms");
        JsonArray terms = new JsonArray();
        // 0 is passed as kco here, and deleted terms are dropped rather than listed, so the reply
        // has no deletion list.
        for (Store.Row row : store.changed("terms", 0, Store.since(call.str("updatesSince")),
                r -> r.str("terminology").equalsIgnoreCase(terminology) && asked(codes, r.str("term")))) {
            if (!row.deleted) {
                JsonObject term = new JsonObject();
                term.addProperty("term", row.str("term"));
                term.addProperty("text", row.str("text"));
                terms.add(term);
            }
        }
        JsonObject body = new JsonObject();
        body.add("terms", terms);
        return body;
    }

    /** RaldaTra action types: the code-table rows of cta_rtype (default: the seed's actionTypeTable). */
    private JsonObject fetchCoTable(Call call) {
        String rtype = call.str("cta_rtype").isEmpty() ? Store.str(store.settings, "actionTypeTable") : call.str("cta_rtype");
        // The last two mappers reduce a row's data to cta_code, cta_desc and cta_dormant, or to
        // cta_code alone.
        return store.delta("coTable", call.kco(), call.str("updatesSince"),
                r -> r.str("cta_rtype").equalsIgnoreCase(rtype), r -> true,
                r -> CareService.pick(r.data, "cta_code", "cta_desc", "cta_dormant"),
                r -> CareService.pick(r.data, "cta_code"));
    }

    /** An empty list of asked codes means "all". */
    static boolean asked(List<String> codes, String code) {
        // Matching ignores case, so "abc" in the list matches code "ABC"; an empty list matches
        // every code, even a null one, while a non-empty list never matches null.
        if (codes.isEmpty()) {
            return true;
        }
        for (String c : codes) {
            if (c.equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }
}
