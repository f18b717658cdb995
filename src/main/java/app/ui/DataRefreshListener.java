/*
 * Single-method callback interface, onDataChanged, with no arguments or result.
 */
package app.ui;

public interface DataRefreshListener
{
    void onDataChanged();
}
