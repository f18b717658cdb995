/*
 * Holds one inspection item and the SQL that loads items with their checklist subject, open issue
 * count, sublocation description and photo count. The column arrays are combined into FROM_CLAUSE
 * and the SELECT_BY strings, whose ? placeholders bind in order of appearance. A row from any of
 * these queries goes through the Cursor constructor, which reads the optional aggregate columns
 * only when the query produced them. The status counts from ALL_COLUMNS feed getCompletionStatus.
 * toContentValues writes back only the stored item columns, not the computed counts.
 */
package com.belroren.mcare.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.inspection.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inspection item of a visit.
 */
public class InspectionItem extends McareContent {
	/**
	 * Serial version uid
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Aliases the item id as InspectionItems__id so it stays separate from other tables' _id
	 * columns in a joined row.
	 */
	public static final String[] ID_COLUMN = new String[] {
			"InspectionItems._id AS InspectionItems__id" 
	};
	
	/**
	 * Holds COUNT(DISTINCT Issues.uuid), so a query using it needs a LEFT JOIN on Issues and a
	 * GROUP BY. An item with no issue rows counts 0 because COUNT skips NULL.
	 */
	public static final String[] BASE_COLUMNS = new String[] {
			"InspectionItems._id",
			"InspectionItems.processing_status",
			"InspectionItems.visit_id",
			"InspectionItems.hii_seq",
			"InspectionItems.hii_insitem",
			"InspectionItems.him_chkitem",
			"InspectionItems.hii_desc",
			"InspectionItems.category",
			"InspectionItems.subcategory",
			"InspectionItems.location",
			"InspectionItems.sublocation",
			"InspectionItems.hii_status",
			" COUNT(DISTINCT Issues.uuid) AS open_issues",
			"InspectionItems.notes",
			"InspectionItems.check_item_notes",
			"InspectionItems.m1xRef"
	};

	/**
	 * Same layout as BASE_COLUMNS, with a photo count in place of the issue count. This COUNT is
	 * not DISTINCT: it counts every joined row that has a photo id, so it equals the number of
	 * photos only when no other join repeats rows.
	 */
	public static final String[] PHOTO_COLUMNS = new String[] {
		"InspectionItems._id",
		"InspectionItems.processing_status",
		"InspectionItems.visit_id",
		"InspectionItems.hii_seq",
		"InspectionItems.hii_insitem",
		"InspectionItems.him_chkitem",
		"InspectionItems.hii_desc",
		"InspectionItems.category",
		"InspectionItems.subcategory",
		"InspectionItems.location",
		"InspectionItems.sublocation",
		"InspectionItems.hii_status",
		" COUNT(Photo._id) AS photo_count",
		"InspectionItems.notes",
		"InspectionItems.check_item_notes",
		"InspectionItems.m1xRef"
	};

	/**
	 * Needs ChecklistItems and Photo joined. DISTINCT matters because the Issues and Photo joins
	 * multiply rows: an item with 2 issues and 3 photos yields 6 rows, which COUNT(DISTINCT ...)
	 * reduces to 2 and 3.
	 */
	public static final String[] CHECKLIST_COLUMNS = ArrayUtils.concat(BASE_COLUMNS, new String[] {
		"ChecklistItems.him_subject AS him_subject",
		" COUNT(DISTINCT Photo._id) AS photo_count"
	});

	/**
	 * Filled by the static block below: BASE_COLUMNS followed by the status counts, the
	 * sublocation description and the photo count.
	 */
	public static final String[] ALL_COLUMNS;

	static {
		// Each CASE yields the item id for one status and NULL otherwise, and COUNT skips NULL.
		// For example, two Passed items and one Failed item give passed_items_amount 2 and
		// failed_items_amount 1.
		String[][] parts = new String[][] {
				BASE_COLUMNS,
				new String[] {
					" COUNT(DISTINCT InspectionItems._id) AS items_count",
					" COUNT(DISTINCT CASE WHEN InspectionItems.hii_status = 'Passed' THEN InspectionItems._id END) AS passed_items_amount",
					" COUNT(DISTINCT CASE WHEN InspectionItems.hii_status = 'NA' THEN InspectionItems._id END) AS na_items_amount",
					" COUNT(DISTINCT CASE WHEN InspectionItems.hii_status = 'Failed' THEN InspectionItems._id END) AS failed_items_amount",
					" COUNT(DISTINCT CASE WHEN InspectionItems.hii_status = 'SubjectTo' THEN InspectionItems._id END) AS subject_to_items_amount",
					"SubLocation.cta_desc AS sublocation_desc",
					" COUNT(DISTINCT Photo._id) AS photo_count"
				}
		};
		// The length is summed as a long so that a total over Integer.MAX_VALUE is caught before
		// the int cast; here it is 16 + 7 = 23.
		long totalLength = 0L;
		for (String[] part : parts) {
			if (part != null) {
				totalLength += part.length;
				if (totalLength > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("Resulting array is too big");
				}
			}
		}
		// Arrays.copyOf keeps parts[0] and pads the rest with nulls, which the loop then
		// overwrites. parts[0] must be non-null; null later parts are skipped both here and in the
		// length sum.
		String[] columns = Arrays.copyOf(parts[0], (int) totalLength);
		int offset = parts[0].length;
		for (int index = 1; index < parts.length; index++) {
			String[] part = parts[index];
			if (part != null) {
				System.arraycopy(part, 0, columns, offset, part.length);
				offset += part.length;
			}
		}
		ALL_COLUMNS = columns;
	}
	
	/**
	 * Static fields initialize in textual order, so this must stay above FROM_CLAUSE, which joins
	 * it; below it, FROM_CLAUSE would see it as null.
	 */
	public static final String[] SUMMARY_COLUMNS = ArrayUtils.concat(
			CHECKLIST_COLUMNS,
			new String[] { "SubLocation.cta_desc AS sublocation_desc" }
	);

	static {
		// The joined result is not used.
		ArrayUtils.join(BASE_COLUMNS);
	}
	
	/**
	 * Binds one parameter, ChecklistItems.kco. The INNER JOIN drops items with no checklist item
	 * for that kco. Issues, SubLocation and Photo are LEFT JOINs whose type filters sit in the ON
	 * clauses, so an item with no matches keeps its row, with zero counts and a null description.
	 */
	public static final String FROM_CLAUSE = new StringBuilder("SELECT ").append(ArrayUtils.join(SUMMARY_COLUMNS))
			.append(" FROM ")
			.append("InspectionItems")
			.append(" INNER JOIN ")
			.append("ChecklistItems")
			.append(" ON ")
			.append("InspectionItems.him_chkitem")
			.append(" = ")
			.append("ChecklistItems.him_chkitem")
			.append(" AND ")
			.append("ChecklistItems.kco")
			.append(" = ?")
			.append(" LEFT JOIN ")
			.append("Issues")
			.append(" ON ")
			.append("Issues.parent_id")
			.append(" = ")
			.append("InspectionItems._id")
			.append(" AND ")
			.append("Issues.issue_type")
			.append(" = ")
			.append(1)
			.append(" LEFT JOIN ")
			.append("SubLocation")
			.append(" ON ")
			.append("SubLocation.kco")
			.append("=")
			.append("ChecklistItems.kco")

			.append(" AND ")
			.append("SubLocation.location")
			.append("=")
			.append("InspectionItems.location")

			.append(" AND ")
			.append("SubLocation.cta_code")
			.append("=")
			.append("InspectionItems.sublocation")
			.append(" LEFT JOIN ")
			.append("Photo").append(" ON ")
			.append("Photo.kco")
			.append("=")
			.append("ChecklistItems.kco")
			.append(" AND ")
			.append("Photo.parent_id")
			.append("=")
			.append("InspectionItems._id")
			.append(" AND type = ")
			.append(6)
			.toString();
	
	/**
	 * Parameters bind in order: kco, visit id, location, sublocation.
	 */
	public static final String SELECT_BY_VISIT_SUBLOCATION = new StringBuilder(
			FROM_CLAUSE)
			.append(" WHERE ")
			.append("InspectionItems.visit_id")
			.append(" = ? AND ")
			
			.append("InspectionItems.location").append(" = ? AND ")
			.append("InspectionItems.sublocation")
			.append(" = ? ").toString();
	
	/**
	 * Parameters bind as kco, location, visit id; here the location comes before the visit id,
	 * unlike in the sublocation queries.
	 */
	public static final String SELECT_BY_LOCATION_VISIT = new StringBuilder(
			FROM_CLAUSE)
			.append(" WHERE ")
			.append("InspectionItems.location").append(" = ? AND ")
			.append("InspectionItems.visit_id").append(" = ?")
			.toString();
	
	/**
	 * Takes the same four parameters as SELECT_BY_VISIT_SUBLOCATION. GROUP BY him_seq gives one
	 * row per value, each with its own counts, ordered by sublocation.
	 */
	public static final String SELECT_BY_VISIT_SUBLOCATION_GROUPED = new StringBuilder(
			FROM_CLAUSE)
			.append(" WHERE ")
			.append("InspectionItems.visit_id")
			.append(" = ? AND ")
			.append("InspectionItems.location")
			.append(" = ? AND ")
			.append("InspectionItems.sublocation")
			.append(" = ? ").append(" GROUP BY ")
			.append("him_seq")
			.append(" ORDER BY ").append("InspectionItems.sublocation")
			.toString();

	/**
	 * Has no ChecklistItems join and so no kco parameter; it binds checklist item, location, visit
	 * id. With only BASE_COLUMNS, the Cursor constructor finds no him_subject or photo_count, so
	 * subject stays true and photosAmount stays 0.
	 */
	public static final String SELECT_BY_CHECKLIST_ITEM = new StringBuilder(
			"SELECT ")
			.append(ArrayUtils.join(BASE_COLUMNS))
			.append(" FROM ")
			.append("InspectionItems")
			.append(" LEFT JOIN ")
			.append("Issues")
			.append(" ON ")
			.append("Issues.parent_id")
			.append(" = ")
			.append("InspectionItems._id")
			.append(" AND ")
			.append("Issues.issue_type")
			.append(" = ")
			.append(1)
			.append(" WHERE ")
			.append("InspectionItems.him_chkitem")
			.append(" = ?")
			.append(" AND ")
			.append("InspectionItems.location")
			.append(" = ?")
			.append(" AND ")
			.append("InspectionItems.visit_id")
			.append(" = ?")
			.append(" GROUP BY ")
			.append("him_chkitem")
			.toString();

	/**
	 * Binds kco, then visit id. There is no SubLocation join and no sublocation_desc column, so
	 * sublocationDesc stays empty.
	 */
	public static final String SELECT_BY_CHECKLIST_VISIT = new StringBuilder(
			"SELECT ")
			.append(ArrayUtils.join(CHECKLIST_COLUMNS))
			.append(" FROM ")
			.append("InspectionItems")
			.append(" INNER JOIN ")
			.append("ChecklistItems")
			.append(" ON ")
			.append("InspectionItems.him_chkitem")
			.append(" = ")
			.append("ChecklistItems.him_chkitem")
			.append(" AND ")
			.append("ChecklistItems.kco")
			.append(" = ?")
			.append(" LEFT JOIN ")
			.append("Photo")
			.append(" ON ")
			.append("Photo.kco")
			.append("=")
			.append("ChecklistItems.kco")
			.append(" AND ")
			.append("Photo.parent_id")
			.append("=")
			.append("InspectionItems._id")
			.append(" AND type = ")
			.append(6)
			.append(" LEFT JOIN ")
			.append("Issues")
			.append(" ON ")
			.append("Issues.parent_id")
			.append(" = ")
			.append("InspectionItems._id")
			.append(" AND ")
			.append("Issues.issue_type")
			.append(" = ")
			.append(1)
			.append(" WHERE ")
			.append("InspectionItems.visit_id")
			.append(" = ?")
			.append(" GROUP BY ")
			.append("him_seq")
			.toString();

	/**
	 * Inspection item location code
	 */
	public final String locationCode;
	
	/**
	 * Item code
	 */
	public final String item;
	
	/**
	 * Related checklist item
	 */
	public final String checklistItem;
	
	/**
	 * subject flag
	 */
	public boolean subject = true;
	
	/**
	 * Sub Location code
	 */
	public final String sublocation;
	
	/**
	 * Sub Location desc
	 */
	public String sublocationDesc = "";
	
	/**
	 * Item description
	 */
	public final String description;
	
	/**
	 * Check item notes
	 */
	public final String checkItemNotes;
	
	/**
	 * category
	 */
	public final String category;
	
	/**
	 * subcategory
	 */
	public final String subcategory;
	
	/**
	 * Sequence number within checklist
	 */
	public final int sequenceNum;
	
	/**
	 * Item status
	 */
	public String status;
	
	/**
	 * Notes
	 */
	public String notes;

	/**
	 * Issues opened for the item
	 */
	public final List<Issue> issues;
	/**
	 * m1x reference
	 */
	public final String m1xRef;

	/* Item status summary */
	/**
	 * Count of issues open for item
	 */
	public int openIssuesAmount;
	
	/**
	 * Read from visit_id; toContentValues writes it only when positive.
	 */
	public final long visitId;
	
	/**
	 * Set only when the row has a photo_count column; otherwise it stays 0.
	 */
	public int photosAmount;
	
	/**
	 * These counts come only from ALL_COLUMNS aggregates and stay 0 for other queries;
	 * getCompletionStatus reads them.
	 */
	public int itemsAmount;
	public int setItemsAmount;
	public int passedItemsAmount;
	public int failedItemsAmount;
	public int subjectToItemsAmount;
	public int naItemsAmount;
	
	/**
	 * Creates inspection item from given parameters; an empty m1x reference is replaced by a generated one.
	 */
	public InspectionItem(
			long id,
			int processingStatus,
			long visitId,
			String locationCode,
			String item,
			String checklistItem,
			String description,
			String checkItemNotes,
			String sublocation,
			String categoryCode,
			String subcategoryCode,
			int sequenceNum,
			String status,
			String notes,
			String m1x) {
		
		super(id, processingStatus);
		
		this.locationCode = locationCode;
		this.item = item;
		this.checklistItem = checklistItem;
		this.sublocation = sublocation;
		this.sublocationDesc = "";
		this.description = description;
		this.checkItemNotes = checkItemNotes;
		this.category = categoryCode;
		this.subcategory = subcategoryCode;
		this.sequenceNum = sequenceNum;
		this.status = status;
		this.visitId = visitId;
		this.notes = notes;
		// m1x must be non-null because isEmpty is called on it; an empty string gets a generated
		// reference, and any other value is kept.
		this.m1xRef = m1x.isEmpty() ? ArrayUtils.generateId() : m1x;
		// Starts with no issues; getIssues copies from this list.
		issues = new ArrayList<>();
	}

	/**
	 * Returns the content URI of the inspection item with the given id.
	 */
	public static Uri getInspectionItemUri(long inspectionItemId) {
		// The id is appended as the last path segment, so id 7 gives a URI ending in
		// /inspection_item/7.
		return Uri.parse("content://com.belroren.mcare/inspection_item/" + inspectionItemId);
	}

	/**
	 * Creates ContentValues based on the object.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();

		values.put("location", locationCode);
		values.put("him_chkitem", checklistItem);
		values.put("hii_insitem", item);
		values.put("category", category);
		values.put("subcategory", subcategory);
		values.put("hii_seq", sequenceNum);
		values.put("hii_desc", description);
		values.put("sublocation", sublocation);
		values.put("hii_status", status);
		// visit_id is put only for a positive id, so an item without a saved visit leaves the
		// column out rather than writing 0 or a negative value.
		if (visitId > 0) {
			values.put("visit_id", visitId);
		}
		values.put("notes", notes);
		values.put("check_item_notes", checkItemNotes);
		// The issue, photo and status counts, subject and sublocationDesc are not written, because
		// they come from query aggregates and joins.
		values.put("m1xRef", m1xRef);
		
		return values;
	}

	/**
	 * Returns list of all issues.
	 * 
	 * @return list of all issues.
	 */
	public List<Issue> getIssues() {
		// Returns a new list, so callers can change it without altering issues; the Issue objects
		// are shared.
		List<Issue> modifiableList = new ArrayList<>();
		modifiableList.addAll(issues);
		
		return modifiableList;
	}

	/**
	 * Checks run in order and the first match wins. It returns 2 when every item is NA, including
	 * when all counts are 0; 3 when every non-NA item passed; 4 when nothing failed, some items
	 * are subject-to and every item has a status; 5 when something failed and every item has a
	 * status; otherwise 1. Example: 5 items with 2 passed, 1 subject-to and 2 NA. The statuses sum
	 * to 5, and 2 passed differs from 5 - 2 = 3. With no failures, the result is 4.
	 */
	public int getCompletionStatus() {
		// True when the four status counts add up to the total, meaning no item lacks a status.
		boolean allItemsHaveStatus = itemsAmount == passedItemsAmount
				+ failedItemsAmount + naItemsAmount + subjectToItemsAmount;

		int completed = 1;
		if (itemsAmount == naItemsAmount) {
			completed = 2;
		} else if (passedItemsAmount == itemsAmount - naItemsAmount) {
			completed = 3;
		} else if (failedItemsAmount == 0 && subjectToItemsAmount > 0
				&& allItemsHaveStatus) {
			completed = 4;
		} else if (failedItemsAmount > 0 && allItemsHaveStatus) {
			completed = 5;
		}
		return completed;
	}

	/** 
	 * Checks if inspection item has status.
	 * 
	 * @return is items has status flag
	 */
	public boolean hasStatus() {
		// False for a null or empty status.
		return !TextUtils.isEmpty(status);
	}
	
	/**
	 * Creates InspectionItem object from cursor.
	 * 
	 * @param cursor Cursor object 
	 */
	public InspectionItem(Cursor cursor) {
		// Inspection items base fields.
		super(cursor);

		// These columns are read without a -1 check, unlike the optional ones below, so the query
		// has to select them.
		locationCode = cursor.getString(cursor
				.getColumnIndex("location"));
		item = cursor.getString(cursor
				.getColumnIndex("hii_insitem"));
		checklistItem = cursor.getString(cursor
				.getColumnIndex("him_chkitem"));
		category = cursor.getString(cursor
				.getColumnIndex("category"));
		subcategory = cursor.getString(cursor
				.getColumnIndex("subcategory"));
		sequenceNum = cursor.getInt(cursor
				.getColumnIndex("hii_seq"));
		description = cursor.getString(cursor
				.getColumnIndex("hii_desc"));
		sublocation = cursor.getString(cursor
				.getColumnIndex("sublocation"));
		status = cursor.getString(cursor
				.getColumnIndex("hii_status"));
		visitId = cursor.getInt(cursor
				.getColumnIndex("visit_id"));
		int openIssuesColumn = cursor
				.getColumnIndex("open_issues");
		// getColumnIndex returns -1 when the query did not select the column, so for column sets
		// without open_issues, such as PHOTO_COLUMNS, this count stays 0.
		if (openIssuesColumn != -1) {
			openIssuesAmount = cursor.getInt(openIssuesColumn);
		}
		notes = cursor.getString(cursor
				.getColumnIndex("notes"));
		checkItemNotes = cursor.getString(cursor
				.getColumnIndex("check_item_notes"));
		m1xRef = cursor.getString(cursor
				.getColumnIndex("m1xRef"));

		int himSubjectColumnIndex = cursor
				.getColumnIndex("him_subject");
		if (himSubjectColumnIndex != -1) {
			// Any positive him_subject counts as true; without the column, the field keeps its
			// default of true.
			subject = cursor.getInt(himSubjectColumnIndex) > 0;
		}
		int sublocationDescColumnIndex = cursor
				.getColumnIndex("sublocation_desc");
		if (sublocationDescColumnIndex != -1) {
			// Without the column the description stays empty; with it, the value is null when the
			// SubLocation LEFT JOIN found no match.
			sublocationDesc = cursor.getString(sublocationDescColumnIndex);
		}
		int photosCountColumnIndex = cursor
				.getColumnIndex("photo_count");
		if (photosCountColumnIndex != -1) {
			photosAmount = cursor.getInt(photosCountColumnIndex);
		}
		int itemsCountColumnIndex = cursor
				.getColumnIndex("items_count");
		if (itemsCountColumnIndex != -1) {
			// Each status count is read only when its ALL_COLUMNS alias is present. Other queries
			// leave all counts at 0, so getCompletionStatus then returns 2.
			itemsAmount = cursor.getInt(itemsCountColumnIndex);
		}
		int setItemsCountColumnIndex = cursor
				.getColumnIndex("not_set_items_count");
		if (setItemsCountColumnIndex != -1) {
			setItemsAmount = cursor.getInt(setItemsCountColumnIndex);
		}
		int failedItemsCountColumnIndex = cursor
				.getColumnIndex("failed_items_amount");
		if (failedItemsCountColumnIndex != -1) {
			failedItemsAmount = cursor.getInt(failedItemsCountColumnIndex);
		}
		int passedItemsCountColumnIndex = cursor
				.getColumnIndex("passed_items_amount");
		if (passedItemsCountColumnIndex != -1) {
			passedItemsAmount = cursor.getInt(passedItemsCountColumnIndex);
		}
		int subjectToItemsCountColumnIndex = cursor
				.getColumnIndex("subject_to_items_amount");
		if (subjectToItemsCountColumnIndex != -1) {
			subjectToItemsAmount = cursor.getInt(subjectToItemsCountColumnIndex);
		}
		int nacheckCountColumnIndex = cursor
				.getColumnIndex("na_items_amount");
		if (nacheckCountColumnIndex != -1) {
			naItemsAmount = cursor.getInt(nacheckCountColumnIndex);
		}

		// issues
		issues = new ArrayList<>();
	}

	/**
	 * Pair of a boxed Long key, which may be null, and a String value, both final and set only in
	 * the constructor.
	 */
	public static class KeyValuePair {
		public final Long key;
		public final String value;
		
		public KeyValuePair(Long key, String value) {
			this.key = key;
			this.value = value;
		}
	}
}
