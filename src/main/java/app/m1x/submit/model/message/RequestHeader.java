/*
 * Request header built from the given user at call time, copied from another header, or parsed
 * back from the JSON text that toJson wrote. toJson writes the extra fields first and the fixed
 * fields after, so a fixed field wins over an extra of the same name. The JSON constructor skips
 * the fixed keys when collecting extras, so a round trip keeps the two apart. isValid tells
 * whether the header names a session.
 */
package app.m1x.submit.model.message;

import com.belroren.comms.model.M1xWebServiceUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header sent with every web service request: {"appName","appVersion","userId","password",
 * "domain","role","sessionId","authToken","sessionEndDT","dateTime","transactionId",
 * "environment","asynchronous"} plus the extra fields, flattened in. It is stored as JSON text with
 * buffered requests and read back from it when they are sent.
 */
public class RequestHeader {

    public String appName;
    public String appVersion;
    public String userId;
    public String password;
    public String domain;
    public String role;
    public String sessionId;
    public String authToken;
    public String sessionEndDT;
    public String dateTime;
    public String transactionId;
    public String environment;
    public boolean asynchronous;
    /**
     * Extra key/value pairs, written at the top level of the JSON beside the fixed fields.
     */
    public final Map<String, String> extraFields = new HashMap<>();

    /**
     * The header of a call made for the given user.
     */
    public RequestHeader(String appName, String appVersion, M1xWebServiceUser user, String dateTime, String transactionId) {
        this.appName = appName;
        this.appVersion = appVersion;
        // The user's values are copied once; environment and asynchronous stay null and false
        // until set.
        this.userId = user.id;
        this.password = user.password;
        this.domain = user.domain;
        this.role = user.role;
        this.sessionId = user.sessionKey;
        this.authToken = user.authToken;
        this.sessionEndDT = user.sessionEndDT;
        this.dateTime = dateTime;
        this.transactionId = transactionId;
    }

    /**
     * A copy; later changes to either header do not show in the other.
     */
    public RequestHeader(RequestHeader other) {
        this.appName = other.appName;
        this.appVersion = other.appVersion;
        this.userId = other.userId;
        this.password = other.password;
        this.domain = other.domain;
        this.role = other.role;
        this.sessionId = other.sessionId;
        this.authToken = other.authToken;
        this.sessionEndDT = other.sessionEndDT;
        this.dateTime = other.dateTime;
        this.transactionId = other.transactionId;
        this.environment = other.environment;
        this.asynchronous = other.asynchronous;
        this.extraFields.putAll(other.extraFields);
    }

    /**
     * Reads a header written by toJson; keys that are not header fields become extra fields.
     */
    public RequestHeader(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        final JSONObject object = new JSONObject(json);
        // optString turns a missing key into "", and toJson drops keys whose value is null, so a
        // null field comes back as "" after a round trip; isValid treats both alike.
        this.appName = object.optString("appName");
        this.appVersion = object.optString("appVersion");
        this.userId = object.optString("userId");
        this.password = object.optString("password");
        this.domain = object.optString("domain");
        this.role = object.optString("role");
        this.sessionId = object.optString("sessionId");
        this.authToken = object.optString("authToken");
        this.sessionEndDT = object.optString("sessionEndDT");
        this.dateTime = object.optString("dateTime");
        this.transactionId = object.optString("transactionId");
        // Only environment keeps null when absent, matching toJson, which writes it only when set.
        this.environment = object.has("environment") ? object.getString("environment") : null;
        this.asynchronous = object.optBoolean("asynchronous", false);
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Fixed keys were read above; every other key is kept as an extra.
            switch (key) {
                case "appName":
                case "appVersion":
                case "userId":
                case "password":
                case "domain":
                case "role":
                case "sessionId":
                case "authToken":
                case "sessionEndDT":
                case "dateTime":
                case "transactionId":
                case "environment":
                case "asynchronous":
                    break;
                default:
                    // getString turns a number or boolean into its text, so an extra 5 comes back
                    // as "5".
                    extraFields.put(key, object.getString(key));
                    break;
            }
        }
    }

    /**
     * A header names a session only when both its session id and end date are set.
     */
    public boolean isValid() {
        // sessionId "abc" with an empty sessionEndDT is not valid; null and "" count the same.
        return sessionId != null && !sessionId.isEmpty() && sessionEndDT != null && !sessionEndDT.isEmpty();
    }

    public String toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        // Extras go first so that the fixed puts below overwrite any clash.
        for (Map.Entry<String, String> entry : extraFields.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }
        object.put("appName", appName);
        object.put("appVersion", appVersion);
        object.put("userId", userId);
        object.put("password", password);
        object.put("domain", domain);
        object.put("role", role);
        object.put("sessionId", sessionId);
        object.put("authToken", authToken);
        object.put("sessionEndDT", sessionEndDT);
        object.put("dateTime", dateTime);
        object.put("transactionId", transactionId);
        if (environment != null) {
            object.put("environment", environment);
        }
        // Always written, unlike environment.
        object.put("asynchronous", asynchronous);
        return object.toString();
    }
}
