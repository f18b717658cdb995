package app.res;

/**
 *
 * Wrapper class for all of the string values defined in android resource.
 *
 */
public final class StringIds {

    /**
     *
     * Integer id of abc_action_bar_home_description string in resource.
     */
    public static final int abc_action_bar_home_description = 2131820544;

    /**
     *
     * Integer id of abc_action_bar_up_description string in resource.
     */
    public static final int abc_action_bar_up_description = 2131820545;

    /**
     *
     * Integer id of abc_action_menu_overflow_description string in resource.
     */
    public static final int abc_action_menu_overflow_description = 2131820546;

    /**
     *
     * Integer id of abc_action_mode_done string in resource.
     */
    public static final int abc_action_mode_done = 2131820547;

    /**
     *
     * Integer id of abc_activity_chooser_view_see_all string in resource.
     */
    public static final int abc_activity_chooser_view_see_all = 2131820548;

    /**
     *
     * Integer id of abc_activitychooserview_choose_application string in resource.
     */
    public static final int abc_activitychooserview_choose_application = 2131820549;

    /**
     *
     * Integer id of abc_capital_off string in resource.
     */
    public static final int abc_capital_off = 2131820550;

    /**
     *
     * Integer id of abc_capital_on string in resource.
     */
    public static final int abc_capital_on = 2131820551;

    /**
     *
     * Integer id of abc_menu_alt_shortcut_label string in resource.
     */
    public static final int abc_menu_alt_shortcut_label = 2131820552;

    /**
     *
     * Integer id of abc_menu_ctrl_shortcut_label string in resource.
     */
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;

    /**
     *
     * Integer id of abc_menu_delete_shortcut_label string in resource.
     */
    public static final int abc_menu_delete_shortcut_label = 2131820554;

    /**
     *
     * Integer id of abc_menu_enter_shortcut_label string in resource.
     */
    public static final int abc_menu_enter_shortcut_label = 2131820555;

    /**
     *
     * Integer id of abc_menu_function_shortcut_label string in resource.
     */
    public static final int abc_menu_function_shortcut_label = 2131820556;

    /**
     *
     * Integer id of abc_menu_meta_shortcut_label string in resource.
     */
    public static final int abc_menu_meta_shortcut_label = 2131820557;

    /**
     *
     * Integer id of abc_menu_shift_shortcut_label string in resource.
     */
    public static final int abc_menu_shift_shortcut_label = 2131820558;

    /**
     *
     * Integer id of abc_menu_space_shortcut_label string in resource.
     */
    public static final int abc_menu_space_shortcut_label = 2131820559;

    /**
     *
     * Integer id of abc_menu_sym_shortcut_label string in resource.
     */
    public static final int abc_menu_sym_shortcut_label = 2131820560;

    /**
     *
     * Integer id of abc_prepend_shortcut_label string in resource.
     */
    public static final int abc_prepend_shortcut_label = 2131820561;

    /**
     *
     * Integer id of abc_search_hint string in resource.
     */
    public static final int abc_search_hint = 2131820562;

    /**
     *
     * Integer id of abc_searchview_description_clear string in resource.
     */
    public static final int abc_searchview_description_clear = 2131820563;

    /**
     *
     * Integer id of abc_searchview_description_query string in resource.
     */
    public static final int abc_searchview_description_query = 2131820564;

    /**
     *
     * Integer id of abc_searchview_description_search string in resource.
     */
    public static final int abc_searchview_description_search = 2131820565;

    /**
     *
     * Integer id of abc_searchview_description_submit string in resource.
     */
    public static final int abc_searchview_description_submit = 2131820566;

    /**
     *
     * Integer id of abc_searchview_description_voice string in resource.
     */
    public static final int abc_searchview_description_voice = 2131820567;

    /**
     *
     * Integer id of abc_shareactionprovider_share_with string in resource.
     */
    public static final int abc_shareactionprovider_share_with = 2131820568;

    /**
     *
     * Integer id of abc_shareactionprovider_share_with_application string in resource.
     */
    public static final int abc_shareactionprovider_share_with_application = 2131820569;

    /**
     *
     * Integer id of abc_toolbar_collapse_description string in resource.
     */
    public static final int abc_toolbar_collapse_description = 2131820570;

    /**
     *
     * Integer id of action_exit string in resource.
     */
    public static final int action_exit = 2131820575;

    /**
     *
     * Integer id of action_retry string in resource.
     */
    public static final int action_retry = 2131820576;

    /**
     *
     * Integer id of action_retry_insert string in resource.
     */
    public static final int action_retry_insert = 2131820577;

    /**
     *
     * Integer id of activity_workbench_priority_high string in resource.
     */
    public static final int activity_workbench_priority_high = 2131820579;

    /**
     *
     * Integer id of activity_workbench_priority_low string in resource.
     */
    public static final int activity_workbench_priority_low = 2131820580;

    /**
     *
     * Integer id of activity_workbench_priority_normal string in resource.
     */
    public static final int activity_workbench_priority_normal = 2131820581;

    /**
     *
     * Integer id of activity_workbench_status_completed string in resource.
     */
    public static final int activity_workbench_status_completed = 2131820582;

    /**
     *
     * Integer id of activity_workbench_status_deferred string in resource.
     */
    public static final int activity_workbench_status_deferred = 2131820583;

    /**
     *
     * Integer id of activity_workbench_status_in_progress string in resource.
     */
    public static final int activity_workbench_status_in_progress = 2131820584;

    /**
     *
     * Integer id of activity_workbench_status_not_started string in resource.
     */
    public static final int activity_workbench_status_not_started = 2131820585;

    /**
     *
     * Integer id of activity_workbench_status_waiting string in resource.
     */
    public static final int activity_workbench_status_waiting = 2131820586;

    /**
     *
     * Integer id of annotate string in resource.
     */
    public static final int annotate = 2131820606;

    /**
     *
     * Integer id of app_loading string in resource.
     */
    public static final int app_loading = 2131820609;

    /**
     *
     * Integer id of app_name string in resource.
     */
    public static final int app_name = 2131820610;

    /**
     *
     * Integer id of appbar_scrolling_view_behavior string in resource.
     */
    public static final int appbar_scrolling_view_behavior = 2131820611;

    /**
     *
     * Integer id of ascending string in resource.
     */
    public static final int ascending = 2131820613;

    /**
     *
     * Integer id of authenticating_message string in resource.
     */
    public static final int authenticating_message = 2131820614;

    /**
     *
     * Integer id of bottom_sheet_behavior string in resource.
     */
    public static final int bottom_sheet_behavior = 2131820615;

    /**
     *
     * Integer id of broker_helper_manifest string in resource.
     */
    public static final int broker_helper_manifest = 2131820616;

    /**
     *
     * Integer id of broker_helper_package string in resource.
     */
    public static final int broker_helper_package = 2131820617;

    /**
     *
     * Integer id of broker_helper_redirect string in resource.
     */
    public static final int broker_helper_redirect = 2131820618;

    /**
     *
     * Integer id of broker_helper_signature string in resource.
     */
    public static final int broker_helper_signature = 2131820619;

    /**
     *
     * Integer id of broker_helper_title string in resource.
     */
    public static final int broker_helper_title = 2131820620;

    /**
     *
     * Integer id of broker_processing string in resource.
     */
    public static final int broker_processing = 2131820621;

    /**
     *
     * Integer id of category string in resource.
     */
    public static final int category = 2131820629;

    /**
     *
     * Integer id of character_counter_content_description string in resource.
     */
    public static final int character_counter_content_description = 2131820633;

    /**
     *
     * Integer id of character_counter_overflowed_content_description string in resource.
     */
    public static final int character_counter_overflowed_content_description = 2131820634;

    /**
     *
     * Integer id of character_counter_pattern string in resource.
     */
    public static final int character_counter_pattern = 2131820635;

    /**
     *
     * Integer id of chip_text string in resource.
     */
    public static final int chip_text = 2131820637;

    /**
     *
     * Integer id of clear string in resource.
     */
    public static final int clear = 2131820638;

    /**
     *
     * Integer id of clear_all_message string in resource.
     */
    public static final int clear_all_message = 2131820639;

    /**
     *
     * Integer id of clear_buffer string in resource.
     */
    public static final int clear_buffer = 2131820640;

    /**
     *
     * Integer id of clear_communication_buffer_message string in resource.
     */
    public static final int clear_communication_buffer_message = 2131820641;

    /**
     *
     * Integer id of clear_text_end_icon_content_description string in resource.
     */
    public static final int clear_text_end_icon_content_description = 2131820642;

    /**
     *
     * Integer id of close string in resource.
     */
    public static final int close = 2131820643;

    /**
     *
     * Integer id of common_google_play_services_enable_button string in resource.
     */
    public static final int common_google_play_services_enable_button = 2131820645;

    /**
     *
     * Integer id of common_google_play_services_enable_text string in resource.
     */
    public static final int common_google_play_services_enable_text = 2131820646;

    /**
     *
     * Integer id of common_google_play_services_enable_title string in resource.
     */
    public static final int common_google_play_services_enable_title = 2131820647;

    /**
     *
     * Integer id of common_google_play_services_install_button string in resource.
     */
    public static final int common_google_play_services_install_button = 2131820648;

    /**
     *
     * Integer id of common_google_play_services_install_text string in resource.
     */
    public static final int common_google_play_services_install_text = 2131820649;

    /**
     *
     * Integer id of common_google_play_services_install_title string in resource.
     */
    public static final int common_google_play_services_install_title = 2131820650;

    /**
     *
     * Integer id of common_google_play_services_notification_channel_name string in resource.
     */
    public static final int common_google_play_services_notification_channel_name = 2131820651;

    /**
     *
     * Integer id of common_google_play_services_notification_ticker string in resource.
     */
    public static final int common_google_play_services_notification_ticker = 2131820652;

    /**
     *
     * Integer id of common_google_play_services_unknown_issue string in resource.
     */
    public static final int common_google_play_services_unknown_issue = 2131820653;

    /**
     *
     * Integer id of common_google_play_services_unsupported_text string in resource.
     */
    public static final int common_google_play_services_unsupported_text = 2131820654;

    /**
     *
     * Integer id of common_google_play_services_update_button string in resource.
     */
    public static final int common_google_play_services_update_button = 2131820655;

    /**
     *
     * Integer id of common_google_play_services_update_text string in resource.
     */
    public static final int common_google_play_services_update_text = 2131820656;

    /**
     *
     * Integer id of common_google_play_services_update_title string in resource.
     */
    public static final int common_google_play_services_update_title = 2131820657;

    /**
     *
     * Integer id of common_google_play_services_updating_text string in resource.
     */
    public static final int common_google_play_services_updating_text = 2131820658;

    /**
     *
     * Integer id of common_google_play_services_wear_update_text string in resource.
     */
    public static final int common_google_play_services_wear_update_text = 2131820659;

    /**
     *
     * Integer id of common_open_on_phone string in resource.
     */
    public static final int common_open_on_phone = 2131820660;

    /**
     *
     * Integer id of common_signin_button_text string in resource.
     */
    public static final int common_signin_button_text = 2131820661;

    /**
     *
     * Integer id of common_signin_button_text_long string in resource.
     */
    public static final int common_signin_button_text_long = 2131820662;

    /**
     *
     * Integer id of company_selection string in resource.
     */
    public static final int company_selection = 2131820663;

    /**
     *
     * Integer id of config_updates string in resource.
     */
    public static final int config_updates = 2131820669;

    /**
     *
     * Integer id of copy_toast_msg string in resource.
     */
    public static final int copy_toast_msg = 2131820682;

    /**
     *
     * Integer id of descending string in resource.
     */
    public static final int descending = 2131820688;

    /**
     *
     * Integer id of dialog_back string in resource.
     */
    public static final int dialog_back = 2131820694;

    /**
     *
     * Integer id of dialog_cancel string in resource.
     */
    public static final int dialog_cancel = 2131820695;

    /**
     *
     * Integer id of dialog_clear string in resource.
     */
    public static final int dialog_clear = 2131820696;

    /**
     *
     * Integer id of dialog_ok string in resource.
     */
    public static final int dialog_ok = 2131820697;

    /**
     *
     * Integer id of dialog_other string in resource.
     */
    public static final int dialog_other = 2131820698;

    /**
     *
     * Integer id of dialog_retry string in resource.
     */
    public static final int dialog_retry = 2131820699;

    /**
     *
     * Integer id of dialog_scan string in resource.
     */
    public static final int dialog_scan = 2131820700;

    /**
     *
     * Integer id of domain_message string in resource.
     */
    public static final int domain_message = 2131820704;

    /**
     *
     * Integer id of drawer_close string in resource.
     */
    public static final int drawer_close = 2131820705;

    /**
     *
     * Integer id of drawer_open string in resource.
     */
    public static final int drawer_open = 2131820706;

    /**
     *
     * Integer id of e_action_not_found string in resource.
     */
    public static final int e_action_not_found = 2131820710;

    /**
     *
     * Integer id of e_action_not_handled string in resource.
     */
    public static final int e_action_not_handled = 2131820711;

    /**
     *
     * Integer id of e_authentication string in resource.
     */
    public static final int e_authentication = 2131820712;

    /**
     *
     * Integer id of e_authentication_alt string in resource.
     */
    public static final int e_authentication_alt = 2131820713;

    /**
     *
     * Integer id of e_cache_insertion string in resource.
     */
    public static final int e_cache_insertion = 2131820714;

    /**
     *
     * Integer id of e_communication string in resource.
     */
    public static final int e_communication = 2131820715;

    /**
     *
     * Integer id of e_fail_to_delete string in resource.
     */
    public static final int e_fail_to_delete = 2131820716;

    /**
     *
     * Integer id of e_fetch_authentication_config_failed string in resource.
     */
    public static final int e_fetch_authentication_config_failed = 2131820717;

    /**
     *
     * Integer id of e_fetch_azure_token_failed string in resource.
     */
    public static final int e_fetch_azure_token_failed = 2131820718;

    /**
     *
     * Integer id of e_invalid_session string in resource.
     */
    public static final int e_invalid_session = 2131820719;

    /**
     *
     * Integer id of e_no_domain_master string in resource.
     */
    public static final int e_no_domain_master = 2131820720;

    /**
     *
     * Integer id of e_no_user_pass string in resource.
     */
    public static final int e_no_user_pass = 2131820721;

    /**
     *
     * Integer id of e_not_in_cache string in resource.
     */
    public static final int e_not_in_cache = 2131820722;

    /**
     *
     * Integer id of e_parsing string in resource.
     */
    public static final int e_parsing = 2131820723;

    /**
     *
     * Integer id of e_server string in resource.
     */
    public static final int e_server = 2131820724;

    /**
     *
     * Integer id of e_server_custom string in resource.
     */
    public static final int e_server_custom = 2131820725;

    /**
     *
     * Integer id of e_unknown string in resource.
     */
    public static final int e_unknown = 2131820726;

    /**
     *
     * Integer id of e_user_suspended string in resource.
     */
    public static final int e_user_suspended = 2131820727;

    /**
     *
     * Integer id of edit string in resource.
     */
    public static final int edit = 2131820728;

    /**
     *
     * Integer id of error_icon_content_description string in resource.
     */
    public static final int error_icon_content_description = 2131820749;

    /**
     *
     * Integer id of exposed_dropdown_menu_content_description string in resource.
     */
    public static final int exposed_dropdown_menu_content_description = 2131820759;

    /**
     *
     * Integer id of fab_transformation_scrim_behavior string in resource.
     */
    public static final int fab_transformation_scrim_behavior = 2131820760;

    /**
     *
     * Integer id of fab_transformation_sheet_behavior string in resource.
     */
    public static final int fab_transformation_sheet_behavior = 2131820761;

    /**
     *
     * Integer id of fallback_menu_item_copy_link string in resource.
     */
    public static final int fallback_menu_item_copy_link = 2131820766;

    /**
     *
     * Integer id of fallback_menu_item_open_in_browser string in resource.
     */
    public static final int fallback_menu_item_open_in_browser = 2131820767;

    /**
     *
     * Integer id of fallback_menu_item_share_link string in resource.
     */
    public static final int fallback_menu_item_share_link = 2131820768;

    /**
     *
     * Integer id of fcm_fallback_notification_channel_label string in resource.
     */
    public static final int fcm_fallback_notification_channel_label = 2131820769;

    /**
     *
     * Integer id of filters string in resource.
     */
    public static final int filters = 2131820770;

    /**
     *
     * Integer id of forms string in resource.
     */
    public static final int forms = 2131820773;

    /**
     *
     * Integer id of group_by string in resource.
     */
    public static final int group_by = 2131820779;

    /**
     *
     * Integer id of hide_bottom_view_on_scroll_behavior string in resource.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131820782;

    /**
     *
     * Integer id of http_auth_dialog_cancel string in resource.
     */
    public static final int http_auth_dialog_cancel = 2131820799;

    /**
     *
     * Integer id of http_auth_dialog_login string in resource.
     */
    public static final int http_auth_dialog_login = 2131820800;

    /**
     *
     * Integer id of http_auth_dialog_password string in resource.
     */
    public static final int http_auth_dialog_password = 2131820801;

    /**
     *
     * Integer id of http_auth_dialog_title string in resource.
     */
    public static final int http_auth_dialog_title = 2131820802;

    /**
     *
     * Integer id of http_auth_dialog_username string in resource.
     */
    public static final int http_auth_dialog_username = 2131820803;

    /**
     *
     * Integer id of icon_content_description string in resource.
     */
    public static final int icon_content_description = 2131820804;

    /**
     *
     * Integer id of information string in resource.
     */
    public static final int information = 2131820809;

    /**
     *
     * Integer id of item_view_role_description string in resource.
     */
    public static final int item_view_role_description = 2131820852;

    /**
     *
     * Integer id of loading_message string in resource.
     */
    public static final int loading_message = 2131820863;

    /**
     *
     * Integer id of logout_message string in resource.
     */
    public static final int logout_message = 2131820880;

    /**
     *
     * Integer id of masterhost_message string in resource.
     */
    public static final int masterhost_message = 2131820884;

    /**
     *
     * Integer id of material_slider_range_end string in resource.
     */
    public static final int material_slider_range_end = 2131820885;

    /**
     *
     * Integer id of material_slider_range_start string in resource.
     */
    public static final int material_slider_range_start = 2131820886;

    /**
     *
     * Integer id of mcm_camera string in resource.
     */
    public static final int mcm_camera = 2131820890;

    /**
     *
     * Integer id of mcm_cancel_confirmation_message string in resource.
     */
    public static final int mcm_cancel_confirmation_message = 2131820891;

    /**
     *
     * Integer id of mcm_change string in resource.
     */
    public static final int mcm_change = 2131820892;

    /**
     *
     * Integer id of mcm_change_password string in resource.
     */
    public static final int mcm_change_password = 2131820893;

    /**
     *
     * Integer id of mcm_configuration string in resource.
     */
    public static final int mcm_configuration = 2131820894;

    /**
     *
     * Integer id of mcm_current_password string in resource.
     */
    public static final int mcm_current_password = 2131820895;

    /**
     *
     * Integer id of mcm_default_notification_channel_description string in resource.
     */
    public static final int mcm_default_notification_channel_description = 2131820896;

    /**
     *
     * Integer id of mcm_default_notification_channel_id string in resource.
     */
    public static final int mcm_default_notification_channel_id = 2131820897;

    /**
     *
     * Integer id of mcm_default_notification_channel_name string in resource.
     */
    public static final int mcm_default_notification_channel_name = 2131820898;

    /**
     *
     * Integer id of mcm_done_label string in resource.
     */
    public static final int mcm_done_label = 2131820899;

    /**
     *
     * Integer id of mcm_error_image_downloading_message string in resource.
     */
    public static final int mcm_error_image_downloading_message = 2131820900;

    /**
     *
     * Integer id of mcm_error_image_saving_message string in resource.
     */
    public static final int mcm_error_image_saving_message = 2131820901;

    /**
     *
     * Integer id of mcm_gallery string in resource.
     */
    public static final int mcm_gallery = 2131820902;

    /**
     *
     * Integer id of mcm_general string in resource.
     */
    public static final int mcm_general = 2131820903;

    /**
     *
     * Integer id of mcm_image_saved_message string in resource.
     */
    public static final int mcm_image_saved_message = 2131820904;

    /**
     *
     * Integer id of mcm_info_title string in resource.
     */
    public static final int mcm_info_title = 2131820905;

    /**
     *
     * Integer id of mcm_installation_id string in resource.
     */
    public static final int mcm_installation_id = 2131820906;

    /**
     *
     * Integer id of mcm_kco string in resource.
     */
    public static final int mcm_kco = 2131820907;

    /**
     *
     * Integer id of mcm_loading_terminology string in resource.
     */
    public static final int mcm_loading_terminology = 2131820908;

    /**
     *
     * Integer id of mcm_loading_user_config string in resource.
     */
    public static final int mcm_loading_user_config = 2131820909;

    /**
     *
     * Integer id of mcm_login string in resource.
     */
    public static final int mcm_login = 2131820910;

    /**
     *
     * Integer id of mcm_login_configuration_issue_message string in resource.
     */
    public static final int mcm_login_configuration_issue_message = 2131820911;

    /**
     *
     * Integer id of mcm_login_configuration_wait_title string in resource.
     */
    public static final int mcm_login_configuration_wait_title = 2131820912;

    /**
     *
     * Integer id of mcm_login_time string in resource.
     */
    public static final int mcm_login_time = 2131820913;

    /**
     *
     * Integer id of mcm_login_via_azure_label string in resource.
     */
    public static final int mcm_login_via_azure_label = 2131820914;

    /**
     *
     * Integer id of mcm_login_wait_title string in resource.
     */
    public static final int mcm_login_wait_title = 2131820915;

    /**
     *
     * Integer id of mcm_logout string in resource.
     */
    public static final int mcm_logout = 2131820916;

    /**
     *
     * Integer id of mcm_m1x_central_dev_base_url string in resource.
     */
    public static final int mcm_m1x_central_dev_base_url = 2131820917;

    /**
     *
     * Integer id of mcm_m1x_central_live_base_url string in resource.
     */
    public static final int mcm_m1x_central_live_base_url = 2131820918;

    /**
     *
     * Integer id of mcm_m1x_central_test_base_url string in resource.
     */
    public static final int mcm_m1x_central_test_base_url = 2131820919;

    /**
     *
     * Integer id of mcm_msal_path string in resource.
     */
    public static final int mcm_msal_path = 2131820920;

    /**
     *
     * Integer id of mcm_new_password string in resource.
     */
    public static final int mcm_new_password = 2131820921;

    /**
     *
     * Integer id of mcm_new_password_repeated string in resource.
     */
    public static final int mcm_new_password_repeated = 2131820922;

    /**
     *
     * Integer id of mcm_no_notes string in resource.
     */
    public static final int mcm_no_notes = 2131820923;

    /**
     *
     * Integer id of mcm_notes string in resource.
     */
    public static final int mcm_notes = 2131820924;

    /**
     *
     * Integer id of mcm_password string in resource.
     */
    public static final int mcm_password = 2131820925;

    /**
     *
     * Integer id of mcm_password_repeated string in resource.
     */
    public static final int mcm_password_repeated = 2131820926;

    /**
     *
     * Integer id of mcm_pending_submissions string in resource.
     */
    public static final int mcm_pending_submissions = 2131820927;

    /**
     *
     * Integer id of mcm_photo_filename string in resource.
     */
    public static final int mcm_photo_filename = 2131820928;

    /**
     *
     * Integer id of mcm_photo_label string in resource.
     */
    public static final int mcm_photo_label = 2131820929;

    /**
     *
     * Integer id of mcm_photo_tag_placeholder string in resource.
     */
    public static final int mcm_photo_tag_placeholder = 2131820930;

    /**
     *
     * Integer id of mcm_photos_tag_location_access_required string in resource.
     */
    public static final int mcm_photos_tag_location_access_required = 2131820931;

    /**
     *
     * Integer id of mcm_pick_location string in resource.
     */
    public static final int mcm_pick_location = 2131820932;

    /**
     *
     * Integer id of mcm_please_enter_your_notes string in resource.
     */
    public static final int mcm_please_enter_your_notes = 2131820933;

    /**
     *
     * Integer id of mcm_preferences_default_domain string in resource.
     */
    public static final int mcm_preferences_default_domain = 2131820934;

    /**
     *
     * Integer id of mcm_preferences_default_update_frequency string in resource.
     */
    public static final int mcm_preferences_default_update_frequency = 2131820935;

    /**
     *
     * Integer id of mcm_preferences_default_update_frequency_with_notifications string in resource.
     */
    public static final int mcm_preferences_default_update_frequency_with_notifications = 2131820936;

    /**
     *
     * Integer id of mcm_preferences_min_update_frequency string in resource.
     */
    public static final int mcm_preferences_min_update_frequency = 2131820937;

    /**
     *
     * Integer id of mcm_preferences_min_update_frequency_with_notifications string in resource.
     */
    public static final int mcm_preferences_min_update_frequency_with_notifications = 2131820938;

    /**
     *
     * Integer id of mcm_remove_photo_confirm_message string in resource.
     */
    public static final int mcm_remove_photo_confirm_message = 2131820939;

    /**
     *
     * Integer id of mcm_search string in resource.
     */
    public static final int mcm_search = 2131820940;

    /**
     *
     * Integer id of mcm_sign_in string in resource.
     */
    public static final int mcm_sign_in = 2131820941;

    /**
     *
     * Integer id of mcm_stamp_coordinates_not_available string in resource.
     */
    public static final int mcm_stamp_coordinates_not_available = 2131820942;

    /**
     *
     * Integer id of mcm_stamp_location string in resource.
     */
    public static final int mcm_stamp_location = 2131820943;

    /**
     *
     * Integer id of mcm_submit string in resource.
     */
    public static final int mcm_submit = 2131820944;

    /**
     *
     * Integer id of mcm_update_frequency string in resource.
     */
    public static final int mcm_update_frequency = 2131820945;

    /**
     *
     * Integer id of mcm_update_frequency_value string in resource.
     */
    public static final int mcm_update_frequency_value = 2131820946;

    /**
     *
     * Integer id of mcm_user string in resource.
     */
    public static final int mcm_user = 2131820947;

    /**
     *
     * Integer id of mcm_username string in resource.
     */
    public static final int mcm_username = 2131820948;

    /**
     *
     * Integer id of mcm_version string in resource.
     */
    public static final int mcm_version = 2131820949;

    /**
     *
     * Integer id of mobile_forms string in resource.
     */
    public static final int mobile_forms = 2131820955;

    /**
     *
     * Integer id of mobile_forms_action_types string in resource.
     */
    public static final int mobile_forms_action_types = 2131820956;

    /**
     *
     * Integer id of mobile_forms_add_photo_title string in resource.
     */
    public static final int mobile_forms_add_photo_title = 2131820957;

    /**
     *
     * Integer id of mobile_forms_add_task string in resource.
     */
    public static final int mobile_forms_add_task = 2131820958;

    /**
     *
     * Integer id of mobile_forms_calendar string in resource.
     */
    public static final int mobile_forms_calendar = 2131820959;

    /**
     *
     * Integer id of mobile_forms_cc_me string in resource.
     */
    public static final int mobile_forms_cc_me = 2131820960;

    /**
     *
     * Integer id of mobile_forms_checked_items string in resource.
     */
    public static final int mobile_forms_checked_items = 2131820961;

    /**
     *
     * Integer id of mobile_forms_checklists string in resource.
     */
    public static final int mobile_forms_checklists = 2131820962;

    /**
     *
     * Integer id of mobile_forms_choose_contacts_from_device string in resource.
     */
    public static final int mobile_forms_choose_contacts_from_device = 2131820963;

    /**
     *
     * Integer id of mobile_forms_clear_item_confirmation string in resource.
     */
    public static final int mobile_forms_clear_item_confirmation = 2131820964;

    /**
     *
     * Integer id of mobile_forms_complete string in resource.
     */
    public static final int mobile_forms_complete = 2131820965;

    /**
     *
     * Integer id of mobile_forms_complete_form string in resource.
     */
    public static final int mobile_forms_complete_form = 2131820966;

    /**
     *
     * Integer id of mobile_forms_completed_msg string in resource.
     */
    public static final int mobile_forms_completed_msg = 2131820967;

    /**
     *
     * Integer id of mobile_forms_completion_status string in resource.
     */
    public static final int mobile_forms_completion_status = 2131820968;

    /**
     *
     * Integer id of mobile_forms_created_by string in resource.
     */
    public static final int mobile_forms_created_by = 2131820969;

    /**
     *
     * Integer id of mobile_forms_date string in resource.
     */
    public static final int mobile_forms_date = 2131820970;

    /**
     *
     * Integer id of mobile_forms_delete_completed_forms_confirmation string in resource.
     */
    public static final int mobile_forms_delete_completed_forms_confirmation = 2131820971;

    /**
     *
     * Integer id of mobile_forms_description string in resource.
     */
    public static final int mobile_forms_description = 2131820972;

    /**
     *
     * Integer id of mobile_forms_details string in resource.
     */
    public static final int mobile_forms_details = 2131820973;

    /**
     *
     * Integer id of mobile_forms_device_contacts string in resource.
     */
    public static final int mobile_forms_device_contacts = 2131820974;

    /**
     *
     * Integer id of mobile_forms_document string in resource.
     */
    public static final int mobile_forms_document = 2131820975;

    /**
     *
     * Integer id of mobile_forms_document_canot_be_downloaded string in resource.
     */
    public static final int mobile_forms_document_canot_be_downloaded = 2131820976;

    /**
     *
     * Integer id of mobile_forms_downloading string in resource.
     */
    public static final int mobile_forms_downloading = 2131820977;

    /**
     *
     * Integer id of mobile_forms_draft string in resource.
     */
    public static final int mobile_forms_draft = 2131820978;

    /**
     *
     * Integer id of mobile_forms_due_colon string in resource.
     */
    public static final int mobile_forms_due_colon = 2131820979;

    /**
     *
     * Integer id of mobile_forms_due_date string in resource.
     */
    public static final int mobile_forms_due_date = 2131820980;

    /**
     *
     * Integer id of mobile_forms_edit_form string in resource.
     */
    public static final int mobile_forms_edit_form = 2131820981;

    /**
     *
     * Integer id of mobile_forms_edit_task string in resource.
     */
    public static final int mobile_forms_edit_task = 2131820982;

    /**
     *
     * Integer id of mobile_forms_edition_completed_form_confirmation string in resource.
     */
    public static final int mobile_forms_edition_completed_form_confirmation = 2131820983;

    /**
     *
     * Integer id of mobile_forms_email_addresses string in resource.
     */
    public static final int mobile_forms_email_addresses = 2131820984;

    /**
     *
     * Integer id of mobile_forms_enter_description string in resource.
     */
    public static final int mobile_forms_enter_description = 2131820985;

    /**
     *
     * Integer id of mobile_forms_enter_description_message string in resource.
     */
    public static final int mobile_forms_enter_description_message = 2131820986;

    /**
     *
     * Integer id of mobile_forms_enter_email_addresses string in resource.
     */
    public static final int mobile_forms_enter_email_addresses = 2131820987;

    /**
     *
     * Integer id of mobile_forms_enter_progress_notes string in resource.
     */
    public static final int mobile_forms_enter_progress_notes = 2131820988;

    /**
     *
     * Integer id of mobile_forms_entity_name_form string in resource.
     */
    public static final int mobile_forms_entity_name_form = 2131820989;

    /**
     *
     * Integer id of mobile_forms_field_is_checklist_error_inline string in resource.
     */
    public static final int mobile_forms_field_is_checklist_error_inline = 2131820990;

    /**
     *
     * Integer id of mobile_forms_field_is_not_valid_error string in resource.
     */
    public static final int mobile_forms_field_is_not_valid_error = 2131820991;

    /**
     *
     * Integer id of mobile_forms_field_is_not_valid_error_inline string in resource.
     */
    public static final int mobile_forms_field_is_not_valid_error_inline = 2131820992;

    /**
     *
     * Integer id of mobile_forms_field_is_not_valid_msg string in resource.
     */
    public static final int mobile_forms_field_is_not_valid_msg = 2131820993;

    /**
     *
     * Integer id of mobile_forms_field_is_not_valid_with_details_msg string in resource.
     */
    public static final int mobile_forms_field_is_not_valid_with_details_msg = 2131820994;

    /**
     *
     * Integer id of mobile_forms_field_is_required_error string in resource.
     */
    public static final int mobile_forms_field_is_required_error = 2131820995;

    /**
     *
     * Integer id of mobile_forms_field_is_required_error_inline string in resource.
     */
    public static final int mobile_forms_field_is_required_error_inline = 2131820996;

    /**
     *
     * Integer id of mobile_forms_field_is_required_msg string in resource.
     */
    public static final int mobile_forms_field_is_required_msg = 2131820997;

    /**
     *
     * Integer id of mobile_forms_form string in resource.
     */
    public static final int mobile_forms_form = 2131820998;

    /**
     *
     * Integer id of mobile_forms_form_mandatory_mark string in resource.
     */
    public static final int mobile_forms_form_mandatory_mark = 2131820999;

    /**
     *
     * Integer id of mobile_forms_forms string in resource.
     */
    public static final int mobile_forms_forms = 2131821000;

    /**
     *
     * Integer id of mobile_forms_grid string in resource.
     */
    public static final int mobile_forms_grid = 2131821001;

    /**
     *
     * Integer id of mobile_forms_images string in resource.
     */
    public static final int mobile_forms_images = 2131821002;

    /**
     *
     * Integer id of mobile_forms_images_placeholder string in resource.
     */
    public static final int mobile_forms_images_placeholder = 2131821003;

    /**
     *
     * Integer id of mobile_forms_inspect string in resource.
     */
    public static final int mobile_forms_inspect = 2131821004;

    /**
     *
     * Integer id of mobile_forms_missing_form_msg string in resource.
     */
    public static final int mobile_forms_missing_form_msg = 2131821005;

    /**
     *
     * Integer id of mobile_forms_missing_image string in resource.
     */
    public static final int mobile_forms_missing_image = 2131821006;

    /**
     *
     * Integer id of mobile_forms_next string in resource.
     */
    public static final int mobile_forms_next = 2131821007;

    /**
     *
     * Integer id of mobile_forms_no_address string in resource.
     */
    public static final int mobile_forms_no_address = 2131821008;

    /**
     *
     * Integer id of mobile_forms_no_device_contacts string in resource.
     */
    public static final int mobile_forms_no_device_contacts = 2131821009;

    /**
     *
     * Integer id of mobile_forms_no_distance_information string in resource.
     */
    public static final int mobile_forms_no_distance_information = 2131821010;

    /**
     *
     * Integer id of mobile_forms_no_image string in resource.
     */
    public static final int mobile_forms_no_image = 2131821011;

    /**
     *
     * Integer id of mobile_forms_no_location string in resource.
     */
    public static final int mobile_forms_no_location = 2131821012;

    /**
     *
     * Integer id of mobile_forms_no_signature string in resource.
     */
    public static final int mobile_forms_no_signature = 2131821013;

    /**
     *
     * Integer id of mobile_forms_none string in resource.
     */
    public static final int mobile_forms_none = 2131821014;

    /**
     *
     * Integer id of mobile_forms_on_server string in resource.
     */
    public static final int mobile_forms_on_server = 2131821015;

    /**
     *
     * Integer id of mobile_forms_open string in resource.
     */
    public static final int mobile_forms_open = 2131821016;

    /**
     *
     * Integer id of mobile_forms_open_file string in resource.
     */
    public static final int mobile_forms_open_file = 2131821017;

    /**
     *
     * Integer id of mobile_forms_open_tasks_of string in resource.
     */
    public static final int mobile_forms_open_tasks_of = 2131821018;

    /**
     *
     * Integer id of mobile_forms_people_to_notify string in resource.
     */
    public static final int mobile_forms_people_to_notify = 2131821019;

    /**
     *
     * Integer id of mobile_forms_please_select_status string in resource.
     */
    public static final int mobile_forms_please_select_status = 2131821020;

    /**
     *
     * Integer id of mobile_forms_previous string in resource.
     */
    public static final int mobile_forms_previous = 2131821021;

    /**
     *
     * Integer id of mobile_forms_print string in resource.
     */
    public static final int mobile_forms_print = 2131821022;

    /**
     *
     * Integer id of mobile_forms_print_form string in resource.
     */
    public static final int mobile_forms_print_form = 2131821023;

    /**
     *
     * Integer id of mobile_forms_priority string in resource.
     */
    public static final int mobile_forms_priority = 2131821024;

    /**
     *
     * Integer id of mobile_forms_priority_colon string in resource.
     */
    public static final int mobile_forms_priority_colon = 2131821025;

    /**
     *
     * Integer id of mobile_forms_progress string in resource.
     */
    public static final int mobile_forms_progress = 2131821026;

    /**
     *
     * Integer id of mobile_forms_report_for_form string in resource.
     */
    public static final int mobile_forms_report_for_form = 2131821027;

    /**
     *
     * Integer id of mobile_forms_report_for_form_no_name string in resource.
     */
    public static final int mobile_forms_report_for_form_no_name = 2131821028;

    /**
     *
     * Integer id of mobile_forms_report_for_form_pending_description string in resource.
     */
    public static final int mobile_forms_report_for_form_pending_description = 2131821029;

    /**
     *
     * Integer id of mobile_forms_report_for_form_pending_title string in resource.
     */
    public static final int mobile_forms_report_for_form_pending_title = 2131821030;

    /**
     *
     * Integer id of mobile_forms_section_contains_errors string in resource.
     */
    public static final int mobile_forms_section_contains_errors = 2131821031;

    /**
     *
     * Integer id of mobile_forms_section_contains_errors_and_others string in resource.
     */
    public static final int mobile_forms_section_contains_errors_and_others = 2131821032;

    /**
     *
     * Integer id of mobile_forms_select_form string in resource.
     */
    public static final int mobile_forms_select_form = 2131821033;

    /**
     *
     * Integer id of mobile_forms_select_row string in resource.
     */
    public static final int mobile_forms_select_row = 2131821034;

    /**
     *
     * Integer id of mobile_forms_select_user string in resource.
     */
    public static final int mobile_forms_select_user = 2131821035;

    /**
     *
     * Integer id of mobile_forms_selection_msg string in resource.
     */
    public static final int mobile_forms_selection_msg = 2131821036;

    /**
     *
     * Integer id of mobile_forms_sequence string in resource.
     */
    public static final int mobile_forms_sequence = 2131821037;

    /**
     *
     * Integer id of mobile_forms_serial_number string in resource.
     */
    public static final int mobile_forms_serial_number = 2131821038;

    /**
     *
     * Integer id of mobile_forms_skip string in resource.
     */
    public static final int mobile_forms_skip = 2131821039;

    /**
     *
     * Integer id of mobile_forms_status string in resource.
     */
    public static final int mobile_forms_status = 2131821040;

    /**
     *
     * Integer id of mobile_forms_still_loading_image string in resource.
     */
    public static final int mobile_forms_still_loading_image = 2131821041;

    /**
     *
     * Integer id of mobile_forms_submission_date string in resource.
     */
    public static final int mobile_forms_submission_date = 2131821042;

    /**
     *
     * Integer id of mobile_forms_submit string in resource.
     */
    public static final int mobile_forms_submit = 2131821043;

    /**
     *
     * Integer id of mobile_forms_submitted string in resource.
     */
    public static final int mobile_forms_submitted = 2131821044;

    /**
     *
     * Integer id of mobile_forms_tap_image string in resource.
     */
    public static final int mobile_forms_tap_image = 2131821045;

    /**
     *
     * Integer id of mobile_forms_tap_location string in resource.
     */
    public static final int mobile_forms_tap_location = 2131821046;

    /**
     *
     * Integer id of mobile_forms_tap_signature string in resource.
     */
    public static final int mobile_forms_tap_signature = 2131821047;

    /**
     *
     * Integer id of mobile_forms_tap_to_add string in resource.
     */
    public static final int mobile_forms_tap_to_add = 2131821048;

    /**
     *
     * Integer id of mobile_forms_tasks string in resource.
     */
    public static final int mobile_forms_tasks = 2131821049;

    /**
     *
     * Integer id of mobile_forms_template_canot_be_downloaded string in resource.
     */
    public static final int mobile_forms_template_canot_be_downloaded = 2131821050;

    /**
     *
     * Integer id of mobile_forms_user string in resource.
     */
    public static final int mobile_forms_user = 2131821051;

    /**
     *
     * Integer id of mobile_forms_workflow string in resource.
     */
    public static final int mobile_forms_workflow = 2131821052;

    /**
     *
     * Integer id of mobile_forms_workflow_comment string in resource.
     */
    public static final int mobile_forms_workflow_comment = 2131821053;

    /**
     *
     * Integer id of mobile_forms_workflow_due string in resource.
     */
    public static final int mobile_forms_workflow_due = 2131821054;

    /**
     *
     * Integer id of mobile_forms_workflow_no_comment_error string in resource.
     */
    public static final int mobile_forms_workflow_no_comment_error = 2131821055;

    /**
     *
     * Integer id of mobile_forms_workflows string in resource.
     */
    public static final int mobile_forms_workflows = 2131821056;

    /**
     *
     * Integer id of mtrl_badge_numberless_content_description string in resource.
     */
    public static final int mtrl_badge_numberless_content_description = 2131821057;

    /**
     *
     * Integer id of mtrl_chip_close_icon_content_description string in resource.
     */
    public static final int mtrl_chip_close_icon_content_description = 2131821058;

    /**
     *
     * Integer id of mtrl_exceed_max_badge_number_content_description string in resource.
     */
    public static final int mtrl_exceed_max_badge_number_content_description = 2131821059;

    /**
     *
     * Integer id of mtrl_exceed_max_badge_number_suffix string in resource.
     */
    public static final int mtrl_exceed_max_badge_number_suffix = 2131821060;

    /**
     *
     * Integer id of mtrl_picker_a11y_next_month string in resource.
     */
    public static final int mtrl_picker_a11y_next_month = 2131821061;

    /**
     *
     * Integer id of mtrl_picker_a11y_prev_month string in resource.
     */
    public static final int mtrl_picker_a11y_prev_month = 2131821062;

    /**
     *
     * Integer id of mtrl_picker_announce_current_selection string in resource.
     */
    public static final int mtrl_picker_announce_current_selection = 2131821063;

    /**
     *
     * Integer id of mtrl_picker_cancel string in resource.
     */
    public static final int mtrl_picker_cancel = 2131821064;

    /**
     *
     * Integer id of mtrl_picker_confirm string in resource.
     */
    public static final int mtrl_picker_confirm = 2131821065;

    /**
     *
     * Integer id of mtrl_picker_date_header_selected string in resource.
     */
    public static final int mtrl_picker_date_header_selected = 2131821066;

    /**
     *
     * Integer id of mtrl_picker_date_header_title string in resource.
     */
    public static final int mtrl_picker_date_header_title = 2131821067;

    /**
     *
     * Integer id of mtrl_picker_date_header_unselected string in resource.
     */
    public static final int mtrl_picker_date_header_unselected = 2131821068;

    /**
     *
     * Integer id of mtrl_picker_day_of_week_column_header string in resource.
     */
    public static final int mtrl_picker_day_of_week_column_header = 2131821069;

    /**
     *
     * Integer id of mtrl_picker_invalid_format string in resource.
     */
    public static final int mtrl_picker_invalid_format = 2131821070;

    /**
     *
     * Integer id of mtrl_picker_invalid_format_example string in resource.
     */
    public static final int mtrl_picker_invalid_format_example = 2131821071;

    /**
     *
     * Integer id of mtrl_picker_invalid_format_use string in resource.
     */
    public static final int mtrl_picker_invalid_format_use = 2131821072;

    /**
     *
     * Integer id of mtrl_picker_invalid_range string in resource.
     */
    public static final int mtrl_picker_invalid_range = 2131821073;

    /**
     *
     * Integer id of mtrl_picker_navigate_to_year_description string in resource.
     */
    public static final int mtrl_picker_navigate_to_year_description = 2131821074;

    /**
     *
     * Integer id of mtrl_picker_out_of_range string in resource.
     */
    public static final int mtrl_picker_out_of_range = 2131821075;

    /**
     *
     * Integer id of mtrl_picker_range_header_only_end_selected string in resource.
     */
    public static final int mtrl_picker_range_header_only_end_selected = 2131821076;

    /**
     *
     * Integer id of mtrl_picker_range_header_only_start_selected string in resource.
     */
    public static final int mtrl_picker_range_header_only_start_selected = 2131821077;

    /**
     *
     * Integer id of mtrl_picker_range_header_selected string in resource.
     */
    public static final int mtrl_picker_range_header_selected = 2131821078;

    /**
     *
     * Integer id of mtrl_picker_range_header_title string in resource.
     */
    public static final int mtrl_picker_range_header_title = 2131821079;

    /**
     *
     * Integer id of mtrl_picker_range_header_unselected string in resource.
     */
    public static final int mtrl_picker_range_header_unselected = 2131821080;

    /**
     *
     * Integer id of mtrl_picker_save string in resource.
     */
    public static final int mtrl_picker_save = 2131821081;

    /**
     *
     * Integer id of mtrl_picker_text_input_date_hint string in resource.
     */
    public static final int mtrl_picker_text_input_date_hint = 2131821082;

    /**
     *
     * Integer id of mtrl_picker_text_input_date_range_end_hint string in resource.
     */
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131821083;

    /**
     *
     * Integer id of mtrl_picker_text_input_date_range_start_hint string in resource.
     */
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131821084;

    /**
     *
     * Integer id of mtrl_picker_text_input_day_abbr string in resource.
     */
    public static final int mtrl_picker_text_input_day_abbr = 2131821085;

    /**
     *
     * Integer id of mtrl_picker_text_input_month_abbr string in resource.
     */
    public static final int mtrl_picker_text_input_month_abbr = 2131821086;

    /**
     *
     * Integer id of mtrl_picker_text_input_year_abbr string in resource.
     */
    public static final int mtrl_picker_text_input_year_abbr = 2131821087;

    /**
     *
     * Integer id of mtrl_picker_toggle_to_calendar_input_mode string in resource.
     */
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131821088;

    /**
     *
     * Integer id of mtrl_picker_toggle_to_day_selection string in resource.
     */
    public static final int mtrl_picker_toggle_to_day_selection = 2131821089;

    /**
     *
     * Integer id of mtrl_picker_toggle_to_text_input_mode string in resource.
     */
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131821090;

    /**
     *
     * Integer id of mtrl_picker_toggle_to_year_selection string in resource.
     */
    public static final int mtrl_picker_toggle_to_year_selection = 2131821091;

    /**
     *
     * Integer id of new_password_must string in resource.
     */
    public static final int new_password_must = 2131821097;

    /**
     *
     * Integer id of no string in resource.
     */
    public static final int no = 2131821099;

    /**
     *
     * Integer id of no_application_for_file string in resource.
     */
    public static final int no_application_for_file = 2131821103;

    /**
     *
     * Integer id of no_application_to_send string in resource.
     */
    public static final int no_application_to_send = 2131821104;

    /**
     *
     * Integer id of no_browser_application string in resource.
     */
    public static final int no_browser_application = 2131821105;

    /**
     *
     * Integer id of no_camera_gallery_application string in resource.
     */
    public static final int no_camera_gallery_application = 2131821106;

    /**
     *
     * Integer id of no_email_application string in resource.
     */
    public static final int no_email_application = 2131821108;

    /**
     *
     * Integer id of no_internet string in resource.
     */
    public static final int no_internet = 2131821110;

    /**
     *
     * Integer id of no_items_to_display string in resource.
     */
    public static final int no_items_to_display = 2131821111;

    /**
     *
     * Integer id of no_maps_application string in resource.
     */
    public static final int no_maps_application = 2131821112;

    /**
     *
     * Integer id of no_phone_application string in resource.
     */
    public static final int no_phone_application = 2131821113;

    /**
     *
     * Integer id of none string in resource.
     */
    public static final int none = 2131821121;

    /**
     *
     * Integer id of notification_updates string in resource.
     */
    public static final int notification_updates = 2131821128;

    /**
     *
     * Integer id of password_expired_message string in resource.
     */
    public static final int password_expired_message = 2131821140;

    /**
     *
     * Integer id of password_toggle_content_description string in resource.
     */
    public static final int password_toggle_content_description = 2131821141;

    /**
     *
     * Integer id of password_validation_at_least_digit string in resource.
     */
    public static final int password_validation_at_least_digit = 2131821142;

    /**
     *
     * Integer id of password_validation_at_least_lower_case string in resource.
     */
    public static final int password_validation_at_least_lower_case = 2131821143;

    /**
     *
     * Integer id of password_validation_at_least_n_length string in resource.
     */
    public static final int password_validation_at_least_n_length = 2131821144;

    /**
     *
     * Integer id of password_validation_at_least_special string in resource.
     */
    public static final int password_validation_at_least_special = 2131821145;

    /**
     *
     * Integer id of password_validation_at_least_upper_case string in resource.
     */
    public static final int password_validation_at_least_upper_case = 2131821146;

    /**
     *
     * Integer id of password_validation_line_prefix string in resource.
     */
    public static final int password_validation_line_prefix = 2131821147;

    /**
     *
     * Integer id of password_validation_min_six_lenght string in resource.
     */
    public static final int password_validation_min_six_lenght = 2131821148;

    /**
     *
     * Integer id of password_validation_no_spaces string in resource.
     */
    public static final int password_validation_no_spaces = 2131821149;

    /**
     *
     * Integer id of password_validation_not_empty string in resource.
     */
    public static final int password_validation_not_empty = 2131821150;

    /**
     *
     * Integer id of password_validation_not_equal_to_current string in resource.
     */
    public static final int password_validation_not_equal_to_current = 2131821151;

    /**
     *
     * Integer id of password_validation_not_from_history string in resource.
     */
    public static final int password_validation_not_from_history = 2131821152;

    /**
     *
     * Integer id of password_validation_prefix string in resource.
     */
    public static final int password_validation_prefix = 2131821153;

    /**
     *
     * Integer id of password_validation_repeated_do_not_match string in resource.
     */
    public static final int password_validation_repeated_do_not_match = 2131821154;

    /**
     *
     * Integer id of path_password_eye string in resource.
     */
    public static final int path_password_eye = 2131821155;

    /**
     *
     * Integer id of path_password_eye_mask_strike_through string in resource.
     */
    public static final int path_password_eye_mask_strike_through = 2131821156;

    /**
     *
     * Integer id of path_password_eye_mask_visible string in resource.
     */
    public static final int path_password_eye_mask_visible = 2131821157;

    /**
     *
     * Integer id of path_password_strike_through string in resource.
     */
    public static final int path_password_strike_through = 2131821158;

    /**
     *
     * Integer id of place_autocomplete_clear_button string in resource.
     */
    public static final int place_autocomplete_clear_button = 2131821171;

    /**
     *
     * Integer id of place_autocomplete_search_hint string in resource.
     */
    public static final int place_autocomplete_search_hint = 2131821172;

    /**
     *
     * Integer id of pref_domain string in resource.
     */
    public static final int pref_domain = 2131821181;

    /**
     *
     * Integer id of pref_header_about string in resource.
     */
    public static final int pref_header_about = 2131821182;

    /**
     *
     * Integer id of pref_header_application string in resource.
     */
    public static final int pref_header_application = 2131821183;

    /**
     *
     * Integer id of pref_header_connection string in resource.
     */
    public static final int pref_header_connection = 2131821184;

    /**
     *
     * Integer id of pref_header_debug string in resource.
     */
    public static final int pref_header_debug = 2131821185;

    /**
     *
     * Integer id of pref_master_host string in resource.
     */
    public static final int pref_master_host = 2131821186;

    /**
     *
     * Integer id of pref_reset_all_data string in resource.
     */
    public static final int pref_reset_all_data = 2131821187;

    /**
     *
     * Integer id of pref_reset_all_data_summary string in resource.
     */
    public static final int pref_reset_all_data_summary = 2131821188;

    /**
     *
     * Integer id of pref_set_to_given_values_confirmation string in resource.
     */
    public static final int pref_set_to_given_values_confirmation = 2131821189;

    /**
     *
     * Integer id of pref_set_to_given_values_error string in resource.
     */
    public static final int pref_set_to_given_values_error = 2131821190;

    /**
     *
     * Integer id of pref_set_to_given_values_success string in resource.
     */
    public static final int pref_set_to_given_values_success = 2131821191;

    /**
     *
     * Integer id of pref_update_frequency string in resource.
     */
    public static final int pref_update_frequency = 2131821192;

    /**
     *
     * Integer id of pref_version string in resource.
     */
    public static final int pref_version = 2131821193;

    /**
     *
     * Integer id of press_again_to_exist string in resource.
     */
    public static final int press_again_to_exist = 2131821194;

    /**
     *
     * Integer id of redo string in resource.
     */
    public static final int redo = 2131821203;

    /**
     *
     * Integer id of refresh string in resource.
     */
    public static final int refresh = 2131821204;

    /**
     *
     * Integer id of reset string in resource.
     */
    public static final int reset = 2131821214;

    /**
     *
     * Integer id of retrying_message string in resource.
     */
    public static final int retrying_message = 2131821215;

    /**
     *
     * Integer id of save string in resource.
     */
    public static final int save = 2131821220;

    /**
     *
     * Integer id of search string in resource.
     */
    public static final int search = 2131821227;

    /**
     *
     * Integer id of search_menu_title string in resource.
     */
    public static final int search_menu_title = 2131821228;

    /**
     *
     * Integer id of session_expired string in resource.
     */
    public static final int session_expired = 2131821242;

    /**
     *
     * Integer id of session_not_valid string in resource.
     */
    public static final int session_not_valid = 2131821243;

    /**
     *
     * Integer id of session_not_valid_re_enter string in resource.
     */
    public static final int session_not_valid_re_enter = 2131821244;

    /**
     *
     * Integer id of session_not_valid_sign_in string in resource.
     */
    public static final int session_not_valid_sign_in = 2131821245;

    /**
     *
     * Integer id of set_date string in resource.
     */
    public static final int set_date = 2131821246;

    /**
     *
     * Integer id of set_time string in resource.
     */
    public static final int set_time = 2131821247;

    /**
     *
     * Integer id of settings string in resource.
     */
    public static final int settings = 2131821248;

    /**
     *
     * Integer id of sort_by string in resource.
     */
    public static final int sort_by = 2131821263;

    /**
     *
     * Integer id of status_bar_notification_info_overflow string in resource.
     */
    public static final int status_bar_notification_info_overflow = 2131821264;

    /**
     *
     * Integer id of type string in resource.
     */
    public static final int type = 2131821295;

    /**
     *
     * Integer id of undo string in resource.
     */
    public static final int undo = 2131821297;

    /**
     *
     * Integer id of update_frequency_message string in resource.
     */
    public static final int update_frequency_message = 2131821298;

    /**
     *
     * Integer id of updates string in resource.
     */
    public static final int updates = 2131821299;

    /**
     *
     * Integer id of wait_connection_message string in resource.
     */
    public static final int wait_connection_message = 2131821327;

    /**
     *
     * Integer id of yes string in resource.
     */
    public static final int yes = 2131821330;

    /**
     *
     * Integer id of zxing_activity_label string in resource.
     */
    public static final int zxing_activity_label = 2131821331;

    /**
     *
     * Integer id of zxing_button_ok string in resource.
     */
    public static final int zxing_button_ok = 2131821332;

    /**
     *
     * Integer id of zxing_msg_camera_framework_bug string in resource.
     */
    public static final int zxing_msg_camera_framework_bug = 2131821333;

    /**
     *
     * Integer id of zxing_msg_default_format string in resource.
     */
    public static final int zxing_msg_default_format = 2131821334;

    /**
     *
     * Integer id of zxing_msg_default_meta string in resource.
     */
    public static final int zxing_msg_default_meta = 2131821335;

    /**
     *
     * Integer id of zxing_msg_default_status string in resource.
     */
    public static final int zxing_msg_default_status = 2131821336;

    /**
     *
     * Integer id of zxing_msg_default_time string in resource.
     */
    public static final int zxing_msg_default_time = 2131821337;

    /**
     *
     * Integer id of zxing_msg_default_type string in resource.
     */
    public static final int zxing_msg_default_type = 2131821338;

    /**
     *
     * Integer id of zxing_preferences_actions_title string in resource.
     */
    public static final int zxing_preferences_actions_title = 2131821339;

    /**
     *
     * Integer id of zxing_preferences_auto_focus_title string in resource.
     */
    public static final int zxing_preferences_auto_focus_title = 2131821340;

    /**
     *
     * Integer id of zxing_preferences_auto_open_web_title string in resource.
     */
    public static final int zxing_preferences_auto_open_web_title = 2131821341;

    /**
     *
     * Integer id of zxing_preferences_bulk_mode_summary string in resource.
     */
    public static final int zxing_preferences_bulk_mode_summary = 2131821342;

    /**
     *
     * Integer id of zxing_preferences_bulk_mode_title string in resource.
     */
    public static final int zxing_preferences_bulk_mode_title = 2131821343;

    /**
     *
     * Integer id of zxing_preferences_copy_to_clipboard_title string in resource.
     */
    public static final int zxing_preferences_copy_to_clipboard_title = 2131821344;

    /**
     *
     * Integer id of zxing_preferences_decode_1D_industrial_title string in resource.
     */
    public static final int zxing_preferences_decode_1D_industrial_title = 2131821345;

    /**
     *
     * Integer id of zxing_preferences_decode_1D_product_title string in resource.
     */
    public static final int zxing_preferences_decode_1D_product_title = 2131821346;

    /**
     *
     * Integer id of zxing_preferences_decode_Aztec_title string in resource.
     */
    public static final int zxing_preferences_decode_Aztec_title = 2131821347;

    /**
     *
     * Integer id of zxing_preferences_decode_Data_Matrix_title string in resource.
     */
    public static final int zxing_preferences_decode_Data_Matrix_title = 2131821348;

    /**
     *
     * Integer id of zxing_preferences_decode_PDF417_title string in resource.
     */
    public static final int zxing_preferences_decode_PDF417_title = 2131821349;

    /**
     *
     * Integer id of zxing_preferences_decode_QR_title string in resource.
     */
    public static final int zxing_preferences_decode_QR_title = 2131821350;

    /**
     *
     * Integer id of zxing_preferences_device_bug_workarounds_title string in resource.
     */
    public static final int zxing_preferences_device_bug_workarounds_title = 2131821351;

    /**
     *
     * Integer id of zxing_preferences_disable_barcode_scene_mode_title string in resource.
     */
    public static final int zxing_preferences_disable_barcode_scene_mode_title = 2131821352;

    /**
     *
     * Integer id of zxing_preferences_disable_continuous_focus_summary string in resource.
     */
    public static final int zxing_preferences_disable_continuous_focus_summary = 2131821353;

    /**
     *
     * Integer id of zxing_preferences_disable_continuous_focus_title string in resource.
     */
    public static final int zxing_preferences_disable_continuous_focus_title = 2131821354;

    /**
     *
     * Integer id of zxing_preferences_disable_exposure_title string in resource.
     */
    public static final int zxing_preferences_disable_exposure_title = 2131821355;

    /**
     *
     * Integer id of zxing_preferences_disable_metering_title string in resource.
     */
    public static final int zxing_preferences_disable_metering_title = 2131821356;

    /**
     *
     * Integer id of zxing_preferences_front_light_auto string in resource.
     */
    public static final int zxing_preferences_front_light_auto = 2131821357;

    /**
     *
     * Integer id of zxing_preferences_front_light_off string in resource.
     */
    public static final int zxing_preferences_front_light_off = 2131821358;

    /**
     *
     * Integer id of zxing_preferences_front_light_on string in resource.
     */
    public static final int zxing_preferences_front_light_on = 2131821359;

    /**
     *
     * Integer id of zxing_preferences_front_light_summary string in resource.
     */
    public static final int zxing_preferences_front_light_summary = 2131821360;

    /**
     *
     * Integer id of zxing_preferences_front_light_title string in resource.
     */
    public static final int zxing_preferences_front_light_title = 2131821361;

    /**
     *
     * Integer id of zxing_preferences_general_title string in resource.
     */
    public static final int zxing_preferences_general_title = 2131821362;

    /**
     *
     * Integer id of zxing_preferences_invert_scan_summary string in resource.
     */
    public static final int zxing_preferences_invert_scan_summary = 2131821363;

    /**
     *
     * Integer id of zxing_preferences_invert_scan_title string in resource.
     */
    public static final int zxing_preferences_invert_scan_title = 2131821364;

    /**
     *
     * Integer id of zxing_preferences_orientation_title string in resource.
     */
    public static final int zxing_preferences_orientation_title = 2131821365;

    /**
     *
     * Integer id of zxing_preferences_play_beep_title string in resource.
     */
    public static final int zxing_preferences_play_beep_title = 2131821366;

    /**
     *
     * Integer id of zxing_preferences_remember_duplicates_summary string in resource.
     */
    public static final int zxing_preferences_remember_duplicates_summary = 2131821367;

    /**
     *
     * Integer id of zxing_preferences_remember_duplicates_title string in resource.
     */
    public static final int zxing_preferences_remember_duplicates_title = 2131821368;

    /**
     *
     * Integer id of zxing_preferences_scanning_title string in resource.
     */
    public static final int zxing_preferences_scanning_title = 2131821369;

    /**
     *
     * Integer id of zxing_preferences_supplemental_summary string in resource.
     */
    public static final int zxing_preferences_supplemental_summary = 2131821370;

    /**
     *
     * Integer id of zxing_preferences_supplemental_title string in resource.
     */
    public static final int zxing_preferences_supplemental_title = 2131821371;

    /**
     *
     * Integer id of zxing_preferences_vibrate_title string in resource.
     */
    public static final int zxing_preferences_vibrate_title = 2131821372;

    /**
     *
     * Integer id of zxing_result_text string in resource.
     */
    public static final int zxing_result_text = 2131821373;

}
