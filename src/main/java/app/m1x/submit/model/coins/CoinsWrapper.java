/*
 * Holds one pass-through request and turns it into JSON text with toJson.
 */
package app.m1x.submit.model.coins;

import app.m1x.submit.api.body.JsonBody;
import app.m1x.submit.model.message.RequestHeader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request of a pass-through call, sent inside {"coins":{"header":[W]}} as
 * W = {"transactionId","operation","header":H,"body":B}.
 */
public class CoinsWrapper {

    public final String transactionId;
    public final String operation;
    public final RequestHeader header;
    public final JsonBody body;

    public CoinsWrapper(String transactionId, String operation, RequestHeader header, JsonBody body) {
        this.transactionId = transactionId;
        this.operation = operation;
        this.header = header;
        this.body = body;
    }

    public String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("transactionId", transactionId);
        json.put("operation", operation);
        // The header's text is parsed back so that it nests as an object and not as an escaped
        // string.
        json.put("header", new JSONObject(header.toJson()));
        // A null or empty body leaves the body key out; any other text must be a JSON object, or
        // toJson throws JSONException.
        if (body != null && body.json != null && !body.json.isEmpty()) {
            json.put("body", new JSONObject(body.json));
        }
        return json.toString();
    }
}
