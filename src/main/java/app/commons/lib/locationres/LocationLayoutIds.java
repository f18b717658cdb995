package app.commons.lib.locationres;

/**
 * Layouts of the location picker: the ids of {@code com.belroren.mcare.R.layout}, under the names the code uses.
 */
public final class LocationLayoutIds {

    public static final int mcm_location_picker_activity = com.belroren.mcare.R.layout.mcm_location_picker_activity;

    private LocationLayoutIds() {
    }
}
