/*
 * Mirrors the R.id values of the information and loading screens as constants with matching names.
 * Each field only copies its R value, inlined when that field is a constant, otherwise read when
 * Ids is initialized. No other state or behaviour is involved.
 */
package app.resources;

/**
 * View and menu item ids of the information and loading screens: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class Ids {

    /**
     * The info_ ids are plain view ids. A lookup with any of them finds a view only inside a
     * hierarchy whose layout declares that id.
     */
    public static final int info_app_name = com.belroren.mcare.R.id.info_app_name;
    public static final int info_configuration_code = com.belroren.mcare.R.id.info_configuration_code;
    public static final int info_configuration_company = com.belroren.mcare.R.id.info_configuration_company;
    public static final int info_configuration_recyclerview = com.belroren.mcare.R.id.info_configuration_recyclerview;
    public static final int info_configuration_value = com.belroren.mcare.R.id.info_configuration_value;
    public static final int info_domain = com.belroren.mcare.R.id.info_domain;
    public static final int info_installation_id = com.belroren.mcare.R.id.info_installation_id;
    public static final int info_kco = com.belroren.mcare.R.id.info_kco;
    public static final int info_pending_submissions = com.belroren.mcare.R.id.info_pending_submissions;
    public static final int info_session = com.belroren.mcare.R.id.info_session;
    public static final int info_update_frequency = com.belroren.mcare.R.id.info_update_frequency;
    public static final int info_update_frequency_label = com.belroren.mcare.R.id.info_update_frequency_label;
    public static final int info_user = com.belroren.mcare.R.id.info_user;
    public static final int info_version = com.belroren.mcare.R.id.info_version;
    public static final int loading_item_desc = com.belroren.mcare.R.id.loading_item_desc;
    public static final int loading_item_progress_bar = com.belroren.mcare.R.id.loading_item_progress_bar;
    public static final int loading_item_status = com.belroren.mcare.R.id.loading_item_status;
    public static final int loading_progress_bar = com.belroren.mcare.R.id.loading_progress_bar;
    public static final int loading_progress_list = com.belroren.mcare.R.id.loading_progress_list;
    /**
     * This is a menu item id, kept here with the view ids because both come from the same R.id
     * space.
     */
    public static final int mcm_menu_clear_buffer = com.belroren.mcare.R.id.mcm_menu_clear_buffer;

    private Ids() {
    }
}
