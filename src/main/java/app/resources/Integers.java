/*
 * Declares twenty-nine named int constants, each with its own value between 2131361792 and
 * 2131361825, and no methods, so the values below are the whole of its behaviour. Every field is a
 * static final int set from a literal, which makes it a compile-time constant that can serve as a
 * switch case label.
 */
package app.resources;

/**
 * Because each field is a compile-time constant, javac copies its number into every class that
 * reads it, so a changed value here reaches those classes only after they are recompiled as well.
 */
public final class Integers {

    /**
     * Source order does not follow numeric order: this first field holds the lowest value,
     * 2131361792, while the highest, 2131361825, is on status_bar_notification_info_maxnum further
     * down, so search by name rather than position.
     */
    public static final int abc_config_activityDefaultDur = 2131361792;
    public static final int default_circle_indicator_orientation = 2131361800;
    public static final int mtrl_btn_anim_delay_ms = 2131361815;
    public static final int abc_config_activityShortDur = 2131361793;
    public static final int google_play_services_version = 2131361807;
    public static final int mcm_text_area_lines = 2131361812;
    public static final int mtrl_card_anim_duration_ms = 2131361821;
    public static final int design_snackbar_text_max_lines = 2131361805;
    public static final int show_password_duration = 2131361824;
    public static final int status_bar_notification_info_maxnum = 2131361825;
    public static final int config_tooltipAnimTime = 2131361798;
    public static final int default_underline_indicator_fade_delay = 2131361803;
    public static final int mtrl_calendar_header_orientation = 2131361817;
    public static final int mtrl_card_anim_delay_ms = 2131361820;
    public static final int default_title_indicator_line_position = 2131361802;
    public static final int mtrl_calendar_year_selector_span = 2131361819;
    public static final int cancel_button_image_alpha = 2131361796;
    public static final int mtrl_btn_anim_duration_ms = 2131361816;
    public static final int default_underline_indicator_fade_length = 2131361804;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131361823;
    public static final int bottom_sheet_slide_duration = 2131361795;
    public static final int app_bar_elevation_anim_duration = 2131361794;
    public static final int design_tab_indicator_anim_duration_ms = 2131361806;
    public static final int mtrl_calendar_selection_text_lines = 2131361818;
    public static final int mcm_cards_layout_span_count = 2131361810;
    public static final int default_title_indicator_footer_indicator_style = 2131361801;
    public static final int hide_password_duration = 2131361809;
    public static final int mtrl_chip_anim_duration = 2131361822;
    public static final int mtrl_badge_max_character_count = 2131361814;
}
