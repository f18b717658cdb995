package app.res;

/**
 * Drawables: the ids of {@code com.belroren.mcare.R.drawable}, under the names the code uses.
 */
public final class ResDrawable {

    public static final int mcm_ic_action_info = com.belroren.mcare.R.drawable.mcm_ic_action_info;
    public static final int mcm_ic_image_error = com.belroren.mcare.R.drawable.mcm_ic_image_error;
    public static final int mcm_ic_image_placeholder = com.belroren.mcare.R.drawable.mcm_ic_image_placeholder;
    public static final int mobile_forms_section_entry_background = com.belroren.mcare.R.drawable.mobile_forms_section_entry_background;

    private ResDrawable() {
    }
}
