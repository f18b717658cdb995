/*
 * Mirrors R.layout as constants with matching names, for passing to inflate or setContentView.
 * Each field only copies its R value, inlined when that value is a constant, otherwise read when
 * LayoutRes is initialized. These are layout ids, not view ids, so they must not be given to
 * findViewById.
 */
package app.resources;

/**
 * Layouts of the shared screens, dialogs and mobile forms: the ids of {@code com.belroren.mcare.R.layout}, under the names the code uses.
 */
public final class LayoutRes {

    /**
     * The entries are sorted by name, with the mcm_ layouts first. A new layout XML needs its own
     * line here before code can name it through this class.
     */
    public static final int mcm_alert_dialog = com.belroren.mcare.R.layout.mcm_alert_dialog;
    public static final int mcm_application_info_activity = com.belroren.mcare.R.layout.mcm_application_info_activity;
    public static final int mcm_base_activity_with_toolbar = com.belroren.mcare.R.layout.mcm_base_activity_with_toolbar;
    public static final int mcm_base_dialog_with_toolbar = com.belroren.mcare.R.layout.mcm_base_dialog_with_toolbar;
    public static final int mcm_date_time_dialog = com.belroren.mcare.R.layout.mcm_date_time_dialog;
    public static final int mcm_edit_dialog = com.belroren.mcare.R.layout.mcm_edit_dialog;
    public static final int mcm_exception_dialog = com.belroren.mcare.R.layout.mcm_exception_dialog;
    public static final int mcm_info = com.belroren.mcare.R.layout.mcm_info;
    public static final int mcm_info_config_item = com.belroren.mcare.R.layout.mcm_info_config_item;
    public static final int mcm_list_dialog = com.belroren.mcare.R.layout.mcm_list_dialog;
    public static final int mcm_list_dialog_item = com.belroren.mcare.R.layout.mcm_list_dialog_item;
    public static final int mcm_loading_item = com.belroren.mcare.R.layout.mcm_loading_item;
    public static final int mcm_loading_progress = com.belroren.mcare.R.layout.mcm_loading_progress;
    public static final int mcm_login = com.belroren.mcare.R.layout.mcm_login;
    public static final int mcm_login_activity = com.belroren.mcare.R.layout.mcm_login_activity;
    public static final int mcm_multi_selection_dialog_item = com.belroren.mcare.R.layout.mcm_multi_selection_dialog_item;
    public static final int mcm_signature_dialog = com.belroren.mcare.R.layout.mcm_signature_dialog;
    /**
     * The spinner item layout and its _dropdown counterpart are two separate layout ids with
     * separate values.
     */
    public static final int mcm_simple_spinner_item = com.belroren.mcare.R.layout.mcm_simple_spinner_item;
    public static final int mcm_simple_spinner_item_dropdown = com.belroren.mcare.R.layout.mcm_simple_spinner_item_dropdown;
    public static final int mcm_single_selection_dialog_item = com.belroren.mcare.R.layout.mcm_single_selection_dialog_item;
    public static final int mcm_spinner_dialog = com.belroren.mcare.R.layout.mcm_spinner_dialog;
    /**
     * The mobile_forms_ layouts follow, still in alphabetical order. Each name must match a file
     * under res/layout, or this line will not compile.
     */
    public static final int mobile_forms_activity_add_edit_issue = com.belroren.mcare.R.layout.mobile_forms_activity_add_edit_issue;
    public static final int mobile_forms_checkbox_item = com.belroren.mcare.R.layout.mobile_forms_checkbox_item;
    public static final int mobile_forms_checklist_item = com.belroren.mcare.R.layout.mobile_forms_checklist_item;
    /**
     * IdRes holds a view id with this same name. The two ints come from different resource types
     * and are not interchangeable.
     */
    public static final int mobile_forms_container = com.belroren.mcare.R.layout.mobile_forms_container;
    public static final int mobile_forms_date_item = com.belroren.mcare.R.layout.mobile_forms_date_item;
    public static final int mobile_forms_date_time_item = com.belroren.mcare.R.layout.mobile_forms_date_time_item;
    public static final int mobile_forms_document_item = com.belroren.mcare.R.layout.mobile_forms_document_item;
    public static final int mobile_forms_form_main_activity = com.belroren.mcare.R.layout.mobile_forms_form_main_activity;
    public static final int mobile_forms_image_item = com.belroren.mcare.R.layout.mobile_forms_image_item;
    public static final int mobile_forms_images_item = com.belroren.mcare.R.layout.mobile_forms_images_item;
    public static final int mobile_forms_label_item = com.belroren.mcare.R.layout.mobile_forms_label_item;
    public static final int mobile_forms_location_item = com.belroren.mcare.R.layout.mobile_forms_location_item;
    public static final int mobile_forms_multi_select_item = com.belroren.mcare.R.layout.mobile_forms_multi_select_item;
    public static final int mobile_forms_plain_text_item = com.belroren.mcare.R.layout.mobile_forms_plain_text_item;
    public static final int mobile_forms_print_form_activity = com.belroren.mcare.R.layout.mobile_forms_print_form_activity;
    public static final int mobile_forms_read_only_label_item = com.belroren.mcare.R.layout.mobile_forms_read_only_label_item;
    public static final int mobile_forms_read_only_text_item = com.belroren.mcare.R.layout.mobile_forms_read_only_text_item;
    public static final int mobile_forms_section = com.belroren.mcare.R.layout.mobile_forms_section;
    public static final int mobile_forms_section_single_link = com.belroren.mcare.R.layout.mobile_forms_section_single_link;
    public static final int mobile_forms_signature_item = com.belroren.mcare.R.layout.mobile_forms_signature_item;
    public static final int mobile_forms_spinner_item = com.belroren.mcare.R.layout.mobile_forms_spinner_item;
    public static final int mobile_forms_submit_form_activity = com.belroren.mcare.R.layout.mobile_forms_submit_form_activity;
    public static final int mobile_forms_table_link_item = com.belroren.mcare.R.layout.mobile_forms_table_link_item;
    public static final int mobile_forms_table_link_list = com.belroren.mcare.R.layout.mobile_forms_table_link_list;
    public static final int mobile_forms_text_item = com.belroren.mcare.R.layout.mobile_forms_text_item;
    public static final int mobile_forms_time_item = com.belroren.mcare.R.layout.mobile_forms_time_item;
    public static final int mobile_forms_toggle_item = com.belroren.mcare.R.layout.mobile_forms_toggle_item;
    /**
     * mobile_forms_unknown_item sits among the other mobile_forms_ item layouts and is an ordinary
     * layout id like them.
     */
    public static final int mobile_forms_unknown_item = com.belroren.mcare.R.layout.mobile_forms_unknown_item;
    public static final int mobile_forms_view_pdf_activity = com.belroren.mcare.R.layout.mobile_forms_view_pdf_activity;
    public static final int mobile_forms_workflow_item = com.belroren.mcare.R.layout.mobile_forms_workflow_item;
    public static final int mobile_forms_workflow_responses_activity = com.belroren.mcare.R.layout.mobile_forms_workflow_responses_activity;
    public static final int mobile_forms_workflows_card_item = com.belroren.mcare.R.layout.mobile_forms_workflows_card_item;

    /**
     * The private constructor stops instances from being made; only the static constants are used.
     */
    private LayoutRes() {
    }
}
