/*
 * Maps 86 names to int values; because the constants are static final, the compiler copies each
 * value into its callers, and a changed value reaches a caller only when that caller is rebuilt.
 * The class is final and holds no state, and every value lies between 2131099648 and 2131099981,
 * with no two names sharing one. Entries are grouped by name prefix rather than sorted by value,
 * so the order of the lines means nothing to callers.
 */
package app.indicator;

public final class ColorRes {
	/**
	 * The nine default_ indicator entries take consecutive values, 2131099778 to 2131099786, in
	 * the order listed.
	 */
	public static final int default_circle_indicator_fill_color = 2131099778;
	public static final int default_circle_indicator_page_color = 2131099779;
	public static final int default_circle_indicator_stroke_color = 2131099780;
	public static final int default_line_indicator_selected_color = 2131099781;
	public static final int default_line_indicator_unselected_color = 2131099782;
	public static final int default_title_indicator_footer_color = 2131099783;
	public static final int default_title_indicator_selected_color = 2131099784;
	public static final int default_title_indicator_text_color = 2131099785;
	public static final int default_underline_indicator_selected_color = 2131099786;
	/**
	 * The vpi__ entries are not in value order: the two theme entries come first with the highest
	 * values, 2131099980 and 2131099981, followed by the holo light and dark sets.
	 */
	public static final int vpi__dark_theme = 2131099980;
	public static final int vpi__light_theme = 2131099981;
	public static final int vpi__background_holo_light = 2131099973;
	public static final int vpi__bright_foreground_disabled_holo_light = 2131099975;
	public static final int vpi__bright_foreground_inverse_holo_light = 2131099979;
	public static final int vpi__bright_foreground_holo_light = 2131099977;
	public static final int vpi__background_holo_dark = 2131099972;
	public static final int vpi__bright_foreground_disabled_holo_dark = 2131099974;
	public static final int vpi__bright_foreground_inverse_holo_dark = 2131099978;
	public static final int vpi__bright_foreground_holo_dark = 2131099976;
	/**
	 * The abc_ values start at 2131099648, the lowest in the class, and rise in the order listed.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
	public static final int abc_background_cache_hint_selector_material_light = 2131099649;
	public static final int abc_color_highlight_material = 2131099652;
	public static final int abc_primary_text_disable_only_material_dark = 2131099657;
	public static final int abc_primary_text_disable_only_material_light = 2131099658;
	public static final int abc_primary_text_material_dark = 2131099659;
	public static final int abc_primary_text_material_light = 2131099660;
	public static final int abc_search_url_text = 2131099661;
	public static final int abc_search_url_text_normal = 2131099662;
	public static final int abc_search_url_text_pressed = 2131099663;
	public static final int abc_search_url_text_selected = 2131099664;
	public static final int abc_secondary_text_material_dark = 2131099665;
	public static final int abc_secondary_text_material_light = 2131099666;
	/**
	 * The material_ entries are grouped by name, not by value; blue_grey_950, 900 and 800 take
	 * 2131099842, 2131099841 and 2131099840, falling as listed.
	 */
	public static final int material_blue_grey_950 = 2131099842;
	public static final int material_blue_grey_900 = 2131099841;
	public static final int material_blue_grey_800 = 2131099840;
	public static final int material_grey_300 = 2131099846;
	public static final int material_grey_850 = 2131099850;
	public static final int material_grey_800 = 2131099849;
	public static final int material_grey_900 = 2131099851;
	public static final int material_grey_600 = 2131099848;
	public static final int material_grey_100 = 2131099845;
	public static final int material_grey_50 = 2131099847;
	public static final int material_deep_teal_500 = 2131099844;
	public static final int material_deep_teal_200 = 2131099843;
	/**
	 * From here the light and dark material entries are mixed in no value order, so look an entry
	 * up by its name, not by its place in the file.
	 */
	public static final int switch_thumb_normal_material_light = 2131099967;
	public static final int switch_thumb_disabled_material_light = 2131099963;
	public static final int switch_thumb_normal_material_dark = 2131099966;
	public static final int switch_thumb_disabled_material_dark = 2131099962;
	public static final int switch_thumb_material_light = 2131099965;
	public static final int primary_text_default_material_light = 2131099952;
	public static final int primary_text_disabled_material_light = 2131099954;
	public static final int secondary_text_default_material_light = 2131099959;
	public static final int secondary_text_disabled_material_light = 2131099961;
	public static final int highlighted_text_material_light = 2131099839;
	public static final int background_floating_material_light = 2131099678;
	public static final int bright_foreground_material_dark = 2131099685;
	public static final int bright_foreground_inverse_material_light = 2131099684;
	public static final int background_material_light = 2131099680;
	public static final int bright_foreground_disabled_material_light = 2131099682;
	public static final int bright_foreground_disabled_material_dark = 2131099681;
	public static final int highlighted_text_material_dark = 2131099838;
	public static final int bright_foreground_inverse_material_dark = 2131099683;
	public static final int background_floating_material_dark = 2131099677;
	public static final int background_material_dark = 2131099679;
	public static final int switch_thumb_material_dark = 2131099964;
	public static final int button_material_dark = 2131099691;
	public static final int button_material_light = 2131099692;
	public static final int ripple_material_dark = 2131099956;
	public static final int dim_foreground_material_light = 2131099828;
	public static final int ripple_material_light = 2131099957;
	public static final int bright_foreground_material_light = 2131099686;
	
	public static final int foreground_material_dark = 2131099831;
	public static final int foreground_material_light = 2131099832;
	
	public static final int dim_foreground_material_dark = 2131099827;
	public static final int primary_text_default_material_dark = 2131099951;
	public static final int dim_foreground_disabled_material_dark = 2131099825;
	public static final int primary_text_disabled_material_dark = 2131099953;
	public static final int secondary_text_default_material_dark = 2131099958;
	public static final int secondary_text_disabled_material_dark = 2131099960;
	public static final int dim_foreground_disabled_material_light = 2131099826;
	/**
	 * The accent_ and primary_ pairs close the class, and in each pair the dark value is one below
	 * the light: 2131099673 and 2131099674, 2131099947 and 2131099948, 2131099949 and 2131099950.
	 */
	public static final int accent_material_dark = 2131099673;
	public static final int accent_material_light = 2131099674;
	public static final int primary_dark_material_dark = 2131099947;
	public static final int primary_dark_material_light = 2131099948;
	public static final int primary_material_dark = 2131099949;
	public static final int primary_material_light = 2131099950;
}
