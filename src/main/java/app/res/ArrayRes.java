/*
 * Holds six static final int constants that are compiled into callers; their values run from
 * 2130903041 to 2130903049 but are listed in name groups, not in value order.
 */
package app.res;

public final class ArrayRes {

    public static final int vscp_default_colors = 2130903047;
    public static final int mobile_forms_add_photo_sources_options = 2130903045;

    public static final int mcm_image_editor_color_picker_colors = 2130903041;
    public static final int mcm_photo_tags = 2130903042;
    public static final int zxing_preferences_front_light_options = 2130903048;
    public static final int zxing_preferences_front_light_values = 2130903049;
}
