package app.commons.lib.locationres;

/**
 * View and menu item ids of the location picker: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class LocationViewIds {

    public static final int mapFragment = com.belroren.mcare.R.id.mapFragment;
    public static final int menu_clear = com.belroren.mcare.R.id.menu_clear;
    public static final int menu_save = com.belroren.mcare.R.id.menu_save;

    private LocationViewIds() {
    }
}
