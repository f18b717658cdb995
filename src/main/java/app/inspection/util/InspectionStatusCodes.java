/*
 * Lists the status codes in one shared array.
 */
package app.inspection.util;

/**
 * Static container for Pass/Fail codes.
 */
public final class InspectionStatusCodes {
    /**
     * Indexes 0 to 2 hold item codes and indexes 3 to 7 hold inspection codes.
     */
    public static final String[] statusCodes = new String[]{"in itempassed", "in itemfailed", "in itemsubject", "in inspectpassall",
            "in inspectabort", "in inspectsubject", "in inspectpassed", "in inspectfailed"};
}
