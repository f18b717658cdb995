package app.photo;

/**
 * Wraps a single call to d() on the given action so it can be posted as a Runnable.
 */
public final class ReloadRunnable implements Runnable {

    public final c.c.a.f_2 action;

    public ReloadRunnable(c.c.a.f_2 action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.d();
    }
}
