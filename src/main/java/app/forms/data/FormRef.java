package app.forms.data;

/**
 * Marker type with no members; FormGateway.getSession returns it.
 */
public interface FormRef {
}
