package app.forms.data;

/**
 * Marker type with no members; FormGateway.findDocument returns it.
 */
public interface DocumentRef {
}
