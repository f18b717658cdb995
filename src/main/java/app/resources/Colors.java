package app.resources;

/**
 * Colours: the ids of {@code com.belroren.mcare.R.color}, under the names the code uses.
 */
public final class Colors {

    public static final int coins_flat_blue = com.belroren.mcare.R.color.coins_flat_blue;
    public static final int coins_flat_light_blue = com.belroren.mcare.R.color.coins_flat_light_blue;
    public static final int coins_flat_orange = com.belroren.mcare.R.color.coins_flat_orange;
    public static final int coins_flat_purple = com.belroren.mcare.R.color.coins_flat_purple;
    public static final int coins_white = com.belroren.mcare.R.color.coins_white;

    private Colors() {
    }
}
