/*
 * Stores the app's inspection and customer-care data in one SQLite database and gives the rest of
 * the app typed reads and update-or-insert saves over it. A single shared instance hands out one
 * cached writable handle through getDatabase(), and most reads and writes go through it. onCreate
 * builds the tables; onUpgrade and onDowngrade either run asset scripts or drop and rebuild. A
 * save starts by upserting a visit row keyed by kco, user, visit type and reference, and that
 * row's id then keys the inspection or task row, inspection items, issues, contacts, notes and
 * applicable locations. Issues of several issue_type values share one table, told apart by type
 * and parent_id, while photos held by the inherited photoDao are filed under an issue uuid or item
 * id plus a photo type number.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.model.SearchCriteria;
import app.comm.session.AppDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.ApplicableLocation;
import com.belroren.mcare.model.CancelationReason;
import com.belroren.mcare.model.Category;
import com.belroren.mcare.model.Checklist;
import com.belroren.mcare.model.ChecklistItem;
import com.belroren.mcare.model.Contact;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Development;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionHistory;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.InspectionType;
import com.belroren.mcare.model.InspectionTypeToChecklist;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.McareContent;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcare.model.Priority;
import com.belroren.mcare.model.Signature;
import com.belroren.mcare.model.StandardIssueDescription;
import com.belroren.mcare.model.SubCategory;
import com.belroren.mcare.model.SubLocation;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcare.model.TaskIssueNote;
import com.belroren.mcare.model.TaskNote;
import com.belroren.mcare.model.TaskThumbnail;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.Photo;

import app.base.ui.AppConfig;
import app.inspection.util.ArrayUtils;
import app.forms.util.MobileFormsUtils;
import app.support.SqlScriptRunner;
import app.util.StringUtils;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VisitDatabase extends AppDatabase {

	/**
	 * Shared instance. It stays null until getOrCreateInstance runs, so getInstance() returns null
	 * before that first call.
	 */
	public static VisitDatabase instance;

	/**
	 * Tables this class owns. dropAllTables drops each one after the inherited drop, so a new
	 * table must be listed here as well, or a rebuild on upgrade or downgrade will leave its old
	 * rows and schema in place because onCreate only creates missing tables.
	 */
	public static final String[] tableNames = {
		"QuestionnaireInstance",
		"Visits",
		"Inspection",
		"CustomerCareTask",
		"InspectionTypes",
		"InspectionTypeToChecklists",
		"Checklists",
		"ChecklistItems",
		"Locations",
		"Category",
		"CancelationReason",
		"Priority",
		"SubCategory",
		"SubLocation",
		"ApplicableLocation",
		"NonApplicableChecklistItems",
		"StandardIssueDescriptions",
		"InspectionItems",
		"InspectionHistory",
		"Contacts",
		"Issues",
		"TaskIssueNotes",
		"Signature",
		"MeterReadingItems",
		"TaskNotes",
		"Plots",
		"Developments",
		"Questionnaires",
		"Questions",
		"Answers"
	};

	/**
	 * Cached writable handle. getDatabase() fills it on first use and close() clears it. It is a
	 * separate field from the inherited database field, which the transaction methods use.
	 */
	public SQLiteDatabase database2;
	/**
	 * Application context kept for string resources and the AppConfig casts in the
	 * applicable-location code. Holding the application context rather than the passed context
	 * avoids keeping an activity alive.
	 */
	public Context appContext2;

	public VisitDatabase(Context context) {
		// Opens the database file with schema version 185. Raising this number is what triggers
		// onUpgrade, whose branches compare the old version against fixed thresholds.
		super(context, "mCare.db", 185);
		this.appContext2 = context.getApplicationContext();
	}

	public static synchronized VisitDatabase getInstance() {
		return instance;
	}

	/**
	 * Lazily creates the singleton. Synchronizing on the class stops two threads calling at once
	 * from building two instances, each with its own open handle.
	 */
	public static synchronized VisitDatabase getOrCreateInstance(Context context) {
		if (instance == null) {
			instance = new VisitDatabase(context);
		}
		return instance;
	}

	/**
	 * Returns the cached writable handle and opens it only on the first call. Synchronization
	 * ensures that concurrent first calls open it once.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database2 != null) {
			return database2;
		}
		database2 = getWritableDatabase();
		return database2;
	}

	/**
	 * Closes the helper first and then the cached handle, and sets the handle to null. The next
	 * getDatabase() then reopens the database instead of returning a closed one.
	 */
	@Override
	public synchronized void close() {

		super.close();

		if (database2 != null && database2.isOpen()) {
			database2.close();
		}
		database2 = null;
	}

	/**
	 * Begins a transaction on the inherited handle. Every call must be matched by onStart(), with
	 * onReady() called beforehand to commit.
	 */
	@Override
	public void onStop() {
		database.beginTransaction();
	}

	/**
	 * Marks the transaction opened by onStop() as successful. The mark takes effect only when
	 * onStart() ends the transaction.
	 */
	@Override
	public void onReady() {
		database.setTransactionSuccessful();
	}

	/**
	 * Ends the transaction. Without a preceding onReady(), every change made since onStop() is
	 * rolled back.
	 */
	@Override
	public void onStart() {
		database.endTransaction();
	}

	/**
	 * Builds the column list shared by the code-and-description lookup tables Priority, Category,
	 * CancelationReason, SubCategory and SubLocation: _id, kco, cta_rtype, case-insensitive
	 * cta_code and cta_desc, and dormant defaulting to 0. The list has no closing parenthesis, so
	 * callers either append "); " or add one more column first.
	 */
	public static String buildCodeDescColumns() {
		final StringBuilder codeDescColumns = StringUtils.startColumns("  (  ",
				"_id integer primary key autoincrement, ", "kco", " INTEGER, ", "cta_rtype");
		StringUtils.appendColumns(codeDescColumns, " TEXT COLLATE NOCASE, ", "cta_code", " TEXT COLLATE NOCASE, ",
				"cta_desc");
		return StringUtils.finishColumns(codeDescColumns, " TEXT COLLATE NOCASE, ", "dormant",
				" INTEGER NOT NULL DEFAULT 0");
	}

	/**
	 * Builds the leading columns of the synced tables: _id, processing_status defaulting to 0, and
	 * tableRowid. It ends ready for the next column, so callers append their own column names
	 * directly after it.
	 */
	public static String buildProcessingStatusColumns() {
		return StringUtils.finishColumns(new StringBuilder().append("_id integer primary key autoincrement, ")
				.append("processing_status").append(" TEXT COLLATE NOCASE ").append(" DEFAULT ").append(0), " , ",
				"tableRowid", " TEXT COLLATE NOCASE, ");
	}

	/**
	 * Creates the inherited tables first and then each table of tableNames with its indexes. Every
	 * statement uses IF NOT EXISTS, so a second run only adds what is missing. onUpgrade and
	 * onDowngrade depend on this when they call it after dropAllTables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.initialize();
		createAllTables(db);

		// Visits table
		final StringBuilder visitColumns = new StringBuilder();
		visitColumns.append("  (  ");
		visitColumns.append(buildProcessingStatusColumns());
		visitColumns.append("user_id");
		visitColumns.append(" TEXT COLLATE NOCASE, ");
		visitColumns.append("kco");
		visitColumns.append(" INTEGER, ");
		StringUtils.appendColumns(visitColumns, "visit_type", " INTEGER, ", "reference", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "job_num", " TEXT COLLATE NOCASE, ", "vsi_name", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "jph_phase", " TEXT COLLATE NOCASE, ", "vwb_code", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "hpg_group", " TEXT COLLATE NOCASE, ", "vud_code", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "vsi_pcode", " TEXT COLLATE NOCASE, ", "vwb_salesclass",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "notes", " TEXT COLLATE NOCASE, ", "reason", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "address1", " TEXT COLLATE NOCASE, ", "address2", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "address3", " TEXT COLLATE NOCASE, ", "address4", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "visit_details", " TEXT COLLATE NOCASE, ", "status", " INTEGER, ");
		StringUtils.appendColumns(visitColumns, "hic_instype", " TEXT COLLATE NOCASE, ", "hic_desc",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(visitColumns, "date_time_milliseconds", " INTEGER, ", "start_date", " INTEGER, ");
		db.execSQL("CREATE TABLE IF NOT EXISTS Visits"
				+ StringUtils.finishColumns(visitColumns, "hta_compdate", " INTEGER ", "); "));

		// Serves getVisitByReference, which filters Visits by kco and user_id together with
		// reference and visit type.
		db.execSQL("CREATE INDEX IF NOT EXISTS kcoUserIndex ON Visits (kco,user_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS referenceIndex ON Visits (reference);");

		// Contact table
		final StringBuilder contactColumns = new StringBuilder();
		StringUtils.appendColumns(contactColumns, "  (  ", "_id integer primary key autoincrement, ", "visit_id",
				" INTEGER, ");
		StringUtils.appendColumns(contactColumns, "personRole", " TEXT COLLATE NOCASE, ", "ppp_fullname",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(contactColumns, "ppp_mphone", " TEXT COLLATE NOCASE, ", "ppp_hphone",
				" TEXT COLLATE NOCASE ");
		// saveContacts matches contacts on visit_id, personRole and ppp_fullname. The table has no
		// unique constraint, so that update-then-insert is what stops contacts from doubling.
		db.execSQL("CREATE TABLE IF NOT EXISTS Contacts" + contactColumns.append("); ").toString());

		// Issue table
		final StringBuilder issueColumns = new StringBuilder();
		issueColumns.append("  (  ");
		issueColumns.append(buildProcessingStatusColumns());
		issueColumns.append("uuid");
		issueColumns.append(" TEXT COLLATE NOCASE, ");
		issueColumns.append("parent_id");
		issueColumns.append(" INTEGER, ");
		StringUtils.appendColumns(issueColumns, "issue_type", " INTEGER, ", "source_id", " INTEGER, ");
		StringUtils.appendColumns(issueColumns, "his_ref", " TEXT COLLATE NOCASE, ", "hcm_ref", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "his_raised", " TEXT COLLATE NOCASE, ", "his_status",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "priority", " TEXT COLLATE NOCASE, ", "location", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "category", " TEXT COLLATE NOCASE, ", "subcategory_code",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "sublocation", " TEXT COLLATE NOCASE, ", "his_employee",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "his_desc", " TEXT COLLATE NOCASE, ", "his_abstract",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "his_closed", " INTEGER, ", "his_notes", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "his_time", " TEXT COLLATE NOCASE, ", "his_loguser",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueColumns, "hit_inst", " TEXT COLLATE NOCASE, ", "m1xRef", " TEXT COLLATE NOCASE, ");
		// hit_incomplete defaults to -1 for rows inserted without it.
		StringUtils.appendColumns(issueColumns, "hit_incomplete", " INTEGER ", " DEFAULT ", "-1");
		StringUtils.appendColumns(issueColumns, " , ", "hit_comments", " TEXT COLLATE NOCASE, ", "photos_count");
		// Issues holds every issue kind in one table. issue_type tells the kind, and parent_id
		// points at the owner. The joins in this class treat the parent of types 2, 5 and 6 as a
		// Visits row and the parent of type 1 as an InspectionItems row.
		db.execSQL("CREATE TABLE IF NOT EXISTS Issues" + StringUtils.buildColumnString(issueColumns, " INTEGER ", "); "));

		// Serves the frequent filters that combine parent_id with issue_type.
		db.execSQL("CREATE INDEX IF NOT EXISTS parentAndTypeIndex ON Issues (parent_id, issue_type);");
		db.execSQL("CREATE INDEX IF NOT EXISTS typeIndex ON Issues (issue_type);");

		// TaskIssueNotes table
		final StringBuilder issueNotesColumns = new StringBuilder();
		StringUtils.appendColumns(issueNotesColumns, "  (  ", "_id integer primary key autoincrement, ", "issue_id",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(issueNotesColumns, "hsn_sysdate", " TEXT COLLATE NOCASE, ", "hsn_note",
				" TEXT COLLATE NOCASE ");
		db.execSQL("CREATE TABLE IF NOT EXISTS TaskIssueNotes" + issueNotesColumns.append("); ").toString());

		// Supports the TaskIssueNotes join on issue_id to Issues._id in queryTaskIssues.
		db.execSQL("CREATE INDEX IF NOT EXISTS issueIdIndex ON TaskIssueNotes (issue_id);");

		// Developments table
		final StringBuilder developmentColumns = new StringBuilder();
		developmentColumns.append("  (  ");
		StringUtils.appendColumns(developmentColumns, "_id integer primary key autoincrement, ", "kco", " INTEGER, ",
				"user_id");
		StringUtils.appendColumns(developmentColumns, " INTEGER, ", "job_num", " TEXT COLLATE NOCASE, ", "jph_phase");
		StringUtils.appendColumns(developmentColumns, " TEXT COLLATE NOCASE, ", "vsi_name", " TEXT COLLATE NOCASE, ",
				"date_time_milliseconds");
		StringUtils.appendColumns(developmentColumns, " INTEGER, ", "removable", " INTEGER ", " NOT NULL DEFAULT 0, ");
		// removable and toDelete both default to 0. saveDevelopment clears toDelete on rows it
		// sees again, and deleteRemovableDevelopments removes only rows where both are 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS Developments"
				+ StringUtils.concatColumns(developmentColumns, "toDelete", " INTEGER ", " NOT NULL DEFAULT 0 ", "); "));

		db.execSQL("CREATE INDEX IF NOT EXISTS kcoUserDevelopmentIndex ON Developments (kco, user_id, job_num, jph_phase);");

		// Plots table
		final StringBuilder plotsColumns = new StringBuilder();
		plotsColumns.append("  (  ");
		StringUtils.appendColumns(plotsColumns, "_id integer primary key autoincrement, ", "kco", " INTEGER, ",
				"development_id");
		StringUtils.appendColumns(plotsColumns, " INTEGER, ", "vwb_code", " TEXT COLLATE NOCASE, ", "vud_name");
		StringUtils.appendColumns(plotsColumns, " TEXT COLLATE NOCASE, ", "plot_address_1", " TEXT COLLATE NOCASE, ",
				"plot_address_2");
		StringUtils.appendColumns(plotsColumns, " TEXT COLLATE NOCASE, ", "plot_address_3", " TEXT COLLATE NOCASE, ",
				"plot_address_4");
		StringUtils.appendColumns(plotsColumns, " TEXT COLLATE NOCASE, ", "post_code", " TEXT COLLATE NOCASE, ",
				"sales_status_desc");
		// Plots point to Developments._id through development_id, which deletePlots uses to remove
		// the plots of one development.
		db.execSQL("CREATE TABLE IF NOT EXISTS Plots"
				+ StringUtils.buildColumnString(plotsColumns, " TEXT COLLATE NOCASE ", "); "));

		db.execSQL("CREATE INDEX IF NOT EXISTS kcoAndDevelopmentIdIndex ON Plots (kco, development_id);");

		// InspectionTypes table
		final StringBuilder inspectionTypesColumn = new StringBuilder();
		inspectionTypesColumn.append("  (  ");
		StringUtils.appendColumns(inspectionTypesColumn, "_id integer primary key autoincrement, ", "kco", " INTEGER, ",
				"hic_instype");
		StringUtils.appendColumns(inspectionTypesColumn, " INTEGER, ", "hic_desc", " TEXT COLLATE NOCASE, ",
				"hic_signrequired");
		db.execSQL("CREATE TABLE IF NOT EXISTS InspectionTypes"
				+ StringUtils.concatColumns(inspectionTypesColumn, " INTEGER, ", "hic_whosign", " TEXT COLLATE NOCASE ",
						"); "));

		db.execSQL("CREATE INDEX IF NOT EXISTS inspectionTypesTypeIndex ON InspectionTypes (hic_instype);");

		// Checklists table
		final StringBuilder checklists = new StringBuilder();
		checklists.append("  (  ");
		StringUtils.appendColumns(checklists, "_id integer primary key autoincrement, ", "kco", " INTEGER, ", "hih_desc");
		db.execSQL("CREATE TABLE IF NOT EXISTS Checklists"
				+ StringUtils.concatColumns(checklists, " TEXT COLLATE NOCASE, ", "hih_chklist", " TEXT COLLATE NOCASE ",
						"); "));

		// ChecklistItems table
		final StringBuilder checklistItem = new StringBuilder();
		checklistItem.append("  (  ");
		checklistItem.append("_id integer primary key autoincrement, ");
		StringUtils.appendColumns(checklistItem, "kco", " INTEGER, ", "him_desc", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(checklistItem, "hih_chklist", " TEXT COLLATE NOCASE, ", "him_chkitem",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(checklistItem, "him_seq", " INTEGER, ", "category", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(checklistItem, "subcategory", " TEXT COLLATE NOCASE, ", "location",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(checklistItem, "sublocation", " TEXT COLLATE NOCASE, ", "him_subject", " INTEGER, ");
		StringUtils.appendColumns(checklistItem, "him_notes", " TEXT COLLATE NOCASE, ", " UNIQUE ( ", "kco");
		// The UNIQUE (kco, him_chkitem) constraint is the same key saveChecklistItem updates by,
		// so a second insert of an existing item fails instead of adding a duplicate.
		db.execSQL("CREATE TABLE IF NOT EXISTS ChecklistItems"
				+ StringUtils.finishColumns(checklistItem, ",", "him_chkitem", " )); "));

		// InspectionTypeToChecklists table
		final StringBuilder inspectionTypeToChecklistColumn = new StringBuilder();
		inspectionTypeToChecklistColumn.append("  (  ");
		inspectionTypeToChecklistColumn.append("_id integer primary key autoincrement, ");
		StringUtils.appendColumns(inspectionTypeToChecklistColumn, "kco", " INTEGER, ", "hic_instype",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionTypeToChecklistColumn, "hil_saleclass", " TEXT COLLATE NOCASE, ",
				"formCode", " TEXT COLLATE NOCASE, ");
		db.execSQL("CREATE TABLE IF NOT EXISTS InspectionTypeToChecklists"
				+ StringUtils.finishColumns(inspectionTypeToChecklistColumn, "hih_chklist", " TEXT COLLATE NOCASE ",
						"); "));

		// MeterReading table
		final StringBuilder meterReadingTableColumns = new StringBuilder();
		meterReadingTableColumns.append("  (  ");
		meterReadingTableColumns.append(buildProcessingStatusColumns());
		meterReadingTableColumns.append("uuid");
		meterReadingTableColumns.append(" TEXT COLLATE NOCASE, ");
		meterReadingTableColumns.append("visit_id");
		meterReadingTableColumns.append(" INTEGER, ");
		StringUtils.appendColumns(meterReadingTableColumns, "htr_ref", " TEXT COLLATE NOCASE, ", "meter_code",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(meterReadingTableColumns, "meter_name", " TEXT COLLATE NOCASE, ", "serial_number",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(meterReadingTableColumns, "sequence_number", " INTEGER, ", "reading",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(meterReadingTableColumns, "reading2", " TEXT COLLATE NOCASE, ", "mpan",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(meterReadingTableColumns, "mprn", " TEXT COLLATE NOCASE, ", "notes",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(meterReadingTableColumns, "created_date_time", " INTEGER, ", "photos_count",
				" INTEGER ");
		db.execSQL("CREATE TABLE IF NOT EXISTS MeterReadingItems" + meterReadingTableColumns.append("); ").toString());

		// Signature table
		db.execSQL("CREATE TABLE IF NOT EXISTS Signature  (  _id integer primary key autoincrement, parent_id INTEGER, path TEXT, extension TEXT COLLATE NOCASE, referenceNumber TEXT COLLATE NOCASE, creation_milliseconds INTEGER, name TEXT COLLATE NOCASE, role TEXT COLLATE NOCASE ); ");

		// InspectionItems table
		final StringBuilder inspectionItemColumns = new StringBuilder();
		inspectionItemColumns.append("  (  ");
		inspectionItemColumns.append(buildProcessingStatusColumns());
		inspectionItemColumns.append("visit_id");
		inspectionItemColumns.append(" INTEGER, ");
		inspectionItemColumns.append("hii_seq");
		inspectionItemColumns.append(" INTEGER, ");
		StringUtils.appendColumns(inspectionItemColumns, "hii_insitem", " TEXT COLLATE NOCASE, ", "him_chkitem",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionItemColumns, "hii_desc", " TEXT COLLATE NOCASE, ", "category",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionItemColumns, "subcategory", " TEXT COLLATE NOCASE, ", "location",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionItemColumns, "sublocation", " TEXT COLLATE NOCASE, ", "hii_status",
				" INTEGER, ");
		StringUtils.appendColumns(inspectionItemColumns, "open_issues", " INTEGER, ", "check_item_notes",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionItemColumns, "notes", " TEXT COLLATE NOCASE, ", "m1xRef",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionItemColumns, " UNIQUE ( ", "visit_id", ", ", "location");
		// InspectionItems is unique on (visit_id, location, him_chkitem), the key
		// saveInspectionItems updates by. As a result, each checklist item appears at most once
		// per location of a visit.
		db.execSQL("CREATE TABLE IF NOT EXISTS InspectionItems"
				+ StringUtils.finishColumns(inspectionItemColumns, ", ", "him_chkitem", " )); "));

		db.execSQL("CREATE INDEX IF NOT EXISTS visitIdIndex ON InspectionItems (visit_id);");

		// InspectionHistory table
		final StringBuilder inspectionHistoryColumns = new StringBuilder();
		inspectionHistoryColumns.append("  (  ");
		StringUtils.appendColumns(inspectionHistoryColumns, "_id integer primary key autoincrement, ", "visit_id",
				" TEXT COLLATE NOCASE, ", "hin_insref");
		StringUtils.appendColumns(inspectionHistoryColumns, " TEXT COLLATE NOCASE, ", "hin_insdate",
				" TEXT COLLATE NOCASE, ", "hin_status");
		StringUtils.appendColumns(inspectionHistoryColumns, " TEXT COLLATE NOCASE, ", "hic_instype",
				" TEXT COLLATE NOCASE, ", "hin_inspector");
		StringUtils.appendColumns(inspectionHistoryColumns, " TEXT COLLATE NOCASE, ", "hin_notes",
				" TEXT COLLATE NOCASE, ", "hin_openIssues");
		db.execSQL("CREATE TABLE IF NOT EXISTS InspectionHistory"
				+ StringUtils.concatColumns(inspectionHistoryColumns, " INTEGER, ", "hin_closedIssues", " INTEGER ",
						"); "));

		// Inspection table
		final StringBuilder inspectionColumns = new StringBuilder();
		inspectionColumns.append("  (  ");
		inspectionColumns.append(buildProcessingStatusColumns());
		inspectionColumns.append("visit_id");
		inspectionColumns.append(" INTEGER, ");
		inspectionColumns.append("hin_ref");
		inspectionColumns.append(" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionColumns, "is_reinspection", " INTEGER, ", "hic_instype", " INTEGER, ");
		StringUtils.appendColumns(inspectionColumns, "hin_status", " TEXT COLLATE NOCASE, ", "hin_inspector",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionColumns, "FirstInsDate", " TEXT COLLATE NOCASE, ", "SecondInsDate",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionColumns, "CMLDate", " TEXT COLLATE NOCASE, ", "RO_vwb_salesStatusDesc",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(inspectionColumns, "RO_vud_catDesc", " TEXT COLLATE NOCASE, ", "hin_drawno",
				" TEXT COLLATE NOCASE, ");
		db.execSQL("CREATE TABLE IF NOT EXISTS Inspection"
				+ StringUtils.finishColumns(inspectionColumns, "hin_drawrev", " TEXT COLLATE NOCASE ", "); "));

		db.execSQL("CREATE INDEX IF NOT EXISTS inspectionVisitIdIndex ON Inspection (visit_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS inspectionReferenceIndex ON Inspection (hin_ref);");

		// TaskNotes table
		final StringBuilder TaskNoteColumns = new StringBuilder();
		StringUtils.appendColumns(TaskNoteColumns, "  (  ", "_id integer primary key autoincrement, ", "visit_id",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(TaskNoteColumns, "hsn_sysdate", " TEXT COLLATE NOCASE, ", "hsn_note",
				" TEXT COLLATE NOCASE ");
		db.execSQL("CREATE TABLE IF NOT EXISTS TaskNotes" + TaskNoteColumns.append("); ").toString());

		db.execSQL("CREATE INDEX IF NOT EXISTS taskNotesVisitIdIndex ON TaskNotes (visit_id);");

		// CustomerCareTask table
		final StringBuilder customerCareTaskColumns = new StringBuilder();
		customerCareTaskColumns.append("  (  ");
		customerCareTaskColumns.append(buildProcessingStatusColumns());
		customerCareTaskColumns.append("visit_id");
		customerCareTaskColumns.append(" INTEGER, ");
		customerCareTaskColumns.append("hta_ref");
		customerCareTaskColumns.append(" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(customerCareTaskColumns, "hta_inst", " TEXT COLLATE NOCASE, ", "hta_key1",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(customerCareTaskColumns, "hta_reason", " TEXT COLLATE NOCASE, ", "etaFromServer",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(customerCareTaskColumns, "hta_eta", " INTEGER, ", "hta_etarevise", " INTEGER, ");
		db.execSQL("CREATE TABLE IF NOT EXISTS CustomerCareTask"
				+ StringUtils.finishColumns(customerCareTaskColumns, "hcm_notes", " TEXT COLLATE NOCASE ", "); "));

		db.execSQL("CREATE INDEX IF NOT EXISTS customerCareTaskVisitIdIndex ON CustomerCareTask (visit_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS customerCareTaskReferenceIndex ON CustomerCareTask (hta_ref);");

		// Locations table
		final StringBuilder locationsColumns = new StringBuilder();
		StringUtils.appendColumns(locationsColumns, "(", "_id integer primary key autoincrement, ", "kco", " INTEGER, ");
		StringUtils.appendColumns(locationsColumns, "cta_code", " TEXT COLLATE NOCASE, ", "cta_desc",
				" TEXT COLLATE NOCASE, ");
		// Locations uses retired instead of dormant. getLocations hides retired rows unless a
		// specific code is requested.
		db.execSQL("CREATE TABLE IF NOT EXISTS Locations"
				+ StringUtils.buildColumnString(locationsColumns, "retired", " INTEGER NOT NULL DEFAULT 0)"));

		// The unique index on (kco, cta_code) lets saveLocation's insertWithOnConflict ignore a
		// duplicate instead of raising. The same statement is reused below for the other lookup
		// tables through text replacement.
		final String createKcoCodeIndex = "CREATE UNIQUE INDEX IF NOT EXISTS kcoCodeIndex" +
				" ON Locations (kco,cta_code);";
		db.execSQL(createKcoCodeIndex);

		// Priority table
		final String createTableSql10 = buildCodeDescColumns() + "); ";
		db.execSQL("CREATE TABLE IF NOT EXISTS Priority" + createTableSql10);
		// Both the index name and the table name are replaced, because SQLite index names share
		// one namespace per database and IF NOT EXISTS skips any name that already exists.
		db.execSQL(createKcoCodeIndex.replace("kcoCodeIndex", "kcoCodePriorityIndex").replace("Locations", "Priority"));

		// Category table
		final String createTableSql11 = buildCodeDescColumns() + "); ";
		db.execSQL("CREATE TABLE IF NOT EXISTS Category" + createTableSql11);
		db.execSQL(createKcoCodeIndex.replace("kcoCodeIndex", "kcoCodeCategoryIndex").replace("Locations", "Category"));

		// CancelationReason table
		final String createTableSql31 = buildCodeDescColumns() + "); ";
		db.execSQL("CREATE TABLE IF NOT EXISTS CancelationReason" + createTableSql31);
		db.execSQL(createKcoCodeIndex.replace("kcoCodeIndex", "kcoCodeCancelationReasonIndex").replace("Locations",
				"CancelationReason"));

		// SubCategory table
		final String createTableSql13 = buildCodeDescColumns() + " , issue_category TEXT COLLATE NOCASE ); ";
		db.execSQL("CREATE TABLE IF NOT EXISTS SubCategory" + createTableSql13);
		db.execSQL(createKcoCodeIndex.replace("Locations", "SubCategory"));

		// SubLocation table
		final String createTableSql14 = buildCodeDescColumns() + " , location TEXT COLLATE NOCASE ); ";
		db.execSQL("CREATE TABLE IF NOT EXISTS SubLocation" + createTableSql14);
		db.execSQL(createKcoCodeIndex.replace("Locations", "SubLocation"));

		// StandardIssueDescriptions table
		final StringBuilder standardIssueDescColumns = new StringBuilder();
		standardIssueDescColumns.append("  (  ");
		StringUtils.appendColumns(standardIssueDescColumns, "_id integer primary key autoincrement, ", "kco",
				" INTEGER, ", "issue_description_code");
		StringUtils.appendColumns(standardIssueDescColumns, " TEXT COLLATE NOCASE, ", "issue_description",
				" TEXT COLLATE NOCASE, ", "category");
		db.execSQL("CREATE TABLE IF NOT EXISTS StandardIssueDescriptions"
				+ StringUtils.concatColumns(standardIssueDescColumns, " TEXT COLLATE NOCASE, ", "retired",
						" INTEGER NOT NULL DEFAULT 0", "); "));

		// ApplicableLocation table
		final StringBuilder applicableLocationsColumns = new StringBuilder();
		// ApplicableLocation records which location codes apply. Depending on the CCRETAPLILOC
		// config flag, rows are looked up by job_num, jph_phase and either vud_code or visitRef.
		// vlo_code -2 stands for the meter-reading pseudo-location.
		applicableLocationsColumns.append("  (  ");
		applicableLocationsColumns.append("_id integer primary key autoincrement, ");
		StringUtils.appendColumns(applicableLocationsColumns, "processing_status", " INTEGER, ", "kco", " INTEGER, ");
		StringUtils.appendColumns(applicableLocationsColumns, "job_num", " TEXT COLLATE NOCASE, ", "jph_phase",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(applicableLocationsColumns, "vud_code", " TEXT COLLATE NOCASE, ", "vlo_code",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(applicableLocationsColumns, "visitRef", " TEXT COLLATE NOCASE, ", "retired",
				" INTEGER NOT NULL DEFAULT 0");
		db.execSQL("CREATE TABLE IF NOT EXISTS ApplicableLocation" + applicableLocationsColumns.append("); ").toString());

		// NonApplicableChecklistItems table
		final StringBuilder nonApplicableChecklistItemsColumns = new StringBuilder();
		nonApplicableChecklistItemsColumns.append("  (  ");
		nonApplicableChecklistItemsColumns.append("_id integer primary key autoincrement, ");
		StringUtils.appendColumns(nonApplicableChecklistItemsColumns, "processing_status", " INTEGER, ", "kco",
				" INTEGER, ");
		StringUtils.appendColumns(nonApplicableChecklistItemsColumns, "job_num", " TEXT COLLATE NOCASE, ", "jph_phase",
				" TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(nonApplicableChecklistItemsColumns, "vud_code", " TEXT COLLATE NOCASE, ",
				"hil_saleclass", " TEXT COLLATE NOCASE, ");
		StringUtils.appendColumns(nonApplicableChecklistItemsColumns, "inspection_type", " TEXT COLLATE NOCASE, ",
				"him_chkitem", " TEXT COLLATE NOCASE ");
		db.execSQL("CREATE TABLE IF NOT EXISTS NonApplicableChecklistItems"
				+ nonApplicableChecklistItemsColumns.append("); ").toString());

		// Every questionnaire column has a NOT NULL default, so inserts may omit any of them.
		// Questionnaires are unique per (kco, hqd_code).
		final String createQuestionnaireTable = "CREATE TABLE IF NOT EXISTS Questionnaires" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"kco INTEGER NOT NULL DEFAULT -1, " +
				"hqd_code TEXT NOT NULL DEFAULT '', " +
				"hqd_desc TEXT NOT NULL DEFAULT '', " +
				" UNIQUE ( kco,hqd_code ));";
		db.execSQL(createQuestionnaireTable);

		final String createQuestionsTable = "CREATE TABLE IF NOT EXISTS Questions" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"questionnaire_id INTEGER NOT NULL DEFAULT -1, " +
				"RW_ignore_zeros INTEGER NOT NULL DEFAULT 0, " +
				"RW_max_val REAL NOT NULL DEFAULT 0.0, " +
				"RW_min_val REAL NOT NULL DEFAULT 0.0, " +
				"hqq_blank INTEGER NOT NULL DEFAULT 0, " +
				"hqq_format TEXT NOT NULL DEFAULT '', " +
				"hqq_help TEXT NOT NULL DEFAULT '', " +
				"hqq_multiple INTEGER NOT NULL DEFAULT 0, " +
				"hqq_num INTEGER NOT NULL DEFAULT -1, " +
				"hqq_param TEXT NOT NULL DEFAULT '', " +
				"hqq_removed INTEGER NOT NULL DEFAULT 0, " +
				"hqq_seq INTEGER NOT NULL DEFAULT -1, " +
				"hqq_text TEXT NOT NULL DEFAULT '', " +
				"hqq_type TEXT NOT NULL DEFAULT '', " +
				"options TEXT NOT NULL DEFAULT '' " +
				");";
		db.execSQL(createQuestionsTable);

		final String createAnswersTable = "CREATE TABLE IF NOT EXISTS Answers" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"question_inst_id INTEGER NOT NULL DEFAULT -1, " +
				"hqa_value TEXT NOT NULL DEFAULT '', " +
				"hqq_num INTEGER NOT NULL DEFAULT -1, " +
				"file_extension TEXT NOT NULL DEFAULT ''" +
				");";
		db.execSQL(createAnswersTable);

		// QuestionnaireInstance is unique on (entity, reference), so each referenced entity has at
		// most one instance row.
		final String createQuestionnaireInstanceTable = "CREATE TABLE IF NOT EXISTS QuestionnaireInstance" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"kco INTEGER NOT NULL DEFAULT -1, " +
				"hqd_code TEXT NOT NULL DEFAULT '', " +
				"entity TEXT NOT NULL DEFAULT '', " +
				"reference TEXT NOT NULL DEFAULT '', " +
				"hqr_date INTEGER NOT NULL DEFAULT 0, " +
				"complete INTEGER NOT NULL DEFAULT 0, " +
				" UNIQUE (entity,reference));";
		db.execSQL(createQuestionnaireInstanceTable);
	}

	/**
	 * Chooses between rebuilding and migrating by old schema version. Example from version 120:
	 * the m48 and m49 scripts are skipped, and m149 runs only if Developments lacks removable.
	 * Because 120 <= 153, all tables are then dropped and rebuilt, and finally the master host and
	 * the saved session are cleared.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.initialize();
		final VisitDatabase visitDatabase = this;
		visitDatabase.createAllTables(db);
		// Schemas up to version 47 are not migrated. Every table is dropped, legacy tables are
		// removed by version, the schema is rebuilt, and the saved session is set to null.
		if (oldVersion <= 47) {
			visitDatabase.dropAllTables(db);
			// Example: from version 35 only Photo is dropped here, because 35 is not below 31 but
			// is below 40.
			if (oldVersion < 31) {
				db.execSQL("DROP TABLE IF EXISTS Configurations");
			}
			if (oldVersion < 40) {
				db.execSQL("DROP TABLE IF EXISTS Photo");
			}
			onCreate(db);
			((McareApplication) appContext.getApplicationContext()).saveSession(null);
		} else if (oldVersion <= 162) {
			// Asset scripts run in version order, each only for schemas at or below the version
			// that needs it. All of them run on the db handle passed to onUpgrade.
			final SqlScriptRunner sqlScriptRunner = new SqlScriptRunner(appContext, db);
			if (oldVersion <= 48) {
				sqlScriptRunner.runAssetScript("mcare_db_m48.sql");
			}

			if (oldVersion <= 49) {
				sqlScriptRunner.runAssetScript("mcare_db_m49.sql");
			}

			// The column check skips the script on a schema that already has
			// Developments.removable, where adding the column again would fail.
			if (oldVersion <= 149 && !MobileFormsUtils.columnExists(db, "Developments", "removable")) {
				sqlScriptRunner.runAssetScript("mcare_db_m149.sql");
			}

			// Schemas up to version 153 are then dropped and rebuilt from onCreate, after the
			// scripts above have run.
			if (oldVersion <= 153) {
				visitDatabase.dropAllTables(db);
				onCreate(db);
			}

			final AppConfig application = (McareApplication) appContext.getApplicationContext();
			if (oldVersion <= 162) {
				// Clears the stored master host setting and the saved session for every version
				// that reaches this branch.
				MobileFormsUtils.setMasterHost(application, "");
				application.saveSession(null);
			}
		} else {
			// Schemas above version 162 are rebuilt from scratch. Any later version bump therefore
			// wipes local data unless a new branch is added above this one.
			visitDatabase.dropAllTables(db);
			onCreate(db);
			((McareApplication) appContext.getApplicationContext()).saveSession(null);
		}
	}

	/**
	 * Downgrades never migrate. Everything is dropped, the inherited downgrade runs, legacy tables
	 * are removed by version, the schema is rebuilt and the saved session is cleared.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropAllTables(db);
		super.onDowngrade(db, oldVersion, newVersion);
		if (oldVersion < 31) {
			db.execSQL("DROP TABLE IF EXISTS Configurations");
		}
		if (oldVersion < 40) {
			db.execSQL("DROP TABLE IF EXISTS Photo");
		}
		onCreate(db);
		((McareApplication) appContext.getApplicationContext()).saveSession(null);
	}

	/**
	 * Drops the inherited tables first and then each name in tableNames. IF EXISTS lets this run
	 * on schemas that never had some of them.
	 */
	@Override
	public void dropAllTables(SQLiteDatabase db) {
		super.dropAllTables(db);
		for (String tableName : tableNames) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
		}
	}

	/**
	 * Returns the open task issues of a visit, ordered by his_ref, or an empty list when there are
	 * none. The cursor is closed even if building an issue throws.
	 */
	public List<TaskInspectionIssue> getTaskInspectionIssuesForVisit(final long visitId) {
		final List<TaskInspectionIssue> taskIssues = new ArrayList<TaskInspectionIssue>();
		Cursor cursor = null;
		try {
			cursor = queryOpenIssues(visitId);
			while (cursor.moveToNext()) {
				taskIssues.add(new TaskInspectionIssue(cursor));
			}
		} finally {
			closeCursor(cursor);
		}
		return taskIssues;
	}

	/**
	 * Open means issue type 2 or 5 under the visit, with either no his_status or his_closed equal
	 * to 0. The parentheses around each OR pair make the parent_id filter apply to both types.
	 */
	public Cursor queryOpenIssues(final long visitId) {
		final String selection = "  (  Issues.issue_type = 2 OR Issues.issue_type = 5 )  AND Issues.parent_id = ? AND  (Issues.his_status IS NULL OR Issues.his_closed =  0 ) ";
		return queryTaskIssues(selection, new String[] { String.valueOf(visitId) }, "his_ref");
	}

	/**
	 * Returns the first CustomerCareTask row for the visit, or null when none exists. The cursor
	 * is closed before either result is returned.
	 */
	public CustomerCareTask getCustomerCareTaskByVisit(final long visitId) {
		Cursor cursor = null;
		try {
			cursor = queryCustomerCareTasksByVisit(visitId);
			if (cursor.moveToFirst()) {
				return new CustomerCareTask(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	public CustomerCareTask getCustomerCareTaskByRef(final String ref) {
		Cursor cursor = null;
		try {
			cursor = queryCustomerCareTasks("CustomerCareTask.hta_ref = ?", new String[] { ref });
			if (cursor.moveToFirst()) {
				return new CustomerCareTask(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	public Cursor queryInspectionHistory(final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return getDatabase().query("InspectionHistory",
				InspectionHistory.COLUMNS, selection, selectionArgs, null,
				null, null);
	}

	public Cursor queryIssues(final String selection,
			final String[] selectionArgs) {
		return getDatabase().query("Issues", Issue.issueColumns,
				selection, selectionArgs, null, null, null);
	}

	/**
	 * Returns the type 6 issues whose parent is the visit, with lookup names joined in and ordered
	 * by his_ref.
	 */
	public List<TaskInspectionIssue> getTaskIssuesByHistory(final long visitId) {
		final List<TaskInspectionIssue> taskIssues = new ArrayList<TaskInspectionIssue>();
		Cursor cursor = null;
		try {
			cursor = queryTaskIssues("Issues.issue_type = 6 AND Issues.parent_id = ?",
					new String[] { String.valueOf(visitId) }, "his_ref");
			while (cursor.moveToNext()) {
				taskIssues.add(new TaskInspectionIssue(cursor));
			}
		} finally {
			closeCursor(cursor);
		}
		return taskIssues;
	}

	/**
	 * Joins each issue to its visit, and to the lookup tables by the visit's kco and the issue's
	 * codes, so descriptions arrive in one query. The LEFT JOINs keep issues whose codes have no
	 * lookup row, while the INNER JOIN drops issues with no parent visit. Grouping by Issues.uuid
	 * folds the extra rows produced by several TaskIssueNotes into one row per issue.
	 */
	public Cursor queryTaskIssues(final String selection,
			final String[] selectionArgs, final String orderBy) {
		final String table = "Issues INNER JOIN Visits ON Visits._id=Issues.parent_id LEFT JOIN Locations ON Locations.kco=Visits.kco AND Locations.cta_code=Issues.location LEFT JOIN SubLocation ON SubLocation.kco=Visits.kco AND SubLocation.location=Issues.location AND SubLocation.cta_code=Issues.sublocation LEFT JOIN Category ON Category.kco=Visits.kco AND Category.cta_code=Issues.category LEFT JOIN SubCategory ON SubCategory.kco=Visits.kco AND SubCategory.issue_category=Issues.category AND SubCategory.cta_code=Issues.subcategory_code LEFT JOIN Priority ON Priority.kco=Visits.kco AND Priority.cta_code=Issues.priority LEFT JOIN TaskIssueNotes ON TaskIssueNotes.issue_id=Issues._id";

		return getDatabase().query(table, TaskInspectionIssue.inspectionProjection,
				selection, selectionArgs, "Issues.uuid", null, orderBy);
	}

	/**
	 * Uses the same join as queryTaskIssues but selects one issue by _id without grouping. It
	 * reads through the inherited database field rather than getDatabase(). Returns null when no
	 * row matches.
	 */
	public TaskInspectionIssue getTaskInspectionIssueById(final long taskIssueId) {
		Cursor cursor = null;
		try {
			final String table = "Issues INNER JOIN Visits ON Visits._id=Issues.parent_id LEFT JOIN Locations ON Locations.kco=Visits.kco AND Locations.cta_code=Issues.location LEFT JOIN SubLocation ON SubLocation.kco=Visits.kco AND SubLocation.location=Issues.location AND SubLocation.cta_code=Issues.sublocation LEFT JOIN Category ON Category.kco=Visits.kco AND Category.cta_code=Issues.category LEFT JOIN SubCategory ON SubCategory.kco=Visits.kco AND SubCategory.issue_category=Issues.category AND SubCategory.cta_code=Issues.subcategory_code LEFT JOIN Priority ON Priority.kco=Visits.kco AND Priority.cta_code=Issues.priority LEFT JOIN TaskIssueNotes ON TaskIssueNotes.issue_id=Issues._id";

			cursor = database.query(table,
					TaskInspectionIssue.inspectionProjection, "Issues._id = ?",
					new String[] { String.valueOf(taskIssueId) }, null, null,
					null);

			if (cursor.moveToFirst()) {
				return new TaskInspectionIssue(cursor);
			}
		} finally {
			closeCursor(cursor);
		}

		return null;
	}

	/**
	 * Returns type 5 issues under the visit in the database's natural order, because no sort order
	 * is passed.
	 */
	public List<TaskInspectionIssue> getOpenTaskIssues(final long visitId) {
		final List<TaskInspectionIssue> openTaskIssues = new ArrayList<TaskInspectionIssue>();
		Cursor cursor = null;
		try {
			cursor = queryTaskIssues("Issues.issue_type = 5 AND Issues.parent_id = ?",
					new String[] { String.valueOf(visitId) }, null);
			while (cursor.moveToNext()) {
				openTaskIssues.add(new TaskInspectionIssue(cursor));
			}
		} finally {
			closeCursor(cursor);
		}
		return openTaskIssues;
	}

	/**
	 * Collects the priority codes of a visit's issues in two parts: type 1 issues reached through
	 * their inspection item's visit_id, and type 6 issues whose parent is the visit itself. The
	 * visit id is bound twice because each half of the OR has its own placeholder. Grouping by
	 * uuid counts each issue once, and the set drops repeated codes.
	 */
	public HashSet<String> getIssuePriorities(int kco, long visitId) {
		HashSet<String> priorities = new HashSet<String>();
		Cursor cursor = null;
		try {
			final String tables = "Issues LEFT OUTER JOIN InspectionItems ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1";
			cursor = getDatabase().query(tables, new String[] { "Issues.priority as Issues_priority" },
					"(InspectionItems.visit_id=? AND Issues.issue_type = 1) OR (Issues.issue_type=6 AND Issues.parent_id=?)",
					new String[] { String.valueOf(visitId), String.valueOf(visitId) }, "Issues.uuid", null, null);
			while (cursor.moveToNext()) {
				priorities.add(cursor.getString(cursor.getColumnIndex("Issues_priority")));
			}
		} finally {
			closeCursor(cursor);
		}
		return priorities;
	}

	/**
	 * Returns the items of one location and one sublocation of a visit. The codes must match
	 * exactly, and each item is built from the grouped item-with-issues query.
	 */
	public List<InspectionItem> getInspectionItems(long visitId, String location, String sublocation) {
		final List<InspectionItem> inspectionItems = new ArrayList<InspectionItem>();
		Cursor cursor = null;
		try {
			cursor = queryInspectionItemsWithIssues(
					"InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.sublocation = ? ",
					new String[] { String.valueOf(visitId), location, sublocation }, null);
			while (cursor.moveToNext()) {
				inspectionItems.add(new InspectionItem(cursor));
			}
		} finally {
			closeCursor(cursor);
		}

		return inspectionItems;
	}

	public InspectionItem getInspectionItemById(final long id) {
		Cursor cursor = null;
		try {
			cursor = queryInspectionItemsWithIssues("InspectionItems._id = ?",
					new String[] { String.valueOf(id) }, null);
			if (cursor.moveToNext()) {
				return new InspectionItem(cursor);
			}
		} finally {
			closeCursor(cursor);
		}

		return null;
	}

	/**
	 * Left-joins each item's type 1 issues so the BASE_COLUMNS projection can read over them.
	 * Grouping by hii_seq returns one row per sequence value rather than one per joined issue.
	 */
	public Cursor queryInspectionItemsWithIssues(final String selection,
			final String[] selectionArgs, final String orderBy) {
		final String table = "InspectionItems LEFT JOIN Issues ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1";
		return getDatabase().query(table,
				InspectionItem.BASE_COLUMNS,
				selection, selectionArgs, "InspectionItems.hii_seq", null, null);
	}

	/**
	 * Finds the stored item for a checklist item code, location and visit, binding the arguments
	 * in the order SELECT_BY_CHECKLIST_ITEM uses. Returns null when there is none.
	 */
	public InspectionItem getInspectionItemByChecklistItem(
			final String checklistItemCode, final String locationCode, final long visitId) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(
					InspectionItem.SELECT_BY_CHECKLIST_ITEM,
					new String[] { checklistItemCode, locationCode, String.valueOf(visitId) });
			if (cursor.moveToNext()) {
				return new InspectionItem(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Returns the cursor position of the inspection item with the given id, or -1 when it is not found.
	 */
	public int getInspectionItemPosition(Boolean bySublocation, int kco, long visitId, String locationCode,
			long itemId, String sublocationCode) {
		final String query;
		final String[] selectionArgs;
		if (bySublocation) {
			query = InspectionItem.SELECT_BY_VISIT_SUBLOCATION;
			selectionArgs = new String[] { String.valueOf(kco), String.valueOf(visitId), locationCode, sublocationCode };
		} else {
			query = InspectionItem.SELECT_BY_LOCATION_VISIT;
			selectionArgs = new String[] { String.valueOf(kco), locationCode, String.valueOf(visitId) };
		}
		Cursor cursor = null;
		int position;
		try {
			// GROUP BY him_seq and ORDER BY sublocation are appended to the chosen query. The
			// returned position only means something against a cursor built with this same
			// grouping and order.
			cursor = getDatabase().rawQuery(query + " GROUP BY him_seq ORDER BY InspectionItems.sublocation", selectionArgs);
			position = -1;
			// Scans every row and keeps the last match. Example: rows whose first column is 10, 12
			// and 15, with itemId 12, give position 1.
			while (cursor.moveToNext()) {
				if (cursor.getLong(0) == itemId) {
					position = cursor.getPosition();
				}
			}
		} finally {
			closeCursor(cursor);
		}
		return position;
	}

	/**
	 * Updates by _id when the issue is saved, otherwise by uuid, otherwise by his_ref within the
	 * parent. Only when that matches nothing is a new row inserted with parent_id. Returns the
	 * rows touched: the update count, 1 for a fresh insert, or 0 when both fail. On success it
	 * notifies observers of the parent's task URI.
	 */
	public long saveIssue(long parentId, Issue issue) {
		final ContentValues values = issue.toContentValues();

		int insertCount;
		if (issue.isSaved()) {
			insertCount = getDatabase().update("Issues", values, "Issues._id = ?",
					new String[] { String.valueOf(issue.mId) });
		} else if (!TextUtils.isEmpty(issue.mUuid)) {
			insertCount = getDatabase().update("Issues", values, "Issues.uuid = ?",
					new String[] { issue.mUuid });
		} else if (issue.hasReference()) {
			insertCount = getDatabase().update("Issues", values, "Issues.his_ref = ? AND Issues.parent_id = ?",
					new String[] { String.valueOf(issue.mReference), String.valueOf(parentId) });
		} else {
			insertCount = 0;
		}

		if (insertCount == 0) {
			// parent_id is added only on the insert path, so an update never moves an existing
			// issue to another parent.
			values.put("parent_id", Long.valueOf(parentId));
			insertCount = getDatabase().insert("Issues", null, values) > 0L ? 1 : 0;
		}

		if (insertCount > 0) {
			appContext.getContentResolver().notifyChange(CustomerCareTask.buildUri(parentId), null);
		}

		return insertCount;
	}

	/**
	 * Always inserts and then reads the row back. A failed insert yields id -1, which matches no
	 * row, so null is returned.
	 */
	public Issue insertIssue(long parentId, Issue issue) {
		final ContentValues values = issue.toContentValues();
		values.put("parent_id", Long.valueOf(parentId));
		final long issueId = getDatabase().insert("Issues", null, values);
		return getIssueById(issueId);
	}

	public Issue getIssueById(final long issueId) {
		Cursor cursor = null;
		try {
			cursor = queryIssues("Issues._id = ?",
					new String[] { String.valueOf(issueId) });
			if (cursor.moveToFirst()) {
				return new Issue(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	public Issue getIssueByUuid(final String issueUuid) {
		Cursor cursor = null;
		try {
			cursor = queryIssues("Issues.uuid = ?", new String[] { issueUuid });
			if (cursor.moveToFirst()) {
				return new Issue(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Reads type 1 issues with this parent inside a transaction that is committed only after every
	 * row is read. The finally block closes the cursor before ending the transaction.
	 */
	public List<Issue> getIssuesForVisit(final long visitId) {
		final List<Issue> issues = new ArrayList<Issue>();
		Cursor cursor = null;
		try {
			getDatabase().beginTransaction();
			cursor = queryIssues("Issues.parent_id = ? AND Issues.issue_type = 1",
					new String[] { String.valueOf(visitId) });
			while (cursor.moveToNext()) {
				issues.add(new Issue(cursor));
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			closeCursor(cursor);
			getDatabase().endTransaction();
		}
		return issues;
	}

	public List<Issue> getIssuesWithPhotos(final int kco, final long visitId) {
		final List<Issue> issues = new ArrayList<Issue>();
		Cursor cursor = null;
		try {
			cursor = queryIssues(new StringBuilder().append("Issues.parent_id = ? AND ").append("Issues.issue_type = 1")
					.toString(), new String[] { String.valueOf(visitId) });
			while (cursor.moveToNext()) {
				final Issue issue = new Issue(cursor);
				final String issueId = String.valueOf(issue.mUuid);
				// photoDao must be initialized before loadPhotos. The call sits inside the loop,
				// so it runs once per issue.
				ensureInitialized();
				// Photos are looked up by the issue's uuid with type 1.
				final List<Photo> photos = photoDao.loadPhotos(kco, issueId, 1);
				issue.mPhotos.addAll(photos);
				issues.add(issue);
			}
		} finally {
			closeCursor(cursor);
		}
		return issues;
	}

	public Visit getVisitById(final long visitId) {
		Cursor cursor = null;
		try {
			cursor = queryVisits("Visits._id = ?",
					new String[] { String.valueOf(visitId) }, null);
			if (cursor.moveToFirst()) {
				return new Visit(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * A visit is identified by kco, user, reference and visit type together. The arguments are
	 * placed in placeholder order, with reference before type even though the parameters list type
	 * first.
	 */
	public Visit getVisitByReference(long kco, String userId, int visitType, String reference) {
		final String[] selectionArgs = new String[4];
		selectionArgs[0] = String.valueOf(kco);
		selectionArgs[1] = userId;
		selectionArgs[2] = reference;
		selectionArgs[3] = String.valueOf(visitType);
		Cursor cursor = null;
		try {
			cursor = queryVisits(
					"Visits.kco = ? AND Visits.user_id = ? AND Visits.reference = ? AND Visits.visit_type = ?",
					selectionArgs, null);
			if (cursor.moveToFirst()) {
				return new Visit(cursor);
			}
		} finally {
			closeCursor(cursor);
		}

		return null;
	}

	/**
	 * Returns the reference of each visit the selection matches, in cursor order. Duplicates are
	 * kept.
	 */
	public List<String> getVisitReferences(String selection, String[] selectionArgs) {
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = queryVisits(selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				Visit visit = new Visit(cursor);
				result.add(visit.mReference);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	public final Cursor queryVisits(final String selection,
			final String[] selectionArgs, final String orderBy) {
		return getDatabase().query("Visits", Visit.projection,
				selection, selectionArgs, null, null, orderBy);
	}

	public Inspection getInspectionByVisit(final long visitId) {
		Cursor cursor = null;
		try {
			cursor = queryInspections("Inspection.visit_id = ?",
					new String[] { String.valueOf(visitId) }, null);
			if (cursor.moveToFirst()) {
				return new Inspection(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	public Inspection getInspectionByReference(String reference) {
		Cursor cursor = null;
		try {
			cursor = queryInspections("Inspection.hin_ref = ?", new String[] { reference }, null);
			if (cursor.moveToFirst()) {
				return new Inspection(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Appends WHERE only for a non-empty selection, so SELECT_WITH_VISIT must not carry its own
	 * WHERE. Example: "Inspection.visit_id = ?" gives SELECT_WITH_VISIT + " WHERE
	 * Inspection.visit_id = ?", while "" runs the base query unchanged. The selection must not be
	 * null.
	 */
	public Cursor queryInspections(final String selection,
			final String[] selectionArgs, final String orderBy) {

		String sqlQuery = Inspection.SELECT_WITH_VISIT;

		if (!selection.isEmpty()) {
			sqlQuery = StringUtils.concat(sqlQuery, " WHERE ");
		}

		sqlQuery = StringUtils.concat(sqlQuery, selection);

		return getDatabase().rawQuery(sqlQuery, selectionArgs);
	}

	public Cursor queryCustomerCareTasksByVisit(long visitId) {
		return queryCustomerCareTasks("CustomerCareTask.visit_id = ?", new String[] { String.valueOf(visitId) });
	}

	/**
	 * A non-empty clause is appended as " AND " plus the clause after CustomerCareTask.QUERY, and
	 * an empty clause adds nothing. The arguments bind to the placeholders of both parts in order.
	 */
	public Cursor queryCustomerCareTasks(String where, String[] whereArgs) {
		final String rawQuery = new StringBuilder().append(CustomerCareTask.QUERY)
				.append(!where.isEmpty() ? StringUtils.concat(" AND ", where) : "").toString();
		return getDatabase().rawQuery(rawQuery, whereArgs);
	}

	/**
	 * Stamps hta_compdate with the current time and sets processing_status to 6. Returns false
	 * when no visit has that id.
	 */
	public boolean completeVisit(final long visitId) {
		final ContentValues values = new ContentValues();
		values.put("hta_compdate", Long.valueOf(System.currentTimeMillis()));
		values.put("processing_status", Integer.valueOf(6));

		return getDatabase().update("Visits", values, "Visits._id = ?",
				new String[] { String.valueOf(visitId) }) > 0;
	}

	/**
	 * True as soon as any item of the visit has the status SubjectTo or Failed.
	 */
	public boolean hasFailedOrSubjectToItems(final long visitId) {
		return DatabaseUtils.queryNumEntries(getDatabase(),
				"InspectionItems",
				"InspectionItems.visit_id = ? AND (InspectionItems.hii_status = 'SubjectTo' OR InspectionItems.hii_status = 'Failed')",
				new String[] { String.valueOf(visitId) }) > 0L;
	}

	/**
	 * Rebuilds a full Inspection from the stored rows: the base inspection with its visit, items
	 * with their issues and photos, and type 6 task issues. In visitMode 0 it also loads contacts,
	 * signatures, meter readings and applicable locations. Returns null when the visit has no
	 * Inspection row; other modes get empty lists for those parts.
	 */
	public Inspection loadInspection(int kco, final long visitId, int visitMode) {
		Inspection inspection = getInspectionByVisit(visitId);
		if (inspection == null) {
			return null;
		}

		List<Contact> contacts;
		List<Signature> signatures;
		List<MeterReading> meterReadingItems;

		if (visitMode == 0) {
			contacts = getContacts(visitId);
			signatures = getSignatures(visitId);
			meterReadingItems = getMeterReadings(visitId);
		} else {
			contacts = new ArrayList<Contact>();
			signatures = new ArrayList<Signature>();
			meterReadingItems = new ArrayList<MeterReading>();
		}

		final Visit visit = new Visit(inspection.mVisit, contacts, signatures);

		// Item issues are loaded in every mode except 1.
		final boolean loadIssues = visitMode != 1;

		final List<InspectionItem> items = new ArrayList<InspectionItem>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(
					InspectionItem.SELECT_BY_CHECKLIST_VISIT,
					new String[] { String.valueOf(kco), String.valueOf(visitId) });
			while (cursor.moveToNext()) {
				InspectionItem item = new InspectionItem(cursor);
				if (loadIssues) {
					// only load issues for items that have at least one
					boolean hasIssues = DatabaseUtils.longForQuery(
							getDatabase(),
							"SELECT EXISTS("
									+ SQLiteQueryBuilder.buildQueryString(false,
											"Issues",
											new String[] { "1" },
											"Issues.parent_id = ? AND Issues.issue_type = 1",
											null, null, null, "1") + ")",
							new String[] { String.valueOf(item.mId) }) != 0L;
					// getIssuesWithPhotos receives the item id, because the parent_id of a type 1
					// issue holds its inspection item's _id. The EXISTS query with LIMIT 1 skips
					// that per-photo work for items without issues.
					if (hasIssues) {
						List<Issue> issues = getIssuesWithPhotos(kco, item.mId);
						item.issues.addAll(issues);
					}
				}

				items.add(item);
			}
		} finally {
			closeCursor(cursor);
		}

		final List<TaskInspectionIssue> taskIssues = getTaskIssuesByHistory(visitId);

		final List<ApplicableLocation> applicableLocationItems = new ArrayList<ApplicableLocation>();
		if (visitMode == 0) {
			// Applicable locations are matched here by house type (vud_code) whatever the
			// CCRETAPLILOC flag says, unlike buildLocationCursor.
			final String[] selectionArgs = { String.valueOf(visit.mKco), visit.mDevelopmentNumber,
					visit.mDevelopmentPhase, visit.mHouseType };
			Cursor cursorLocations = null;
			try {
				cursorLocations = queryApplicableLocations(
						"ApplicableLocation.kco = ? AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.vud_code = ?",
						selectionArgs);
				while (cursorLocations.moveToNext()) {
					applicableLocationItems.add(new ApplicableLocation(cursorLocations));
				}
			} finally {
				closeCursor(cursorLocations);
			}
		}

		// History items and checklists are not loaded here. The inspection is built with empty
		// lists for both.
		final List<InspectionHistory> inspectionHistoryItems = new ArrayList<InspectionHistory>();

		// Copies the stored inspection fields and substitutes the rebuilt visit and the lists
		// gathered above.
		Inspection completeInspection = new Inspection(inspection.mId, inspection.getProcessingStatus(),
				inspection.mVisit.mReference, inspection.mSalesStatus, inspection.mCategoryDescription,
				inspection.mCmlDate, inspection.mLastInspectionDate, inspection.mFirstInspectionDate,
				inspection.mInspector, inspection.mStatus, visit,
				inspection.mInspectionType, inspectionHistoryItems,
				items, meterReadingItems, new ArrayList<Checklist>(),
				applicableLocationItems, false, taskIssues, inspection.drawingNumber,
				inspection.drawigRevision);

		return completeInspection;
	}

	/**
	 * Returns the visit's contacts in cursor order, or an empty list when there are none.
	 */
	public List<Contact> getContacts(long visitId) {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			cursor = queryContacts(visitId, null);
			while (cursor.moveToNext()) {
				Contact contact = new Contact(cursor);
				contacts.add(contact);
			}
		} finally {
			closeCursor(cursor);
		}
		return contacts;
	}

	public List<Signature> getSignatures(long visitId) {
		List<Signature> signatures = new ArrayList<Signature>();
		Cursor cursor = null;
		try {
			cursor = querySignatures(visitId);
			while (cursor.moveToNext()) {
				Signature signature = new Signature(cursor);
				signatures.add(signature);
			}
		} finally {
			closeCursor(cursor);
		}
		return signatures;
	}

	/**
	 * Rows are selected by visit id alone.
	 */
	public Cursor queryContacts(long visitId, String where) {
		final String selection = "Contacts.visit_id = ?";
		final String[] whereArgs = { String.valueOf(visitId) };
		return getDatabase().query("Contacts",
				Contact.COLUMNS, selection, whereArgs, null, null,
				null);
	}

	/**
	 * Returns the visit's signatures ordered by creation_milliseconds, oldest first.
	 */
	public Cursor querySignatures(long visitId) {
		final String where = "Signature.parent_id = ?";
		final String[] whereArgs = { String.valueOf(visitId) };
		return getDatabase().query("Signature",
				Signature.signatureColumns, where, whereArgs, null, null,
				"Signature.creation_milliseconds", null);
	}

	public Cursor queryTaskNotes(long visitId) {
		final String[] whereArgs = { String.valueOf(visitId) };
		return getDatabase().query("TaskNotes", TaskNote.projection, "TaskNotes.visit_id = ?", whereArgs, null, null, null);
	}

	/**
	 * Creates one inspection item for each checklist item that applies to the location, with the
	 * status and m1xRef copied from an existing item for the same checklist item, location and
	 * visit. saveInspectionItems then writes them; on its update path a stored status is kept and
	 * the copied one is ignored.
	 */
	public void createInspectionItemsForLocation(Inspection inspection,
			Location location) {
		String locationCode = location.code;
		InspectionItem item;

		List<InspectionItem> inspectionItems = new ArrayList<InspectionItem>();

		Cursor itemCursor = null;

		try {
			itemCursor = queryChecklistItems(inspection, locationCode);

			// Rows are visited by index, so i doubles as the sequence number. Example: the third
			// checklist row gets seq 2.
			for (int i = 0; i < itemCursor.getCount(); i++) {
				itemCursor.moveToPosition(i);
				ChecklistItem checklistItem = new ChecklistItem(itemCursor);

				final InspectionItem prevInspectionItem = getInspectionItemByChecklistItem(
						checklistItem.checklistItem, locationCode, inspection.mVisit.mId);

				int seq = i;
				String m1xRef = "";
				String notes = "";

				item = new InspectionItem(-1L, 0, inspection.mVisit.mId,
						locationCode, null,
						checklistItem.checklistItem,
						checklistItem.description, checklistItem.notes,
						checklistItem.sublocation, checklistItem.category,
						checklistItem.subcategory, seq,
						prevInspectionItem != null ? prevInspectionItem.status : null,
						notes, prevInspectionItem != null ? prevInspectionItem.m1xRef : m1xRef);

				inspectionItems.add(item);
			}
		} finally {
			closeCursor(itemCursor);
		}

		saveInspectionItems(inspection.mVisit.mId, inspectionItems);
	}

	/**
	 * Returns null when the inspection has no visit. Otherwise it binds kco,
	 * getSalesClassOrEmpty(), the inspection type and the location in the order LOCATION_QUERY
	 * expects.
	 */
	public Cursor queryChecklistItems(Inspection inspection,
			String location) {
		if (inspection.mVisit == null) {
			return null;
		}
		return getDatabase().rawQuery(
				ChecklistItem.LOCATION_QUERY,
				new String[] { String.valueOf(inspection.mVisit.mKco),
						String.valueOf(inspection.mVisit.getSalesClassOrEmpty()),
						inspection.mInspectionType, location });
	}

	/**
	 * For each location listed for the visit, creates items only when that location has none yet.
	 * Calling it again adds nothing for locations that are already filled.
	 */
	public void ensureInspectionItems(Inspection inspection) {
		Cursor locationCursor = null;
		try {
			locationCursor = getLocationCursor(inspection.mVisit.mId, false);
			while (locationCursor.moveToNext()) {
				final Location location = new Location(locationCursor);
				Cursor itemsCursor = null;
				try {
					itemsCursor = queryInspectionItemsWithIssues(
							"InspectionItems.visit_id = ? AND InspectionItems.location = ?",
							new String[] { String.valueOf(inspection.mVisit.mId), location.code }, null);
					if (itemsCursor.getCount() == 0) {
						createInspectionItemsForLocation(inspection, location);
					}
				} finally {
					if (itemsCursor != null && !itemsCursor.isClosed()) {
						itemsCursor.close();
					}
				}
			}
		} finally {
			closeCursor(locationCursor);
		}
	}

	/**
	 * With a locationCode, that location is returned even if retired, so an item already using a
	 * retired code still finds it. Results are ordered by description.
	 */
	public List<Location> getLocations(int kco, String locationCode) {
		final List<Location> locations = new ArrayList<Location>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(
					"Locations", Location.locationColumns,
					locationCode == null ? "Locations.kco = ? AND Locations.retired=0"
							: "Locations.kco = ? AND (Locations.retired=0 OR Locations.cta_code=?)",
					locationCode == null ? new String[] { String.valueOf(kco) }
							: new String[] { String.valueOf(kco), locationCode },
					null, null, "cta_desc");
			while (cursor.moveToNext()) {
				final Location location = new Location(cursor);
				locations.add(location);
			}
		} finally {
			closeCursor(cursor);
		}

		return locations;
	}

	/**
	 * Returns false for a null or empty category without querying, otherwise whether any
	 * subcategory of that category exists for the company.
	 */
	public boolean hasSubCategory(int kco, String category) {
		if (TextUtils.isEmpty(category)) return false;
		long count = DatabaseUtils.queryNumEntries(getDatabase(),
				"SubCategory",
				"SubCategory.kco = ? AND SubCategory.issue_category = ?",
				new String[] { String.valueOf(kco), category });

		return count > 0L;
	}

	/**
	 * Returns sublocations matching the caller's selection, ordered by description.
	 */
	public List<SubLocation> getSubLocations(String selection, String[] selectionArgs) {
		final List<SubLocation> items = new ArrayList<SubLocation>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("SubLocation", SubLocation.projection,
					selection, selectionArgs, null, null, "cta_desc");
			while (cursor.moveToNext()) {
				final SubLocation item = new SubLocation(cursor);
				items.add(item);
			}
		} finally {
			closeCursor(cursor);
		}

		return items;
	}

	/**
	 * Returns false for a null or empty location code without querying.
	 */
	public boolean hasSubLocation(int kco, String locationCode) {
		if (TextUtils.isEmpty(locationCode)) {
			return false;
		}
		final String selection = "SubLocation.kco = ? AND SubLocation.location = ?";
		final String[] selectionArgs = { String.valueOf(kco), locationCode };
		final long count = DatabaseUtils.queryNumEntries(getDatabase(),
				"SubLocation", selection, selectionArgs);
		return count > 0L;
	}

	/**
	 * Upserts by kco and him_chkitem, the table's unique pair, inside a transaction on the
	 * inherited handle. Returns 1 for an insert, otherwise the updated row count.
	 */
	public int saveChecklistItem(ChecklistItem item) {
		final ContentValues values = new ContentValues();
		if (item.isSaved()) {
			values.put("_id", Long.valueOf(item.mId));
		}
		values.put("kco", Integer.valueOf(item.kco));
		values.put("location", item.mLocationCode);
		values.put("sublocation", item.sublocation);
		values.put("hih_chklist", item.checklist);
		values.put("him_chkitem", item.checklistItem);
		values.put("him_desc", item.description);
		values.put("him_notes", item.notes);
		// Boolean values are stored by SQLite as 1 or 0.
		values.put("him_subject", Boolean.valueOf(item.isSubject));
		values.put("category", item.category);
		values.put("subcategory", item.subcategory);
		values.put("him_seq", Integer.valueOf(item.sequenceNum));

		int result;
		try {

			database.beginTransaction();

			int insertCount = getDatabase().update("ChecklistItems",
					values, "ChecklistItems.kco = ? AND ChecklistItems.him_chkitem = ?",
					new String[] { String.valueOf(item.kco), item.checklistItem });

			if (insertCount == 0) {
				insertCount = getDatabase().insert("ChecklistItems", null, values) > 0L ? 1 : 0;
			}

			result = insertCount;

			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}
		return result;
	}

	/**
	 * Recounts the stored photos of the given type for the issue uuid and writes the count into
	 * photos_count. Returns false when no issue has that uuid.
	 */
	public boolean updateIssuePhotoCount(int kco, String issueUuid, int type) {
		ensureInitialized();
		long count = photoDao.countPhotos(kco, issueUuid, type);
		ContentValues values = new ContentValues();
		values.put("photos_count", Long.valueOf(count));
		return getDatabase().update("Issues", values, "Issues.uuid = ?",
				new String[] { issueUuid }) > 0;
	}

	/**
	 * Photos are counted by the reading's uuid with type 4, but the row is updated by its _id, so
	 * both arguments must describe the same reading.
	 */
	public boolean updateMeterReadingPhotoCount(int kco, String meterReadingItemId, String uuid) {
		ensureInitialized();
		long count = photoDao.countPhotos(kco, uuid, 4);
		ContentValues values = new ContentValues();
		values.put("photos_count", Long.valueOf(count));
		return getDatabase().update("MeterReadingItems", values, "MeterReadingItems._id = ?",
				new String[] { meterReadingItemId }) > 0;
	}

	/**
	 * Removes the photos of an issue whose Issues row was just deleted: task issues keep theirs under
	 * area 3, the ad-hoc issues of type 6 under area 7.
	 */
	public void onIssueDeleted(int kco, String uuid, int issueType) {
		ensureInitialized();
		photoDao.removePhotos(kco, uuid, issueType == 6 ? 7 : 3);
	}

	/**
	 * Deletes by uuid only. Photo cleanup is left to the caller, which can use onIssueDeleted.
	 */
	public int deleteIssueByUuid(String uuid) {
		return getDatabase().delete("Issues", "Issues.uuid = ?", new String[] { String.valueOf(uuid) });
	}

	/**
	 * Removes the type 1 photos of the type 1 issues under this parent, then deletes every issue
	 * row under the parent, whatever its type. The issues are read first because their uuids key
	 * the photos.
	 */
	public void deleteIssuesForVisit(int kco, long visitId) {
		List<Issue> issues = getIssuesForVisit(visitId);
		for (Issue issue : issues) {
			final String uuid = String.valueOf(issue.mUuid);
			photoDao.removePhotos(kco, uuid, 1);
		}
		getDatabase().delete("Issues", "Issues.parent_id = ?", new String[] { String.valueOf(visitId) });
	}

	/**
	 * Passes each item's id as the parent, because type 1 issues hang off inspection items.
	 */
	public void deleteIssuesForItems(int kco, List<InspectionItem> items) {
		for (InspectionItem inspectionItem : items) {
			deleteIssuesForVisit(kco, inspectionItem.mId);
		}
	}

	/**
	 * Deletes each issue row by uuid, then removes its type 1 photos.
	 */
	public final void deleteIssues(int kco, List<Issue> issues) {
		for (Issue issue : issues) {
			deleteIssueByUuid(issue.mUuid);
			final String uuid = String.valueOf(issue.mUuid);
			photoDao.removePhotos(kco, uuid, 1);
		}
	}

	/**
	 * Item photos are filed under the item's _id as text with type 6.
	 */
	public final void deleteInspectionItemPhotos(int kco, List<InspectionItem> items) {
		for (InspectionItem inspectionItem : items) {
			final String itemId = String.valueOf(inspectionItem.mId);
			photoDao.removePhotos(kco, itemId, 6);
		}
	}

	/**
	 * Marks an already stored development as kept by clearing toDelete. When no row matches the
	 * kco, user, job and phase, it inserts the development with the current time and removable
	 * set. Only developments added this way can later be removed by deleteRemovableDevelopments.
	 */
	public void saveDevelopment(Development item) {

		final ContentValues clearValues = new ContentValues();
		clearValues.put("toDelete", Boolean.FALSE);
		final int updatedRows = getDatabase()
				.update("Developments", clearValues,
						"Developments.kco = ? AND Developments.user_id = ? AND Developments.job_num = ? AND Developments.jph_phase = ?",
						new String[] { String.valueOf(item.kco), item.userId, item.developmentNumber,
								item.developmentPhase });
		if (updatedRows == 0) {
			final ContentValues values = item.toContentValues();
			values.put("date_time_milliseconds", Long.valueOf(System.currentTimeMillis()));
			values.put("removable", Boolean.TRUE);
			getDatabase().insert("Developments", null, values);
		}
	}

	/**
	 * Returns the _id of the last matching row, read as an int, or -1 when there is none.
	 */
	public long getDevelopmentId(int kco, String userId, String number, String phase) {
		final String selection = "Developments.kco = ? AND Developments.user_id = ? AND Developments.job_num = ? AND Developments.jph_phase = ?";
		final String[] selectionArgs = { String.valueOf(kco), userId, number, phase };
		long developmentId;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("Developments", Development.COLUMNS, selection, selectionArgs,
					null, null, null);
			developmentId = -1L;
			while (cursor.moveToNext()) {
				developmentId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		} finally {
			closeCursor(cursor);
		}
		return developmentId;
	}

	public void deletePlots(Development development) {
		final String selection = "Plots.development_id = ?";
		final String[] selectionArgs = new String[] { String.valueOf(development.mId) };
		getDatabase().delete("Plots", selection, selectionArgs);
	}

	/**
	 * Deletes the developments flagged both removable and toDelete for the company and user. Plots
	 * are deleted per development first, because they are found by the development's _id, and
	 * updateRecord is called with each development's key before the rows are deleted.
	 */
	public void deleteRemovableDevelopments(int kco, String userId) {
		final String selection = "Developments.kco = ? AND Developments.user_id = ? AND Developments.removable=1 AND Developments.toDelete=1";

		final Cursor development_cursor = getDatabase().query("Developments", Development.COLUMNS, selection,
				new String[] { String.valueOf(kco), userId }, null, null, null);
		try {
			while (development_cursor.moveToNext()) {
				Development item = new Development(development_cursor);
				deletePlots(item);
				updateRecord("", kco, item.getDevelopmentKey(), userId, "");
			}
		} finally {
			closeCursor(development_cursor);
		}

		getDatabase().delete("Developments", selection, new String[] { String.valueOf(kco), userId });
	}

	public boolean updateVisitProcessingStatus(long visitId, int status) {
		final ContentValues values = new ContentValues();
		values.put("processing_status", Integer.valueOf(status));
		// Status 2 also stamps start_date, which getVisitStartDate later reads.
		if (status == 2) {
			values.put("start_date", Long.valueOf(System.currentTimeMillis()));
		}
		int update = getDatabase().update("Visits", values, "Visits._id = ?",
				new String[] { String.valueOf(visitId) });

		return update > 0;
	}

	/**
	 * Replaces the visit's notes. Returns false when no visit has that id.
	 */
	public boolean updateVisitNotes(long visitId, String notes) {
		final ContentValues values = StringUtils.toValues("notes", notes);
		int update = getDatabase().update("Visits", values, "Visits._id = ?",
				new String[] { String.valueOf(visitId) });
		return update > 0;
	}

	/**
	 * Sets (true) or clears (false) the submit-failure flag, Visits.status, of an inspection visit
	 * (visit type 1).
	 */
	public boolean setInspectionVisitStatus(int kco, long visitId, boolean failed) {
		return setVisitStatus(kco, visitId, 1, failed);
	}

	/**
	 * Sets (true) or clears (false) the submit-failure flag, Visits.status, of a task visit (visit
	 * type 2).
	 */
	public boolean setTaskVisitStatus(int kco, long visitId, boolean failed) {
		return setVisitStatus(kco, visitId, 2, failed);
	}

	/**
	 * Writes 1 for failed and 0 otherwise, only on a visit that matches id, kco and visit type
	 * together. Returns false when none matches.
	 */
	public boolean setVisitStatus(int kco, long visitId, int visitType, boolean failed) {
		final ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(failed ? 1 : 0));
		return getDatabase().update("Visits", values, "Visits._id = ? AND Visits.kco = ? AND Visits.visit_type = ?",
				new String[] { String.valueOf(visitId), String.valueOf(kco), String.valueOf(visitType) }) > 0;
	}

	/**
	 * Tells the observers of the visit's content URI to reload it.
	 */
	public void updateVisit(long visitId) {
		appContext.getContentResolver().notifyChange(Visit.getContentUriForId(visitId), null);
	}

	/**
	 * Discards the photos of the given type held for a parent that was never saved, such as a
	 * new call's plot defect photos (type 5). Returns the number of photos removed.
	 */
	public int updateVisitStatus(int kco, String parentId, int type) {
		return removePhotos(kco, parentId, type);
	}

	/**
	 * Returns the inspection items of a sublocation, whose item photos (type 6) are removed with
	 * deleteInspectionItemPhotos when the sublocation is marked NA.
	 */
	public List<InspectionItem> findSublocationPhotos(long visitId, String locationCode, String sublocationCode) {
		return getInspectionItems(visitId, locationCode, sublocationCode);
	}

	/**
	 * Deletes the visit's signatures and contacts before the Visits row, and notifies observers of
	 * the visit URI only if a row was removed. Inspection and task rows are not touched here;
	 * deleteVisitByReference removes them first.
	 */
	public int deleteVisit(long visitId) {

		getDatabase().delete("Signature", "Signature.parent_id = ?",
				new String[] { String.valueOf(visitId) });

		deleteContacts(visitId);

		final String where = "Visits._id = ?";
		int delete = getDatabase().delete("Visits", where,
				new String[] { String.valueOf(visitId) });

		if (delete > 0) {
			appContext.getContentResolver().notifyChange(Visit.getContentUriForId(visitId), null);
		}

		return delete;
	}

	/**
	 * Returns 0 when no visit matches. Otherwise it removes the inspection data of a type-one
	 * visit or the task data of any other visit, then the visit itself, and returns the number of
	 * visit rows deleted.
	 */
	public int deleteVisitByReference(int kco,
			String userId, String reference, int visitType, boolean deletePhotos) {

		Visit visit = getVisitByReference(kco, userId, visitType, reference);

		if (visit != null) {
			final long visitId = visit.mId;

			if (visit.isVisitTypeOne()) {
				deleteInspection(kco, visitId, deletePhotos);
			} else {
				deleteCustomerCareTasks(kco, visitId, deletePhotos);
			}

			return deleteVisit(visitId);
		} else {
			return 0;
		}
	}

	/**
	 * Sets hin_status on the visit's Inspection row. Returns false when the visit has none.
	 */
	public boolean updateInspectionStatus(long visitId, String inspectionStatus) {
		final ContentValues values = StringUtils.toValues("hin_status", inspectionStatus);

		int update = getDatabase().update("Inspection", values,
				"Inspection.visit_id = ?",
				new String[] { String.valueOf(visitId) });

		return update > 0;
	}

	/**
	 * Notifies observers of the item's URI even when no row was updated.
	 */
	public int updateInspectionItemNotes(long inspectionItemId, String notes) {
		final ContentValues values = StringUtils.toValues("notes", notes);
		int update = getDatabase().update("InspectionItems", values, "InspectionItems._id = ?",
				new String[] { String.valueOf(inspectionItemId) });
		MobileFormsUtils.notifyContentChanged(appContext, InspectionItem.getInspectionItemUri(inspectionItemId));
		return update;
	}

	/**
	 * Removes the applicable location when every inspection item of the location is marked NA.
	 */
	public void deleteApplicableLocationIfAllNa(Long visitId, String locationCode) {
		// Example: six items in the location with all six NA deletes the applicable location,
		// while six with five NA keeps it. A location with no items gives 0 and 0, which also
		// counts as all NA.
		final long total = DatabaseUtils.queryNumEntries(getDatabase(), "InspectionItems",
				"InspectionItems.location = ? AND InspectionItems.visit_id = ?",
				new String[] { locationCode, String.valueOf(visitId) });
		final long notApplicable = DatabaseUtils.queryNumEntries(getDatabase(), "InspectionItems",
				"InspectionItems.location = ? AND InspectionItems.visit_id = ? AND  (InspectionItems.hii_status = 'NA' )",
				new String[] { locationCode, String.valueOf(visitId) });
		if ((total == notApplicable ? deleteApplicableLocations(visitId, locationCode) : 0) > 0) {
			MobileFormsUtils.notifyContentChanged(appContext, Inspection.getInspectionUri(visitId));
		}
	}

	/**
	 * Returns the visit's locations as a MatrixCursor. The raw cursor can be closed in finally
	 * because buildLocationCursor has already copied every row it needs into the returned cursor.
	 */
	public Cursor getLocationCursor(final long visitId, final boolean isSaved) {
		Inspection inspection = getInspectionByVisit(visitId);
		if (inspection.mVisit == null) {
			return null;
		}
		Cursor locationCursor = null;
		try {
			locationCursor = getDatabase().rawQuery(
					Location.locationQuery,
					new String[] { String.valueOf(inspection.mVisit.mKco),
							inspection.mVisit.getSalesClassOrEmpty(),
							inspection.mInspectionType });

			return buildLocationCursor(locationCursor, inspection, isSaved);
		} finally {
			closeCursor(locationCursor);
		}
	}

	/**
	 * Builds one row per location for display: an optional meter-reading pseudo-location with id
	 * -2, then each location with its status, open issue count, item total, uncompleted count and
	 * sublocation group count. With isSaved true, inapplicable locations are left out.
	 */
	public final Cursor buildLocationCursor(final Cursor locations,
			Inspection inspection, final boolean isSaved) {
		final String selection;
		final String[] selectionArgs;
		// With the config flag on, applicable rows are keyed by house type (vud_code); with it
		// off, by the visit reference. Either way, the four arguments follow the placeholder order
		// of kco, job, phase and the chosen key.
		if (((AppConfig) appContext2).getConfigBoolean("CCRETAPLILOC", null)) {
			selection = StringUtils.concat("ApplicableLocation.kco = ?",
					" AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.vud_code = ?");
			selectionArgs = new String[4];
			selectionArgs[0] = String.valueOf(inspection.mVisit.mKco);
			selectionArgs[1] = inspection.mVisit.mDevelopmentNumber;
			selectionArgs[2] = inspection.mVisit.mDevelopmentPhase;
			selectionArgs[3] = inspection.mVisit.mHouseType;
		} else {
			selection = StringUtils.concat("ApplicableLocation.kco = ?",
					" AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.visitRef = ?");
			selectionArgs = new String[4];
			selectionArgs[0] = String.valueOf(inspection.mVisit.mKco);
			selectionArgs[1] = inspection.mVisit.mDevelopmentNumber;
			selectionArgs[2] = inspection.mVisit.mDevelopmentPhase;
			selectionArgs[3] = inspection.mVisit.mReference;
		}
		final MatrixCursor cursor = new MatrixCursor(Location.locationColumnNames);

		final long numMeterReadings = countMeterReadings(inspection.mVisit.mId);
		// the meter reading pseudo location has the code -2
		final boolean isApplicable = DatabaseUtils.queryNumEntries(
				database,
				"ApplicableLocation",
				StringUtils.concatThree(selection, " AND ", "ApplicableLocation.vlo_code = -2"),
				selectionArgs) > 0L;

		// Status of the meter pseudo-location: 3 when readings exist, otherwise 1 when it is
		// applicable, otherwise 2. Example: no readings but an applicable -2 row gives 1.
		final int mrStatus = numMeterReadings > 0L ? 3 : isApplicable ? 1 : 2;
		// The meter row is listed when it is applicable, and always when isSaved is false. Its
		// open-issues slot carries the reading count, and the total and uncompleted slots hold -1.
		if (isApplicable || !isSaved) {
			cursor.addRow(new String[] {
					String.valueOf(-2), // _id
					String.valueOf(-1), // kco
					appContext2.getResources().getString(R.string.meter_reading_code), // cta_code
					appContext2.getResources().getString(R.string.meter_reading_label), // cta_desc
					String.valueOf(mrStatus), // status
					String.valueOf(numMeterReadings),
					String.valueOf(-1),
					String.valueOf(-1),
					String.valueOf(0),
					"0"
			});
		}

		// Column 6 of each applicable row is compared with location codes; a location counts as
		// applicable only when its code is in this set.
		final Set<String> locationVisitRef = getApplicableLocationVisitRefs(selection, selectionArgs);
		while (locations.moveToNext()) {
			final String locationCode = locations.getString(locations.getColumnIndex("Locations_cta_code"));
			final boolean hasVisitRef = locationVisitRef.contains(locationCode);

			final int locationStatus = getLocationStatus(inspection, locationCode);
			// With the flag on, an inapplicable location is shown as status 2 unless its status is
			// 3. Example: flag on, not applicable, worst item SubjectTo (4) gives 2, while every
			// item Passed stays 3.
			final int status = locationStatus != 3 && !hasVisitRef
					&& ((AppConfig) appContext2).getConfigBoolean("CCRETAPLILOC", null) ? 2 : locationStatus;

			final long total = DatabaseUtils.queryNumEntries(getDatabase(),
					"InspectionItems",
					"InspectionItems.location = ? AND InspectionItems.visit_id = ?",
					new String[] { locationCode, String.valueOf(inspection.mVisit.mId) });
			// Counts items of the whole location that have no status, without a search filter.
			final long itemsUncompleted = countUncompletedItems(Boolean.FALSE, inspection.mVisit.mId, locationCode,
					null, new SearchCriteria());

			int openIssues;
			if (inspection.mVisit == null) {
				openIssues = 0;
			} else {
				Cursor issueCursor = null;
				try {
					// Counts the type 1 issues across all items of the location. GROUP BY returns
					// one row, or none when the location has no items, which leaves the count at
					// 0.
					issueCursor = getDatabase().rawQuery(
							"SELECT  COUNT(Issues.uuid) AS open_issues FROM InspectionItems LEFT JOIN Issues ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1 WHERE InspectionItems.location = ? AND InspectionItems.visit_id = ? GROUP BY InspectionItems.location",
							new String[] { locationCode, String.valueOf(inspection.mVisit.mId) });
					openIssues = issueCursor.moveToFirst() ? issueCursor.getInt(0) : 0;
				} finally {
					closeCursor(issueCursor);
				}
			}

			// In the saved view, locations shown as status 2 or without an applicable row are
			// skipped. This happens after the counts above have already been computed.
			if (isSaved && (status == 2 || !hasVisitRef)) {
				continue;
			}

			// itemCount is the number of sublocation groups the item query returns, not the number
			// of items.
			Cursor inspItems = getLocationCursorInspectionItems(Boolean.FALSE, inspection.mVisit.mKco,
					inspection.mVisit.mId, locationCode);
			int itemCount = inspItems.getCount();
			inspItems.close();

			cursor.addRow(new String[] {
					locations.getString(locations.getColumnIndex("_id")),
					locations.getString(locations.getColumnIndex("Locations_kco")),
					locationCode,
					locations.getString(locations.getColumnIndex("Locations_cta_desc")),
					String.valueOf(status),
					String.valueOf(openIssues),
					String.valueOf(total),
					String.valueOf(itemsUncompleted),
					String.valueOf(itemCount),
					"0"
			});
		}

		return cursor;
	}

	/**
	 * Counts meter readings of the visit through the inherited database field.
	 */
	public long countMeterReadings(final long visitId) {
		return DatabaseUtils.queryNumEntries(database, "MeterReadingItems",
				"MeterReadingItems.visit_id = ?", new String[] { String.valueOf(visitId) });
	}

	public Cursor getLocationCursorInspectionItems(Boolean isSaved, final int kco, final long visitId,
			final String locationCode) {

		// The ChecklistItems join has its own kco placeholder, which comes before the WHERE
		// placeholders, so kco must be the first argument.
		final String table = "InspectionItems INNER JOIN ChecklistItems ON InspectionItems.him_chkitem = ChecklistItems.him_chkitem AND ChecklistItems.kco = ? LEFT JOIN Issues ON Issues.parent_id = InspectionItems._id AND Issues.issue_type = 1 LEFT JOIN Locations ON Locations.kco = ChecklistItems.kco AND Locations.cta_code=InspectionItems.location LEFT JOIN SubLocation ON SubLocation.kco=Locations.kco AND SubLocation.location=Locations.cta_code AND SubLocation.cta_code=InspectionItems.sublocation LEFT JOIN Photo ON Photo.kco=ChecklistItems.kco AND Photo.parent_id=InspectionItems._id AND type = 6";

		final String selection = "InspectionItems.visit_id = ? AND InspectionItems.location = ?";
		final String[] selectionArgs = new String[] { String.valueOf(kco),
				String.valueOf(visitId), locationCode };

		// Groups by sublocation. In saved mode, HAVING drops groups whose na_items_amount equals
		// items_count, aliases that the ALL_COLUMNS projection must define.
		return getDatabase().query(table, InspectionItem.ALL_COLUMNS, selection, selectionArgs,
				"InspectionItems.sublocation", isSaved.booleanValue() ? "na_items_amount <> items_count" : null,
				"InspectionItems.sublocation");
	}

	public Set<String> getApplicableLocationVisitRefs(String selection,
			String[] selectionArgs) {
		final HashSet<String> set = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = queryApplicableLocations(selection, selectionArgs);
			while (cursor.moveToNext()) {
				set.add(cursor.getString(6));
			}
		} finally {
			closeCursor(cursor);
		}
		return set;
	}

	/**
	 * Returns the distinct location codes that Location.locationQuery yields for the company,
	 * sales class and inspection type.
	 */
	public Set<String> getLocationCodes(int kco, String salesClass, String inspectionType) {
		final HashSet<String> codes = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(Location.locationQuery,
					new String[] { String.valueOf(kco), salesClass, inspectionType });
			while (cursor.moveToNext()) {
				codes.add(cursor.getString(cursor.getColumnIndex("Locations_cta_code")));
			}
		} finally {
			closeCursor(cursor);
		}
		return codes;
	}

	public Cursor queryApplicableLocations(final String selection,
			final String[] selectionArgs) {
		return getDatabase().query("ApplicableLocation",
				ApplicableLocation.COLUMNS, selection, selectionArgs,
				null, null, null);
	}

	/**
	 * For an unsaved location, first checks for an existing row with the same kco, code, job,
	 * phase and either house type or visit reference, depending on the config flag, and inserts
	 * only when none exists. A saved location is updated by _id instead. Returns 1 for an insert,
	 * otherwise the update count.
	 */
	public int saveApplicableLocation(ApplicableLocation location) {
		if (location == null) {
			throw new NullPointerException();
		}

		final ContentValues values = new ContentValues();
		if (location.isSaved()) {
			values.put("_id", Long.valueOf(location.mId));
		}
		values.put("kco", Integer.valueOf(location.mKco));
		values.put("job_num", location.mDevelopmentNumber);
		values.put("jph_phase", location.mDevelopmentPhase);
		values.put("vud_code", location.mHouseType);
		values.put("vlo_code", location.mLocationCode);
		values.put("retired", Boolean.valueOf(location.mRetired));
		values.put("visitRef", location.mVisitRef);

		int result;
		if (!location.isSaved()) {
			Cursor cursor = null;
			try {
				final String selection;
				final String[] selectionArgs;
				if (((AppConfig) appContext2).getConfigBoolean("CCRETAPLILOC", null)) {
					selection = new StringBuilder().append("ApplicableLocation.kco = ?")
							.append(" AND ApplicableLocation.vlo_code = ? AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.vud_code = ?")
							.toString();
					selectionArgs = new String[] { String.valueOf(location.mKco),
							location.mLocationCode, location.mDevelopmentNumber, location.mDevelopmentPhase,
							location.mHouseType };
				} else {
					selection = new StringBuilder().append("ApplicableLocation.kco = ?")
							.append(" AND ApplicableLocation.vlo_code = ? AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.visitRef = ?")
							.toString();
					selectionArgs = new String[] { String.valueOf(location.mKco),
							location.mLocationCode, location.mDevelopmentNumber,
							location.mDevelopmentPhase, location.mVisitRef };
				}

				cursor = getDatabase().query("ApplicableLocation", ApplicableLocation.COLUMNS, selection,
						selectionArgs, null, null, null);

				// An unsaved location that already has a row for its key returns 0 without
				// inserting, so repeated calls add at most one row.
				if (cursor.getCount() > 0) {
					return 0;
				}

				result = getDatabase().insert("ApplicableLocation", null, values) > 0L ? 1 : 0;
			} finally {
				closeCursor(cursor);
			}
		} else {
			result = getDatabase().update("ApplicableLocation",
					values, "ApplicableLocation._id = ?",
					new String[] { String.valueOf(location.mId) });
		}

		// When the update found no row for the saved id, or the first insert failed, an insert is
		// tried.
		if (result == 0) {
			result = getDatabase().insert("ApplicableLocation", null, values) > 0L ? 1 : 0;
		}

		return result;
	}

	/**
	 * Deletes the rows of one location code for the visit, keyed by house type with the flag on
	 * and by visit reference with it off, the same keys saveApplicableLocation checks. Returns the
	 * number of rows deleted.
	 */
	public int deleteApplicableLocations(final Long visitId, final String locationCode) {
		Visit visit = getVisitById(visitId);

		final String whereClause;
		final String[] whereArgs;

		if (((AppConfig) appContext2).getConfigBoolean("CCRETAPLILOC", null)) {
			whereClause = StringUtils.concat("ApplicableLocation.kco = ?",
					" AND ApplicableLocation.vlo_code = ? AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.vud_code = ?");

			whereArgs = new String[] {
					String.valueOf(visit.mKco),
					locationCode,
					visit.mDevelopmentNumber,
					visit.mDevelopmentPhase,
					visit.mHouseType
			};

		} else {
			whereClause = StringUtils.concat("ApplicableLocation.kco = ?",
					" AND ApplicableLocation.vlo_code = ? AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.visitRef = ?");

			whereArgs = new String[] {
					String.valueOf(visit.mKco),
					locationCode,
					visit.mDevelopmentNumber,
					visit.mDevelopmentPhase,
					visit.mReference
			};
		}

		return getDatabase().delete("ApplicableLocation", whereClause, whereArgs);
	}

	/**
	 * Returns 0 without writing when the visit is not stored. Otherwise it builds an unsaved,
	 * non-retired location from the visit's job, phase, house type and reference.
	 */
	public int saveApplicableLocationForVisit(final long visitId, final String locationCode) {
		final Visit visit = getVisitById(visitId);
		if (visit == null) {
			return 0;
		}

		return saveApplicableLocation(new ApplicableLocation(-1L, visit.mKco,
				visit.mDevelopmentNumber, visit.mDevelopmentPhase,
				visit.mHouseType, locationCode, false, visit.mReference));
	}

	/**
	 * Counts items with a null or empty status, for a whole location when isSaved is false or for
	 * one sublocation when it is true. The arguments are listed in the order the placeholders
	 * appear in each selection.
	 */
	public long countUncompletedItems(
			final Boolean isSaved, long visitId, String locationCode,
			String sublocationCode, SearchCriteria previousSearchCriteria) {
		String[] selectionArgs;
		String selection;
		if (isSaved) {
			selectionArgs = new String[] { locationCode, sublocationCode,
					String.valueOf(visitId) };
			selection = "InspectionItems.location = ? AND InspectionItems.sublocation = ? AND InspectionItems.visit_id = ? AND  (InspectionItems.hii_status is null  OR InspectionItems.hii_status = '' )";
		} else {
			selectionArgs = new String[] { locationCode,
					String.valueOf(visitId) };
			selection = "InspectionItems.location = ? AND InspectionItems.visit_id = ? AND  (InspectionItems.hii_status is null  OR InspectionItems.hii_status = '' )";
		}

		// Search text is passed through escapeForLike and matched with backslash as the escape
		// character. Its argument is appended last to match the placeholder that is added last.
		if (previousSearchCriteria.hasSearchText()) {
			String searchText = MobileFormsUtils.escapeForLike(previousSearchCriteria.searchText);
			selection = StringUtils.concat(selection, " AND InspectionItems.hii_desc LIKE ? ESCAPE '\\'");
			selectionArgs = ArrayUtils.concat(selectionArgs, new String[] { searchText });
		}

		return DatabaseUtils.queryNumEntries(getDatabase(),
				"InspectionItems", selection, selectionArgs);
	}

	/**
	 * Reduces the distinct item statuses of a location to one value: the highest of NA 2, Passed
	 * 3, SubjectTo 4 and Failed 5, or 1 when the visit is missing or any status is unrecognized.
	 * Example: Passed and Failed give 5, Passed and NA give 3, and any other text returns 1 at
	 * once.
	 */
	public int getLocationStatus(Inspection inspection, final String locationCode) {
		if (inspection.mVisit == null) {
			return 1;
		}

		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(
					"SELECT  DISTINCT InspectionItems.hii_status FROM InspectionItems WHERE InspectionItems.location = ? AND InspectionItems.visit_id = ?",
					new String[] { locationCode, String.valueOf(inspection.mVisit.mId) });
			int locationStatus = 1;
			while (cursor.moveToNext()) {
				final String temp = cursor.getString(0);
				int itemStatus;
				if ("Passed".equals(temp)) {
					itemStatus = 3;
				} else if ("SubjectTo".equals(temp)) {
					itemStatus = 4;
				} else if ("Failed".equals(temp)) {
					itemStatus = 5;
				} else if ("NA".equals(temp)) {
					itemStatus = 2;
				} else {
					itemStatus = 1;
				}
				// null or empty item status found --> location not started
				if (itemStatus == 1) {
					return itemStatus;
				}
				if (itemStatus > locationStatus) {
					locationStatus = itemStatus;
				}
			}
			return locationStatus;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Returns the last matching row, or null when the code is not stored for that company.
	 */
	public Location getLocationByCode(int kco, String code) {
		Location item = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("Locations", Location.locationColumns,
					"Locations.kco = ? AND Locations.cta_code = ?", new String[] { String.valueOf(kco), code },
					null, null, null);
			while (cursor.moveToNext()) {
				item = new Location(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return item;
	}

	/**
	 * Upserts by kco and cta_code. The insert ignores a conflict with the unique index instead of
	 * raising.
	 */
	public int saveLocation(Location location) {
		final ContentValues values = new ContentValues();
		values.put("kco", Integer.valueOf(location.kco));
		values.put("cta_code", location.code);
		values.put("cta_desc", location.description);
		values.put("retired", Boolean.valueOf(location.retired));

		int result = getDatabase().update("Locations", values,
				"Locations.kco = ? AND Locations.cta_code = ?",
				new String[] { String.valueOf(location.kco), location.code });

		if (result == 0) {
			result = getDatabase().insertWithOnConflict("Locations", null, values,
					SQLiteDatabase.CONFLICT_IGNORE) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Upserts by kco and cta_code, with the insert ignoring a unique-index conflict.
	 */
	public int savePriority(Priority priority) {
		final ContentValues values = priority.toContentValues();

		int result = getDatabase().update("Priority", values,
				"Priority.kco = ? AND Priority.cta_code = ?",
				new String[] { String.valueOf(priority.mKco), priority.mCode });
		if (result == 0) {
			result = getDatabase().insertWithOnConflict("Priority", null, values,
					SQLiteDatabase.CONFLICT_IGNORE) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Upserts by kco and cta_code, with the insert ignoring a unique-index conflict.
	 */
	public int saveCategory(Category category) {
		final ContentValues values = category.toContentValues();

		int result = getDatabase().update("Category", values,
				"Category.kco = ? AND Category.cta_code = ?",
				new String[] { String.valueOf(category.mKco), category.mCode });
		if (result == 0) {
			result = getDatabase().insertWithOnConflict("Category", null, values,
					SQLiteDatabase.CONFLICT_IGNORE) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Unlike the other lookup saves, this uses a plain insert. SQLiteDatabase.insert reports a
	 * failure as -1, which becomes 0 here.
	 */
	public int saveCancelationReason(CancelationReason cancelationReason) {
		final ContentValues values = cancelationReason.toContentValues();

		int result = getDatabase().update("CancelationReason", values,
				"CancelationReason.kco = ? AND CancelationReason.cta_code = ?",
				new String[] { String.valueOf(cancelationReason.mKco), cancelationReason.mCode });
		if (result == 0) {
			result = getDatabase().insert("CancelationReason", null, values) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Upserts by kco, parent category and code. The insert ignores a conflict instead of raising.
	 */
	public int saveSubCategory(SubCategory category) {
		final ContentValues values = category.toContentValues();

		int result = getDatabase().update("SubCategory", values,
				"SubCategory.kco = ? AND SubCategory.issue_category = ? AND SubCategory.cta_code = ?",
				new String[] { String.valueOf(category.mKco), category.mIssueCategory, category.mCode });
		if (result == 0) {
			result = getDatabase().insertWithOnConflict("SubCategory", null, values,
					SQLiteDatabase.CONFLICT_IGNORE) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Upserts by kco, parent location and code. The insert ignores a conflict instead of raising.
	 */
	public int saveSubLocation(SubLocation subLocation) {
		final ContentValues values = subLocation.toContentValues();

		int result = getDatabase().update("SubLocation", values,
				"SubLocation.kco = ? AND SubLocation.location = ? AND SubLocation.cta_code = ?",
				new String[] { String.valueOf(subLocation.mKco), subLocation.mLocationCode, subLocation.mCode });
		if (result == 0) {
			result = getDatabase().insertWithOnConflict("SubLocation", null, values,
					SQLiteDatabase.CONFLICT_IGNORE) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Upserts by kco and issue_description_code. Returns 1 for an insert, otherwise the update
	 * count.
	 */
	public int saveStandardIssueDescription(StandardIssueDescription standardIssueDescription) {
		final ContentValues values = new ContentValues();
		if (standardIssueDescription.isSaved()) {
			values.put("_id", Long.valueOf(standardIssueDescription.mId));
		}
		values.put("kco", Integer.valueOf(standardIssueDescription.mKco));
		values.put("issue_description_code", standardIssueDescription.mCode);
		values.put("issue_description", standardIssueDescription.mDescription);
		values.put("category", standardIssueDescription.mCategory);
		values.put("retired", Boolean.valueOf(standardIssueDescription.mRetired));

		int result = getDatabase().update(
				"StandardIssueDescriptions",
				values,
				"StandardIssueDescriptions.kco = ? AND StandardIssueDescriptions.issue_description_code = ?",
				new String[] { String.valueOf(standardIssueDescription.mKco), standardIssueDescription.mCode });
		if (result == 0) {
			result = getDatabase().insert("StandardIssueDescriptions", null, values) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * kco is put twice, and the later value from the parameter replaces the type's own, so the row
	 * is stored and matched under the given kco.
	 */
	public int saveInspectionType(long kco, InspectionType type) {
		final ContentValues values = new ContentValues();
		if (type.isSaved()) {
			values.put("_id", Long.valueOf(type.mId));
		}
		values.put("kco", Integer.valueOf(type.mKco));
		values.put("hic_instype", type.mInspectionType);
		values.put("hic_desc", type.mDescription);
		values.put("hic_signrequired", Integer.valueOf(type.mSignRequired ? 1 : 0));
		values.put("hic_whosign", type.mWhoSign);
		values.put("kco", Long.valueOf(kco));

		int result = getDatabase().update("InspectionTypes", values,
				"InspectionTypes.kco = ? AND InspectionTypes.hic_instype = ?",
				new String[] { String.valueOf(kco), type.mInspectionType });
		if (result == 0) {
			result = getDatabase().insert("InspectionTypes", null, values) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Upserts by kco, inspection type and sales class. A second checklist for the same three
	 * values therefore replaces the first.
	 */
	public int saveInspectionTypeToChecklist(InspectionTypeToChecklist checklist) {
		final ContentValues values = new ContentValues();
		if (checklist.isSaved()) {
			values.put("_id", Long.valueOf(checklist.mId));
		}
		values.put("kco", Integer.valueOf(checklist.kco));
		values.put("hic_instype", checklist.inspectionType);
		values.put("hih_chklist", checklist.checklistCode);
		values.put("hil_saleclass", checklist.salesClass);
		values.put("formCode", checklist.formCode);

		int result = getDatabase().update("InspectionTypeToChecklists", values,
				"InspectionTypeToChecklists.kco = ? AND InspectionTypeToChecklists.hic_instype = ? AND InspectionTypeToChecklists.hil_saleclass = ?",
				new String[] { String.valueOf(checklist.kco), checklist.inspectionType, checklist.salesClass });
		if (result == 0) {
			result = getDatabase().insert("InspectionTypeToChecklists", null, values) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Updates by _id when the reading is saved, then by uuid, and inserts only when both match
	 * nothing. Returns 1 for an insert, otherwise the update count.
	 */
	public int saveMeterReading(MeterReading reading) {
		final ContentValues values = reading.toContentValues();
		int result;
		if (reading.isSaved()) {
			result = getDatabase().update("MeterReadingItems", reading.toContentValues(), "MeterReadingItems._id = ?",
					new String[] { String.valueOf(reading.mId) });
		} else {
			result = 0;
		}
		if (result == 0) {
			result = getDatabase().update("MeterReadingItems", values, "MeterReadingItems.uuid = ?",
					new String[] { reading.mUuid });
		}
		if (result == 0) {
			result = getDatabase().insert("MeterReadingItems", null, values) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Saves a task and everything under it in one transaction: visit upsert, task row, history
	 * issues, task issues with photos and notes, contacts and task notes. A throw anywhere ends
	 * the transaction without success, so nothing is kept. Returns 1 for an insert, otherwise the
	 * update count.
	 */
	public int saveCustomerCareTask(final CustomerCareTask customerCareTask) {
		int result;

		try {
			database.beginTransaction();

			final long taskId = getVisitIdForTask(customerCareTask.visit);

			final ContentValues values = customerCareTask.toContentValues();
			values.put("visit_id", Long.valueOf(taskId));
			// The update uses a fresh toContentValues() without the visit_id added above, so an
			// existing row keeps its visit_id and only the insert carries it.
			result = getDatabase().update("CustomerCareTask",
					customerCareTask.toContentValues(), "CustomerCareTask.visit_id = ?",
					new String[] { String.valueOf(taskId) });

			if (result == 0) {
				result = getDatabase().insert("CustomerCareTask", null, values) > 0L ? 1 : 0;
			} else {
				// Contacts of an existing task are cleared so that saveContacts below writes the
				// full list again.
				deleteContacts(taskId);
			}

			final List<Issue> customerCareTaskHistoryIssues = new ArrayList<Issue>();
			customerCareTaskHistoryIssues.addAll(customerCareTask.customerCareTaskHistoryIssues);
			saveIssueHistory(taskId, customerCareTaskHistoryIssues);

			final List<TaskInspectionIssue> taskInspectionIssues = new ArrayList<TaskInspectionIssue>();
			taskInspectionIssues.addAll(customerCareTask.taskInspectionIssues);
			saveTaskIssues(appContext2, taskId, taskInspectionIssues);

			saveContacts(taskId, customerCareTask.visit.getContacts());

			final List<TaskNote> taskNotes = new ArrayList<TaskNote>();
			taskNotes.addAll(customerCareTask.notes);
			saveTaskNotes(taskId, taskNotes);

			appContext.getContentResolver().notifyChange(CustomerCareTask.buildUri(taskId), null);

			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}
		return result;
	}

	/**
	 * Upserts each task issue as type 2 under the visit, matched by his_ref, rebuilds its type 2
	 * photos from the thumbnails and upserts its notes. A second pass then deletes stored type 2
	 * issues that are no longer in the list. Returns the number of issue rows touched.
	 */
	public int saveTaskIssues(Context context, long visitId, List<TaskInspectionIssue> issues) {
		// The visit must already be stored; its kco scopes every photo lookup below.
		final int kco = getVisitById(visitId).mKco;
		int result = 0;
		for (Issue issue : issues) {
			final ContentValues values = issue.toContentValues();
			values.put("parent_id", Long.valueOf(visitId));
			final String[] selectionArgs = { String.valueOf(visitId), issue.mReference, String.valueOf(2) };
			final Cursor cursor = getDatabase().query("Issues", TaskInspectionIssue.existingIssueColumns,
					"Issues.parent_id = ? AND Issues.his_ref = ? AND issue_type = ?", selectionArgs, null, null, null);
			long issueId;
			int localResult;
			String storedUuid = null;
			if (cursor.moveToFirst()) {
				issueId = cursor.getLong(0);
				storedUuid = cursor.getString(2);
				// keep locally edited values of an incomplete issue
				if (cursor.getInt(1) == 1) {
					values.remove("hit_incomplete");
					values.remove("his_notes");
				}
				// The stored uuid is kept because photos are filed under it.
				values.remove("uuid");
				localResult = getDatabase().update("Issues", values,
						"Issues.parent_id = ? AND Issues.his_ref = ? AND issue_type = ?", selectionArgs);
			} else {
				issueId = getDatabase().insert("Issues", null, values);
				localResult = issueId > 0L ? 1 : 0;
			}
			cursor.close();

			final TaskInspectionIssue taskIssue = (TaskInspectionIssue) issue;
			final List<TaskThumbnail> thumbnails = new ArrayList<TaskThumbnail>();
			thumbnails.addAll(taskIssue.mThumbnails);
			final String uuid = storedUuid != null ? storedUuid : issue.mUuid;
			ensureInitialized();
			// Existing type 2 photos are removed and recreated from the thumbnails on every save,
			// so after a save the stored set matches the thumbnail list.
			for (Photo photo : photoDao.loadPhotos(kco, uuid, 2)) {
				deletePhoto(photo.id);
			}
			for (TaskThumbnail thumbnail : thumbnails) {
				MobileFormsUtils.cacheImage(context, thumbnail.mDm_pagelistRowid);
				final Photo photo = new Photo(-1L, uuid, 2, null, 0L, thumbnail.mDocDesc, "", false,
						thumbnail.mDm_pagelistRowid);
				ensureInitialized();
				photoDao.insertPhoto(kco, photo);
			}

			for (TaskIssueNote note : taskIssue.taskIssueNotes) {
				final ContentValues noteValues = new ContentValues();
				if (note.isSaved()) {
					noteValues.put("_id", Long.valueOf(note.mId));
				}
				noteValues.put("issue_id", Long.valueOf(note.issueId));
				noteValues.put("hsn_sysdate", note.mSysDate);
				noteValues.put("hsn_note", note.mNote);
				// issue_id is set a second time to the stored issue's id, replacing the note's own
				// value.
				noteValues.put("issue_id", Long.valueOf(issueId));
				// Notes are matched on issue, date and text, so an identical note is updated in
				// place instead of being added twice.
				if (getDatabase().update("TaskIssueNotes", noteValues,
						"TaskIssueNotes.issue_id = ? AND TaskIssueNotes.hsn_sysdate = ? AND TaskIssueNotes.hsn_note = ?",
						new String[] { String.valueOf(issueId), note.mSysDate, note.mNote }) == 0) {
					getDatabase().insert("TaskIssueNotes", null, noteValues);
				}
			}
			result += localResult;
		}

		// remove stored task issues that are no longer part of the task
		final String[] selectionArgs = { String.valueOf(visitId), String.valueOf(2) };
		Cursor cursor = null;
		try {
			// Any stored type 2 issue whose column 6 equals no given issue's mReference is
			// deleted, after its area 3 photos are removed under the text in column 3.
			cursor = queryIssues("Issues.parent_id = ? AND issue_type = ?", selectionArgs);
			while (cursor.moveToNext()) {
				boolean removed = true;
				for (Issue issue : issues) {
					if (issue.mReference.equals(cursor.getString(6))) {
						removed = false;
						break;
					}
				}
				final String issueId = String.valueOf(cursor.getInt(0));
				if (removed) {
					removePhotos(kco, cursor.getString(3), 3);
					getDatabase().delete("Issues", "Issues._id = ?", new String[] { issueId });
				}
			}
		} finally {
			closeCursor(cursor);
		}
		return result;
	}

	/**
	 * visit_id is put twice and the parameter wins. Notes are upserted by visit, date and text,
	 * and the number of rows touched is returned.
	 */
	public int saveTaskNotes(long visitId, List<TaskNote> notes) {
		int result = 0;
		for (TaskNote note : notes) {
			final ContentValues values = new ContentValues();
			if (note.isSaved()) {
				values.put("_id", Long.valueOf(note.mId));
			}
			values.put("visit_id", Long.valueOf(note.mVisitId));
			values.put("hsn_sysdate", note.mSysDate);
			values.put("hsn_note", note.mNote);
			values.put("visit_id", Long.valueOf(visitId));

			int localResult = getDatabase().update("TaskNotes", values,
					"TaskNotes.visit_id = ? AND TaskNotes.hsn_sysdate = ? AND TaskNotes.hsn_note = ?",
					new String[] { String.valueOf(visitId), note.mSysDate, note.mNote });
			if (localResult == 0) {
				localResult = getDatabase().insert("TaskNotes", null, values) > 0L ? 1 : 0;
			}
			result += localResult;
		}
		return result;
	}

	/**
	 * With removePhotos, the area 3 photos of issues of types 2, 4 and 5 are removed and those
	 * issue rows deleted; the issues are read first because column 3 keys the photos. The
	 * CustomerCareTask row is deleted in every case, and that count is returned.
	 */
	public int deleteCustomerCareTasks(final int kco, long visitId, boolean removePhotos) {

		if (removePhotos) {
			if (removePhotos) {
				Cursor cursor = null;
				try {
					cursor = queryIssues(
							"Issues.parent_id = ? AND   (  Issues.issue_type = 5 OR Issues.issue_type = 2 OR Issues.issue_type = 4 ) ",
							new String[] { String.valueOf(visitId) });
					while (cursor.moveToNext()) {
						final String uuid = cursor.getString(3);
						photoDao.removePhotos(kco, uuid, 3);
					}
				} finally {
					closeCursor(cursor);
				}
			}

			getDatabase().delete("Issues",
					"Issues.parent_id = ? AND   (  Issues.issue_type = 5 OR Issues.issue_type = 2 OR Issues.issue_type = 4 ) ",
					new String[] { String.valueOf(visitId) });
		}

		return getDatabase().delete("CustomerCareTask",
				"CustomerCareTask.visit_id = ?",
				new String[] { String.valueOf(visitId) });
	}

	/**
	 * Upserts the visit by kco, user, visit type and reference and returns its row id, or -1 if
	 * the insert fails. _id is removed from the values so an update never rewrites the key and an
	 * insert receives a new one.
	 */
	public long getVisitIdForTask(Visit visit) {
		Cursor cursor = null;
		try {
			cursor = queryVisits("Visits.reference = ?", new String[] { visit.mReference }, null);
			cursor.getCount();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		final ContentValues values = visit.toContentValues();
		values.remove("_id");
		long visitId;
		McareContent visitInDB = getVisitByReference(visit.mKco, visit.mUserId, visit.mVisitType, visit.mReference);
		if (visitInDB != null) {
			visitId = visitInDB.mId;
			getDatabase().update("Visits", values, "Visits._id = ?", new String[] { String.valueOf(visitId) });
		} else {
			visitId = getDatabase().insert("Visits", null, values);
		}
		return visitId;
	}

	/**
	 * Saves an inspection in one transaction: visit upsert, Inspection row, history, items,
	 * contacts and missing location items. A new inspection also has its applicable locations
	 * seeded. A throw rolls back all of it.
	 */
	public int saveInspection(Inspection inspection) {
		boolean updated;
		boolean inserted;

		try {
			database.beginTransaction();

			final long visitId = getVisitIdForTask(inspection.mVisit);

			final ContentValues values = inspection.toContentValues();
			values.put("visit_id", Long.valueOf(visitId));

			updated = getDatabase()
					.update("Inspection",
							inspection.toContentValues(),
							"Inspection.visit_id = ?",
							new String[] { String.valueOf(visitId) }) > 0;
			// On update the contacts are cleared first, so saveContacts below writes the full list
			// again.
			if (!updated) {
				inserted = getDatabase().insert("Inspection", null, values) > 0L;
			} else {
				deleteContacts(visitId);
				inserted = false;
			}

			final List<InspectionHistory> inspectionHistories = new ArrayList<InspectionHistory>();
			inspectionHistories.addAll(inspection.mInspectionHistoryItems);

			saveInspectionHistory(visitId, inspectionHistories);

			saveInspectionItems(visitId, inspection.getInspectionItems());

			saveContacts(visitId, inspection.mVisit.getContacts());

			// Reloads the inspection from the database so ensureInspectionItems sees the stored
			// visit and its id. It then creates items for any location that is still empty.
			ensureInspectionItems(getInspectionByVisit(visitId));

			final boolean visitRefApplicable = ((AppConfig) appContext2).getConfigBoolean("CCRETAPLILOC", null);
			// With the flag off, a newly inserted inspection gets applicable rows for the meter
			// pseudo-location -2 and for every location of its company, sales class and inspection
			// type.
			if (!visitRefApplicable && inserted) {

				saveApplicableLocationForVisit(visitId, String.valueOf(-2));

				final Set<String> saved = getLocationCodes(inspection.mVisit.mKco,
						inspection.mVisit.getSalesClassOrEmpty(), inspection.mInspectionType);
				for (String code : saved) {
					saveApplicableLocationForVisit(visitId, code);
				}
			} else if (visitRefApplicable && inserted && inspection.mIsReinspection) {

				// With the flag on, only a newly inserted reinspection seeds rows, one per
				// location that has an item with a status.
				final Set<String> saved = new HashSet<String>();
				final List<InspectionItem> items = inspection.getInspectionItems();

				for (InspectionItem item : items) {
					if (item.hasStatus()) {
						saved.add(item.locationCode);
					}
				}

				for (String code : saved) {
					saveApplicableLocationForVisit(visitId, code);
				}
			}

			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}

		// Returns 1 when the Inspection row was inserted or updated, otherwise 0.
		return !inserted && !updated ? 0 : 1;
	}

	/**
	 * Upserts each issue under the given parent, matched by his_ref with issue_type 4. Returns the
	 * number of rows touched.
	 */
	public int saveIssueHistory(final long inspectionId,
			final List<Issue> issues) {
		int result = 0;

		for (Issue issue : issues) {
			ContentValues values = issue.toContentValues();
			values.put("parent_id", Long.valueOf(inspectionId));

			String selection = "Issues.parent_id = ? AND Issues.his_ref = ? AND issue_type = ?";
			String[] selectionArgs = { String.valueOf(inspectionId), issue.mReference, String.valueOf(4) };

			Cursor cursor = getDatabase().query("Issues", Issue.issueColumns,
					selection, selectionArgs, null, null, null);

			int localResult;
			if (cursor.moveToFirst()) {
				cursor.getLong(0);
				localResult = getDatabase().update("Issues", values,
						selection, selectionArgs);
			} else {
				localResult = getDatabase().insert("Issues", null, values) > 0L ? 1 : 0;
			}
			cursor.close();
			result += localResult;
		}

		return result;
	}

	public int saveInspectionHistory(final long inspectionId,
			final List<InspectionHistory> inspectionHistories) {
		// delete existing Inspection History Items and added Issues
		deleteInspectionHistoryAndIssues(inspectionId);

		// Because the visit's history rows were just deleted, entries are normally inserted. The
		// update path is taken when two entries in the list share a reference.
		int result = 0;
		for (InspectionHistory inspectionHistory : inspectionHistories) {
			if (inspectionHistory == null) {
				throw new NullPointerException();
			}

			final ContentValues values = new ContentValues();
			if (inspectionHistory.isSaved()) {
				values.put("_id", Long.valueOf(inspectionHistory.mId));
			}
			values.put("visit_id", Long.valueOf(inspectionHistory.mVisitId));
			values.put("hin_insref", inspectionHistory.mInspectionReference);
			values.put("hin_insdate", Long.valueOf(inspectionHistory.mInspectionDateMillisec));
			values.put("hin_status", inspectionHistory.mInspectionStatus);
			values.put("hic_instype", inspectionHistory.mInspectionType);
			values.put("hin_inspector", inspectionHistory.mInspector);
			values.put("hin_openIssues", Integer.valueOf(inspectionHistory.mAllIssues));
			values.put("hin_closedIssues", Integer.valueOf(inspectionHistory.mClosedIssues));
			values.put("hin_notes", inspectionHistory.mNotes);
			// This later put of visit_id replaces the entry's own mVisitId, so each history row is
			// tied to inspectionId.
			values.put("visit_id", Long.valueOf(inspectionId));

			int localResult = getDatabase().update("InspectionHistory",
					values,
					"InspectionHistory.visit_id = ? AND InspectionHistory.hin_insref = ?",
					new String[] {
							String.valueOf(inspectionId),
							inspectionHistory.mInspectionReference });

			long historyId;
			if (localResult == 0) {
				historyId = getDatabase().insert("InspectionHistory", null, values);
				localResult = historyId > 0L ? 1 : 0;
			} else {
				McareContent prevInspectionHistory = null;
				Cursor cursor = null;
				try {
					cursor = queryInspectionHistory("InspectionHistory.visit_id = ? AND InspectionHistory.hin_insref = ?",
							new String[] { String.valueOf(inspectionId), inspectionHistory.mInspectionReference },
							null);
					if (cursor.moveToFirst()) {
						prevInspectionHistory = new InspectionHistory(cursor);
					}
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}

				historyId = prevInspectionHistory.mId;
			}

			// History issues are always inserted, never updated, with parent_id set to the history
			// row's id.
			if (historyId > 0L) {
				// save Inspection History Issues
				final List<Issue> issues = new ArrayList<Issue>();
				issues.addAll(inspectionHistory.mIssues);

				for (Issue issue : issues) {
					ContentValues issueValues = issue.toContentValues();
					issueValues.put("parent_id", Long.valueOf(historyId));

					getDatabase().insert("Issues", null, issueValues);
				}
			}

			result += localResult;
		}

		return result;
	}

	/**
	 * Deletes a visit's inspection data: history with its type 3 and 4 issues, meter readings,
	 * type 1 issues and finally the Inspection row. When removePhotos is set, photos of type 4 and
	 * type 1 are removed before their rows, because the uuids are read from those rows. Returns
	 * the number of Inspection rows deleted.
	 */
	public int deleteInspection(int kco, final long inspectionId,
			boolean removePhotos) {
		deleteInspectionHistoryAndIssues(inspectionId);

		if (removePhotos) {
			Cursor meterReadingCursor = null;
			try {
				meterReadingCursor = queryMeterReadingsForVisit(inspectionId);
				while (meterReadingCursor.moveToNext()) {
					final String uuid = meterReadingCursor.getString(meterReadingCursor.getColumnIndex("uuid"));
					photoDao.removePhotos(kco, uuid, 4);
				}
			} finally {
				closeCursor(meterReadingCursor);
			}
		}

		String[] whereArgs = { String.valueOf(inspectionId) };
		getDatabase().delete("MeterReadingItems", "MeterReadingItems.visit_id = ?", whereArgs);

		if (removePhotos) {
			Cursor cursor = null;
			try {
				cursor = queryIssues("Issues.parent_id = ? AND Issues.issue_type = ?", new String[] {
						String.valueOf(inspectionId), String.valueOf(1) });
				while (cursor.moveToNext()) {
					final String uuid = cursor.getString(3);
					photoDao.removePhotos(kco, uuid, 1);
				}
			} finally {
				closeCursor(cursor);
			}
		}
		getDatabase().delete("Issues", "Issues.parent_id = ? AND Issues.issue_type = ?", new String[] {
				String.valueOf(inspectionId), String.valueOf(1) });

		return getDatabase().delete("Inspection",
				"Inspection.visit_id = ?",
				new String[] { String.valueOf(inspectionId) });
	}

	/**
	 * Returns the reading with that _id, or null when none exists.
	 */
	public MeterReading getMeterReadingById(long id) {
		Cursor cursor = null;
		try {
			cursor = queryMeterReadings("MeterReadingItems._id = ?", new String[] { String.valueOf(id) }, null);
			if (cursor.moveToFirst()) {
				return new MeterReading(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Returns all readings of the visit, or an empty list when there are none.
	 */
	public List<MeterReading> getMeterReadings(long visitId) {
		final List<MeterReading> meterReadings = new ArrayList<MeterReading>();
		Cursor cursor = null;
		try {
			cursor = queryMeterReadingsForVisit(visitId);
			while (cursor.moveToNext()) {
				meterReadings.add(new MeterReading(cursor));
			}
		} finally {
			closeCursor(cursor);
		}
		return meterReadings;
	}

	public Cursor queryMeterReadingsForVisit(long visitId) {
		final String where = "MeterReadingItems.visit_id = ?";
		final String[] whereArgs = { String.valueOf(visitId) };
		return queryMeterReadings(where, whereArgs, null);
	}

	public Cursor queryMeterReadings(String where, String[] selectionArgs, String order) {
		return getDatabase().query("MeterReadingItems",
				MeterReading.meterReadingColumns, where, selectionArgs, null, null, null, null);
	}

	/**
	 * Upserts each contact under visitId, matched by role and full name, and throws on a null
	 * entry. If any row was touched, observers of the content URI built from the visit id are
	 * notified. Returns the number of rows touched.
	 */
	public int saveContacts(final long visitId, final List<Contact> contacts) {
		int result = 0;
		for (Contact contact : contacts) {
			if (contact == null) {
				throw new NullPointerException();
			}

			final ContentValues values = new ContentValues();
			if (contact.isSaved()) {
				values.put("_id", Long.valueOf(contact.mId));
			}
			// The contact's own visit id is replaced by the parameter a few lines below, so
			// contacts are stored under visitId.
			if (contact.mVisitId > 0L) {
				values.put("visit_id", Long.valueOf(contact.mVisitId));
			}
			values.put("personRole", contact.mRole);
			values.put("ppp_fullname", contact.mFullName);
			values.put("ppp_mphone", contact.mMobilePhone);
			values.put("ppp_hphone", contact.mPhone);
			values.put("visit_id", Long.valueOf(visitId));

			int localResult = getDatabase().update(
					"Contacts",
					values,
					"Contacts.visit_id = ? AND Contacts.personRole = ? AND Contacts.ppp_fullname = ?",
					new String[] { String.valueOf(visitId), contact.mRole, contact.mFullName });

			if (localResult == 0) {
				localResult = getDatabase().insert("Contacts", null, values) > 0L ? 1 : 0;
			}
			result += localResult;
		}

		if (result > 0) {
			appContext.getContentResolver().notifyChange(Uri.parse("content://com.belroren.mcare/" + visitId), null);
		}

		return result;
	}

	/**
	 * Always inserts a new signature row and returns it read back, or null if the insert fails. A
	 * positive mId is written as _id, so reusing an existing id makes the insert fail.
	 */
	public Signature saveSignature(Signature signatureItem) {
		if (signatureItem == null) throw new NullPointerException();

		final ContentValues values = new ContentValues();
		if (signatureItem.mId > 0L) {
			values.put("_id", Long.valueOf(signatureItem.mId));
		}
		values.put("parent_id", Long.valueOf(signatureItem.mParentId));
		values.put("path", signatureItem.path);
		values.put("extension", signatureItem.extension);
		values.put("referenceNumber", signatureItem.referenceNumber);

		// The creation time is stored as epoch milliseconds, or null when there is no creation
		// date.
		Date creationDate = signatureItem.creationDateTime == null ? null : (Date) signatureItem.creationDateTime.clone();
		values.put("creation_milliseconds", creationDate == null ? null : Long.valueOf(creationDate.getTime()));
		values.put("name", signatureItem.name);
		values.put("role", signatureItem.mContactRole);
		long rowId = getDatabase().insert("Signature", null, values);
		if (rowId > 0L) {
			Cursor cursor = null;
			try {
				cursor = getDatabase().query("Signature", Signature.signatureColumns, "Signature._id = ?",
						new String[] { String.valueOf(rowId) }, null, null, null);
				return cursor.moveToFirst() ? new Signature(cursor) : null;
			} finally {
				closeCursor(cursor);
			}
		}
		return null;
	}

	/**
	 * Deletes every contact of the visit and returns the count.
	 */
	public int deleteContacts(long visitId) {
		return getDatabase().delete("Contacts",
				"Contacts.visit_id = ?",
				new String[] { String.valueOf(visitId) });
	}

	/**
	 * kco is put twice, and the parameter replaces the checklist's own value, so rows are stored
	 * and matched under the given kco.
	 */
	public int saveChecklist(long kco, Checklist item) {
		final ContentValues values = new ContentValues();
		if (item.isSaved()) {
			values.put("_id", Long.valueOf(item.mId));
		}
		values.put("kco", Integer.valueOf(item.mKco));
		values.put("hih_chklist", item.mChecklistCode);
		values.put("hih_desc", item.mChecklistDescription);
		values.put("kco", Long.valueOf(kco));

		int result = getDatabase().update(
				"Checklists",
				values,
				"Checklists.hih_chklist = ? AND Checklists.kco = ?",
				new String[] { item.mChecklistCode, String.valueOf(kco) });

		if (result == 0) {
			result = getDatabase().insert("Checklists", null, values) > 0L ? 1 : 0;
		}
		return result;
	}

	/**
	 * Updates each item by visit, location and checklist item while keeping the stored hii_status,
	 * and inserts it with visit_id and status when no row matches. Returns the total of updated
	 * and inserted rows.
	 */
	public int saveInspectionItems(final long visitId,
			final List<InspectionItem> items) {
		int result = 0;

		for (final InspectionItem item : items) {

			final ContentValues values = item.toContentValues();

			final ContentValues currentValues = item.toContentValues();
			currentValues.remove("hii_status"); // preserve old value

			int savedCount = getDatabase().update("InspectionItems",
					currentValues,
					"InspectionItems.visit_id = ? AND InspectionItems.location = ? AND InspectionItems.him_chkitem = ?",
					new String[] { String.valueOf(visitId), item.locationCode, item.checklistItem });
			// Example: three items with two already stored give two updates and one insert,
			// returning 3.
			if (savedCount == 0) {
				values.put("visit_id", Long.valueOf(visitId));
				result += getDatabase().insert("InspectionItems", null, values) > 0L ? 1 : 0;
			}
			result += savedCount;
		}

		return result;
	}

	/**
	 * Issues of types 3 and 4 are matched by source_id, not parent_id. Only the number of deleted
	 * history rows is returned.
	 */
	public int deleteInspectionHistoryAndIssues(final long inspectionId) {
		// delete set of Inspection History Issues
		getDatabase().delete("Issues",
				"  (  Issues.issue_type = 3 OR Issues.issue_type = 4 )  AND Issues.source_id = ?",
				new String[] { String.valueOf(inspectionId) });

		return getDatabase().delete("InspectionHistory",
				"InspectionHistory.visit_id = ?",
				new String[] { String.valueOf(inspectionId) });
	}

	/**
	 * Returns the last row with that _id, or null when none exists.
	 */
	public Location getLocationById(final long entityId) {
		Location item = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("Locations", Location.locationColumns, "Locations._id = ?",
					new String[] { String.valueOf(entityId) }, null, null, null);
			while (cursor.moveToNext()) {
				item = new Location(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return item;
	}

	/**
	 * Returns 0 when no visit has that id; otherwise it returns the stored start_date, such as the
	 * one stamped by updateVisitProcessingStatus.
	 */
	public long getVisitStartDate(long visitId) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("Visits",
					new String[] { "start_date" }, "Visits._id = ?",
					new String[] { String.valueOf(visitId) }, null, null, null);
			if (!cursor.moveToFirst()) {
				return 0L;
			}
			return cursor.getLong(cursor.getColumnIndex("start_date"));
		} finally {
			closeCursor(cursor);
		}
	}
}
