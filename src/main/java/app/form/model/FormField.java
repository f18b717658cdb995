/*
 * Models one form field definition and its answer state. A field is built from a database row, a
 * JSON object or a Parcel, and is written back through fillContentValues or writeToParcel under
 * the same column names. Once attached with setFormData, a field resolves its checklist from a
 * numeric placeholder in extraCode and creates its FieldResponse. Its answer then adds to or
 * removes from per-sequence counters in formData.metadata, which isRequired on the other fields
 * reads. validate and isFlagged both call ensureValue first, so they work even before any form
 * data has been set.
 */
package app.form.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belroren.mcommons.mforms.model.CheckListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.collection.ArraySet;

import app.forms.util.MobileFormsUtils;
import app.model.ValidationResult;
import app.res.StringIds;
import app.logging.Logger;
import app.support.AppUtilsKt;

public class FormField implements Parcelable {
  /**
   * Matches an extraCode that consists only of a braced number, such as "{3}". The digits are
   * captured in group 1 and later used as a one-based position into the form's smx_code variable
   * list.
   */
  public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([0-9]+)\\}");

  /**
   * Validation patterns only make sense for CHAR type.
   * If the pattern is empty or invalid, null is returned.
   *
   * @param fieldType  Type of the new field
   * @param validation Validation pattern as text
   * @return A Pattern object or null if it is empty or invalid
   */
  public static Pattern compileValidationPattern(String fieldType, String validation) {
    // The type comparison ignores case, so "char" also qualifies. Any other type returns null and
    // logs an error, even when validation is empty.
    if (!"CHAR".equalsIgnoreCase(fieldType)) {
      // Only good for text fields
      Logger.error("Field", "Not valid field type to have validation pattern, ignoring", null);
      return null;
    }
    Pattern p = null;
    // An empty or null pattern text yields null rather than a pattern that matches only the empty
    // string. This lets fillContentValues store "" for a field with no pattern and get null back
    // when it is read again.
    if (!TextUtils.isEmpty(validation)) {
      try {
        // The syntax is checked here, once per field. An invalid expression such as "[a-" is
        // logged and treated as no pattern, so a bad definition never stops the field from
        // loading.
        p = Pattern.compile(validation);
      } catch (PatternSyntaxException e) {
        Logger.warn("Field", "Not a valid validation pattern");
      }
    }
    return p;
  }

  /**
   * Reads one row using indices resolved once per cursor by ColumnIndices. Booleans are stored as
   * integers, and any value above 0 counts as true, which matches the 1/0 written by
   * fillContentValues.
   */
  public static FormField fromCursor(Cursor cur, ColumnIndices indices) {
    FieldStyle layout = FieldStyle.fromCursor(cur, indices.layoutIndices);
    String code = cur.getString(indices.codeIndex);
    int groupSeq = cur.getInt(indices.groupSeqIndex);
    int seq = cur.getInt(indices.seqIndex);
    String label = cur.getString(indices.labelIndex);
    String type = cur.getString(indices.typeIndex);
    boolean readOnly = cur.getInt(indices.readOnlyIndex) > 0;
    boolean stepper = cur.getInt(indices.stepperIndex) > 0;
    String format = cur.getString(indices.formatIndex);
    boolean mandatory = cur.getInt(indices.mandatoryIndex) > 0;
    String defaultValue = cur.getString(indices.defaultIndex);
    // Preset and initial values are split on commas here without the trimming and de-duplication
    // that fromJson applies through parsePresetValues. The constructor later folds initial values
    // into a case-insensitive set.
    List<String> presetValues = Arrays.asList(TextUtils.split(cur.getString(indices.presetValuesIndex), ","));
    String columnDisplay = cur.getString(indices.columnDisplayIndex);
    List<String> initialValues = Arrays.asList(TextUtils.split(cur.getString(indices.initialValuesIndex), ","));
    int order = cur.getInt(indices.orderIndex);
    // The type read two lines above is passed in, so a stored pattern is dropped for any type
    // other than CHAR.
    Pattern validationPattern = compileValidationPattern(type, cur.getString(indices.validationPatternIndex));
    String validationMessage = cur.getString(indices.validationMessageIndex);
    String lookupTable = cur.getString(indices.lookupTableIndex);
    boolean isRetired = cur.getInt(indices.retiredIndex) > 0;
    String comment = cur.getString(indices.commentIndex);
    String fieldId = cur.getString(indices.fieldIdIndex);
    long pageListId = cur.getLong(indices.pageListIndex);
    List<String> multiValues = MobileFormsUtils.splitAndTrim(cur.getString(indices.multiValuesIndex), ',');
    List<String> multiList = MobileFormsUtils.splitAndTrim(cur.getString(indices.multiListIndex), ',');
    String extraCode = cur.getString(indices.extraCodeIndex);

    return new FormField(
        code, groupSeq, seq, label, type, readOnly, stepper, format,
        mandatory, defaultValue, presetValues, columnDisplay, initialValues,
        order, validationPattern, validationMessage, lookupTable, isRetired,
        comment, fieldId, pageListId, multiValues, multiList, extraCode, layout
    );
  }

  /**
   * getInt, getBoolean and getLong throw JSONException when their key is missing, so every one of
   * those keys is required. The string keys fall back to null or to "" through the
   * MobileFormsUtils helpers.
   */
  public static FormField fromJson(JSONObject d) throws JSONException {
    FieldStyle layout = FieldStyle.fromJson(d);
    String code = MobileFormsUtils.getStringOrNull(d, "smf_code");
    int groupSeq = d.getInt("smg_seq");
    int seq = d.getInt("smh_seq");
    String label = MobileFormsUtils.getStringNullAsEmpty(d, "smh_label");
    // A null or JSON-null type defaults to CHAR. The type must not be null, because
    // parsePlaceholder switches on it.
    String type = d.isNull("smh_type") ? "CHAR" : d.getString("smh_type");
    boolean readOnly = d.getBoolean("smh_readonly");
    boolean stepper = d.getBoolean("smh_stepper");
    String format = MobileFormsUtils.getStringOrNull(d, "smh_format");
    boolean mandatory = d.getBoolean("smh_mandatory");
    String defaultValue = MobileFormsUtils.getStringNullAsEmpty(d, "smh_default");
    List<String> presetValues = parsePresetValues(MobileFormsUtils.getStringNullAsEmpty(d, "smh_pvalues"));
    String columnDisplay = MobileFormsUtils.getStringNullAsEmpty(d, "smh_cdisplay");
    List<String> initialValues = MobileFormsUtils.splitAndTrim(MobileFormsUtils.getStringNullAsEmpty(d, "smh_ivalues"), ',');
    int order = d.getInt("smh_order");
    Pattern validationPattern = compileValidationPattern(type, MobileFormsUtils.getStringOrNull(d, "smh_vpattern"));
    String validationMessage = MobileFormsUtils.getStringOrNull(d, "smh_vmsg");
    String lookupTable = MobileFormsUtils.getStringOrNull(d, "smh_lookuptable");
    boolean isRetired = d.getBoolean("smh_retired");
    String comment = MobileFormsUtils.getStringOrNull(d, "smh_comment");
    String fieldId = MobileFormsUtils.getStringOrNull(d, "smh_fid");
    long pageListId = d.getLong("dpl_pagelistid");
    List<String> multiValues = MobileFormsUtils.splitAndTrim(MobileFormsUtils.getStringNullAsEmpty(d, "smh_mmvals"), ',');
    List<String> multiList = MobileFormsUtils.splitAndTrim(MobileFormsUtils.getStringNullAsEmpty(d, "smh_mmlist"), ',');
    String extraCode = MobileFormsUtils.getStringNullAsEmpty(d, "smx_code");

    return new FormField(
        code, groupSeq, seq, label, type, readOnly, stepper, format,
        mandatory, defaultValue, presetValues, columnDisplay, initialValues,
        order, validationPattern, validationMessage, lookupTable, isRetired,
        comment, fieldId, pageListId, multiValues, multiList, extraCode, layout
    );
  }

  /**
   * Trims each comma-separated entry and keeps the first occurrence, in input order. For example,
   * " a, b,,a " gives [a, b]. The duplicate check uses indexOf, so it is case-sensitive: "A" and
   * "a" are both kept.
   */
  private static List<String> parsePresetValues(String presetValuesAsString) {
    if (presetValuesAsString == null) {
      return new ArrayList<>();
    }
    String[] split = TextUtils.split(presetValuesAsString, String.valueOf(','));
    ArrayList<String> presetValues = new ArrayList<>();
    for (String value : split) {
      value = value.trim();
      if (!TextUtils.isEmpty(value) && presetValues.indexOf(value) == -1) {
        // Avoid pre-setting the empty or duplicate values
        presetValues.add(value);
      }
    }
    return presetValues;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
   * mirrored in the other. formData, validator, the checklists and the cached selectedIndices are
   * not parcelled and come back as constructor defaults until setFormData is called again.
   */
  public static final Creator<FormField> CREATOR = new Creator<FormField>() {
    @Override
    public FormField createFromParcel(Parcel in) {
      // The no-arg constructor creates the lists and sets, which the addAll calls below fill in.
      FormField field = new FormField();
      field.code = in.readString();
      field.groupSeq = in.readInt();
      field.seq = in.readInt();
      field.label = in.readString();
      field.type = in.readString();
      field.readOnly = in.readByte() != 0;
      field.stepper = in.readByte() != 0;
      field.format = in.readString();
      field.mandatory = in.readByte() != 0;
      field.defaultValue = in.readString();
      field.columnDisplay = in.readString();
      field.order = in.readInt();
      // The pattern travels as a Serializable, since Pattern implements Serializable, and a null
      // pattern round-trips as null.
      field.validationPattern = (Pattern) in.readSerializable();
      field.validationMessage = in.readString();
      field.lookupTable = in.readString();
      field.retired = in.readByte() != 0;
      field.comment = in.readString();
      field.fieldId = in.readString();
      field.pageListId = in.readLong();
      field.extraCode = in.readString();
      field.enabled = in.readByte() != 0;
      field.value = in.readParcelable(FieldResponse.class.getClassLoader());
      field.layout = in.readParcelable(FieldStyle.class.getClassLoader());
      ArrayList<String> values = in.createStringArrayList();
      ArrayList<String> ivalues = in.createStringArrayList();
      field.presetValues.addAll(values);
      field.initialValues.addAll(ivalues);
      ArrayList<String> multiValues = in.createStringArrayList();
      ArrayList<String> multiList = in.createStringArrayList();
      field.multiValues.addAll(multiValues);
      field.multiList.addAll(multiList);
      // Additional configuration post deserialization
      field.parsePlaceholder();
      return field;
    }

    @Override
    public FormField[] newArray(int size) {
      return new FormField[size];
    }
  };
  /**
   * Code of the field
   */
  public String code;
  /**
   * Sequence of the group where this field belongs to
   */
  public int groupSeq;
  /**
   * Sequence of the field
   */
  public int seq;
  /**
   * Label of the field
   */
  public String label = "";
  /**
   * Type of the field
   */
  public String type = "";
  /**
   * Whether it is read only or not
   */
  public boolean readOnly = false;
  /**
   * Whether it should be shown as stepper field
   */
  public boolean stepper = false;
  /**
   * Input format to apply to the field
   */
  public String format = "";
  /**
   * Whether it is mandatory or not
   */
  public boolean mandatory = true;
  /**
   * Default value of the field
   */
  public String defaultValue = "";
  /**
   * List of values to preset the field with
   */
  public List<String> presetValues;
  /**
   * Display column of the field
   */
  public String columnDisplay = "";
  /**
   * List of initial values of the field, used by its validator
   */
  public Set<String> initialValues;
  /**
   * Order in which the field should appear in the fields list
   */
  public int order;
  /**
   * Validation pattern for the field
   */
  public Pattern validationPattern;
  /**
   * Validation message to display when the field does not validate correctly
   */
  public String validationMessage;
  /**
   * Name of the lookup table for this field
   */
  public String lookupTable;
  /**
   * Whether it is retired or not
   */
  public boolean retired;
  /**
   * Comment of the field
   */
  public String comment;
  /**
   * Identifier of the field
   */
  public String fieldId;
  /**
   * Answers that make the fields listed in multiList required
   */
  public Set<String> multiValues;
  /**
   * Sequences of the fields that become required by the answers in multiValues
   */
  public Set<String> multiList;
  /**
   * Extra code for the field
   */
  public String extraCode;
  /**
   * Whether this field is enabled or not
   */
  public boolean enabled;
  /**
   * Layout overrides for this section field
   */
  public FieldStyle layout;
  /**
   * Page list ID reference
   */
  public long pageListId;
  /**
   * Checklist items
   */
  public Collection<CheckListItem> checkListItems;
  /**
   * Different checklists by their code
   */
  public Map<String, Collection<CheckListItem>> checkListsByCode;
  /**
   * Possible items selected from the checklist
   */
  public Collection<CheckListItem> selectedItems;
  /**
   * multiList parsed as integers, cached
   */
  public int[] selectedIndices;
  /**
   * Field values
   */
  public FieldResponse value;
  /**
   * Validation logic for this field
   */
  public Validator validator;
  /**
   * Whether this field's extraCode contains a placeholder or not
   */
  public boolean hasPlaceholder;
  /**
   * Index of the placeholder, if any
   */
  public int placeholderIndex;
  /**
   * Whether extraCode has options or not
   */
  public boolean hasOptions;
  /**
   * Form-wide state this field is attached to. It is null until setFormData is called. Through its
   * variables it supplies the checklist code list, and through metadata it supplies the shared
   * requirement counters used by isRequired and updateChecklistCounts.
   */
  public FormData formData;

  /**
   * Establishes the non-null defaults that the rest of the class relies on. The checklist and
   * layout start as the NONE sentinels, and the collections start empty.
   */
  public FormField() {
    checkListItems = CheckList.NONE;
    checkListsByCode = Collections.emptyMap();
    layout = FieldStyle.NONE;

    presetValues = new ArrayList<>();
    // The three sets ignore case, so "Yes" and "yes" count as one entry: the first one added is
    // kept, and iteration is sorted alphabetically. multiValues and multiList are later compared
    // and iterated in this order.
    initialValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    multiValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    multiList = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    extraCode = "";

    enabled = true;

    selectedItems = new ArraySet<>(0);

    parsePlaceholder();
  }

  public FormField(String code, int groupSeq, int seq,
            String label, String type, boolean readOnly,
            boolean stepper, String format, boolean mandatory,
            String defaultValue, List<String> presetValues, String columnDisplay,
            List<String> initialValues, int order, Pattern validationPattern,
            String validationMessage, String lookupTable, boolean isRetired, String comment,
            String fieldId, long pageListId, List<String> multiValues, List<String> multiList,
            String extraCode, FieldStyle layout) {
    // Runs the defaults first, so the collections exist before addAll copies the supplied lists
    // into them. All four list arguments must be non-null.
    this();
    this.code = code;
    this.groupSeq = groupSeq;
    this.seq = seq;
    this.label = label;
    this.type = type;
    this.readOnly = readOnly;
    this.stepper = stepper;
    this.format = format;
    this.mandatory = mandatory;
    this.defaultValue = defaultValue;
    this.columnDisplay = columnDisplay;
    this.order = order;
    this.validationPattern = validationPattern;
    this.validationMessage = validationMessage;
    this.lookupTable = lookupTable;
    this.retired = isRetired;
    this.comment = comment;
    this.fieldId = fieldId;
    this.pageListId = pageListId;
    this.extraCode = extraCode;
    this.enabled = true;
    this.layout = layout;

    this.presetValues.addAll(presetValues);
    this.initialValues.addAll(initialValues);
    this.multiValues.addAll(multiValues);
    this.multiList.addAll(multiList);

    // Needs type and extraCode to be set first and both to be non-null. A null type fails in the
    // switch statement, and a null extraCode fails in the matcher.
    parsePlaceholder();
    // A SUBTITLE always gets the SIDE layout, replacing whatever layout was passed in.
    if ("SUBTITLE".equalsIgnoreCase(this.type)) {
      this.layout = FieldStyle.SIDE;
    }
  }

  /**
   * hasOptions is true only for INT, COMBO and RADIO with a non-empty extraCode. The switch
   * matches the exact case, unlike the case-insensitive type checks elsewhere. The placeholder
   * flags are only ever set here and never cleared.
   */
  public final void parsePlaceholder() {
    switch (type) {
      case "INT":
      case "COMBO":
      case "RADIO":
        hasOptions = !TextUtils.isEmpty(extraCode);
        break;
      default:
        hasOptions = false;
    }
    Matcher phMatcher = PLACEHOLDER_PATTERN.matcher(extraCode);
    // matches() requires the whole extraCode to be the placeholder, so "x{2}" is not one. A digit
    // run too large for an int, such as "{99999999999}", still matches the pattern, but
    // Integer.parseInt then throws NumberFormatException.
    if (phMatcher.matches()) {
      String group = phMatcher.group(1);
      hasPlaceholder = true;
      placeholderIndex = Integer.parseInt(group);
    }
  }

  /**
   * Recomputes which checklist items the current numeric answer selects. The identity check
   * against CheckList.NONE skips fields that have no resolved checklist.
   */
  public final void refreshSelectedItems() {
    // Don't do this when there are no items
    if (checkListItems == CheckList.NONE) {
      return;
    }

    Double dValue = null;
    if (value != null) {
      String valueStr = value.value;
      try {
        // A text answer that is not a number leaves dValue null. For example, "7.5" becomes 7.5
        // and is passed to CheckList.filterByScore, but "abc" selects nothing.
        dValue = Double.parseDouble(valueStr);
      } catch (NumberFormatException e) {
        // Do nothing
      }
    }

    // Cleared first so that a non-numeric answer leaves no stale selection. When the answer is
    // numeric, selectedItems is replaced by the filter's result.
    selectedItems.clear();
    if (dValue != null) {
      selectedItems = CheckList.filterByScore(checkListItems, dValue);
    }
    // When nothing is selected, the answer's choices are cleared too, so they stay consistent with
    // the checklist.
    if (selectedItems.isEmpty()) {
      if (this.value != null) {
        this.value.choices.clear();
      }
    }
  }

  /**
   * @return A ValidationResult with any validation messages, if any
   */
  public ValidationResult validate() {
    // Creates the answer if it is missing, so value is non-null for hasValue below.
    ensureValue();
    ValidationResult validation = new ValidationResult();
    if (readOnly || !isInputField()) {
      // Read-only fields are always valid, and label/subtitles aren't validated
      return validation;
    }
    // An empty field that is not required passes without checking its pattern.
    boolean hasValue = value.hasValue();
    // An empty required field returns this single error, and the pattern check is skipped.
    if (!hasValue && isRequired()) {
      // a required, empty field is always invalid
      validation.addError(StringIds.mobile_forms_field_is_required_error_inline);
      return validation;
    }

    // Uses matches(), so the whole answer must match the pattern. For example, "[0-9]+" rejects
    // "12a". Because the message is added directly rather than through addError, errorCount is
    // incremented by hand, and the field's own validationMessage travels with the message.
    if (validationPattern != null && hasValue && !validationPattern.matcher(value.value).matches()) {
      validation.messages.add(new ValidationResult.ValidationMessage(
          StringIds.mobile_forms_field_is_not_valid_error_inline, validation.source, validation.sourceId,
          false, "", null, validationMessage));
      validation.errorCount++;
    }

    return validation;
  }

  /**
   * Writes the same column names that ColumnIndices reads and the same keys that fromJson reads.
   * Booleans become 1 or 0, and lists are joined with commas so that fromCursor can split them
   * again.
   */
  public void fillContentValues(ContentValues values) {
    values.put("smf_code", code);
    values.put("smg_seq", groupSeq);
    values.put("smh_seq", seq);
    values.put("smh_label", label);
    values.put("smh_type", type);
    values.put("smh_readonly", readOnly ? 1 : 0);
    values.put("smh_stepper", stepper ? 1 : 0);
    values.put("smh_format", format);
    values.put("smh_mandatory", mandatory ? 1 : 0);
    values.put("smh_default", defaultValue);
    values.put("smh_pvalues", MobileFormsUtils.joinNonEmpty(",", presetValues));
    values.put("smh_cdisplay", columnDisplay);
    values.put("smh_ivalues", MobileFormsUtils.joinNonEmpty(",", initialValues));
    values.put("smh_order", order);
    // A missing pattern is stored as "", which compileValidationPattern turns back into null.
    values.put("smh_vpattern", validationPattern != null ? validationPattern.toString() : "");
    values.put("smh_vmsg", validationMessage);
    values.put("smh_lookuptable", lookupTable);
    values.put("smh_retired", retired ? 1 : 0);
    values.put("smh_comment", comment);
    values.put("smh_fid", fieldId);
    values.put("dpl_pagelistid", pageListId);
    values.put("smh_mmvals", MobileFormsUtils.joinNonEmpty(",", multiValues));
    values.put("smh_mmlist", MobileFormsUtils.joinNonEmpty(",", multiList));
    values.put("smx_code", extraCode);

    // Layout values go into the same row as the field definition, flattened from FieldStyle.
    values.put("smh_width", layout.width);
    values.put("smh_height", layout.height);
    values.put("smh_append", layout.append ? 1 : 0);
    values.put("smh_cols", layout.columns);
    values.put("smh_rows", layout.rows);
    values.put("smh_lcols", layout.labelColumns);
    values.put("smh_lrows", layout.labelRows);
    values.put("smh_lview", layout.labelPosition);
  }

  /**
   * Builds the answer object from getType(), so a subclass that overrides the type gets a matching
   * response. formData may still be null here, and in that case updateChecklistCounts returns at
   * once.
   */
  public void createValue() {
    FieldResponse value = FieldResponse.forType(getType());
    value.type = getType();
    value.headerSeq = seq;
    value.groupSeq = groupSeq;
    value.text = "";
    value.choices = new ArraySet<>(0);
    value.updateValue(formData, defaultValue, presetValues);
    this.value = value;
    updateChecklistCounts();
  }

  /**
   * Identity is the triple code, groupSeq and seq. Because the check uses instanceof, a subclass
   * instance such as LabelField can equal a plain FormField with the same keys.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FormField)) {
      return false;
    }
    FormField field = (FormField) o;
    if (groupSeq != field.groupSeq) {
      return false;
    }
    if (seq != field.seq) {
      return false;
    }
    return AppUtilsKt.isEqualNullSafe(code, field.code);
  }

  @Override
  public int hashCode() {
    // Combines the same three keys that equals compares, with a null code counting as 0. For
    // example, a null code with groupSeq 2 and seq 3 gives (0*31+2)*31+3 = 65.
    return ((code != null ? code.hashCode() : 0) * 31 + groupSeq) * 31 + seq;
  }

  public final void ensureValue() {
    if (this.value == null) {
      createValue();
    }
  }

  /**
   * Parses multiList once and caches the result. The cache is never reset, so later edits to
   * multiList are not reflected. Every entry must be an integer or NumberFormatException is
   * thrown. Because the set is sorted as text, {"9","10"} yields [10, 9].
   */
  public final int[] getSelectedIndices() {
    if (selectedIndices == null) {
      int[] indices = new int[multiList.size()];
      int i = 0;
      for (String item : multiList) {
        int index = Integer.parseInt(item);
        indices[i++] = index;
      }
      selectedIndices = indices;
    }
    return selectedIndices;
  }

  /**
   * Never returns null, because it creates the answer on first access.
   */
  public FieldResponse getValue() {
    ensureValue();
    return value;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    // Produces a debug form such as "F1 - 2 - 3 [CHAR - 'Name']".
    return new StringBuilder()
        .append(code)
        .append(" - ")
        .append(groupSeq)
        .append(" - ")
        .append(seq)
        .append(" [").append(type)
        .append(" - '").append(label).append("']")
        .toString();
  }

  /**
   * LABEL and SUBTITLE fields are not input fields, return false
   *
   * @return <code>false</code> for label and subtitle fields, <code>true</code> for all others
   */
  public boolean isInputField() {
    // The comparison ignores case, so "label" also counts as a non-input field.
    return !"LABEL".equalsIgnoreCase(type) &&
        !"SUBTITLE".equalsIgnoreCase(type);
  }

  /**
   * @return True if the field's answer is one of the values its validator flags (initialValues),
   * which sends the section to its error branch
   */
  @SuppressWarnings("ConstantConditions")
  public boolean isFlagged() {
    // Makes sure value exists before it is handed to the validator.
    ensureValue();

    // Fields that cannot be filled in are never flagged.
    if (readOnly || !isInputField()) {
      // For read-only fields or labels/subtitles (which can't be filled), return always false
      return false;
    }

    // The validator is chosen from type on the first call and cached. Later changes to type or to
    // the field's configuration do not rebuild it.
    if (validator == null) {
      switch (type) {
        case "CHAR":
        case "LOG":
        case "RADIO":
        case "COMBO":
        case "MULTI":
          validator = new Validator.TextValidator(type, initialValues);
          break;
        case "INT":
        case "DEC":
          validator = new Validator.NumericValidator(initialValues);
          break;
        default:
          validator = new Validator.NullValidator(null);
          break;
      }
    }

    // Each validator checks the answer against initialValues. NullValidator handles every type not
    // listed above.
    return validator.isFlagged(value);
  }

  /**
   * @return true if it's mandatory or the answers of other fields make it required
   */
  public boolean isRequired() {
    // A field that is not mandatory becomes required only while another field's answer has raised
    // this field's counter in formData.metadata above 0. Without formData, such a field is never
    // required.
    if (!mandatory) {
      if (formData == null) {
        return false;
      }
      // The counter is keyed by this field's seq, which is the same number the other fields list
      // in their multiList.
      if (formData.metadata.indexMap.get(seq) <= 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order here is the read order used by CREATOR, so the two must change together.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(code);
    dest.writeInt(groupSeq);
    dest.writeInt(seq);
    dest.writeString(label);
    dest.writeString(type);
    dest.writeByte((byte) (readOnly ? 1 : 0));
    dest.writeByte((byte) (stepper ? 1 : 0));
    dest.writeString(format);
    dest.writeByte((byte) (mandatory ? 1 : 0));
    dest.writeString(defaultValue);
    dest.writeString(columnDisplay);
    dest.writeInt(order);
    dest.writeSerializable(validationPattern);
    dest.writeString(validationMessage);
    dest.writeString(lookupTable);
    dest.writeByte((byte) (retired ? 1 : 0));
    dest.writeString(comment);
    dest.writeString(fieldId);
    dest.writeLong(pageListId);
    dest.writeString(extraCode);
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeParcelable(value, flags);
    dest.writeParcelable(layout, flags);

    // Each collection is copied into an ArrayList, because writeStringList takes a List and three
    // of these are sets.
    dest.writeStringList(new ArrayList<>(presetValues));
    dest.writeStringList(new ArrayList<>(initialValues));
    dest.writeStringList(new ArrayList<>(multiValues));
    dest.writeStringList(new ArrayList<>(multiList));
  }

  /**
   * A field is read only if it's marked as read only
   */
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Passing the same instance again does nothing, so counters are not recomputed. When
   * hasPlaceholder is set, formData must be non-null, because its variables are read immediately.
   */
  public void setFormData(FormData formData) {
    if (this.formData == formData) {
      return;
    }
    this.formData = formData;
    if (hasPlaceholder) {
      // Resolve checklist
      String placeholders = formData.variables.get("smx_code");
      List<String> extraCodes = MobileFormsUtils.splitAndTrim(placeholders, ',');
      AppUtilsKt.checkNotNull(extraCodes);
      // The placeholder is one-based. With "{3}" and a smx_code variable of "A, B, C", index 2
      // picks "C", which is then looked up in checkListsByCode. "{0}" or a position beyond the
      // list logs a warning and leaves CheckList.NONE.
      int extraIndex = placeholderIndex - 1;
      Collection<CheckListItem> checkList = CheckList.NONE;
      if (extraIndex >= 0 && extraIndex < extraCodes.size()) {
        String code = extraCodes.get(extraIndex);
        Collection<CheckListItem> newCheckList = checkListsByCode.get(code);
        if (newCheckList != null) {
          checkList = newCheckList;
        } else {
          Logger.warn("Field", "Checklist with code " + code + " not found");
        }
      } else {
        Logger.warn("Field", "Invalid form section element position");
      }
      AppUtilsKt.checkNotNull(checkList);
      checkListItems = checkList;
      // The checklist is resolved before the answer is updated below, so refreshSelectedItems and
      // updateChecklistCounts work on the new items.
      refreshSelectedItems();
    }
    ensureValue();
    // Runs even when ensureValue has just created the answer. createValue may have run earlier
    // with a null formData, so the answer is updated again against this form.
    this.value.updateValue(formData, defaultValue, presetValues);
    updateChecklistCounts();
  }

  /**
   * Keeps the shared counters in formData.metadata in step with this field's answer. The flag bit
   * for this field's seq records that it has already contributed, so repeated calls with the same
   * answer never count twice.
   */
  public void updateChecklistCounts() {
    if (this.formData == null) {
      return;
    }
    // Update checklist counts
    boolean isCheckableField;
    switch (type) {
      default:
        isCheckableField = false;
        break;
      case "CHAR":
      case "COMBO":
      case "LOG":
      case "INT":
      case "DEC":
      case "RADIO":
      case "MULTI":

        isCheckableField = true;
        break;
    }
    if (isCheckableField) {
      Set<FieldValue> answersForValue = FieldValue.parseValues(getType(), multiValues);
      // The counters change only when this field's answer overlaps the trigger answers parsed from
      // multiValues for its type.
      if (!Collections.disjoint(answersForValue, getValue().getAnswerSet())) {
        // Mark the listed fields as required by this field's answer, once
        int[] indices = getSelectedIndices();
        SparseCounterSet tracker = formData.metadata;
        if (!tracker.flags.get(seq)) {
          for (int index : indices) {
            // For example, take seq 5 with multiValues {Yes} and multiList {7, 9}. Answering Yes
            // raises the counters for 7 and 9 by one and sets flag 5, so fields 7 and 9 become
            // required.
            int count = tracker.indexMap.get(index) + 1;
            Logger.debug();
            tracker.indexMap.put(index, count);
          }
          tracker.flags.set(seq);
        }
      } else {
        // Release the requirement previously added by this field, if any
        int[] indices = getSelectedIndices();
        SparseCounterSet tracker = formData.metadata;
        // Only a field whose flag is set gives its contribution back. In the example above,
        // changing the answer away from Yes lowers the counters for 7 and 9 and clears flag 5.
        if (tracker.flags.get(seq)) {
          for (int index : indices) {
            int count = tracker.indexMap.get(index);
            // A counter that falls from 1 to 0 stays in the map with the value 0. Only a counter
            // that was already 0 or below is deleted.
            if (count > 0) {
              count--;
              Logger.debug();
              tracker.indexMap.put(index, count);
            } else {
              tracker.indexMap.delete(index);
            }
          }
          tracker.flags.clear(seq);
        }
      }
      // Runs whether or not the counters changed, so the checklist selection always follows the
      // current answer.
      refreshSelectedItems();
    }
  }

  /**
   * Looks up each column's position once per cursor, so that fromCursor can read many rows without
   * repeating name lookups. Android's getColumnIndex returns -1 for a column the cursor does not
   * have.
   */
  public static class ColumnIndices {
    public final int codeIndex, groupSeqIndex, seqIndex,
        labelIndex, typeIndex, readOnlyIndex, stepperIndex,
        formatIndex, mandatoryIndex, defaultIndex,
        presetValuesIndex, columnDisplayIndex, initialValuesIndex,
        orderIndex, validationPatternIndex, validationMessageIndex,
        lookupTableIndex, retiredIndex, commentIndex, fieldIdIndex,
        multiValuesIndex, multiListIndex, extraCodeIndex, pageListIndex;
    /**
     * Column indices for layout information
     */
    public final FieldStyle.FieldStyleColumns layoutIndices;

    public ColumnIndices(Cursor cur) {
      codeIndex = cur.getColumnIndex("smf_code");
      groupSeqIndex = cur.getColumnIndex("smg_seq");
      seqIndex = cur.getColumnIndex("smh_seq");
      labelIndex = cur.getColumnIndex("smh_label");
      typeIndex = cur.getColumnIndex("smh_type");
      readOnlyIndex = cur.getColumnIndex("smh_readonly");
      stepperIndex = cur.getColumnIndex("smh_stepper");
      formatIndex = cur.getColumnIndex("smh_format");
      mandatoryIndex = cur.getColumnIndex("smh_mandatory");
      defaultIndex = cur.getColumnIndex("smh_default");
      presetValuesIndex = cur.getColumnIndex("smh_pvalues");
      columnDisplayIndex = cur.getColumnIndex("smh_cdisplay");
      initialValuesIndex = cur.getColumnIndex("smh_ivalues");
      orderIndex = cur.getColumnIndex("smh_order");
      validationPatternIndex = cur.getColumnIndex("smh_vpattern");
      validationMessageIndex = cur.getColumnIndex("smh_vmsg");
      lookupTableIndex = cur.getColumnIndex("smh_lookuptable");
      retiredIndex = cur.getColumnIndex("smh_retired");
      commentIndex = cur.getColumnIndex("smh_comment");
      fieldIdIndex = cur.getColumnIndex("smh_fid");
      multiValuesIndex = cur.getColumnIndex("smh_mmvals");
      multiListIndex = cur.getColumnIndex("smh_mmlist");
      extraCodeIndex = cur.getColumnIndex("smx_code");
      pageListIndex = cur.getColumnIndex("dpl_pagelistid");

      // Layout columns are resolved from the same cursor by FieldStyle's own index holder.
      layoutIndices = new FieldStyle.FieldStyleColumns(cur);
    }
  }
}
