package app.auth.jwt;

/**
 * One claim of a token's payload.
 */
public class TokenClaim {

    public final Object value;

    public TokenClaim(Object value) {
        this.value = value;
    }

    /**
     * The claim as text; null when it is not a string.
     */
    public String stringValue() {
        return value instanceof String ? (String) value : null;
    }
}
