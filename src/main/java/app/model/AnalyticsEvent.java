package app.model;

/**
 * Values kept for a submitted entity under its transaction key (table Entity_Associated_Data),
 * so the reply to the submission can be matched with what was sent. value1 is required; value2
 * and value3 are optional.
 */
public class AnalyticsEvent {
    public final String value1;
    public final String value2;
    public final String value3;

    /**
     * A single value, for example the reference of the submitted inspection or task.
     */
    public AnalyticsEvent(String value1) {
        this(value1, null, null);
    }

    public AnalyticsEvent(String value1, String value2, String value3) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }
}
