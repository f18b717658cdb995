package app.platform.common;

/**
 * Preference screens and headers: the ids of {@code com.belroren.mcare.R.xml}, under the names the code uses.
 */
public final class XmlRes {

    public static final int mcm_pref_about = com.belroren.mcare.R.xml.mcm_pref_about;
    public static final int mcm_pref_application = com.belroren.mcare.R.xml.mcm_pref_application;
    public static final int mcm_pref_connection = com.belroren.mcare.R.xml.mcm_pref_connection;
    public static final int mcm_pref_debug = com.belroren.mcare.R.xml.mcm_pref_debug;
    public static final int mcm_pref_empty = com.belroren.mcare.R.xml.mcm_pref_empty;
    public static final int mcm_pref_headers = com.belroren.mcare.R.xml.mcm_pref_headers;

    private XmlRes() {
    }
}
