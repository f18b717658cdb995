/*
 * Declares only iconResIdAt, the same signature IconPageProvider has, with no count.
 */
package app.indicator;

public interface IconResProvider {
    int iconResIdAt(int position);
}
