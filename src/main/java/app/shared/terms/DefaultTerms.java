package app.shared.terms;

import app.inspection.util.InspectionStatusCodes;

/**
 * The terminology codes asked for by default: the pass/fail label keys of InspectionStatusCodes,
 * which the screens read through AppConfig.getConfigOrResource, falling back to their string
 * resources.
 */
public final class DefaultTerms {

    public static final String[] TERMS = InspectionStatusCodes.statusCodes;

    private DefaultTerms() {
    }
}
