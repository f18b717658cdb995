/*
 * Six named int constants with distinct values from 2131689473 to 2131689480; the four
 * time_duration_ fields take 2131689477 to 2131689480 in the order days, hours, minutes, seconds.
 */
package app.resources;

public final class Plurals {

    public static final int time_duration_days = 2131689477;
    public static final int time_duration_seconds = 2131689480;
    public static final int time_duration_hours = 2131689478;
    public static final int mtrl_badge_content_description = 2131689473;
    public static final int time_duration_minutes = 2131689479;
    public static final int password_expiration_warning = 2131689474;
}
