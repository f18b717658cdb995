/*
 * A section response link that passes its form code, group code and section sequence to
 * SectionResponseLink, rejects getOrder, and describes itself by form code, completed sequence and
 * section sequence.
 */
package app.form.model;

public class NormalSectionResponseLink extends SectionResponseLink {
  public NormalSectionResponseLink(String formCode, String groupCode, int sectionSequence) {
    super(formCode, groupCode, sectionSequence);
  }

  /**
   * Always throws, so this link must never be used where an order is read.
   */
  @Override public int getOrder() {
    throw new UnsupportedOperationException();
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("NormalSectionResponseLink{");
    sb.append("formCode='").append(formCode).append('\'');
    // The completed sequence is printed in quotes, but the section sequence is not.
    sb.append(", completedSequence='").append(completedSequence).append('\'');
    sb.append(", sectionSequence=").append(sectionSequence);
    sb.append('}');
    return sb.toString();
  }
}
