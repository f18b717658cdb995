package app.commons.lib.photores;

/**
 * Layouts of the photo list button: the ids of {@code com.belroren.mcare.R.layout}, under the names the code uses.
 */
public final class PhotoLayoutIds {

    public static final int mcm_photo_list_fab_content = com.belroren.mcare.R.layout.mcm_photo_list_fab_content;

    private PhotoLayoutIds() {
    }
}
