package app.settings.api;

/**
 * The callbacks take no arguments, so an observer must hold any context it needs itself.
 */
public interface LifecycleObserver {

    /** Call when activity is start */
    void onStart();
    /** Call when activity is stop */
    void onStop();
    /** Call when applcation is starting */
    void onReady();
}
