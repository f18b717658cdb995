package com.belroren.mcommons.mforms.model;

/**
 * Enum with types of completed forms
 *
 */
public enum CompletedFormType {
    COMPLETED_FORM(0),
    REQUIRED_FORM(1),
    /** Updatable document **/
    UPDATABLE_DOCUMENT(2),
    /** PDF form **/
    PDF_FORM(3);

    /**
     * Explicit numeric code, set apart from declaration order; currently equals each ordinal.
     */
    public final int code;

    CompletedFormType(int code) {
        this.code = code;
    }
}
