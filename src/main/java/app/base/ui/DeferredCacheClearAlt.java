/*
 * Keeps an AppConfig and hands it to SessionExecutionManager.runCleanup when run, letting the
 * cleanup be scheduled as a Runnable.
 */
package app.base.ui;

public final class DeferredCacheClearAlt implements Runnable {

    public final AppConfig target;

    public DeferredCacheClearAlt(final AppConfig target) {
        this.target = target;
    }

    @Override
    public void run() {
        SessionExecutionManager.runCleanup(target);
    }
}
