package app.core.commons.res;

/**
 * View ids of a photo list item: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class Ids {

    public static final int mcm_photo_item_delete = com.belroren.mcare.R.id.mcm_photo_item_delete;
    public static final int mcm_photo_item_image = com.belroren.mcare.R.id.mcm_photo_item_image;
    public static final int mcm_photo_item_notes = com.belroren.mcare.R.id.mcm_photo_item_notes;
    public static final int mcm_photo_item_switch = com.belroren.mcare.R.id.mcm_photo_item_switch;
    public static final int mcm_photo_item_tag = com.belroren.mcare.R.id.mcm_photo_item_tag;
    public static final int mcm_photo_text_info = com.belroren.mcare.R.id.mcm_photo_text_info;

    private Ids() {
    }
}
