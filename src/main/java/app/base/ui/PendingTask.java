package app.base.ui;

/**
 * A job the current screen runs on resume (BaseActivity.processPendingTask): once when queued and
 * visible, or again whenever interval ms have passed since lastRun when periodic. skipNext skips
 * one resume.
 */
public abstract class PendingTask {
    public boolean skipNext;
    public boolean queued;
    public boolean visible;
    public boolean periodic;
    public long lastRun;
    public long interval;

    /** Records the run time and runs the job on the given screen. */
    public void run(BaseActivity<?, ?> activity) {
        lastRun = System.currentTimeMillis();
        perform(activity);
    }

    public abstract void perform(BaseActivity<?, ?> activity);
}
