/*
 * Declares a public interface with no methods, so implementing it adds no obligations.
 */
package c.k.b.e.photolist;

public interface PhotoListCallbacks {
}
