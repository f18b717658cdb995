package app.support.json.reader;

import com.coins.support.jsonreader.JsonToken;

import java.io.IOException;
import java.io.Reader;

/**
 * A streaming JSON reader over gson's {@link com.google.gson.stream.JsonReader}.
 * {@link #peek()} looks at the next token and leaves it in {@link #token}; for a value token
 * (string, number, boolean, null) it also reads the value's text into {@link #value} ("true" or
 * "false" for a boolean, null for null) and holds it until {@link #advance()}, a next/skip call or
 * {@link #expect(JsonToken)} moves past it. Read and syntax errors are thrown as
 * IllegalStateException.
 */
public class JsonReader {
    public JsonToken token;
    public String value;

    private final com.google.gson.stream.JsonReader reader;
    /** True while a peeked value has been read from the stream but not yet moved past. */
    private boolean valuePending;

    public JsonReader(Reader in) {
        reader = new com.google.gson.stream.JsonReader(in);
    }

    public JsonToken peek() {
        if (valuePending) {
            return token;
        }
        try {
            value = null;
            switch (reader.peek()) {
                case BEGIN_OBJECT:
                    token = JsonToken.BEGIN_OBJECT;
                    break;
                case END_OBJECT:
                    token = JsonToken.END_OBJECT;
                    break;
                case BEGIN_ARRAY:
                    token = JsonToken.BEGIN_ARRAY;
                    break;
                case END_ARRAY:
                    token = JsonToken.END_ARRAY;
                    break;
                case NAME:
                    token = JsonToken.NAME;
                    break;
                case STRING:
                    token = JsonToken.STRING;
                    value = reader.nextString();
                    valuePending = true;
                    break;
                case NUMBER:
                    token = JsonToken.NUMBER;
                    value = reader.nextString();
                    valuePending = true;
                    break;
                case BOOLEAN:
                    token = JsonToken.BOOLEAN;
                    value = reader.nextBoolean() ? "true" : "false";
                    valuePending = true;
                    break;
                case NULL:
                    token = JsonToken.NULL;
                    reader.nextNull();
                    valuePending = true;
                    break;
                default:
                    token = JsonToken.END_DOCUMENT;
                    break;
            }
            return token;
        } catch (IOException e) {
            throw new IllegalStateException("Error reading JSON: " + e.getMessage(), e);
        }
    }

    /** Moves past the value last seen through {@link #peek()}. */
    public void advance() {
        peek();
        if (valuePending) {
            valuePending = false;
        } else {
            skipValue();
        }
    }

    /** Consumes the next token, which must be expected. */
    public void expect(JsonToken expected) {
        JsonToken actual = peek();
        if (actual != expected) {
            throw new IllegalStateException("Expected " + expected + " but was " + actual);
        }
        try {
            switch (expected) {
                case BEGIN_OBJECT:
                    reader.beginObject();
                    break;
                case END_OBJECT:
                    reader.endObject();
                    break;
                case BEGIN_ARRAY:
                    reader.beginArray();
                    break;
                case END_ARRAY:
                    reader.endArray();
                    break;
                case NAME:
                    reader.nextName();
                    break;
                default:
                    valuePending = false;
                    break;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error reading JSON: " + e.getMessage(), e);
        }
    }

    /** Whether the current object or array has another element. */
    public boolean hasNext() {
        if (valuePending) {
            return true;
        }
        try {
            return reader.hasNext();
        } catch (IOException e) {
            throw new IllegalStateException("Error reading JSON: " + e.getMessage(), e);
        }
    }

    public String nextName() {
        if (valuePending) {
            throw new IllegalStateException("Expected a name but was " + token);
        }
        try {
            String name = reader.nextName();
            token = JsonToken.NAME;
            value = name;
            return name;
        } catch (IOException e) {
            throw new IllegalStateException("Error reading JSON: " + e.getMessage(), e);
        }
    }

    /** The next string, or the text of the next number. */
    public String nextString() {
        JsonToken actual = peek();
        if (actual != JsonToken.STRING && actual != JsonToken.NUMBER) {
            throw new IllegalStateException("Expected a string but was " + actual);
        }
        valuePending = false;
        return value;
    }

    /** Skips the next value, with all it holds when it is an object or array. */
    public void skipValue() {
        if (valuePending) {
            valuePending = false;
            return;
        }
        try {
            reader.skipValue();
        } catch (IOException e) {
            throw new IllegalStateException("Error reading JSON: " + e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        valuePending = false;
        reader.close();
    }
}
