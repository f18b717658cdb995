/*
 * Callback interface with a no-argument readiness hook and a text-message hook.
 */
package app.ui;

public interface ActionListener
{
    void onReady();

    void onMessage(String message);
}
