package app.m1x.submit.api;

/**
 * An error reported by the server ("M1x", "Coins") or made by the client library ("Client Library":
 * -1 unknown or transport failure, -2 session expired, -3 session not valid, -4 offline). Its wire
 * form is {"exceptionCode","message","thrownAt","source"}.
 */
public class ApiException {

    /**
     * Returned when no response is known for a transaction.
     */
    public static final ApiException UNKNOWN = new ApiException(-1, "Unknown exception occurred.", "", "Client Library");

    public final int code;
    public final String message;
    public final String thrownAt;
    public final String source;
    /**
     * The HTTP status of a failed call; 0 when no reply came or the error is not an HTTP one.
     */
    public final int statusCode;

    public ApiException(int code, String message, String thrownAt, String source) {
        this(code, message, thrownAt, source, 0);
    }

    public ApiException(int code, String message, String thrownAt, String source, int statusCode) {
        this.code = code;
        this.message = message;
        this.thrownAt = thrownAt;
        this.source = source;
        this.statusCode = statusCode;
    }

    /**
     * Bad credentials, an invalid or an expired session: the user must sign in again.
     */
    public boolean isSessionException() {
        if ("M1x".equals(source)) {
            return code >= 1000 && code <= 1003;
        }
        return "Client Library".equals(source) && (code == -2 || code == -3);
    }

    /**
     * A failure of the transport rather than of the request: offline, no reply, or a server error
     * (HTTP 5xx). The same call may succeed later.
     */
    public boolean isRetryable() {
        if (!"Client Library".equals(source)) {
            return false;
        }
        return code == -4 || (code == -1 && (statusCode == 0 || statusCode >= 500));
    }

    public boolean isFinal() {
        return !isRetryable();
    }

    @Override
    public String toString() {
        return "ApiException{code=" + code + ", message='" + message + '\'' + ", thrownAt='" + thrownAt + '\''
                + ", source='" + source + '\'' + ", statusCode=" + statusCode + '}';
    }
}
