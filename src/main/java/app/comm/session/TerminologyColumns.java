/*
 * Projection getTerminology uses when reading Terminology rows by domain.
 */
package app.comm.session;

public abstract class TerminologyColumns {
    public static final String[] columns = {
            "domain",
            "code",
            "text"
    };
}
