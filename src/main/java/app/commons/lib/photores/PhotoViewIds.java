package app.commons.lib.photores;

/**
 * View ids of the photo list button: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class PhotoViewIds {

    public static final int mcm_photo_fab = com.belroren.mcare.R.id.mcm_photo_fab;

    private PhotoViewIds() {
    }
}
