/*
 * Five named int constants, 2131558402 through 2131558408, each with a distinct value.
 */
package app.resources;

public final class Layouts {

    public static final int mcm_base = 2131558402;
    public static final int mcm_dialog = 2131558403;
    public static final int mcm_info = 2131558406;
    public static final int mcm_login = 2131558407;
    public static final int mcm_search = 2131558408;
}
