package app.base.ui;

/**
 * Marks a screen on which neither re-authentication is started nor the idle time is recorded.
 */
public interface AuthExemptActivity {
}
