/*
 * Declares iconResIdAt for each position and getCount for the number of positions.
 */
package app.indicator;

public interface IconPageProvider {
    int iconResIdAt(int position);

	int getCount();
}
