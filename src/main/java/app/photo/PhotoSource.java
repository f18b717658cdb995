/*
 * Marker interface with no members; DocumentImportTask casts an instance of it to
 * NormalSectionFragment.
 */
package app.photo;

public interface PhotoSource {
}
