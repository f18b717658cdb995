package app.photo;

/**
 * Wraps a single call to clearMemory() on the given action so it can be posted as a Runnable.
 */
public final class ReloadRunnable implements Runnable {

    public final com.bumptech.glide.Glide action;

    public ReloadRunnable(com.bumptech.glide.Glide action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.clearMemory();
    }
}
