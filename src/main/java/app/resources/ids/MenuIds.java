/*
 * Names seven distinct int constants; being compile-time constants, javac inlines them into
 * reading classes, which must recompile after any change.
 */
package app.resources.ids;

public final class MenuIds {
    public static final int mcm_base = 2131558402;
    public static final int mcm_dialog = 2131558403;
    public static final int mcm_info = 2131558406;
    public static final int mcm_login = 2131558407;
    public static final int mcm_search = 2131558408;

    public static final int clear_menu = 2131558401;
    public static final int save_menu = 2131558418;
}
