/*
 * Holds 17 static final int constants between 2131558401 and 2131558418, grouped under names such
 * as clear_menu, mcm_ and mobile_forms_; their values are compiled into each caller.
 */
package app.res;

public final class MenuRes {

    public static final int clear_menu = 2131558401;
    public static final int mcm_base = 2131558402;
    public static final int mcm_dialog = 2131558403;
    public static final int mcm_image_editor_options = 2131558404;
    public static final int mcm_image_viewer_options = 2131558405;

    public static final int mcm_info = 2131558406;
    public static final int mcm_login = 2131558407;
    public static final int mcm_search = 2131558408;
    /**
     * The entries are not in value order: mobile_forms_grid_view_menu, 2131558412, comes before
     * mobile_forms_edit_pdf, 2131558410, so look entries up by name.
     */
    public static final int mobile_forms_grid_view_menu = 2131558412;
    public static final int mobile_forms_edit_pdf = 2131558410;

    public static final int mobile_forms_calendar_view_menu = 2131558409;
    public static final int mobile_forms_form_preview = 2131558411;
    public static final int mobile_forms_open_pdf = 2131558413;
    public static final int mobile_forms_print_form_menu = 2131558414;
    public static final int mobile_forms_save = 2131558415;
    public static final int mobile_forms_submit_form_menu = 2131558416;
    public static final int save_menu = 2131558418;
}
