/*
 * Shows one group of a section's fields, where groupCount is a 0-based group number and each group
 * holds fieldCount / columns consecutive fields. Positions are shifted into the field list by
 * whole groups, and the images and workflow rows move to just after the group's fields. Setters
 * write into the remapped field and notify at the unshifted adapter position.
 */
package app.forms.section;

import android.database.Cursor;
import android.location.Location;

import com.belroren.mcommons.mforms.model.CheckListItem;

import app.form.model.FormField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Shows a single group of a section's fields.
 */
public class GroupedAdapter extends SectionAdapter {

  public Cursor cursor;
  public int groupCount;
  public int columns;

  public GroupedAdapter(SectionListener activity) {
    super(activity);
  }

  @Override
  public int getItemCount() {
    // Counts the field rows of one group plus the prefix rows. When columns is 0, only the prefix
    // rows remain.
    return (columns == 0 ? 0 : getFieldCount() / columns) + getPrefixCount();
  }

  @Override
  public int getImagesPosition() {
    int position = super.getImagesPosition();
    if (position != -1) {
      // Comes right after the grouped rows.
      position = columns == 0 ? 0 : getFieldCount() / columns;
    }
    return position;
  }

  @Override
  public int getWorkflowPosition() {
    // With 9 fields and columns 3, the workflow row is position 4 after an images row at 3, or
    // position 3 when there is no images row.
    int position = super.getWorkflowPosition();
    if (position != -1) {
      // Comes right after the grouped rows and the images row.
      position = columns == 0 ? 0 : getFieldCount() / columns;
      if (getImagesPosition() != -1) {
        position++;
      }
    }
    return position;
  }

  @Override
  public FormField getField(int position) {
    // Remap position into something inside the section data set.
    return super.getField(toDataPosition(position));
  }

  @Override
  public int getSectionId() {
    // Group 0 reports id 1.
    return groupCount + 1;
  }

  public final int toDataPosition(int position) {
    // Skips whole earlier groups. With 9 fields, columns 3 and groupCount 2, positions 0 to 2 map
    // onto fields 6 to 8.
    return position + groupCount * (columns == 0 ? 0 : getFieldCount() / columns);
  }

  @Override
  public void setChecklistValue(Collection<CheckListItem> value, int position) {
    FormField field = super.getField(toDataPosition(position));
    ArrayList<String> responses = new ArrayList<String>();
    Collection<CheckListItem> items = field.checkListItems;
    // Only chosen items that belong to this field's checklist are kept, as codes, and they replace
    // the earlier choices.
    for (CheckListItem item : value) {
      if (items.contains(item)) {
        responses.add(item.code);
      }
    }
    field.ensureValue();
    field.value.choices.clear();
    field.value.choices.addAll(responses);
    notifyItemChanged(position);
  }

  @Override
  public void setDateValue(Date value, int position) {
    FormField field = super.getField(toDataPosition(position));
    field.ensureValue();
    field.value.setDate(value);
    notifyItemChanged(position);
  }

  @Override
  public void setLocationValue(Location value, int position) {
    FormField field = super.getField(toDataPosition(position));
    field.ensureValue();
    field.value.setLocation(value);
    notifyItemChanged(position);
  }

  @Override
  public void setTextValue(String value, int position) {
    FormField field = super.getField(toDataPosition(position));
    field.ensureValue();
    field.value.setValue(value);
    notifyItemChanged(position);
  }

  @Override
  public void setSelectValue(String value, int position) {
    FormField field = super.getField(toDataPosition(position));
    field.ensureValue();
    field.value.setValue(value);
    notifyItemChanged(position);
  }
}
