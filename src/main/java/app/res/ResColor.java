package app.res;

/**
 * Colours of the mobile forms: the ids of {@code com.belroren.mcare.R.color}, under the names the code uses.
 */
public final class ResColor {

    public static final int coins_flat_error = com.belroren.mcare.R.color.coins_flat_error;

    private ResColor() {
    }
}
