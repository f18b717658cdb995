/*
 * Wraps a list of form summaries as given, without copying it.
 */
package app.form.model;

import java.util.List;

public class FormSummaryList {
  public final List<FormSummary> summaries;

  public FormSummaryList(List<FormSummary> summaries, List<String> groups) {
    this.summaries = summaries;
  }
}
