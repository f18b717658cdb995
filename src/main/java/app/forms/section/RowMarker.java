package app.forms.section;

/**
 * Declares no members, so implementing it adds nothing to a class.
 */
public interface RowMarker {}
