package app.mobile.core;

/**
 * View ids of the form activity: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class CoreIds {

    public static final int mcm_activity_toolbar = com.belroren.mcare.R.id.mcm_activity_toolbar;

    private CoreIds() {
    }
}
