/*
 * Shows the visible fields of one form section as RecyclerView rows, followed, when not read-only,
 * by an optional images row and an optional workflow row. getItemViewType maps each position to a
 * layout resource id. createHolder inflates that id and picks a holder from the type registry, and
 * bindHolder hands the holder either the section or a field before calling onRecycle. Holders
 * write user edits straight into the field's response, update checklist counts and notify the
 * shared DataSetObserver. Taps that need a picker, map or viewer go to the SectionListener, whose
 * results come back through the set...Value methods and notifyItemChanged, and onViewRecycled
 * calls onUnbind so a reused holder drops its listeners and field.
 */
package app.forms.section;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.AppConfig;
import app.forms.filter.FieldFilters;
import app.forms.util.MobileFormsUtils;
import app.form.model.CheckList;
import app.form.model.FieldResponse;
import app.form.model.FieldStyle;
import app.form.model.FormField;
import app.form.model.FormSection;
import app.form.model.WorkflowStep;
import app.logging.Logger;
import app.model.ValidationResult;
import app.photo.DocumentImageLoaderWithTarget;
import app.photo.remote.RemoteImageModel;
import app.res.DimenRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.res.StringIds;
import app.text.SimpleTextWatcher;
import app.toggle.ToggleItem;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belroren.mcommons.mforms.model.CheckListItem;
import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.mforms.widget.SectionViewHolderType;
import com.belroren.mcommons.model.Document;
import com.belroren.mcommons.togglebuttonlayout.ToggleButtonLayout;
import com.belroren.mcommons.widget.MultiSelectionSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function3;

/**
 * Adapter over the visible fields of form. The inner holder classes are non-static, so they read
 * readOnly, highlightErrors, showErrors, gridSpan, noneText, spanSizeLookup, observer and listener
 * from the adapter when they bind and when events arrive.
 */
public class SectionAdapter extends RecyclerView.Adapter {
  private static final String TAG = "SectionAdapter";

  /**
   * Receives the taps that open pickers, viewers and lists; holders call it with their adapter
   * position as the field or section index.
   */
  public SectionListener listener;

  /**
   * Section being shown. While it is null the adapter has no rows, and positions index its visible
   * fields, so a change in field visibility shifts every later position.
   */
  public FormSection form;
  // whether to highlight the mandatory fields and the validation errors of the rows
  public boolean highlightErrors;
  // whether to show the validation messages under the fields
  public boolean showErrors;

  // whether to show all fields views in read only mode
  public boolean readOnly;

  // maps field types and layouts to holder types, created on demand
  public SectionViewHolderType.Registry typeRegistry;
  // loaded with the first created holder
  public int gridSpan;
  // loaded with the first created holder, first entry of the spinners
  public CharSequence noneText;

  public RecyclerView.AdapterDataObserver dataObserver;
  /**
   * Notified after spinner, multi-select, text and toggle edits; it must be set before such an
   * edit, as those listeners call it without a null check.
   */
  public DataSetObserver observer;
  /**
   * Span lookup of the attached grid layout, or null, in which case FieldHolder takes the field's
   * own total columns as the row width.
   */
  public GridLayoutManager.SpanSizeLookup spanSizeLookup;

  public SectionAdapter(SectionListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    if (form == null) {
      return 0;
    }
    // Fields plus the extra rows: for example, 5 visible fields with both images and workflow give
    // 7 rows.
    int fieldCount = getFieldCount();
    int prefixCount = getPrefixCount();
    return fieldCount + prefixCount;
  }

  /**
   * The images and workflow rows follow the fields of the section.
   *
   * @return the number of these extra rows
   */
  public int getPrefixCount() {
    // Read-only sections get neither extra row, matching the -1 returned by getImagesPosition and
    // getWorkflowPosition.
    if (readOnly) {
      return 0;
    }

    int count = 0;
    if (form.includeImages) {
      count++;
    }
    if (form.hasWorkflow()) {
      count++;
    }
    return count;
  }

  /**
   * @return the position of the images row within this section, or -1 if there is no images row
   */
  public int getImagesPosition() {
    if (form == null || readOnly) {
      return -1;
    }

    // The images row comes right after the fields, so with 5 visible fields it sits at position 5.
    int fieldCount = getFieldCount();
    if (form.includeImages) {
      return fieldCount;
    }
    return -1;
  }

  /**
   * @return the position of the workflow row within this section, or -1 if there is no workflow row
   */
  public int getWorkflowPosition() {
    if (form == null || readOnly) {
      return -1;
    }
    if (!form.hasWorkflow()) {
      return -1;
    }

    // The workflow row follows the images row when both exist: with 5 fields it is at 6, or at 5
    // without images.
    int fieldCount = getFieldCount();
    if (form.includeImages) {
      return fieldCount + 1;
    }
    return fieldCount;
  }

  // keeps the span lookup of a grid layout manager
  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    // Cleared first so that a layout manager other than a grid leaves no stale lookup behind.
    spanSizeLookup = null;
    RecyclerView.LayoutManager rvLayoutManager = recyclerView.getLayoutManager();
    if (rvLayoutManager instanceof GridLayoutManager) {
      GridLayoutManager gridLayoutManager = (GridLayoutManager) rvLayoutManager;
      spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Every holder this adapter creates extends BaseHolder, so the cast holds.
    BaseHolder s = (BaseHolder) holder;
    bindHolder(s, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    spanSizeLookup = null;
  }

  // releases the listeners of the holder
  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    // onUnbind drops the holder's listeners and field, so a view reused for another row does not
    // write into the previous field.
    BaseHolder fieldHolder = (BaseHolder) holder;
    fieldHolder.onUnbind();
  }

  @Override
  public int getItemViewType(int position) {
    // View types are layout resource ids, which lets createHolder inflate the type directly.
    final int itemViewType;
    // The extra rows are checked first because getFieldTypeAt must only see field positions;
    // getField would index past the visible fields.
    if (getImagesPosition() == position) {
      itemViewType = SectionViewHolderType.EXTRA_IMAGES_VIEW.layoutId;
    } else if (getWorkflowPosition() == position) {
      itemViewType = SectionViewHolderType.EXTRA_WORKFLOW_VIEW.layoutId;
    } else {
      String fieldType = getFieldTypeAt(position);
      itemViewType = getLayoutIdForType(fieldType);
    }
    return itemViewType;
  }

  public String getFieldTypeAt(int position) {
    return getField(position).getType();
  }


  public int getFieldCount() {
    if (form == null) {
      return 0;
    }
    List<FormField> fields = form.getVisibleFields();
    return fields.size();
  }

  public FormField getField(int index) {
    if (form == null) {
      return null;
    }
    // Indexes the visible fields only; returns null when there is no section.
    return form.getVisibleFields().get(index);
  }

  public int getLayoutIdForType(String fieldType) {
    // Created lazily, here or in createHolder, whichever runs first.
    if (typeRegistry == null) {
      typeRegistry = new SectionViewHolderType.Registry();
    }
    SectionViewHolderType viewHolderType = typeRegistry.byFieldType.get(fieldType);
    if (viewHolderType == null) {
      // Unsupported types still get a row, using the unknown-item layout.
      Logger.w(TAG, "Field type not supported - " + fieldType);
      // this is just a default
      return LayoutRes.mobile_forms_unknown_item;
    }
    return viewHolderType.layoutId;
  }

  public int getSectionId() {
    // Extra photos and workflow items are stored per section under this id. It is the order of the
    // root page's database link, or 0 when that link is null.
    if (form.getRootPage().databaseLink == null) {
      return 0;
    } else {
      return form.getRootPage().databaseLink.order;
    }
  }

  public void bindHolder(BaseHolder holder, int position) {
    // Images and workflow rows take the whole section.
    if (holder.isWorkflowOrImage()) {
      holder.bindForm(form);
    }

    // Only field holders report focusable, so getField is never reached here for an extra row.
    if (holder.isFocusable()) {
      FormField field = getField(position);
      holder.bindField(field);
    }
    // Called last so that holders which derive view state in bindField apply it after the bind, as
    // AttachmentHolder does with its image flags.
    holder.onRecycle();
  }

  public BaseHolder createHolder(ViewGroup parent, int viewType) {
    // Create a new view.
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    // The view type is itself the layout id chosen by getItemViewType.
    View view = inflater.inflate(viewType, parent, false);

    // Resources are read once, on the first holder, because the adapter has no context before
    // then; gridSpan stays non-zero afterwards unless the resource itself is 0.
    if (gridSpan == 0) {
      gridSpan = context.getResources().getInteger(DimenRes.mobile_forms_grid_span);
      noneText = context.getText(StringIds.mobile_forms_none);
    }

    BaseHolder base;
    if (SectionViewHolderType.EXTRA_IMAGES_VIEW.layoutId == viewType) {
      // Both extra holders take a callback that returns this adapter's current section id.
      base = new ImagesHolder(view, new NullChecklistCallback());
    } else if (SectionViewHolderType.EXTRA_WORKFLOW_VIEW.layoutId == viewType) {
      base = new WorkflowHolder(view, new NullChecklistCallback());
    } else {
      if (typeRegistry == null) {
        typeRegistry = new SectionViewHolderType.Registry();
      }
      // Field rows come from the factory registered for the layout id.
      ItemFactory factory = typeRegistry.byLayoutId.get(viewType);
      if (factory == null) {
        // A layout id with no factory fails at once instead of producing a row.
        throw new RuntimeException("Missing mapping for layout res = " + viewType);
      }
      base = factory.createRow(this, viewType, view);
    }
    return base;
  }

  public void setChecklistValue(Collection<CheckListItem> checked, int position) {
    FormField formField = getField(position);

    // checked is a list of selected items, both in the field and not
    ArrayList<String> codes = new ArrayList<>();
    // Only items that belong to this field's checklist are kept: with items {a, b} and checked {b,
    // c}, the stored choices become {b}.
    Collection<CheckListItem> items = formField.checkListItems;
    for (CheckListItem item : checked) {
      if (items.contains(item)) {
        codes.add(item.code);
      }
    }
    formField.ensureValue();
    FieldResponse fieldResponse = formField.value;
    Set<String> choices = fieldResponse.choices;
    // The choices are replaced rather than merged, so unchecked items drop out.
    choices.clear();
    choices.addAll(codes);

    // Rebinds the row so its views show the new value.
    notifyItemChanged(position);
  }

  public void setDateValue(Date date, int position) {
    FormField field = getField(position);
    field.ensureValue();
    field.value.setDate(date);

    notifyItemChanged(position);
  }

  public void setLocationValue(Location location, int position) {
    FormField field = getField(position);
    field.ensureValue();
    field.value.setLocation(location);

    notifyItemChanged(position);
  }

  public void setTextValue(String value, int position) {
    FormField field = getField(position);
    field.ensureValue();
    field.value.setValue(value);

    notifyItemChanged(position);
  }

  public void setImagesValue(List<ResponseImage> value, int position) {
    // The images row stores the list as the section's extra photos; any other position is an image
    // field.
    if (getImagesPosition() == position) {
      int sectionId = getSectionId();
      form.setExtraPhotos(value, sectionId);
    } else {
      FormField field = getField(position);
      field.ensureValue();
      field.value.setImageList(value);
    }

    notifyItemChanged(position);
  }

  public void setSelectValue(String value, int position) {
    FormField field = getField(position);
    field.ensureValue();
    field.value.setValue(value);

    notifyItemChanged(position);
  }

  public void setWorkflowValue(List<WorkflowStep> value, int position) {
    int sectionId = getSectionId();
    // Workflow steps are stored per section, under the same id the workflow row reads them back
    // with.
    form.setWorkflowItems(value, sectionId);

    notifyItemChanged(position);
  }

  /**
   * Callbacks for interactions that need the hosting screen. Each one passes back a position so
   * the result can be stored through the matching set...Value method.
   */
  public interface SectionListener {

    /**
     * mode is 1 for the date layout, 2 for the time layout and 3 for any other layout, as
     * DateTimeHolder sets it.
     */
    void onDateClicked(Date date, int mode, int fieldPosition);

    void onWorkflowClicked(int sectionIndex);

    void onLocationClicked(Location location, int fieldPosition);

    void onAttachmentClearClicked(int fieldPosition);

    void onImageFieldClicked(ResponseImage image, boolean remote, int fieldPosition);

    void onSignatureClicked(ResponseImage signature, String signatureFile, int fieldPosition);

    void onDocumentClicked(String text, int fieldPosition);

    void onImageClicked(ResponseImage image, String copyPath, int fieldPosition);

    void onImagesClicked(int sectionIndex);

    void onImageMissing();

    void onImageStillLoading();

    /**
     * @param value the list of all the possible values
     * @param initialChecked the subset of <code>value</code> that is checked
     */
    void onChecklistClicked(Collection<CheckListItem> value,
        Collection<CheckListItem> initialChecked, int fieldPosition);
  }

  /**
   * Drives the checklist summary under spinner, text and toggle rows. It shows which of the
   * field's selectedItems match the current choices and opens the checklist on a tap.
   */
  public static class ChecklistHelper implements View.OnClickListener {


    public final FieldResponse fieldValue;
    public final FormField field;
    public final boolean hasItems;
    public final View container;
    public final SectionListener listener;
    public final TextView valuesView;
    public final int sectionIndex;
    public final Context context;

    /**
     * @see IdRes#mobile_forms_field_checklist_values
     * @see IdRes#mobile_forms_field_checklist_container
     */
    public ChecklistHelper(SectionListener listener, View itemView, FormField field,
        int sectionIndex, boolean editable) {
      this.field = field;
      // Compared by reference with the NONE constant; a field without checklist items keeps the
      // container hidden, and refreshLabel then does nothing.
      this.hasItems = field.checkListItems != CheckList.NONE;
      // The response is created before it is kept, so fieldValue is not left null.
      field.ensureValue();
      this.fieldValue = field.value;
      this.container = itemView.findViewById(IdRes.mobile_forms_field_checklist_container);
      this.listener = listener;

      this.sectionIndex = sectionIndex;
      this.valuesView = itemView.findViewById(IdRes.mobile_forms_field_checklist_values);
      this.context = valuesView.getContext();

      valuesView.setOnClickListener(this);
      // A row that cannot be edited still shows the summary but ignores taps.
      valuesView.setEnabled(editable);

      if (!hasItems) {
        container.setVisibility(View.GONE);
      } else {
        container.setVisibility(View.VISIBLE);
        refreshLabel();
      }
    }

    public void refreshLabel() {
      if (!hasItems) {
        return;
      }
      // An empty selectedItems hides the container altogether.
      Collection<CheckListItem> checklist = field.selectedItems;
      if (checklist.isEmpty()) {
        container.setVisibility(View.GONE);
      } else {
        container.setVisibility(View.VISIBLE);
        // only the filtered values
        Set<String> choices = fieldValue.getChoices();
        int choiceCount = choices.size();
        ArrayList<String> selected = new ArrayList<>(choiceCount);
        // Keeps the order of selectedItems: with selectedItems [x, y, z] and choices {z, x}, the
        // label reads x, z.
        for (CheckListItem checkListItem : checklist) {
          if (choices.contains(checkListItem.code)) {
            selected.add(checkListItem.code);
          }
        }
        // Items exist but none is chosen, so the none text is shown instead of an empty label.
        if (selected.isEmpty()) {
          valuesView.setText(context.getText(StringIds.none));
        } else {
          String join = MobileFormsUtils.joinNonEmpty(", ", selected);
          valuesView.setText(join);
        }
      }
    }

    @Override
    public void onClick(View v) {
      ArrayList<CheckListItem> selected;

      // The subset is rebuilt on every tap from the current choices, so it matches what
      // refreshLabel shows.
      Set<String> choices = fieldValue.getChoices();
      selected = new ArrayList<>(choices.size());
      Collection<CheckListItem> initialChecked = field.selectedItems;
      for (CheckListItem item : initialChecked) {
        if (choices.contains(item.code)) {
          selected.add(item);
        }
      }
      // Passes the field's selectedItems first, the checked subset second, and this row's position
      // last.
      listener.onChecklistClicked(initialChecked, selected, sectionIndex);
    }
  }

  /**
   * Base of every row holder. The adapter drives it through bindForm or bindField, then onRecycle,
   * and calls onUnbind when the view is recycled; the defaults do nothing.
   */
  public abstract static class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View view) {
      super(view);
    }


    public void onUnbind() {

    }

    public void onRecycle() {

    }

    public void bindField(FormField field) {

    }

    public void bindForm(FormSection form) {

    }

    /**
     * True only for the images and workflow holders, which bindHolder gives the section instead of
     * a field.
     */
    public boolean isWorkflowOrImage() {
      return false;
    }

    /**
     * True for every FieldHolder, marking that the row needs a field from getField.
     */
    public boolean isFocusable() {
      return false;
    }
  }

  /**
   * Common row for one field: a label, a value view of type V, optional error text, and the
   * placement of the label beside or above the value.
   */
  public class FieldHolder<V extends View> extends BaseHolder {

    public final TextView labelView;
    public final V valueView;
    public final TextView errorView;
    public final View labelContainer;
    public final View valueContainer;
    /**
     * Whether a tap anywhere on the row calls onValueClicked.
     */
    public final boolean clickable;

    /**
     * Field of the current bind, or null after onUnbind; the listeners read it when an event
     * arrives.
     */
    public FormField field;
    public final View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onValueClicked();
      }
    };
    public final ConstraintLayout rootLayout;
    /**
     * Computed on each bind from the adapter's and the field's read-only flags; subclasses read it
     * after super.bindField.
     */
    public boolean editable;
    /**
     * Colors captured from the layout, so that a label turned red for one field can be restored
     * when the holder is reused for another.
     */
    private final ColorStateList labelTextColors;

    public FieldHolder(int layoutId, View rootLayout, boolean clickable) {
      super(rootLayout);
      this.labelView = rootLayout.findViewById(IdRes.mobile_forms_field_label);
      this.labelTextColors = labelView.getTextColors();
      this.errorView = rootLayout.findViewById(IdRes.mobile_forms_field_label_error);
      this.valueView = rootLayout.findViewById(IdRes.mobile_forms_field_value);
      this.clickable = clickable;
      this.rootLayout = (ConstraintLayout) rootLayout;
      // Layouts without a separate value container use the value view itself; hasErrorView in
      // bindField tells the two cases apart.
      View vc = rootLayout.findViewById(IdRes.mobile_forms_field_value_container);
      this.labelContainer = labelView;
      this.valueContainer = vc != null ? vc : valueView;
    }

    public void onValueClicked() {

    }

    @Override
    public void onUnbind() {
      field = null;
      // Only clickable holders set the row tap, so only they clear it.
      if (clickable) {
        itemView.setOnClickListener(null);
      }
    }

    @Override
    public boolean isFocusable() {
      return true;
    }

    @Override
    public void bindField(FormField field) {
      this.field = field;

      // A row is editable only if neither the whole adapter nor the field is read-only.
      editable = !readOnly && !field.isReadOnly();

      if (clickable) {
        itemView.setOnClickListener(clickListener);
      } else {
        itemView.setOnClickListener(null);
      }

      // label
      labelView.setText(field.label);
      // Input fields get a normal label and other fields a bold one; the current typeface family
      // is kept.
      if (field.isInputField()) {
        labelView
            .setTypeface(labelView.getTypeface(), Typeface.NORMAL);
      } else {
        labelView
            .setTypeface(labelView.getTypeface(), Typeface.BOLD);
      }
      // Non-editable rows disable the value view and lose the row tap that was set just above.
      if (!editable) {
        valueView.setEnabled(false);
        if (clickable) {
          itemView.setOnClickListener(null);
        }
      } else {
        valueView.setEnabled(true);
      }

      // The label turns red only when highlighting is on and the field is flagged.
      if (highlightErrors && field.isFlagged()) {
        labelView.setTextColor(Color.RED);
      } else {
        labelView.setTextColor(labelTextColors);
      }

      // Validation messages show only for editable rows while showErrors is on; in every other
      // case the error view is hidden.
      if (!editable) {
        if (errorView != null) {
          errorView.setVisibility(View.GONE);
        }
      } else {
        if (showErrors) {
          ValidationResult validation = field.validate();
          // error
          TextView error = errorView;
          if (error == null) {
            Logger.e(TAG, "Field " + field + " missing error view");
          } else {
            if (validation.hasErrors()) {
              Context context = error.getContext();
              List<ValidationResult.ValidationMessage> messages = validation.getMessages();
              // All messages go into the single error view, one per line.
              String string = ValidationResult.joinMessages(context, messages, "\n");
              error.setText(string);
              error.setVisibility(View.VISIBLE);
            } else {
              error.setVisibility(View.GONE);
            }
          }
        } else {
          if (errorView != null) {
            errorView.setVisibility(View.GONE);
          }
        }
      }

      FieldStyle layout = field.layout;
      int labelSize = layout.labelColumns;
      int fieldSize = layout.getTotalColumns();
      int viewWidth;
      if (spanSizeLookup == null) {
        viewWidth = fieldSize;
      } else {
        // Inside a grid, the row's real span takes the place of the field's own column count.
        viewWidth = spanSizeLookup.getSpanSize(getAdapterPosition());
      }
      // With labelColumns 2, 6 total columns and no span lookup, viewWidth is 6 and the result is
      // 4. If the grid gives the row only 4 spans, 6 exceeds 4 and the result is 3.
      int fullLabelWidth = fieldSize > viewWidth
          ? viewWidth - 1
          : viewWidth - labelSize;
      // True only when the layout has a value container separate from the value view.
      boolean hasErrorView = valueContainer != valueView;
      // Both parts are made visible first because a reused holder may have hidden them for an
      // earlier field.
      labelContainer.setVisibility(View.VISIBLE);
      valueContainer.setVisibility(View.VISIBLE);
      // Read-only text and label holders return true and show only the label, stacked vertically.
      boolean headerLayout = hidesValueContainer();
      if (headerLayout) {
        valueContainer.setVisibility(View.GONE);
        MobileFormsUtils.applyVerticalFieldLayout(rootLayout, hasErrorView);
      } else {
        // The label position is matched ignoring case; top stacks the label above the value.
        if ("top".equalsIgnoreCase(layout.labelPosition)) {
          MobileFormsUtils.applyVerticalFieldLayout(rootLayout, hasErrorView);
        } else if ("side".equalsIgnoreCase(layout.labelPosition)) {
          float availableWidth;
          // On a one-column grid an input field gets one half. Otherwise the ratio of label-free
          // width to row width is used, 4 / 6, about 0.67, in the first example above.
          if (gridSpan == 1 && field.isInputField()) {
            // 50%
            availableWidth = 1f / 2;
          } else {
            availableWidth = fullLabelWidth / (float) viewWidth;
          }
          MobileFormsUtils.applyHorizontalFieldLayout(rootLayout, availableWidth, hasErrorView);
        } else {
          // un-mapped case, hide label
          labelContainer.setVisibility(View.GONE);
          // With the label hidden, the full width of 1 is passed.
          MobileFormsUtils.applyHorizontalFieldLayout(rootLayout, 1, hasErrorView);
        }
      }
    }

    /**
     * Subclasses return true to show only the label.
     */
    public boolean hidesValueContainer() {
      return false;
    }
  }

  /**
   * Extra row summarising the section's extra photos; a tap asks the listener to manage them.
   */
  public class ImagesHolder extends BaseHolder implements View.OnClickListener {

    public final TextView labelView;
    public final TextView valueView;
    public final RowMarker callback;
    // 0 uses the section of the adapter
    public int position = 0;

    public ImagesHolder(View rootLayout, RowMarker callback) {
      super(rootLayout);
      this.labelView = rootLayout.findViewById(IdRes.mobile_forms_field_label);
      labelView.setText(StringIds.mobile_forms_images);
      this.callback = callback;
      this.valueView = rootLayout.findViewById(IdRes.mobile_forms_field_value);
      valueView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // The adapter position of this row is passed as the section index.
      listener.onImagesClicked(getAdapterPosition());
    }

    @Override
    public boolean isWorkflowOrImage() {
      return true;
    }

    @Override
    public void bindForm(FormSection form) {
      List<ResponseImage> images;
      int sectionIndex;
      // A non-zero position takes the place of the adapter's section id when the photos are looked
      // up.
      if (position == 0) {
        sectionIndex = callback.getSectionId();
      } else {
        sectionIndex = position;
      }
      images = form.getExtraPhotos(sectionIndex);

      Context context = valueView.getContext();
      int imageCount = images.size();
      // Requires the application object to be an AppConfig; the maximum comes from its
      // MFPHOTOMAXNUMBER setting.
      int maxImages = ((AppConfig) (context.getApplicationContext()))
          .getConfigInt("MFPHOTOMAXNUMBER", null);
      // The placeholder receives the current count and the maximum, in that order.
      String text = context.getResources()
          .getString(StringIds.mobile_forms_images_placeholder, imageCount, maxImages);
      valueView.setText(text);
    }
  }

  /**
   * Extra row summarising the section's workflow steps; a tap hands off to the listener.
   */
  public class WorkflowHolder extends BaseHolder implements View.OnClickListener {

    public final TextView labelView;
    public final TextView valueView;
    public final RowMarker callback;
    // 0 uses the section of the adapter
    public int position = 0;

    public WorkflowHolder(View rootLayout, RowMarker callback) {
      super(rootLayout);
      this.labelView = rootLayout.findViewById(IdRes.mobile_forms_field_label);
      labelView.setText(StringIds.mobile_forms_workflow);
      this.callback = callback;
      this.valueView = rootLayout.findViewById(IdRes.mobile_forms_field_value);
      valueView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      listener.onWorkflowClicked(getAdapterPosition());
    }

    @Override
    public boolean isWorkflowOrImage() {
      return true;
    }

    @Override
    public void bindForm(FormSection form) {
      List<WorkflowStep> worklflowItems;
      int sectionIndex;
      if (position == 0) {
        sectionIndex = callback.getSectionId();
      } else {
        sectionIndex = position;
      }
      worklflowItems = form.getWorkflowItems(sectionIndex);
      // An empty list shows the none text, while a list whose steps are all null or blank ends
      // with an empty label.
      if (worklflowItems.isEmpty()) {
        valueView.setText(StringIds.none);
      } else {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (WorkflowStep worklflowItem : worklflowItems) {
          // Null steps and steps whose toString is empty are skipped, and only steps that are kept
          // get a separating comma.
          if (worklflowItem == null || TextUtils.isEmpty(worklflowItem.toString())) {
            continue;
          }
          if (first) {
            first = false;
          } else {
            sb.append(", ");
          }
          sb.append(worklflowItem);
        }
        valueView.setText(sb.toString());
      }
    }
  }

  /**
   * Callback for the extra rows that reports the enclosing adapter's section id as it is when the
   * row binds.
   */
  public final class NullChecklistCallback implements RowMarker {

    @Override
    public int getSectionId() {
      return SectionAdapter.this.getSectionId();
    }
  }

  /**
   * Multi-choice field backed by a MultiSelectionSpinner over the field's preset values.
   */
  public class MultiSelectHolder extends FieldHolder<MultiSelectionSpinner> {

    public MultiSelectionSpinner.MultiSelectionSpinnerListener selectionListener
        = new MultiSelectionSpinner.MultiSelectionSpinnerListener() {
      @Override
      public void onItemsSelected(List<String> selected) {
        // The checked items become the field's values, then the same steps as a spinner selection
        // follow.
        FormField field1 = field;
        field1.ensureValue();
        // The whole selection replaces the stored values.
        field1.value.setValues(selected.toArray(new String[0]));
        field.updateChecklistCounts();
        observer.onChanged();
      }
    };

    public MultiSelectHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, true);
    }

    @Override
    public void onUnbind() {
      super.onUnbind();
      valueView.setMultiSelectionSpinnerListener(null);
    }

    @Override
    public void onValueClicked() {
      // A row tap opens the spinner as if the spinner itself had been tapped.
      valueView.performClick();
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);

      Collection<String> presetValues = field.presetValues;
      valueView.setItems(presetValues);

      field.ensureValue();
      // The stored values become the initial selection, and the listener is attached only after
      // the items and the selection are set.
      valueView.setSelection(Arrays.asList(field.value.getValueArray()));
      valueView.setMultiSelectionSpinnerListener(selectionListener);
      valueView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
  }

  /**
   * Single-choice field; the spinner lists the none text first, then the preset values.
   */
  public class SpinnerHolder extends FieldHolder<Spinner> {

    public AdapterView.OnItemSelectedListener itemSelectedListener
        = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        FormField field1 = field;
        field1.ensureValue();
        FieldResponse response = field1.value;
        // Position 0 is the none entry and stores an empty value. Any other position maps back
        // into the presets: with presets [A, B], position 2 stores B.
        if (position > 0) {
          response.setValue(field.presetValues.get(position - 1));
        } else {
          response.setValue("");
        }
        field.updateChecklistCounts();
        observer.onChanged();
        // The checklist summary is refreshed after the counts change, so it shows the current
        // selection.
        ChecklistHelper callback = spinnerItemCallback;
        if (callback != null) {
          callback.refreshLabel();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    };
    public ChecklistHelper spinnerItemCallback;

    public SpinnerHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, false);
    }

    @Override
    public void onUnbind() {
      super.onUnbind();
      valueView.setOnItemSelectedListener(null);
      // The helper is dropped together with the field, so a recycled row keeps no reference to it.
      spinnerItemCallback = null;
    }

    @Override
    public void onValueClicked() {
      valueView.performClick();
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);

      // a separate adapter is needed to put the None on first position
      ArrayList<CharSequence> values;
      Collection<String> presetValues = field.presetValues;
      // One extra slot for the none entry.
      values = new ArrayList<>(presetValues.size() + 1);
      values.add(noneText);
      values.addAll(presetValues);

      Context context = itemView.getContext();
      ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(context,
          LayoutRes.mcm_simple_spinner_item, values);
      spinnerAdapter.setDropDownViewResource(LayoutRes.mcm_simple_spinner_item_dropdown);
      valueView.setAdapter(spinnerAdapter);

      field.ensureValue();
      String value = field.value.value;
      // The stored value is looked up among the adapter entries, so it is preselected only when it
      // equals one of them.
      int position = spinnerAdapter.getPosition(value);
      valueView.setSelection(position);
      // Attached after the adapter and the selection are in place.
      valueView.setOnItemSelectedListener(this.itemSelectedListener);
      valueView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      // Rebuilt on every bind for the new field, with this row's position as the index later given
      // to onChecklistClicked.
      spinnerItemCallback = new ChecklistHelper(listener, itemView, field, getAdapterPosition(),
          editable);
    }
  }

  /**
   * Free-text field; each change is stored in the field and reported to the observer.
   */
  public class TextInputHolder extends FieldHolder<TextView> {

    public TextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void onTextChanged(String s) {
        // Every change rewrites the value and updates checklist counts. It then lets subclasses
        // react through onTextChanged and finally notifies the observer.
        FormField field2 = field;
        field2.ensureValue();
        field2.value.setValue(s);

        field.updateChecklistCounts();
        TextInputHolder.this.onTextChanged();
        observer.onChanged();
      }
    };

    public TextInputHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, true);
    }

    @Override
    public void onUnbind() {
      super.onUnbind();
      // The watcher is removed so the recycled view stops writing edits into this holder's field.
      valueView.removeTextChangedListener(textWatcher);
      InputFilter[] fieldFilter = valueView.getFilters();
      // Filters are reset only when this holder has its own, found by comparing by reference with
      // the shared empty array.
      if (fieldFilter != FieldFilters.NO_FILTERS) {
        valueView.setFilters(FieldFilters.NO_FILTERS);
      }
    }

    @Override
    public void onValueClicked() {
      valueView.requestFocus();
      Context context = itemView.getContext();

      View view = valueView;
      // The keyboard is shown only when the value view actually takes focus.
      if (view.requestFocus()) {
        InputMethodManager imm =
            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
      }
    }

    /**
     * Hook run after each edit has been stored; ChecklistHolder refreshes its summary here.
     */
    public void onTextChanged() {
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      // FieldFilters chooses the input filters for each field.
      InputFilter[] filters = FieldFilters.filtersFor(field);
      valueView.setFilters(filters);

      field.ensureValue();
      // The text is set before this bind adds the watcher.
      valueView.setText(field.value.value);
      valueView.addTextChangedListener(textWatcher);
    }
  }

  /**
   * Text field with no behaviour beyond TextInputHolder.
   */
  public class PlainTextHolder extends TextInputHolder {

    public PlainTextHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout);
    }
  }

  /**
   * Text field that also shows the checklist summary and refreshes it after each edit.
   */
  public class ChecklistHolder extends TextInputHolder {

    public ChecklistHelper checklistHelper;

    public ChecklistHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout);
    }

    @Override
    public void onUnbind() {
      super.onUnbind();
      checklistHelper = null;
    }

    @Override
    public void onTextChanged() {
      ChecklistHelper helper = checklistHelper;
      if (helper != null) {
        helper.refreshLabel();
      }
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      // Created after super.bindField, so editable already reflects the new field.
      checklistHelper = new ChecklistHelper(listener, itemView, field, getAdapterPosition(),
          editable);
    }
  }

  /**
   * Single-choice field drawn as one toggle per preset value; the holder itself serves as the
   * toggle listener.
   */
  public class ToggleButtonHolder extends FieldHolder<ToggleButtonLayout>
      implements Function3<ToggleButtonLayout, ToggleItem, Boolean, Object> {

    public ChecklistHelper toggleCallback;

    public ToggleButtonHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, false);
    }

    @Override
    public void onUnbind() {
      super.onUnbind();
      toggleCallback = null;
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      Collection<String> presetValues = field.presetValues;
      String[] items = presetValues.toArray(new String[presetValues.size()]);

      ToggleButtonLayout toggleButtonLayout = valueView;
      // A reused layout still holds the previous field's toggles, so they are removed before the
      // new ones are added.
      if (!toggleButtonLayout.toggles.isEmpty()) {
        LinearLayout linearLayout = toggleButtonLayout.linearLayout;
        linearLayout.removeAllViews();
        toggleButtonLayout.toggles.clear();
      }

      // ids start at 1, 0 toggles nothing
      int selectedId = 0;
      int index = 0;

      // add toggle items
      for (String item : items) {

        int id = index + 1;
        ToggleItem toggleItem = new ToggleItem(id, null, item);
        valueView.addToggle(toggleItem);

        field.ensureValue();
        FieldResponse value = field.value;
        boolean isValueEmpty = value.isValueEmpty();
        // Matching ignores case, and when titles repeat the last match wins: presets [Yes, No]
        // with the value no select id 2.
        if (!isValueEmpty && item.equalsIgnoreCase(value.value)) {
          selectedId = id;
        }
        index++;
      }

      // Id 0 leaves every toggle off when no preset matches.
      valueView.setToggled(selectedId, true);
      valueView.setOnToggledListener(this);
      // Only an editable row may switch its toggle off again.
      valueView.setAllowDeselection(editable);
      toggleCallback = new ChecklistHelper(listener, itemView, field, getAdapterPosition(),
          editable);
    }

    /**
     * A toggle turned on stores its title as the value, one turned off stores an empty value; then
     * the same steps as a spinner selection follow.
     */
    @Override
    public Object invoke(ToggleButtonLayout layout, ToggleItem item, Boolean toggled) {
      FormField field1 = field;
      field1.ensureValue();
      field1.value.setValue(toggled ? item.title.toString() : "");
      field.updateChecklistCounts();
      observer.onChanged();
      ChecklistHelper callback = toggleCallback;
      if (callback != null) {
        callback.refreshLabel();
      }
      // Function3 requires a return value; null is returned.
      return null;
    }
  }

  /**
   * Read-only text row that shows only the label, because hidesValueContainer hides the value
   * container.
   */
  public class ReadOnlyTextHolder extends FieldHolder<TextView> {

    public ReadOnlyTextHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, false);
    }

    @Override
    public boolean hidesValueContainer() {
      return true;
    }
  }

  /**
   * Read-only label row, laid out like ReadOnlyTextHolder with only the label shown.
   */
  public class ReadOnlyLabelHolder extends FieldHolder<TextView> {

    public ReadOnlyLabelHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, false);
    }

    @Override
    public boolean hidesValueContainer() {
      return true;
    }
  }


  /**
   * Boolean field. The row tap toggles the button, which then stores the state through
   * checkListener.
   */
  public class CheckboxHolder extends FieldHolder<CompoundButton> {

    public CompoundButton.OnCheckedChangeListener checkListener
        = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FormField field2 = field;
        field2.ensureValue();
        // Stores the checked state, then updates the checklist counts.
        field2.value.setBooleanValue(isChecked);

        field.updateChecklistCounts();
      }
    };

    public CheckboxHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, true);
    }

    @Override
    public void onUnbind() {
      super.onUnbind();
      valueView.setOnCheckedChangeListener(null);
    }

    @Override
    public void onValueClicked() {
      valueView.toggle();
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      field.ensureValue();
      FieldResponse value = field.value;
      // The state is set before this bind attaches the listener.
      valueView.setChecked(value.getBooleanValue());
      valueView.setOnCheckedChangeListener(checkListener);
    }
  }

  /**
   * Date, time or combined field whose picker the listener opens; the mode depends on which layout
   * was inflated.
   */
  public class DateTimeHolder extends FieldHolder<TextView> {

    public int mode;

    public DateTimeHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, true);
      // The time layout gives 2, the date layout 1 and any other layout 3; the mode is passed
      // unchanged to onDateClicked.
      if (layoutId == LayoutRes.mobile_forms_time_item) {
        this.mode = 2;
      } else if (layoutId == LayoutRes.mobile_forms_date_item) {
        this.mode = 1;
      } else {
        this.mode = 3;
      }
    }

    @Override
    public void onValueClicked() {
      FormField field2 = field;
      field2.ensureValue();
      // The stored date seeds the picker, and the result comes back through setDateValue.
      Date date = field2.value.getDate();

      listener.onDateClicked(date, mode, getAdapterPosition());
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      TextView v = valueView;
      field.ensureValue();
      v.setText(field.value.value);
      // The value text gets the row listener too, so taps on it also open the picker while it is
      // enabled.
      valueView.setOnClickListener(clickListener);
    }
  }

  /**
   * Location field shown as a small map with a marker, or as an empty message when no location is
   * stored.
   */
  public class LocationHolder extends EmptyMessageHolder<MapView>
      implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    public LocationHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, true);
    }

    @Override
    public void onValueClicked() {
      FormField field2 = field;
      field2.ensureValue();
      Location location = field2.value.getLocation();
      // The picker's result comes back through setLocationValue.
      listener.onLocationClicked(location, getAdapterPosition());
    }

    @Override
    public int getEmptyMessageRes() {
      // Editable rows invite a tap; the others say there is no location.
      int emptyStringRes = editable
          ? StringIds.mobile_forms_tap_location
          : StringIds.mobile_forms_no_location;
      return emptyStringRes;
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      field.ensureValue();
      boolean valueEmpty = field.value.isValueEmpty();
      if (valueEmpty) {
        // INVISIBLE rather than GONE keeps the map's space in the layout.
        valueView.setVisibility(View.INVISIBLE);
      } else {
        valueView.setVisibility(View.VISIBLE);
        // The map is created and loaded only when there is a location to show.
        valueView.onCreate(null);
        valueView.getMapAsync(this);
      }
      setEmptyVisible(valueEmpty);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
      UiSettings uiSettings = googleMap.getUiSettings();
      uiSettings.setMapToolbarEnabled(false);
      // Map taps reach onValueClicked through onMapClick.
      googleMap.setOnMapClickListener(this);
      FormField formField = field;
      // The holder may be unbound before the map is ready, which leaves field null; in that case
      // no marker is drawn.
      if (formField != null) {
        formField.ensureValue();
        Location location = formField.value.getLocation();
        if (location != null) {
          LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
          googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
          MarkerOptions options = new MarkerOptions();
          options.position(latLng);
          googleMap.addMarker(options);
        }
      }

      // Resumed once the map is ready, after the camera and marker are set.
      valueView.onResume();
    }

    @Override
    public void onMapClick(LatLng point) {
      // A tap on the map counts as a tap on the row.
      onValueClicked();
    }
  }

  /**
   * Field holder with an optional message view, shown in place of an empty value.
   */
  public class EmptyMessageHolder<V extends View> extends FieldHolder<V> {

    public TextView emptyView;

    public EmptyMessageHolder(int layoutId, View rootLayout, boolean clickable) {
      super(layoutId, rootLayout, clickable);
      // extra message in field value container
      emptyView = itemView.findViewById(IdRes.mobile_forms_field_empty_msg);
    }

    public void setEmptyVisible(boolean visible) {
      TextView v = emptyView;
      if (v != null) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
        int emptyRes = getEmptyMessageRes();
        // A resource of 0, the default, leaves the message text as the layout has it.
        if (emptyRes != 0) {
          emptyView.setText(emptyRes);
        }
      } else {
        Logger.w(TAG, "No empty view");
      }
    }

    /**
     * Subclasses return a string resource; 0 means no text is set.
     */
    public int getEmptyMessageRes() {
      return 0;
    }
  }

  /**
   * Base for image-like fields. It loads a local file or a remote document preview into the value
   * view and tracks the load state, so taps can wait for the load.
   */
  public abstract class AttachmentHolder extends EmptyMessageHolder<ImageView>
      implements RequestListener<Object, GlideDrawable> {

    /**
     * Reset to false by onUnbind and by each load callback; while it is true, taps report a
     * missing image.
     */
    public boolean imageMissing;
    /**
     * True from the start of a load until Glide reports success or failure, or until the holder is
     * unbound.
     */
    public boolean loading;
    public final DrawableRequestBuilder<RemoteImageModel> imageRequest;
    public final DrawableRequestBuilder<String> stringRequest;
    public final View clearView;
    public final View openView;
    public final View actionsView;

    /**
     * Both flags come from the same check in bindField and decide which action views onRecycle
     * shows.
     */
    public boolean hasRemoteImage;
    public boolean hasImage;

    public final View.OnClickListener clearListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onAttachmentClearClicked(getAdapterPosition());
      }
    };
    public final View.OnClickListener openListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // While a load is in progress, the flags decide the action. Otherwise a remote image
        // is first copied to a temp file, stored back as the field's image, and opened by its
        // local path.
        if (loading) {
          listener.onImageStillLoading();
        } else if (imageMissing) {
          listener.onImageMissing();
        } else {
          FormField current = field;
          current.ensureValue();
          FieldResponse value = current.value;
          ResponseImage image = value.getImage(field);

          String remotePath = null;
          if (image.remote) {
            // download first and then open
            image = image.copyToTempFile(itemView.getContext());
            value.setImages(image);
            remotePath = image.localPath;
          }
          listener.onImageClicked(image, remotePath, getAdapterPosition());
        }
      }
    };

    public AttachmentHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout, true);
      clearView = rootLayout.findViewById(IdRes.mobile_forms_field_clear);
      openView = rootLayout.findViewById(IdRes.mobile_forms_field_open);
      actionsView = rootLayout.findViewById(IdRes.mobile_forms_field_actions);

      Context value_context = rootLayout.getContext();
      // Requests are built once per holder and reused. Subclasses may override the builders, which
      // run here in the superclass constructor.
      stringRequest = createStringRequest(value_context);
      imageRequest = createDocumentRequest(value_context);
    }

    @Override
    public void onRecycle() {
      if (actionsView != null) {
        // The actions show when either flag is set; clear follows the remote flag and open follows
        // the local one.
        actionsView.setVisibility(hasImage || hasRemoteImage ? View.VISIBLE : View.GONE);
      }
      if (clearView != null) {
        clearView.setVisibility(hasRemoteImage ? View.VISIBLE : View.GONE);
      }
      if (openView != null) {
        openView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
      }
    }

    @Override
    public void onUnbind() {
      super.onUnbind();
      if (clearView != null) {
        clearView.setOnClickListener(null);
      }
      if (openView != null) {
        openView.setOnClickListener(null);
      }
      // The flags are reset so the next bind starts from no load in progress.
      loading = false;
      imageMissing = false;
    }

    @Override
    public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
      // The load is over, so taps no longer wait for it.
      loading = false;
      imageMissing = false;
      // Returning false lets Glide carry on with its default handling of the failure.
      return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target,
        boolean isFromMemoryCache, boolean isFirstResource) {
      loading = false;
      imageMissing = false;
      // Returning false lets Glide put the drawable into the target itself.
      return false;
    }

    /**
     * Creates the request for remote documents. Called once per holder, from the constructor,
     * and reused across binds.
     */
    public DrawableRequestBuilder<RemoteImageModel> createDocumentRequest(Context context) {
      DrawableRequestBuilder request = MobileFormsUtils.createImageRequest(context, RemoteImageModel.class);
      // The holder listens so that loading clears when the load ends.
      request.listener(this);
      return request;
    }

    /**
     * Creates the request for local files. Called once per holder, from the constructor,
     * and reused across binds.
     */
    public DrawableRequestBuilder<String> createStringRequest(Context context) {
      DrawableRequestBuilder request = MobileFormsUtils.createStringImageRequest(context);
      request.listener(this);
      return request;
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      field.ensureValue();
      ResponseImage image = field.value.getImage(field);
      // A local file takes precedence over the remote copy when both are present.
      if (image != null && (image.hasLocalFile() || image.remote)) {
        if (image.hasLocalFile()) {

          String localPath = image.localPath;
          loading = true;
          DrawableRequestBuilder<String> request = this.stringRequest;
          // The signature derived from the path becomes part of Glide's cache key, and the request
          // loads into the value view.
          request.signature(MobileFormsUtils.getImageSignature(localPath));
          request.load(localPath);

          request.into(valueView);
        } else if (image.remote) {
          // small preview of full remote doc
          String remoteId = image.remoteId;
          loading = true;

          Context context = itemView.getContext();
          ImageView documentImageView = valueView;

          DrawableRequestBuilder<RemoteImageModel> request = this.imageRequest;
          // Remote previews are fitted whole inside the view.
          documentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

          AppConfig appContext = (AppConfig) context.getApplicationContext();
          // The loader is started on the shared thread pool with the prepared request and the
          // target view.
          new DocumentImageLoaderWithTarget(appContext, remoteId, context, request, documentImageView)
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      } else {
        // Without an image, any drawable left from a previous bind is cleared.
        valueView.setImageDrawable(null);
      }

      boolean hasImageAttached = image != null && (image.hasLocalFile() || image.remote);
      boolean empty = !hasImageAttached;
      setEmptyVisible(empty);
      // Both flags follow the adapter's read-only state, not the field's; onRecycle, called after
      // this bind, turns them into view visibility.
      hasRemoteImage = !readOnly && hasImageAttached;
      hasImage = !readOnly && hasImageAttached;

      if (clearView != null) {
        clearView.setOnClickListener(clearListener);
      }
      if (openView != null) {
        openView.setOnClickListener(openListener);
      }
    }
  }

  /**
   * Signature field; a tap passes the current signature to onSignatureClicked, first downloading
   * it to a temp file if it is remote.
   */
  public class SignatureHolder extends AttachmentHolder {

    public SignatureHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout);
    }

    @Override
    public void onValueClicked() {
      FormField field2 = field;
      field2.ensureValue();
      FieldResponse value = field2.value;
      ResponseImage image = value.getImage(field);

      String remotePath = null;
      // A null image is passed on as null with a null path.
      if (image != null && image.remote) {
        // download first and then open
        image = image.copyToTempFile(itemView.getContext());
        value.setImages(image);
        remotePath = image.localPath;
      }
      listener.onSignatureClicked(image, remotePath, getAdapterPosition());
    }

    @Override
    public int getEmptyMessageRes() {
      int emptyStringRes = editable
          ? StringIds.mobile_forms_tap_signature
          : StringIds.mobile_forms_no_signature;
      return emptyStringRes;
    }
  }

  /**
   * Document field whose previews are scaled to fit the view.
   */
  public class DocumentHolder extends AttachmentHolder {

    public DocumentHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout);
    }

    @Override
    public void onValueClicked() {
      FormField field2 = field;
      field2.ensureValue();
      // getImage is called with null rather than the field.
      Document image = field2.value.getImage(null);
      String imagePath;
      if (image == null) {
        // With no image, the listener gets an empty path.
        imagePath = "";
      } else {
        imagePath = image.localPath;
      }
      listener.onDocumentClicked(imagePath, getAdapterPosition());
    }

    @Override
    public int getEmptyMessageRes() {
      int emptyStringRes = editable
          ? StringIds.mobile_forms_tap_image
          : StringIds.mobile_forms_no_image;
      return emptyStringRes;
    }

    @Override
    public DrawableRequestBuilder<RemoteImageModel> createDocumentRequest(Context context) {
      DrawableRequestBuilder request = MobileFormsUtils.createImageRequest(context, RemoteImageModel.class);
      request.listener(this);
      // Same request as the base, plus fit-center scaling.
      request.fitCenter();
      return request;
    }

    @Override
    public DrawableRequestBuilder<String> createStringRequest(Context context) {
      DrawableRequestBuilder request = MobileFormsUtils.createStringImageRequest(context);
      request.listener(this);
      request.fitCenter();
      return request;
    }
  }

  /**
   * Image field; a tap opens the image viewer, or reports first that the load is still running or
   * the image is missing.
   */
  public class ImageFieldHolder extends AttachmentHolder {

    public ImageFieldHolder(int layoutId, View rootLayout) {
      super(layoutId, rootLayout);
    }

    @Override
    public void onValueClicked() {
      if (loading) {
        listener.onImageStillLoading();
      } else if (imageMissing) {
        listener.onImageMissing();
      } else {
        FormField field1 = field;
        field1.ensureValue();
        FieldResponse value = field1.value;
        ResponseImage image = value.getImage(field);
        if (image != null) {
          boolean remote = image.remote;
          if (remote) {
            // download first and then open
            image = image.copyToTempFile(itemView.getContext());
            value.setImages(image);
          }
          // remote is read before the copy, so the listener learns that the image came from the
          // server even though it now has a local path.
          listener.onImageFieldClicked(image, remote, getAdapterPosition());
        }
      }
    }

    @Override
    public void bindField(FormField field) {
      super.bindField(field);
      // Cleared after the base bind has set them, so onRecycle hides the actions, clear and open
      // views for this row.
      hasRemoteImage = false;
      hasImage = false;
    }
  }
}
