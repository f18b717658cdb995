/*
 * Arranges a section's fields as columns repeated groups. The field list is split into equal runs,
 * and each group is a label row read from cursor row k, followed by its fields and then its prefix
 * rows. Position arithmetic maps adapter positions to row kinds and field-list indexes, and the
 * setters use it to write a field or to store per-group images and workflow data on the form.
 */
package app.forms.section;

import android.database.Cursor;
import android.location.Location;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.form.model.FormField;
import app.form.model.LabelField;
import app.form.model.WorkflowStep;
import app.forms.data.DocumentRef;
import app.forms.data.FormIdentity;
import app.resources.LayoutRes;

import com.belroren.mcommons.mforms.model.CheckListItem;
import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.mforms.widget.SectionViewHolderType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Adapter that repeats the section's fields once per cursor row.
 * <p/>
 * Each repetition starts with a label row taken from the cursor, and may be
 * followed by an images row and a workflow row.
 */
public class ExtraRowsAdapter extends SectionAdapter {

  public Cursor cursor;
  public DocumentRef rowMapper;
  public int columns;

  public ExtraRowsAdapter(SectionListener activity) {
    super(activity);
  }

  /**
   * Returns the section's total field count, or 0 when columns is 0. cursorSize() / columns is the
   * number of fields in each group.
   */
  public final int cursorSize() {
    return columns == 0 ? 0 : super.getFieldCount();
  }

  /**
   * Computes position in real data set.
   */
  public final int dataIndex(int insideSectionPosition) {
    // Subtracts the label row of every group reached and the prefix rows of every earlier group.
    // For example, with 6 fields, columns 2 and prefix 1, a group is 5 rows (label, 3 fields,
    // images), so position 6 maps to 6 - 2*1 - 1 = 3, the first field of the second group.
    return insideSectionPosition > rowsPerGroup() ?
      insideSectionPosition - (getPrefixCount() + 1) * (insideSectionPosition / rowsPerGroup()) - 1 :
      insideSectionPosition - 1;
  }

  @Override
  public int getItemCount() {
    // Counts per group its fields, one label and the prefix rows. With 6 fields, columns 2 and
    // prefix 1, that gives 6 + 2 + 2 = 10.
    return cursorSize() + columns + getPrefixCount() * columns;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return viewType == 0 ?
      super.createHolder(parent, LayoutRes.mobile_forms_label_item) :
      super.createHolder(parent, viewType);
  }

  @Override
  public int getItemViewType(int position) {
    if (isExtraRow(position)) {
      return 0;
    } else if (isImagesRow(position)) {
      return SectionViewHolderType.EXTRA_IMAGES_VIEW.layoutId;
    } else {
      boolean isWorkflowRow = super.getWorkflowPosition() != -1;
      if (isWorkflowRow) {
        // The workflow offset in a group comes after the label and fields, plus one when an images
        // row exists. The modulus test finds that offset in later groups, in the same way as
        // isImagesRow.
        int workflowRow = cursorSize() / columns + 1;
        if (super.getImagesPosition() != -1) {
          workflowRow++;
        }
        isWorkflowRow = position == workflowRow || position % (workflowRow
          + (position / rowsPerGroup()) * rowsPerGroup()) == 0;
      }
      if (isWorkflowRow) {
        return SectionViewHolderType.EXTRA_WORKFLOW_VIEW.layoutId;
      }
      return getLayoutIdForType(super.getField(dataIndex(position)).getType());
    }
  }

  @Override
  public String getFieldTypeAt(int position) {
    return super.getField(position).getType();
  }

  @Override
  public FormField getField(int position) {
    // Create labels on the fly for showing instance label.
    if (isExtraRow(position)) {
      // Group k's label comes from cursor row k, so the cursor needs at least columns rows.
      cursor.moveToPosition(position / rowsPerGroup());
      FormIdentity label = rowMapper.read(cursor);
      return new LabelField(label.toString(), 12);
    }
    return super.getField(dataIndex(position));
  }

  /**
   * Group numbers are 1-based. With 5 rows per group, position 9 is group 9 / 5 + 1 = 2.
   */
  @Override
  public void bindHolder(BaseHolder holder, int position) {
    // Tell image and workflow rows which instance they belong to.
    if (holder instanceof ImagesHolder) {
      ((ImagesHolder) holder).position = position / rowsPerGroup() + 1;
    }
    if (holder instanceof WorkflowHolder) {
      ((WorkflowHolder) holder).position = position / rowsPerGroup() + 1;
    }
    super.bindHolder(holder, position);
  }

  @Override
  public BaseHolder createHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      return super.createHolder(parent, LayoutRes.mobile_forms_label_item);
    } else {
      return super.createHolder(parent, viewType);
    }
  }

  public final boolean isExtraRow(int adapterPosition) {
    // The columns check short-circuits before dividing by zero, and with fewer fields than columns
    // there are no label rows. The modulus works out to rowsPerGroup(), so offset 0 of every group
    // is a label.
    return (columns == 0 ? 0 : cursorSize() / columns) != 0 &&
      adapterPosition % ((cursorSize() + getPrefixCount() * columns) / columns + 1) == 0;
  }

  public boolean isImagesRow(int adapterPosition) {
    // The images row directly follows a group's fields, for example at positions 4 and 9 with 3
    // fields and 5 rows per group. This divides by columns, which is nonzero whenever getItemCount
    // is.
    return super.getImagesPosition() != -1 && (adapterPosition == cursorSize() / columns + 1 ||
      adapterPosition % (cursorSize() / columns + 1 + rowsPerGroup() * (adapterPosition / rowsPerGroup())) == 0);
  }

  @Override
  public void setChecklistValue(Collection<CheckListItem> value, int position) {
    // Label rows have no backing field, so the field setters reject them.
    if (isExtraRow(position)) {
      throw new IndexOutOfBoundsException();
    }

    FormField field = super.getField(dataIndex(position));
    ArrayList<String> responses = new ArrayList<>();
    Collection<CheckListItem> items = field.checkListItems;
    // Keeps only the codes of chosen items that belong to this field's checklist, replacing the
    // earlier choices.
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
    if (isExtraRow(position)) {
      throw new IndexOutOfBoundsException();
    }

    FormField field = super.getField(dataIndex(position));
    field.ensureValue();
    field.value.setDate(value);
    notifyItemChanged(position);
  }

  @Override
  public void setLocationValue(Location value, int position) {
    if (isExtraRow(position)) {
      throw new IndexOutOfBoundsException();
    }

    FormField field = super.getField(dataIndex(position));
    field.ensureValue();
    field.value.setLocation(value);
    notifyItemChanged(position);
  }

  @Override
  public void setTextValue(String value, int position) {
    if (isExtraRow(position)) {
      throw new IndexOutOfBoundsException();
    }

    FormField field = super.getField(dataIndex(position));
    field.ensureValue();
    field.value.setValue(value);
    notifyItemChanged(position);
  }

  @Override
  public void setImagesValue(List<ResponseImage> value, int position) {
    // The images row stores its photos per instance on the form.
    if (isImagesRow(position)) {
      // Images for this row are stored on the form per 1-based group, not on a field.
      int realPosition = position / rowsPerGroup() + 1;

      form.setExtraPhotos(value, realPosition);
      notifyItemChanged(position);
    } else {
      if (isExtraRow(position)) {
        throw new IndexOutOfBoundsException();
      }

      FormField field = super.getField(dataIndex(position));
      field.ensureValue();
      field.value.setImageList(value);
      notifyItemChanged(position);
    }
  }

  @Override
  public void setSelectValue(String value, int position) {
    if (isExtraRow(position)) {
      throw new IndexOutOfBoundsException();
    }

    FormField field = super.getField(dataIndex(position));
    field.ensureValue();
    field.value.setValue(value);
    notifyItemChanged(position);
  }

  @Override
  public void setWorkflowValue(List<WorkflowStep> value, int position) {
    // Stores the steps on the form for the 1-based group, without checking the row type.
    int realPosition = position / rowsPerGroup() + 1;
    form.setWorkflowItems(value, realPosition);
    notifyItemChanged(position);
  }

  public int rowsPerGroup() {
    // Counts one label row, the prefix rows and the group's fields. It divides by columns, so
    // columns must be nonzero.
    return super.getPrefixCount() + cursorSize() / columns + 1;
  }
}
