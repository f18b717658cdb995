package app.m1x.submit.model;

/**
 * Outcome of one HTTP call: the body text (or file path), or an error message with the HTTP status
 * (0 when no reply came).
 */
public class ExecutionResult {

    public final String result;
    public final String errorMessage;
    public final int statusCode;

    public ExecutionResult(String result, String errorMessage, int statusCode) {
        this.result = result;
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
    }
}
