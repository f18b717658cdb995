/*
 * Holds per-row span sizes and header flags, which subclasses index by a row key. sectionItems
 * returns the rows a section shows, and subclasses override it to trim that list.
 */
package app.forms.section;

import androidx.recyclerview.widget.GridLayoutManager;

import app.form.model.FormField;
import app.form.model.FormSection;

import java.util.BitSet;
import java.util.List;

/**
 * Span sizes for the rows of a form section, and which rows are headers.
 */
public class SectionSpanLookup extends GridLayoutManager.SpanSizeLookup {

  public int[] spans;
  public BitSet headers;
  public final int defaultSpan;

  public SectionSpanLookup(int defaultSpan) {
    this.defaultSpan = defaultSpan;
  }

  @Override
  public int getSpanSize(int key) {
    // No spans array gives 0, and keys past its end get defaultSpan.
    if (spans == null) {
      return 0;
    } else if (key < spans.length) {
      return spans[key];
    }
    return defaultSpan;
  }

  public List<FormField> sectionItems(FormSection section) {
    return section.getVisibleFields();
  }

  public boolean isHeader(int position) {
    return headers != null && headers.get(position);
  }
}
