/*
 * Holds eight int constants, with names starting default_ or abc_; being static final, their
 * values are compiled into each caller, so changing one requires rebuilding those callers.
 */
package app.indicator;

public final class BoolRes {
	
	public static final int default_circle_indicator_centered = 2131034115;
	public static final int default_circle_indicator_snap = 2131034116;
	public static final int default_line_indicator_centered = 2131034117;
	public static final int default_title_indicator_selected_bold = 2131034118;
	public static final int default_underline_indicator_fades = 2131034119;
	
	public static final int abc_action_bar_embed_tabs = 2131034112;
	public static final int abc_allow_stacked_button_bar = 2131034113;
	public static final int abc_config_actionMenuItemAllCaps = 2131034114;
}
