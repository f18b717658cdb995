package app.core.shared;

/**
 * Layouts shared by the inspection screens: the ids of {@code com.belroren.mcare.R.layout}, under the names the code uses.
 */
public final class LayoutIds {

    public static final int mcm_base_dialog_with_toolbar = com.belroren.mcare.R.layout.mcm_base_dialog_with_toolbar;

    private LayoutIds() {
    }
}
