package app.auth.jwt;

/**
 * Stands for a claim the token does not hold; it has no value.
 */
public class EmptyClaim extends TokenClaim {

    public EmptyClaim() {
        super(null);
    }
}
