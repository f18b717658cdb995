package app.forms.section;

import app.form.model.FormField;
import app.form.model.FormSection;

import java.util.List;

public final class ListSectionLookup extends SectionSpanLookup {

  public int sectionCount;
  public int itemsPerSection;

  public ListSectionLookup(int defaultSpan) {
    super(defaultSpan);
  }

  @Override
  public int getSpanSize(int position) {
    // Zero sections make every position key 0, so every row is a full-span header.
    final int key = sectionCount == 0 ? 0 : position % sectionCount;
    if (key == 0) {
      return defaultSpan;
    }
    // Unlike GridSectionLookup, the key is used unshifted.
    return super.getSpanSize(key);
  }

  @Override
  public List<FormField> sectionItems(FormSection section) {
    List<FormField> fields = section.getVisibleFields();
    // Sets sectionCount as a side effect, so this must run before getSpanSize or isHeader. An
    // itemsPerSection of 0 gives an empty list.
    sectionCount = itemsPerSection == 0 ? 0 : fields.size() / itemsPerSection;
    return fields.subList(0, sectionCount);
  }

  @Override
  public boolean isHeader(int position) {
    final int key = sectionCount == 0 ? 0 : position % sectionCount;
    if (key == 0 ) {
      return true;
    }
    return super.isHeader(key);
  }
}
