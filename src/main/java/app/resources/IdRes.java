/*
 * Gives each view and menu item id from R.id a constant of exactly the same name, so callers write
 * IdRes.x and never touch the generated class. Each field only copies its R value and holds no
 * other state, so no call order applies. If the R field is a compile-time constant, javac inlines
 * it here. Otherwise the value is read once, when IdRes is first initialized. To add an id,
 * declare it in a layout or menu XML first, then add a line here, since a line naming an R field
 * that does not exist will not compile.
 */
package app.resources;

/**
 * View and menu item ids of the shared screens, dialogs and mobile forms: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class IdRes {

    /**
     * The entries are sorted by name, which puts a repeated name next to its twin. A repeated
     * field name would not compile anyway. These seven activity_ ids are plain view ids:
     * findViewById returns null for any of them unless the inflated hierarchy declares that id.
     */
    public static final int activity_description = com.belroren.mcare.R.id.activity_description;
    public static final int activity_due_date = com.belroren.mcare.R.id.activity_due_date;
    public static final int activity_priorities_spinner = com.belroren.mcare.R.id.activity_priorities_spinner;
    public static final int activity_progress = com.belroren.mcare.R.id.activity_progress;
    public static final int activity_statuses_spinner = com.belroren.mcare.R.id.activity_statuses_spinner;
    public static final int activity_types_spinner = com.belroren.mcare.R.id.activity_types_spinner;
    public static final int activity_user = com.belroren.mcare.R.id.activity_user;
    /**
     * alert_message here and exception_message further down are separate ids. A view declared with
     * one cannot be found through the other.
     */
    public static final int alert_message = com.belroren.mcare.R.id.alert_message;
    public static final int date_time_picker = com.belroren.mcare.R.id.date_time_picker;
    /**
     * The three dialog button ids are independent ints. Code that tells the buttons apart must
     * compare against each constant, not rely on their order or spacing.
     */
    public static final int dialog_cancel = com.belroren.mcare.R.id.dialog_cancel;
    public static final int dialog_ok = com.belroren.mcare.R.id.dialog_ok;
    public static final int dialog_other = com.belroren.mcare.R.id.dialog_other;
    public static final int edit_text = com.belroren.mcare.R.id.edit_text;
    public static final int exception_message = com.belroren.mcare.R.id.exception_message;
    public static final int issue_add_fab = com.belroren.mcare.R.id.issue_add_fab;
    /**
     * The three list_dialog_ ids and mcm_list_dialog_list are separate ids, even though their
     * names share a stem.
     */
    public static final int list_dialog_checked = com.belroren.mcare.R.id.list_dialog_checked;
    public static final int list_dialog_code = com.belroren.mcare.R.id.list_dialog_code;
    public static final int list_dialog_desc = com.belroren.mcare.R.id.list_dialog_desc;
    /**
     * The mcm_ prefix is part of the R field name. Renaming the constant without renaming the XML
     * id breaks nothing at build time but leaves the two names out of step.
     */
    public static final int mcm_activity_content = com.belroren.mcare.R.id.mcm_activity_content;
    public static final int mcm_activity_toolbar = com.belroren.mcare.R.id.mcm_activity_toolbar;
    public static final int mcm_list_dialog_list = com.belroren.mcare.R.id.mcm_list_dialog_list;
    public static final int mcm_login_button = com.belroren.mcare.R.id.mcm_login_button;
    public static final int mcm_login_container = com.belroren.mcare.R.id.mcm_login_container;
    public static final int mcm_login_message = com.belroren.mcare.R.id.mcm_login_message;
    public static final int mcm_login_placeholder = com.belroren.mcare.R.id.mcm_login_placeholder;
    public static final int mcm_login_via_azure_button = com.belroren.mcare.R.id.mcm_login_via_azure_button;
    public static final int mcm_logout_button = com.belroren.mcare.R.id.mcm_logout_button;
    /**
     * Menu item ids live in the same R.id space as view ids, so these four ints are handled like
     * any other id here. Only how the caller uses them makes them menu ids.
     */
    public static final int mcm_menu_dialog_save = com.belroren.mcare.R.id.mcm_menu_dialog_save;
    public static final int mcm_menu_refresh = com.belroren.mcare.R.id.mcm_menu_refresh;
    public static final int mcm_menu_search = com.belroren.mcare.R.id.mcm_menu_search;
    public static final int mcm_menu_settings = com.belroren.mcare.R.id.mcm_menu_settings;
    public static final int mcm_password = com.belroren.mcare.R.id.mcm_password;
    public static final int mcm_password_layout = com.belroren.mcare.R.id.mcm_password_layout;
    public static final int mcm_username = com.belroren.mcare.R.id.mcm_username;
    public static final int mcm_username_layout = com.belroren.mcare.R.id.mcm_username_layout;
    public static final int menu_edit_form = com.belroren.mcare.R.id.menu_edit_form;
    public static final int menu_open_pdf = com.belroren.mcare.R.id.menu_open_pdf;
    public static final int menu_print_form = com.belroren.mcare.R.id.menu_print_form;
    /**
     * R holds both mobile_form_ and mobile_forms_ prefixes, and each constant keeps its R prefix
     * as it stands. Changing one to match the other points at a different, possibly missing,
     * resource.
     */
    public static final int mobile_form_section_footer = com.belroren.mcare.R.id.mobile_form_section_footer;
    public static final int mobile_form_section_list = com.belroren.mcare.R.id.mobile_form_section_list;
    public static final int mobile_form_section_next = com.belroren.mcare.R.id.mobile_form_section_next;
    public static final int mobile_form_section_previous = com.belroren.mcare.R.id.mobile_form_section_previous;
    public static final int mobile_form_section_spinner_selection = com.belroren.mcare.R.id.mobile_form_section_spinner_selection;
    public static final int mobile_form_section_title = com.belroren.mcare.R.id.mobile_form_section_title;
    public static final int mobile_form_table_link_list = com.belroren.mcare.R.id.mobile_form_table_link_list;
    public static final int mobile_form_table_link_list_continue = com.belroren.mcare.R.id.mobile_form_table_link_list_continue;
    public static final int mobile_forms_barrier = com.belroren.mcare.R.id.mobile_forms_barrier;
    public static final int mobile_forms_cc_me_checkbox = com.belroren.mcare.R.id.mobile_forms_cc_me_checkbox;
    public static final int mobile_forms_completion_status_container = com.belroren.mcare.R.id.mobile_forms_completion_status_container;
    public static final int mobile_forms_completion_status_spinner = com.belroren.mcare.R.id.mobile_forms_completion_status_spinner;
    /**
     * LayoutRes also has a mobile_forms_container, taken from R.layout. The two are different
     * resources, so this one belongs in findViewById and the LayoutRes one in inflate.
     */
    public static final int mobile_forms_container = com.belroren.mcare.R.id.mobile_forms_container;
    public static final int mobile_forms_device_contacts = com.belroren.mcare.R.id.mobile_forms_device_contacts;
    public static final int mobile_forms_field_actions = com.belroren.mcare.R.id.mobile_forms_field_actions;
    public static final int mobile_forms_field_checklist_container = com.belroren.mcare.R.id.mobile_forms_field_checklist_container;
    public static final int mobile_forms_field_checklist_values = com.belroren.mcare.R.id.mobile_forms_field_checklist_values;
    public static final int mobile_forms_field_clear = com.belroren.mcare.R.id.mobile_forms_field_clear;
    public static final int mobile_forms_field_empty_msg = com.belroren.mcare.R.id.mobile_forms_field_empty_msg;
    public static final int mobile_forms_field_label = com.belroren.mcare.R.id.mobile_forms_field_label;
    public static final int mobile_forms_field_label_error = com.belroren.mcare.R.id.mobile_forms_field_label_error;
    public static final int mobile_forms_field_open = com.belroren.mcare.R.id.mobile_forms_field_open;
    public static final int mobile_forms_field_value = com.belroren.mcare.R.id.mobile_forms_field_value;
    public static final int mobile_forms_field_value_container = com.belroren.mcare.R.id.mobile_forms_field_value_container;
    public static final int mobile_forms_menu_submit_form = com.belroren.mcare.R.id.mobile_forms_menu_submit_form;
    public static final int mobile_forms_notificationContainer = com.belroren.mcare.R.id.mobile_forms_notificationContainer;
    /**
     * This id and other_email_addresses further down are two distinct ids, so a view found through
     * one is not found through the other.
     */
    public static final int mobile_forms_other_email_addresses = com.belroren.mcare.R.id.mobile_forms_other_email_addresses;
    public static final int mobile_forms_workflow_add = com.belroren.mcare.R.id.mobile_forms_workflow_add;
    public static final int mobile_forms_workflow_comment = com.belroren.mcare.R.id.mobile_forms_workflow_comment;
    public static final int mobile_forms_workflow_due = com.belroren.mcare.R.id.mobile_forms_workflow_due;
    public static final int mobile_forms_workflow_due_check = com.belroren.mcare.R.id.mobile_forms_workflow_due_check;
    public static final int mobile_forms_workflow_item_delete = com.belroren.mcare.R.id.mobile_forms_workflow_item_delete;
    public static final int mobile_forms_workflow_list = com.belroren.mcare.R.id.mobile_forms_workflow_list;
    public static final int mobile_forms_workflow_name = com.belroren.mcare.R.id.mobile_forms_workflow_name;
    public static final int other_email_addresses = com.belroren.mcare.R.id.other_email_addresses;
    /**
     * pdfView keeps the camel case of its XML id, because the R field name copies the id exactly.
     * Lower-casing it here would name a field that R does not have.
     */
    public static final int pdfView = com.belroren.mcare.R.id.pdfView;
    public static final int signature_canvas = com.belroren.mcare.R.id.signature_canvas;
    public static final int sliding_tabs = com.belroren.mcare.R.id.sliding_tabs;
    public static final int spinner_list = com.belroren.mcare.R.id.spinner_list;
    public static final int spinner_message = com.belroren.mcare.R.id.spinner_message;
    public static final int viewpager = com.belroren.mcare.R.id.viewpager;

    /**
     * The private constructor stops instances from being made; the class is only a holder of
     * static constants.
     */
    private IdRes() {
    }
}
