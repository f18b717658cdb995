package app.m1x.submit.api.body;

import org.json.JSONObject;

/**
 * JSON text sent as the body of a web service request. An empty text means no body.
 */
public class JsonBody {

    public final String json;

    public JsonBody(String json) {
        this.json = json;
    }

    public JsonBody(JSONObject json) {
        this(json.toString());
    }

    @Override
    public String toString() {
        return json;
    }
}
