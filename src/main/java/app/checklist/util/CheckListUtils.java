package app.checklist.util;

import app.base.ui.AppConfig;

/**
 * Checklist helpers of the mobile forms module; init gives them the application when the module
 * is registered.
 */
public final class CheckListUtils {
    public static AppConfig<?> app;

    private CheckListUtils() {
    }

    public static void init(AppConfig<?> application) {
        app = application;
    }
}
