package app.shared.terms;

/**
 * The terminology codes asked for by default: the labels the screens read through
 * AppConfig.getConfigOrResource, falling back to their string resources.
 */
public final class DefaultTerms {

    public static final String[] TERMS = {
            "in inspectabort",
            "in inspectfailed",
            "in inspectpassall",
            "in inspectsubject",
            "in itemfailed",
            "in itempassed",
            "in itemsubject"
    };

    private DefaultTerms() {
    }
}
