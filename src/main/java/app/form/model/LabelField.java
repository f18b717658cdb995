package app.form.model;

/**
 * A field that represents a LABEL element, laid out with its label at the side.
 */
public final class LabelField extends FormField {

  /**
   * This uses the no-arg constructor, so collections and defaults are already set.
   */
  public LabelField(String label, int columns) {
    this.label = label;
    this.layout = new FieldStyle("", "", false, columns, 1, 0, 0, "side");
  }

  /**
   * Label fields never have a form data assigned.
   */
  @Override
  public void setFormData(FormData formData) {
    // LABEL fields don't need these hooks
    throw new UnsupportedOperationException();
  }

  /**
   * Label fields are always of type LABEL
   */
  @Override
  public String getType() {
    return "LABEL";
  }

  /**
   * A label field is never required
   *
   * @return false
   */
  @Override
  public boolean isRequired() {
    return false;
  }

  /**
   * Labels can't be edited
   *
   * @return true
   */
  @Override
  public boolean isReadOnly() {
    return true;
  }
}
