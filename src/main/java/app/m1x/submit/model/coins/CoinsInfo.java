/*
 * Holds one pass-through result; fromJson fills it from the reply element, and the constructor
 * stores the fields as given.
 */
package app.m1x.submit.model.coins;

import app.m1x.submit.api.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first element of the unwrapped pass-through reply {"coins":{"header":[C]}}, with
 * C = {"success","status","transactionId","operation","serverDT","version","message","exception","body"}.
 */
public class CoinsInfo {

    public final String transactionId;
    public final String status;
    public final String operation;
    public final String serverDT;
    public final String version;
    public final String message;
    public final JSONObject body;
    public final boolean success;
    public final ApiException exception;

    public CoinsInfo(String transactionId, String status, String operation, String serverDT, String version,
                     String message, JSONObject body, boolean success, ApiException exception) {
        this.transactionId = transactionId;
        this.status = status;
        this.operation = operation;
        this.serverDT = serverDT;
        this.version = version;
        this.message = message;
        this.body = body;
        this.success = success;
        this.exception = exception;
    }

    public static CoinsInfo fromJson(JSONObject json) throws JSONException {
        final JSONObject exceptionJson = json.optJSONObject("exception");
        // A missing exception object gives null; inside one, a missing code becomes -1 and a
        // missing source "Coins", and since only "Client Library" errors can be retryable, such an
        // error never is.
        final ApiException exception = exceptionJson == null ? null
                : new ApiException(exceptionJson.optInt("exceptionCode", -1), exceptionJson.optString("message"),
                exceptionJson.optString("thrownAt"), exceptionJson.optString("source", "Coins"));
        JSONObject body = json.optJSONObject("body");
        // Callers get an empty object instead of null when the body is absent or not an object.
        if (body == null) {
            body = new JSONObject();
        }
        // success is the only required key: getBoolean throws when it is missing, while the
        // strings default to empty.
        return new CoinsInfo(json.optString("transactionId"), json.optString("status"), json.optString("operation"),
                json.optString("serverDT"), json.optString("version"), json.optString("message"), body,
                json.getBoolean("success"), exception);
    }
}
