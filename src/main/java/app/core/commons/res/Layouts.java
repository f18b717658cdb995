package app.core.commons.res;

/**
 * Layouts of the photo list: the ids of {@code com.belroren.mcare.R.layout}, under the names the code uses.
 */
public final class Layouts {

    public static final int mcm_photo_list_item = com.belroren.mcare.R.layout.mcm_photo_list_item;
    public static final int mcm_simple_spinner_item_dropdown = com.belroren.mcare.R.layout.mcm_simple_spinner_item_dropdown;
    public static final int mcm_simple_spinner_item_no_side_paddings = com.belroren.mcare.R.layout.mcm_simple_spinner_item_no_side_paddings;

    private Layouts() {
    }
}
