package app.m1x.submit;

/**
 * A request which can be identified using a globally unique identifier.
 *
 */
public interface IdentifiableRequest extends Identifiable {
}
