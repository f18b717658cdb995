/*
 * Holds nine int constants; every name here also appears in DimenRes with the same value, so a
 * change to one class should be made in the other as well.
 */
package app.indicator;

public final class IntegerRes {
	public static final int cancel_button_image_alpha = 2131361796;
	public static final int abc_config_activityShortDur = 2131361793;
	public static final int abc_config_activityDefaultDur = 2131361792;
	public static final int status_bar_notification_info_maxnum = 2131361825;

	public static final int default_circle_indicator_orientation = 2131361800;
	public static final int default_title_indicator_footer_indicator_style = 2131361801;
	public static final int default_title_indicator_line_position = 2131361802;
	public static final int default_underline_indicator_fade_delay = 2131361803;
	public static final int default_underline_indicator_fade_length = 2131361804;
	
}
