/*
 * The first constructor reads a reply header from server JSON; the client builds one with the
 * other two for results it makes itself.
 */
package app.m1x.submit.model.message;

import app.m1x.submit.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header of a web service reply: {"success","transactionId","exception":{"exceptionCode",
 * "message","thrownAt","source"},"serverDT","message","version","notifications":[...]}.
 */
public class ApiResponseData {

    public final boolean success;
    public final ApiException exception;
    /**
     * The server's timestamp, sent back as the next updatesSince.
     */
    public final String message;
    public final String version;
    /**
     * Not final, unlike the other fields, so it can be replaced after construction.
     */
    public String transactionId;
    public final List<String> notifications;

    public ApiResponseData(JSONObject header) throws JSONException {
        // A header without success counts as a failure.
        this.success = header.optBoolean("success", false);
        final JSONObject exceptionJson = header.optJSONObject("exception");
        if (exceptionJson != null) {
            // Unlike CoinsInfo there is no source default: a missing source is empty, so the error
            // is neither a session error nor retryable.
            this.exception = new ApiException(exceptionJson.optInt("exceptionCode", -1),
                    exceptionJson.optString("message"), exceptionJson.optString("thrownAt"),
                    exceptionJson.optString("source"));
        } else {
            this.exception = null;
        }
        // Without a message the server time is the watermark, as for a streamed reply.
        this.message = header.optString("message", header.optString("serverDT"));
        this.version = header.optString("version");
        this.transactionId = header.optString("transactionId");
        final JSONArray notificationsJson = header.optJSONArray("notifications");
        // Always a list, empty when the key is missing; entries keep the server's order.
        this.notifications = new ArrayList<>();
        if (notificationsJson != null) {
            for (int i = 0; i < notificationsJson.length(); i++) {
                this.notifications.add(notificationsJson.getString(i));
            }
        }
    }

    public ApiResponseData(boolean success, ApiException exception, List<String> notifications, String transactionId) {
        // No server time is known here, so the watermark is empty.
        this(success, exception, notifications, transactionId, "");
    }

    /**
     * serverDT is the server's timestamp of the reply and becomes the message (watermark).
     */
    public ApiResponseData(boolean success, ApiException exception, List<String> notifications, String transactionId, String serverDT) {
        this.success = success;
        this.exception = exception;
        // null becomes an empty list, so notifications is never null whichever constructor ran.
        this.notifications = notifications == null ? new ArrayList<String>() : notifications;
        this.transactionId = transactionId;
        this.message = serverDT;
        // Locally built headers carry no version.
        this.version = "";
    }
}
