package app;

/**
 * Dimensions: the ids of {@code com.belroren.mcare.R.dimen}, under the names the code uses.
 */
public final class Dimens {

    public static final int mcm_activity_vertical_margin = com.belroren.mcare.R.dimen.mcm_activity_vertical_margin;

    private Dimens() {
    }
}
