/*
 * Holds two strings, fixed at construction, so they can be passed or returned together.
 */
package app.model;

/**
 * A pair of strings.
 */
public class StringPair {
	public final String first;
	public final String second;

	public StringPair(final String first, final String second) {
		this.first = first;
		this.second = second;
	}
}
