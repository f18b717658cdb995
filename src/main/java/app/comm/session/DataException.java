/*
 * Holds an error code with an optional free-form message and payload; it is a plain value object,
 * not a Throwable. Codes 0 and 8 are the only ones whose identity includes the message: equals and
 * hashCode use the message for them, and the payload-only constructor refuses them.
 */
package app.comm.session;

/**
 * An object class for exception info.
 */
public class DataException {

    /**
     * a code for predefined custom message<br>
     * note: the codes 0 and 8 (EXCEPTION_CUSTOM, EXCEPTION_SERVER_CUSTOM) carry a custom message.
     */
    public int code;

    /** a free-form message */
    public String customMessage;
    /**
     * a payload object, may be null.
     */
    public InvocationKey payload;

    public DataException(int code, String customMessage, InvocationKey payload)
    {
        this.code = code;
        this.customMessage = customMessage;
        this.payload = payload;
    }

    public DataException(int code, InvocationKey payload)
    {
        this.code = code;
        this.customMessage = null;
        this.payload = payload;

        // This constructor has no message, so it rejects codes 0 and 8. The fields are set first,
        // but the object is never handed back.
        if (code == 0 ||
                code == 8) {
            throw new IllegalArgumentException("The EXCEPTION_CUSTOM or EXCEPTION_SERVER_CUSTOM is not a valid.");
        }
    }

    public DataException(int code, String customMessage) {
        this.code = code;
        this.customMessage = customMessage;
        this.payload = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataException exception = (DataException) o;

        // For any other code the message is ignored, so code 5 with "a" equals code 5 with "b".
        // For 0 and 8, both the code and the message must match.
        if (code != 0 &&
                code != 8) {
            return code == exception.code;
        }
        else {
            return code == exception.code && customMessage.equals(exception.customMessage);
        }
    }

    @Override
    public int hashCode() {
        // Mirrors equals so that equal objects hash alike. For code 8 the result is 31*8 + message
        // hash, that is 248 plus the message's hashCode.
        if (code == 0 ||
                code == 8) {
            int result = code;
            result = 31 * result + customMessage.hashCode();
            return result;
        } else {
            return code;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("DataException{")
                .append("code=")
                .append(code)
                .append(", customMessage='")
                .append(customMessage)
                .append('\'')
                .append('}')
                .toString();
    }
}
