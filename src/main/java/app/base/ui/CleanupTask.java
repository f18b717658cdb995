/*
 * Runnable that calls SessionExecutionManager.runCleanup with the AppConfig it was built with.
 */
package app.base.ui;

public final class CleanupTask implements Runnable {

    public final AppConfig config;

    public CleanupTask(AppConfig config) {
        this.config = config;
    }

    @Override
    public void run() {
        SessionExecutionManager.runCleanup(this.config);
    }
}
