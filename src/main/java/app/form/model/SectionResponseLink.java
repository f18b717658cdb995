/*
 * Immutable record tying a form code and a completed sequence to a section sequence, plus an order
 * value that getOrder exposes and toString prints.
 */
package app.form.model;

import app.util.StringUtils;

public class SectionResponseLink {
    public final java.lang.String formCode, completedSequence;
    public final int sectionSequence, order;

    /**
     * For callers without an ordering; order is fixed at 0, the same result as passing 0 to the
     * four-argument constructor.
     */
    public SectionResponseLink(java.lang.String formCode,
                               java.lang.String completedSequence,
                               int sectionSequence) {
        this.formCode = formCode;
        this.completedSequence = completedSequence;
        this.sectionSequence = sectionSequence;
        this.order = 0;
    }

    public SectionResponseLink(java.lang.String formCode,
                               java.lang.String completedSequence,
                               int sectionSequence, int order) {
        this.formCode = formCode;
        this.completedSequence = completedSequence;
        this.sectionSequence = sectionSequence;
        this.order = order;
    }

    /**
     * Accessor for order, usable as a method reference wherever a key extractor is needed, for
     * example in a comparator.
     */
    public int getOrder() {
        return this.order;
    }

    @Override
    public String toString() {
        StringBuilder builder = StringUtils.newBuilder("SectionResponseLink{formCode='");
        StringUtils.appendQuoted(builder, this.formCode, '\'', ", completedSequence='");
        StringUtils.appendQuoted(builder, this.completedSequence, '\'', ", sectionSequence=");
        builder.append(this.sectionSequence);
        builder.append(", order=");
        builder.append(this.order);
        builder.append('}');
        return builder.toString();
    }
}
