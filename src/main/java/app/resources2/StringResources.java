/*
 * Holds nothing but public static final int fields, one per name, which other code reads as
 * constants; there are no methods, no mutable state and no call order to respect. The values rise
 * strictly in declaration order, which is also the character-code order of the field names, so no
 * two fields share a value. Each field is a compile-time constant, so the compiler copies its
 * number into every class that reads it, and a changed value here reaches only callers compiled
 * again with this class. Runs of consecutive values are broken by gaps, so no code should reach a
 * neighbouring field by adding or subtracting one.
 */
package app.resources2;

/**
 * Declared final so no subclass can add to or shadow these constants; every member is static, so
 * callers reach them through the class name without an instance.
 */
public final class StringResources {
    /**
     * First of 27 fields whose values run without a break from 2131820544 to 2131820570. Within
     * this run, value minus 2131820544 equals the field's position in declaration order, counted
     * from zero: abc_capital_off is 2131820550, position 6, the seventh field.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * The value jumps from 2131820570 to 2131820575 here, so 2131820571 through 2131820574 match
     * no field in this class, and a lookup from number back to name finds nothing for them here.
     */
    public static final int action_exit = 2131820575;
    public static final int action_retry = 2131820576;
    public static final int action_retry_insert = 2131820577;
    /**
     * Eight consecutive values, 2131820579 to 2131820586, with 2131820578 unused just before. The
     * three priority fields come first and the five status fields after, purely because of the
     * name order. Nothing in the numbers marks where one set ends and the other begins.
     */
    public static final int activity_workbench_priority_high = 2131820579;
    public static final int activity_workbench_priority_low = 2131820580;
    public static final int activity_workbench_priority_normal = 2131820581;
    public static final int activity_workbench_status_completed = 2131820582;
    public static final int activity_workbench_status_deferred = 2131820583;
    public static final int activity_workbench_status_in_progress = 2131820584;
    public static final int activity_workbench_status_not_started = 2131820585;
    public static final int activity_workbench_status_waiting = 2131820586;
    /**
     * From here the values become sparse: annotate at 2131820606 follows 2131820586, leaving 19
     * unused numbers between them. Only a field's name, not its number, tells which neighbours it
     * belongs with.
     */
    public static final int annotate = 2131820606;
    public static final int app_loading = 2131820609;
    public static final int appbar_scrolling_view_behavior = 2131820611;
    public static final int ascending = 2131820613;
    public static final int authenticating_message = 2131820614;
    public static final int bottom_sheet_behavior = 2131820615;
    public static final int broker_helper_manifest = 2131820616;
    public static final int broker_helper_package = 2131820617;
    public static final int broker_helper_redirect = 2131820618;
    public static final int broker_helper_signature = 2131820619;
    public static final int broker_helper_title = 2131820620;
    public static final int broker_processing = 2131820621;
    public static final int category = 2131820629;
    /**
     * Three consecutive values, 2131820633 to 2131820635, followed by chip_text at 2131820637, so
     * 2131820636 is unused.
     */
    public static final int character_counter_content_description = 2131820633;
    public static final int character_counter_overflowed_content_description = 2131820634;
    public static final int character_counter_pattern = 2131820635;
    public static final int chip_text = 2131820637;
    public static final int clear = 2131820638;
    public static final int clear_all_message = 2131820639;
    public static final int clear_buffer = 2131820640;
    public static final int clear_communication_buffer_message = 2131820641;
    public static final int clear_text_end_icon_content_description = 2131820642;
    public static final int close = 2131820643;
    /**
     * Starts a run of 19 consecutive values, 2131820645 to 2131820663, that continues past the
     * last common_google_play_services_ field through company_selection. The numbers alone cannot
     * separate the 15 fields sharing that prefix from the four that follow.
     */
    public static final int common_google_play_services_enable_button = 2131820645;
    public static final int common_google_play_services_enable_text = 2131820646;
    public static final int common_google_play_services_enable_title = 2131820647;
    public static final int common_google_play_services_install_button = 2131820648;
    public static final int common_google_play_services_install_text = 2131820649;
    public static final int common_google_play_services_install_title = 2131820650;
    public static final int common_google_play_services_notification_channel_name = 2131820651;
    public static final int common_google_play_services_notification_ticker = 2131820652;
    public static final int common_google_play_services_unknown_issue = 2131820653;
    public static final int common_google_play_services_unsupported_text = 2131820654;
    public static final int common_google_play_services_update_button = 2131820655;
    public static final int common_google_play_services_update_text = 2131820656;
    public static final int common_google_play_services_update_title = 2131820657;
    public static final int common_google_play_services_updating_text = 2131820658;
    public static final int common_google_play_services_wear_update_text = 2131820659;
    public static final int common_open_on_phone = 2131820660;
    public static final int common_signin_button_text = 2131820661;
    public static final int common_signin_button_text_long = 2131820662;
    public static final int company_selection = 2131820663;
    public static final int config_updates = 2131820669;
    public static final int copy_toast_msg = 2131820682;
    public static final int descending = 2131820688;
    /**
     * Seven dialog_ fields with consecutive values 2131820694 to 2131820700. Because every value
     * is distinct, they can serve together as case labels in one switch without a duplicate-label
     * error.
     */
    public static final int dialog_back = 2131820694;
    public static final int dialog_cancel = 2131820695;
    public static final int dialog_clear = 2131820696;
    public static final int dialog_ok = 2131820697;
    public static final int dialog_other = 2131820698;
    public static final int dialog_retry = 2131820699;
    public static final int dialog_scan = 2131820700;
    public static final int domain_message = 2131820704;
    public static final int drawer_close = 2131820705;
    public static final int drawer_open = 2131820706;
    /**
     * The 18 e_ fields hold 2131820710 to 2131820727, and edit at 2131820728 extends the same run.
     * A check such as value >= 2131820710 && value <= 2131820728 would therefore also accept edit,
     * so telling an e_ field from the rest depends on comparing against named fields, not on a
     * numeric range.
     */
    public static final int e_action_not_found = 2131820710;
    public static final int e_action_not_handled = 2131820711;
    public static final int e_authentication = 2131820712;
    public static final int e_authentication_alt = 2131820713;
    public static final int e_cache_insertion = 2131820714;
    public static final int e_communication = 2131820715;
    public static final int e_fail_to_delete = 2131820716;
    public static final int e_fetch_authentication_config_failed = 2131820717;
    public static final int e_fetch_azure_token_failed = 2131820718;
    public static final int e_invalid_session = 2131820719;
    public static final int e_no_domain_master = 2131820720;
    public static final int e_no_user_pass = 2131820721;
    public static final int e_not_in_cache = 2131820722;
    public static final int e_parsing = 2131820723;
    public static final int e_server = 2131820724;
    public static final int e_server_custom = 2131820725;
    public static final int e_unknown = 2131820726;
    public static final int e_user_suspended = 2131820727;
    /**
     * Closes the run that began at e_action_not_found; the next value, 2131820749, leaves 20
     * numbers unused.
     */
    public static final int edit = 2131820728;
    public static final int error_icon_content_description = 2131820749;
    public static final int exposed_dropdown_menu_content_description = 2131820759;
    public static final int fab_transformation_scrim_behavior = 2131820760;
    public static final int fab_transformation_sheet_behavior = 2131820761;
    public static final int fallback_menu_item_copy_link = 2131820766;
    public static final int fallback_menu_item_open_in_browser = 2131820767;
    public static final int fallback_menu_item_share_link = 2131820768;
    public static final int filters = 2131820770;
    public static final int group_by = 2131820779;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820782;
    /**
     * Five consecutive http_auth_dialog_ values, 2131820799 to 2131820803.
     * icon_content_description at 2131820804 continues the run even though its name shares no
     * prefix with them.
     */
    public static final int http_auth_dialog_cancel = 2131820799;
    public static final int http_auth_dialog_login = 2131820800;
    public static final int http_auth_dialog_password = 2131820801;
    public static final int http_auth_dialog_title = 2131820802;
    public static final int http_auth_dialog_username = 2131820803;
    public static final int icon_content_description = 2131820804;
    public static final int information = 2131820809;
    public static final int item_view_role_description = 2131820852;
    public static final int loading_message = 2131820863;
    public static final int logout_message = 2131820880;
    public static final int masterhost_message = 2131820884;
    public static final int material_slider_range_end = 2131820885;
    public static final int material_slider_range_start = 2131820886;
    /**
     * The 43 mcm_ fields span 2131820892 to 2131820949, which is 58 numbers. The 15 left unused
     * are 2131820900–2131820902, 2131820904, 2131820923–2131820924, 2131820928–2131820933,
     * 2131820939 and 2131820942–2131820943.
     */
    public static final int mcm_change = 2131820892;
    public static final int mcm_change_password = 2131820893;
    public static final int mcm_configuration = 2131820894;
    public static final int mcm_current_password = 2131820895;
    public static final int mcm_default_notification_channel_description = 2131820896;
    public static final int mcm_default_notification_channel_id = 2131820897;
    public static final int mcm_default_notification_channel_name = 2131820898;
    public static final int mcm_done_label = 2131820899;
    public static final int mcm_general = 2131820903;
    public static final int mcm_info_title = 2131820905;
    public static final int mcm_installation_id = 2131820906;
    public static final int mcm_kco = 2131820907;
    public static final int mcm_loading_terminology = 2131820908;
    public static final int mcm_loading_user_config = 2131820909;
    public static final int mcm_login = 2131820910;
    public static final int mcm_login_configuration_issue_message = 2131820911;
    public static final int mcm_login_configuration_wait_title = 2131820912;
    public static final int mcm_login_time = 2131820913;
    public static final int mcm_login_via_azure_label = 2131820914;
    public static final int mcm_login_wait_title = 2131820915;
    public static final int mcm_logout = 2131820916;
    /**
     * Like every field here, these three hold only an int. Whatever text or setting their names
     * refer to is not stored in this class.
     */
    public static final int mcm_m1x_central_dev_base_url = 2131820917;
    public static final int mcm_m1x_central_live_base_url = 2131820918;
    public static final int mcm_m1x_central_test_base_url = 2131820919;
    public static final int mcm_msal_path = 2131820920;
    public static final int mcm_new_password = 2131820921;
    public static final int mcm_new_password_repeated = 2131820922;
    public static final int mcm_password = 2131820925;
    public static final int mcm_password_repeated = 2131820926;
    public static final int mcm_pending_submissions = 2131820927;
    /**
     * Five consecutive values, 2131820934 to 2131820938. mcm_search at 2131820940 follows after
     * one unused number.
     */
    public static final int mcm_preferences_default_domain = 2131820934;
    public static final int mcm_preferences_default_update_frequency = 2131820935;
    public static final int mcm_preferences_default_update_frequency_with_notifications = 2131820936;
    public static final int mcm_preferences_min_update_frequency = 2131820937;
    public static final int mcm_preferences_min_update_frequency_with_notifications = 2131820938;
    public static final int mcm_search = 2131820940;
    public static final int mcm_sign_in = 2131820941;
    public static final int mcm_submit = 2131820944;
    public static final int mcm_update_frequency = 2131820945;
    public static final int mcm_update_frequency_value = 2131820946;
    public static final int mcm_user = 2131820947;
    public static final int mcm_username = 2131820948;
    public static final int mcm_version = 2131820949;
    /**
     * The value jumps from 2131820949 to 2131821057, leaving 107 numbers unused. From here the 35
     * mtrl_ fields run without a break to 2131821091, so within this run value minus 2131821057
     * gives the field's position, counted from zero.
     */
    public static final int mtrl_badge_numberless_content_description = 2131821057;
    public static final int mtrl_chip_close_icon_content_description = 2131821058;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131821059;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131821060;
    /**
     * The 31 mtrl_picker_ fields take 2131821061 to 2131821091. They are the tail of the mtrl_
     * run, not a separately numbered block.
     */
    public static final int mtrl_picker_a11y_next_month = 2131821061;
    public static final int mtrl_picker_a11y_prev_month = 2131821062;
    public static final int mtrl_picker_announce_current_selection = 2131821063;
    public static final int mtrl_picker_cancel = 2131821064;
    public static final int mtrl_picker_confirm = 2131821065;
    public static final int mtrl_picker_date_header_selected = 2131821066;
    public static final int mtrl_picker_date_header_title = 2131821067;
    public static final int mtrl_picker_date_header_unselected = 2131821068;
    public static final int mtrl_picker_day_of_week_column_header = 2131821069;
    public static final int mtrl_picker_invalid_format = 2131821070;
    public static final int mtrl_picker_invalid_format_example = 2131821071;
    public static final int mtrl_picker_invalid_format_use = 2131821072;
    public static final int mtrl_picker_invalid_range = 2131821073;
    public static final int mtrl_picker_navigate_to_year_description = 2131821074;
    public static final int mtrl_picker_out_of_range = 2131821075;
    public static final int mtrl_picker_range_header_only_end_selected = 2131821076;
    public static final int mtrl_picker_range_header_only_start_selected = 2131821077;
    public static final int mtrl_picker_range_header_selected = 2131821078;
    public static final int mtrl_picker_range_header_title = 2131821079;
    public static final int mtrl_picker_range_header_unselected = 2131821080;
    public static final int mtrl_picker_save = 2131821081;
    public static final int mtrl_picker_text_input_date_hint = 2131821082;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131821083;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131821084;
    public static final int mtrl_picker_text_input_day_abbr = 2131821085;
    public static final int mtrl_picker_text_input_month_abbr = 2131821086;
    public static final int mtrl_picker_text_input_year_abbr = 2131821087;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131821088;
    public static final int mtrl_picker_toggle_to_day_selection = 2131821089;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131821090;
    public static final int mtrl_picker_toggle_to_year_selection = 2131821091;
    /**
     * The numbers 2131821092 to 2131821096 match no field. Values keep rising but are sparse
     * through none at 2131821121.
     */
    public static final int new_password_must = 2131821097;
    public static final int no = 2131821099;
    public static final int no_application_for_file = 2131821103;
    public static final int no_application_to_send = 2131821104;
    public static final int no_browser_application = 2131821105;
    public static final int no_camera_gallery_application = 2131821106;
    public static final int no_email_application = 2131821108;
    public static final int no_internet = 2131821110;
    public static final int no_items_to_display = 2131821111;
    public static final int no_maps_application = 2131821112;
    public static final int no_phone_application = 2131821113;
    public static final int none = 2131821121;
    public static final int notification_updates = 2131821128;
    /**
     * Opens a run of 19 consecutive values, 2131821140 to 2131821158. It covers the two standalone
     * password_ fields, the 13 password_validation_ fields and the four path_password_ fields, so
     * the prefixes do not line up with any numeric boundary.
     */
    public static final int password_expired_message = 2131821140;
    public static final int password_toggle_content_description = 2131821141;
    /**
     * The 13 password_validation_ fields hold 2131821142 to 2131821154. Their order follows the
     * names, not any order of checks.
     */
    public static final int password_validation_at_least_digit = 2131821142;
    public static final int password_validation_at_least_lower_case = 2131821143;
    public static final int password_validation_at_least_n_length = 2131821144;
    public static final int password_validation_at_least_special = 2131821145;
    public static final int password_validation_at_least_upper_case = 2131821146;
    public static final int password_validation_line_prefix = 2131821147;
    public static final int password_validation_min_six_lenght = 2131821148;
    public static final int password_validation_no_spaces = 2131821149;
    public static final int password_validation_not_empty = 2131821150;
    public static final int password_validation_not_equal_to_current = 2131821151;
    public static final int password_validation_not_from_history = 2131821152;
    public static final int password_validation_prefix = 2131821153;
    public static final int password_validation_repeated_do_not_match = 2131821154;
    public static final int path_password_eye = 2131821155;
    public static final int path_password_eye_mask_strike_through = 2131821156;
    public static final int path_password_eye_mask_visible = 2131821157;
    public static final int path_password_strike_through = 2131821158;
    /**
     * The eight fields pref_domain to pref_reset_all_data_summary hold 2131821181 to 2131821188.
     * The next three numbers are unused, and pref_update_frequency resumes at 2131821192, running
     * on through press_again_to_exist at 2131821194.
     */
    public static final int pref_domain = 2131821181;
    public static final int pref_header_about = 2131821182;
    public static final int pref_header_application = 2131821183;
    public static final int pref_header_connection = 2131821184;
    public static final int pref_header_debug = 2131821185;
    public static final int pref_master_host = 2131821186;
    public static final int pref_reset_all_data = 2131821187;
    public static final int pref_reset_all_data_summary = 2131821188;
    public static final int pref_update_frequency = 2131821192;
    public static final int pref_version = 2131821193;
    public static final int press_again_to_exist = 2131821194;
    public static final int redo = 2131821203;
    public static final int refresh = 2131821204;
    public static final int reset = 2131821214;
    public static final int retrying_message = 2131821215;
    public static final int save = 2131821220;
    public static final int search = 2131821227;
    public static final int search_menu_title = 2131821228;
    /**
     * Seven consecutive values, 2131821242 to 2131821248, shared by the session_, set_ and
     * settings fields.
     */
    public static final int session_expired = 2131821242;
    public static final int session_not_valid = 2131821243;
    public static final int session_not_valid_re_enter = 2131821244;
    public static final int session_not_valid_sign_in = 2131821245;
    public static final int set_date = 2131821246;
    public static final int set_time = 2131821247;
    public static final int settings = 2131821248;
    public static final int sort_by = 2131821263;
    public static final int status_bar_notification_info_overflow = 2131821264;
    public static final int type = 2131821295;
    public static final int undo = 2131821297;
    public static final int update_frequency_message = 2131821298;
    public static final int updates = 2131821299;
    public static final int wait_connection_message = 2131821327;
    public static final int yes = 2131821330;
    /**
     * The 43 zxing_ fields fill 2131821331 to 2131821373 with no gap. This is the longest unbroken
     * run in the class, so value minus 2131821331 is the position in declaration order, counted
     * from zero.
     */
    public static final int zxing_activity_label = 2131821331;
    public static final int zxing_button_ok = 2131821332;
    public static final int zxing_msg_camera_framework_bug = 2131821333;
    public static final int zxing_msg_default_format = 2131821334;
    public static final int zxing_msg_default_meta = 2131821335;
    public static final int zxing_msg_default_status = 2131821336;
    public static final int zxing_msg_default_time = 2131821337;
    public static final int zxing_msg_default_type = 2131821338;
    public static final int zxing_preferences_actions_title = 2131821339;
    public static final int zxing_preferences_auto_focus_title = 2131821340;
    public static final int zxing_preferences_auto_open_web_title = 2131821341;
    public static final int zxing_preferences_bulk_mode_summary = 2131821342;
    public static final int zxing_preferences_bulk_mode_title = 2131821343;
    public static final int zxing_preferences_copy_to_clipboard_title = 2131821344;
    /**
     * Names here mix upper and lower case, and the order still follows character codes. Digits
     * sort before upper-case letters, so the 1D fields come before Aztec, and upper case sorts
     * before lower case.
     */
    public static final int zxing_preferences_decode_1D_industrial_title = 2131821345;
    public static final int zxing_preferences_decode_1D_product_title = 2131821346;
    public static final int zxing_preferences_decode_Aztec_title = 2131821347;
    public static final int zxing_preferences_decode_Data_Matrix_title = 2131821348;
    public static final int zxing_preferences_decode_PDF417_title = 2131821349;
    public static final int zxing_preferences_decode_QR_title = 2131821350;
    public static final int zxing_preferences_device_bug_workarounds_title = 2131821351;
    public static final int zxing_preferences_disable_barcode_scene_mode_title = 2131821352;
    public static final int zxing_preferences_disable_continuous_focus_summary = 2131821353;
    public static final int zxing_preferences_disable_continuous_focus_title = 2131821354;
    public static final int zxing_preferences_disable_exposure_title = 2131821355;
    public static final int zxing_preferences_disable_metering_title = 2131821356;
    public static final int zxing_preferences_front_light_auto = 2131821357;
    public static final int zxing_preferences_front_light_off = 2131821358;
    public static final int zxing_preferences_front_light_on = 2131821359;
    public static final int zxing_preferences_front_light_summary = 2131821360;
    public static final int zxing_preferences_front_light_title = 2131821361;
    public static final int zxing_preferences_general_title = 2131821362;
    public static final int zxing_preferences_invert_scan_summary = 2131821363;
    public static final int zxing_preferences_invert_scan_title = 2131821364;
    public static final int zxing_preferences_orientation_title = 2131821365;
    public static final int zxing_preferences_play_beep_title = 2131821366;
    public static final int zxing_preferences_remember_duplicates_summary = 2131821367;
    public static final int zxing_preferences_remember_duplicates_title = 2131821368;
    public static final int zxing_preferences_scanning_title = 2131821369;
    public static final int zxing_preferences_supplemental_summary = 2131821370;
    public static final int zxing_preferences_supplemental_title = 2131821371;
    public static final int zxing_preferences_vibrate_title = 2131821372;
    /**
     * Holds the largest value in the class, 2131821373, while abc_action_bar_home_description
     * holds the smallest, 2131820544. Together they bound every value declared here: a span of 830
     * numbers, of which the 321 fields use 321 and 509 match no field.
     */
    public static final int zxing_result_text = 2131821373;
}
