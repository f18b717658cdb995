/*
 * Span lookup for rows that repeat in blocks of one header row, sectionCount item rows and
 * headerCount further rows. sectionItems must run first, because it sets sectionCount.
 */
package app.forms.section;

import app.form.model.FormField;
import app.form.model.FormSection;

import java.util.List;

public final class GridSectionLookup extends SectionSpanLookup {

  public int sectionCount;
  public int itemsPerSection;
  public int headerCount;

  public GridSectionLookup(int defaultSpan, int headerCount) {
    super(defaultSpan);
    this.headerCount = headerCount;
  }

  @Override
  public int getSpanSize(int position) {
    // With sectionCount 3 and headerCount 1, a block is 5 rows. Position 7 has key 2 and takes the
    // base span at index 1, while key 0 rows span defaultSpan.
    final int key = position % (sectionCount + 1 + headerCount);
    if (key == 0) {
      return defaultSpan;
    }
    return super.getSpanSize(key - 1);
  }

  @Override
  public List<FormField> sectionItems(FormSection section) {
    List<FormField> fields = section.getVisibleFields();
    sectionCount = itemsPerSection == 0 ? 0 : fields.size() / itemsPerSection;
    return fields.subList(0, sectionCount);
  }

  @Override
  public boolean isHeader(int position) {
    int key = position % (sectionCount + 1 + headerCount);
    if (key == 0) {
      return true;
    }
    return super.isHeader(key - 1);
  }
}
