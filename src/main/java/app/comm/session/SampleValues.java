/*
 * Fixed array of three sample string values.
 */
package app.comm.session;

public abstract class SampleValues {
    public static final String[] values = {
            "value1",
            "value2",
            "value3"
    };
}
