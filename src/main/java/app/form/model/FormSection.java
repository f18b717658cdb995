/*
 * Holds one section of a mobile form: its stored definition (sequence, next and error sections,
 * table settings, workflow id) and its working state (fields, pages of FormData, workflow steps
 * and extra photos keyed by position, current page). Sections are built from a database Cursor, a
 * JSON object or a Parcel. Only the Parcel path brings fields, workflows, maps and pages along;
 * the Cursor and JSON paths start them empty. A table section shows no fields until pages holds a
 * page, and resetPages is the method here that puts one there. Equality and hashing use only
 * formCode and sequence.
 */
package app.form.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.logging.Logger;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.mforms.model.Workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSection implements Parcelable {

	public final String formCode;
	public final int sequence;
	public final boolean startSection;
	public final boolean retired;
	public final String type;
	public final String title;
	public final int nextSection;
	public final int errorSection;
	public final String table;
	public final String tableType;
	public final boolean includeImages;
	public final int workflowId;
	/**
	 * Starts at 1, and resetPages sets it back to 1 when it installs a page. It is not written to
	 * the Parcel, so a section read from a Parcel also starts at 1.
	 */
	public int currentPage = 1;
	public final List<FormField> fields;
	public final List<Workflow> workflows;
	/**
	 * No method in this class adds keys to this map or to extraPhotos. setWorkflowItems and
	 * setExtraPhotos only refill entries that already exist.
	 */
	public final Map<Integer, WorkflowSteps> workflowOrder;
	public final Map<Integer, ResponseImageList> extraPhotos;
	/**
	 * Stays null until resetPages or the Parcel constructor fills it. getRootPage reads the first
	 * entry.
	 */
	public List<FormData> pages = null;

	/**
	 * Only visible fields are checked, so a table section without pages returns false. The loop
	 * stops at the first flagged field and logs its label.
	 */
	public boolean hasInvalidFields() {
		for (FormField field : this.getVisibleFields()) {
			if (field.isFlagged()) {
				Logger.log("Section", "Incorrect value in field '" + field.label + "'");
				return true;
			}
		}
		return false;
	}

	public boolean isMaintenanceTable() {
		// A null tableType gives false, because neither comparison matches null. An empty
		// tableType counts as a maintenance table.
		return isTable() && ("Maintenance".equalsIgnoreCase(tableType) || "".equals(tableType));
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them. A change to either method has
	 * to be mirrored in the other.
	 */
	public FormSection(Parcel in) {
		formCode = in.readString();
		sequence = in.readInt();
		startSection = in.readByte() != 0;
		retired = in.readByte() != 0;
		type = in.readString();
		title = in.readString();
		nextSection = in.readInt();
		errorSection = in.readInt();
		table = in.readString();
		tableType = in.readString();
		includeImages = in.readByte() != 0;
		workflowId = in.readInt();
		fields = in.createTypedArrayList(FormField.CREATOR);
		workflows = in.createTypedArrayList(Workflow.CREATOR);
		// The two bundles come in write order, workflow order first and extra photos second.
		// fromBundle turns their string keys back into integers.
		workflowOrder = fromBundle(in.readBundle(FormSection.class.getClassLoader()));
		extraPhotos = fromBundle(in.readBundle(FormSection.class.getClassLoader()));
		pages = in.createTypedArrayList(FormData.CREATOR);
	}

	public static final Creator<FormSection> CREATOR = new Creator<FormSection>() {
		@Override
		public FormSection createFromParcel(Parcel in) {
			return new FormSection(in);
		}

		@Override
		public FormSection[] newArray(int size) {
			return new FormSection[size];
		}
	};

	public boolean isTable() {
		// This comparison is case-sensitive, unlike the tableType check in isMaintenanceTable.
		return type != null && type.equals("Table");
	}

	public FormData getRootPage() {
		return MobileFormsUtils.firstOrNull(pages);
	}

	public FormSection(String formCode, int sequence, boolean startSection, boolean retired, String type, String title,
			int nextSection, int errorSection, String table, String tableType, boolean includeImages, int workflowId,
			List<FormField> fields) {
		this.formCode = formCode;
		this.sequence = sequence;
		this.startSection = startSection;
		this.retired = retired;
		this.type = type;
		this.title = title;
		this.nextSection = nextSection;
		this.errorSection = errorSection;
		this.table = table;
		this.tableType = tableType;
		this.includeImages = includeImages;
		this.workflowId = workflowId;
		// A null list, as fromCursor passes, is replaced by an empty list, so fields is never
		// null. Workflows and both maps always start empty through this constructor.
		this.fields = fields == null ? new ArrayList<FormField>() : fields;
		workflows = new ArrayList<>();
		workflowOrder = new HashMap<>();
		extraPhotos = new HashMap<>();
	}

	public List<FormField> getVisibleFields() {

		// A table section with no pages returns a fresh empty list. Otherwise the live fields list
		// is returned, so changes to it change the section.
		if (isTable() && (pages == null || pages.isEmpty())) {

			return new ArrayList<>();

		} else {

			return fields;
		}
	}

	public boolean hasWorkflow() {
		// A workflow id of 0 or less means the section has no workflow.
		return workflowId > 0;
	}

	/**
	 * Columns are looked up by name. A flag counts as true only when it is stored as 1. formCode
	 * comes from the caller because the row's smf_code is not read here.
	 */
	public static FormSection fromCursor(Cursor cursor, String formCode) {

		final int sequenceIdx = cursor.getColumnIndex("smg_seq");
		final int startIdx = cursor.getColumnIndex("smg_start");
		final int retiredIdx = cursor.getColumnIndex("smg_retired");
		final int typeIdx = cursor.getColumnIndex("smg_type");
		final int titleIdx = cursor.getColumnIndex("smg_title");
		final int nextIdx = cursor.getColumnIndex("smg_next");
		final int errorIdx = cursor.getColumnIndex("smg_error");
		final int tableIdx = cursor.getColumnIndex("smg_table");
		final int tableTypeIdx = cursor.getColumnIndex("smg_tabletype");
		final int inclImgIdx = cursor.getColumnIndex("smg_inclimg");
		final int workflowIdx = cursor.getColumnIndex("smg_wf");

		final int sequence = cursor.getInt(sequenceIdx);
		final boolean startSection = cursor.getInt(startIdx) == 1;
		final boolean retired = cursor.getInt(retiredIdx) == 1;
		final String type = cursor.getString(typeIdx);
		final String title = cursor.getString(titleIdx);
		final int nextSection = cursor.getInt(nextIdx);
		final int errorSection = cursor.getInt(errorIdx);
		final String table = cursor.getString(tableIdx);
		final String tableType = cursor.getString(tableTypeIdx);
		final boolean includeImages = cursor.getInt(inclImgIdx) == 1;
		final int workflow = cursor.getInt(workflowIdx);

		return new FormSection(
				formCode, sequence, startSection, retired, type, title,
				nextSection, errorSection, table, tableType, includeImages, workflow, null);
	}

	/**
	 * Only smf_code may be absent. Every other key is read with a getter that throws JSONException
	 * when the key is missing or has the wrong type.
	 */
	public static FormSection fromJson(JSONObject jsonObject) throws JSONException {
		final String formCode = MobileFormsUtils.getStringOrNull(jsonObject, "smf_code");
		final int sequence = jsonObject.getInt("smg_seq");
		final boolean startSection = jsonObject.getBoolean("smg_start");
		final boolean retired = jsonObject.getBoolean("smg_retired");
		final String type = jsonObject.getString("smg_type");
		final String title = jsonObject.getString("smg_title");
		final int nextSection = jsonObject.getInt("smg_next");
		final int errorSection = jsonObject.getInt("smg_error");
		final String table = jsonObject.getString("smg_table");
		final String tableType = jsonObject.getString("smg_tabletype");
		final boolean includeImages = jsonObject.getBoolean("smg_inclimg");
		final int workflow = jsonObject.getInt("smg_wf");

		final List<FormField> fields = new ArrayList<>();
		return new FormSection(
				formCode, sequence, startSection, retired, type, title,
				nextSection, errorSection, table, tableType, includeImages, workflow, fields);
	}

	/**
	 * Replaces the step list at a position in place. For an unknown position the items are dropped
	 * and only a log line is written.
	 */
	public void setWorkflowItems(List<WorkflowStep> items, int position) {
		if (workflowOrder.containsKey(position)) {
			workflowOrder.get(position).steps.clear();
			workflowOrder.get(position).steps.addAll(items);
		} else {
			Logger.log("Section", "Not valid workflow order position");
		}
	}

	/**
	 * Returns a read-only copy, so later changes to the section do not show in it. When there is
	 * no entry for the position, an empty list is returned.
	 */
	public List<ResponseImage> getExtraPhotos(int position) {
		return !extraPhotos.isEmpty() && extraPhotos.get(position) != null ?
				Collections.unmodifiableList(new ArrayList<>(extraPhotos.get(position).images))
				:
				Collections.<ResponseImage>emptyList();
	}

	/**
	 * Same in-place replacement as setWorkflowItems. An unknown position drops the photos after a
	 * log line.
	 */
	public void setExtraPhotos(List<ResponseImage> photos, int position) {
		if (extraPhotos.containsKey(position)) {
			extraPhotos.get(position).images.clear();
			extraPhotos.get(position).images.addAll(photos);
		} else {
			Logger.log("Section", "Not valid extra photo order position");
		}
	}

	public List<WorkflowStep> getWorkflowItems(int position) {
		return !workflowOrder.isEmpty() && workflowOrder.get(position) != null ?
				Collections.unmodifiableList(new ArrayList<>(workflowOrder.get(position).steps))
				:
				Collections.<WorkflowStep>emptyList();
	}

	/**
	 * Counterpart of fromCursor, with booleans written as 1 or 0. smf_code is written here too.
	 */
	public void toContentValues(ContentValues values) {
		values.put("smf_code", formCode);
		values.put("smg_seq", sequence);
		values.put("smg_start", startSection ? 1 : 0);
		values.put("smg_retired", retired ? 1 : 0);
		values.put("smg_type", type);
		values.put("smg_title", title);
		values.put("smg_next", nextSection);
		values.put("smg_error", errorSection);
		values.put("smg_table", table);
		values.put("smg_tabletype", tableType);
		values.put("smg_inclimg", includeImages ? 1 : 0);
		values.put("smg_wf", workflowId);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof FormSection)) {
			return false;
		}

		FormSection model = (FormSection) o;

		if (sequence != model.sequence) {
			return false;
		}

		return formCode.equals(model.formCode);

	}

	@Override
	public int hashCode() {
		int result = formCode.hashCode();
		// For example, formCode hash h and sequence 3 give 31 * h + 3. This stays consistent with
		// equals, which compares the same two values.
		result = 31 * result + sequence;
		return result;
	}

	@Override
	public String toString() {
		// For example: "F1 - 3 [Details]".
		return formCode + " - " + sequence + " [" + title + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(formCode);
		dest.writeInt(sequence);
		dest.writeByte((byte) (startSection ? 1 : 0));
		dest.writeByte((byte) (retired ? 1 : 0));
		dest.writeString(type);
		dest.writeString(title);
		dest.writeInt(nextSection);
		dest.writeInt(errorSection);
		dest.writeString(table);
		dest.writeString(tableType);
		dest.writeByte((byte) (includeImages ? 1 : 0));
		dest.writeInt(workflowId);
		dest.writeTypedList(fields);
		dest.writeTypedList(workflows);
		dest.writeBundle(toBundle(workflowOrder));
		dest.writeBundle(toBundle(extraPhotos));
		dest.writeTypedList(pages);
	}

	// Stores each entry under its integer key written as a string.
	public static <MapType extends Parcelable> Bundle toBundle(Map<Integer, MapType> map) {

		// For example, key 2 is stored under "2".
		Bundle bundle = new Bundle();

		for (Map.Entry<Integer, MapType> entry : map.entrySet()) {
			bundle.putParcelable(entry.getKey().toString(), entry.getValue());
		}

		return bundle;
	}

	/**
	 * Reverses toBundle, turning "2" back into 2. A key that is not a number throws
	 * NumberFormatException. The cast is not checked, so a value of another type fails only where
	 * it is used.
	 */
	public static <MapType extends Parcelable> Map<Integer, MapType> fromBundle(Bundle bundle) {

		Map<Integer, MapType> map = new HashMap<>();

		for (String key : bundle.keySet()) {
			//noinspection unchecked
			map.put(Integer.parseInt(key), (MapType) bundle.getParcelable(key));
		}

		return map;
	}

	/**
	 * With a page, pages becomes a one-element list holding it and currentPage returns to 1.
	 * Without a page, a blank FormData is created, but only when pages is still null or empty;
	 * otherwise a RuntimeException is thrown.
	 */
	public void resetPages(FormData addPage) {
		if (addPage != null) {
			pages = null;
			currentPage = 1;
			pages = new ArrayList<>();
			pages.add(addPage);
		} else {
			if (pages != null && !pages.isEmpty()) {
				throw new RuntimeException("Invalid state");
			}

			addPage = new FormData();
			pages = new ArrayList<>();
			pages.add(addPage);
		}

		// Runs after pages is set, so a table section now returns, and binds, all of its fields to
		// the page.
		for (FormField field : getVisibleFields()) {
			field.setFormData(addPage);
		}
	}
}
