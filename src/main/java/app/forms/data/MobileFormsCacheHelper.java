/*
 * Caches mobile form definitions, completed forms with their answers and links, workflows, check
 * lists and documents in SQLite, and rebuilds model objects from those rows. Definitions come in
 * through saveSections, saveRecords and saveCheckLists, and completed data through
 * saveCompletedForms, saveFieldResponse and the two link inserts. Readers such as getForm,
 * loadSection and loadNextSection join the rows back together by domain, kco, smf_code, smg_seq
 * and smk_seq. Every query runs on the database field inherited from BaseDao, which upgradeTable
 * assigns, while createTable builds tables and stacked views in dependency order on the database
 * it is given. Sync checkpoints live apart from these tables, in the LocalStore that
 * getRecordStore resolves.
 */
package app.forms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import app.comm.session.BaseDao;
import app.comm.session.QuerySelection;
import app.form.model.CheckList;
import app.form.model.CompletedForm;
import app.form.model.DocumentLink;
import app.form.model.FieldResponse;
import app.form.model.FormDatabaseLink;
import app.form.model.FormField;
import app.form.model.FormItem;
import app.form.model.FormKeys;
import app.form.model.FormLink;
import app.form.model.FormSection;
import app.form.model.FormSummary;
import app.form.model.IndexedValue;
import app.form.model.LabeledValue;
import app.form.model.PdfFilesKt;
import app.form.model.PositionedItem;
import app.form.model.ResponseImageList;
import app.form.model.SectionResponseLink;
import app.form.model.SectionRow;
import app.form.model.SequencedLabel;
import app.form.model.WorkflowStep;
import app.form.model.WorkflowSteps;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.model.SearchCriteria;
import app.settings.api.LocalStore;
import app.support.AppUtilsKt;

import com.belroren.mcommons.mforms.model.CheckListItem;
import com.belroren.mcommons.mforms.model.CompletedFormType;
import com.belroren.mcommons.mforms.model.DownloadType;
import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.mforms.model.Workflow;
import com.belroren.mcommons.model.SecurityDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.threeten.bp.LocalDate;

/**
 * Local database cache of mobile forms, their sections, fields, responses, links,
 * workflows, check lists and documents.
 */
public class MobileFormsCacheHelper extends BaseDao implements FormStore {
    /**
     * Select list for the completed-forms arm of the union view: 23 columns read from
     * MobileForms_Forms_With_Completed_Linked, then 20 constants for the required-form and
     * document columns this arm lacks. UNION ALL takes its result column names from the leftmost
     * select, so these names label every row of the view, and the other two arrays must keep the
     * same 43-column count and order.
     */
    public static final String[] formsWithCompletedLinkedColumns;

    static {
        // Prefix that qualifies each real column with its view name; 'su-security' and 'su-userid'
        // keep their quotes because an unquoted hyphen would be read as a minus sign.
        String linked = "MobileForms_Forms_With_Completed_Linked.";
        // Each arm writes its own CompletedFormType code into the same slot, COMPLETED_FORM here,
        // which is how a reader of the union tells the three sources apart.
        formsWithCompletedLinkedColumns = new String[] {
                linked + "domain",
                linked + "kco",
                linked + "smf_code",
                linked + "smf_desc",
                linked + "smf_group",
                linked + "smk_entered",
                linked + "sml_table",
                linked + "sml_key1",
                linked + "sml_key2",
                linked + "sml_key3",
                linked + "smk_seq",
                linked + "smk_serial",
                linked + "smz_code",
                linked + "'su-security'",
                linked + "sur_primegroup",
                linked + "'su-userid'",
                linked + "inTransit",
                linked + "smz_desc",
                linked + "smz_ro",
                linked + "sfs_form",
                linked + "IssuesNumber",
                linked + "OpenIssuesNumber",
                linked + "originalSequence",
                "'' AS smu_key",
                "0 AS smu_next",
                "'' AS smu_type",
                CompletedFormType.COMPLETED_FORM.code + " AS CompletedFormType",
                "-1 AS docId",
                "'' AS description",
                "-1 AS pagelistId",
                "0 AS updatable",
                "'' AS downloadType",
                "NULL AS date",
                "'' AS tableName",
                "'' AS key1",
                "'' AS key2",
                "'' AS key3",
                "'' AS field1",
                "'' AS field2",
                "'' AS field3",
                "0 AS download",
                "'' AS userName",
                "0 AS extension"
        };
    }

    /**
     * Required-forms arm, matched slot by slot to formsWithCompletedLinkedColumns. Because names
     * come from the first arm, aliases here only document the slot: the bare smu_type in slot 7
     * appears under the sml_table name, slot 6 (smk_entered) is NULL, and smk_seq is fixed at -1.
     */
    public static final String[] requiredFormsViewColumns = {
            "MobileForms_Required_Forms_View.domain",
            "MobileForms_Required_Forms_View.kco",
            "MobileForms_Required_Forms_View.smf_code",
            "MobileForms_Required_Forms_View.smf_desc",
            "MobileForms_Required_Forms_View.smf_group",
            "NULL",
            "MobileForms_Required_Forms_View.smu_type",
            "''",
            "''",
            "''",
            "-1 AS smk_seq",
            "''",
            "''",
            "''",
            "''",
            "''",
            "0",
            "''",
            "''",
            "'' AS sfs_form",
            "0",
            "0",
            "''",
            "MobileForms_Required_Forms_View.smu_key",
            "MobileForms_Required_Forms_View.smu_next",
            "MobileForms_Required_Forms_View.smu_type",
            CompletedFormType.REQUIRED_FORM.code + " AS CompletedFormType",
            "-1 AS docId",
            "'' AS description",
            "-1 AS pagelistId",
            "0 AS updatable",
            "'' AS downloadType",
            "NULL AS date",
            "'' AS tableName",
            "'' AS key1",
            "'' AS key2",
            "'' AS key3",
            "'' AS field1",
            "'' AS field2",
            "'' AS field3",
            "0 AS download",
            "'' AS userName",
            "0 AS extension",
    };

    /**
     * Updatable-documents arm, again 43 slots. Document data fills form slots as well as its own
     * trailing columns: docId sits in the smf_code slot, description in smf_desc and date in
     * smk_entered, and the same values appear again under docId, description and date near the
     * end. Rows come only from documents with updatable=1, as the MobileForms_Documents_Updatable
     * view selects.
     */
    public static final String[] documentsUpdatableColumns = {
            "''",
            "MobileForms_Documents_Updatable.kco",
            "MobileForms_Documents_Updatable.docId",
            "MobileForms_Documents_Updatable.description",
            "''",
            "MobileForms_Documents_Updatable.date",
            "''",
            "''",
            "''",
            "''",
            "-1 AS smk_seq",
            "''",
            "''",
            "''",
            "''",
            "''",
            "0",
            "''",
            "''",
            "'' AS sfs_form",
            "0",
            "0",
            "''",
            "'' AS smu_key",
            "0 AS smu_next",
            "'' AS smu_type",
            CompletedFormType.UPDATABLE_DOCUMENT.code + " AS CompletedFormType",
            "MobileForms_Documents_Updatable.docId",
            "MobileForms_Documents_Updatable.description",
            "MobileForms_Documents_Updatable.pagelistId",
            "MobileForms_Documents_Updatable.updatable",
            "MobileForms_Documents_Updatable.downloadType",
            "MobileForms_Documents_Updatable.date",
            "MobileForms_Documents_Updatable.tableName",
            "MobileForms_Documents_Updatable.key1",
            "MobileForms_Documents_Updatable.key2",
            "MobileForms_Documents_Updatable.key3",
            "MobileForms_Documents_Updatable.field1",
            "MobileForms_Documents_Updatable.field2",
            "MobileForms_Documents_Updatable.field3",
            "MobileForms_Documents_Updatable.download",
            "MobileForms_Documents_Updatable.userName",
            "MobileForms_Documents_Updatable.extension",
    };

    /**
     * Stacks the three arms with UNION ALL, which keeps every row and removes no duplicates.
     * createTable drops the old view first and runs this only after its three source views exist;
     * CREATE VIEW IF NOT EXISTS alone would keep an older definition in place.
     */
    public static final String completedRequiredFormsUnionSql =
            "CREATE VIEW IF NOT EXISTS MobileForms_Completed_Required_Forms_Union AS SELECT " +
                    TextUtils.join(",", formsWithCompletedLinkedColumns) +
                    " FROM " + "MobileForms_Forms_With_Completed_Linked" +
                    " UNION ALL SELECT " +
                    TextUtils.join(",", requiredFormsViewColumns) +
                    " FROM " + "MobileForms_Required_Forms_View" +
                    " UNION ALL SELECT " +
                    TextUtils.join(",", documentsUpdatableColumns) +
                    " FROM " + "MobileForms_Documents_Updatable";

    /**
     * Documents qualify when their downloadType is ALWAYS or their download flag is 1.
     * clearDownloadFlag and setDownloadFlag set that flag.
     */
    public static final String documentsToDownloadSql =
            "CREATE VIEW IF NOT EXISTS MobileForms_Documents_To_Download AS SELECT * FROM MobileForms_Documents WHERE downloadType='"
            + DownloadType.ALWAYS.code + "' OR download=1";

    /**
     * Template counterpart of the documents download view: only templates whose downloadType
     * equals the ALWAYS code qualify, and queryDocuments reads from it.
     */
    public static final String documentTemplatesToDownloadSql =
            "CREATE VIEW IF NOT EXISTS MobileForms_Document_Templates_To_Download AS SELECT * FROM MobileForms_Document_Templates WHERE downloadType='"
            + DownloadType.ALWAYS.code + "'";

    /**
     * Forms arm of the forms-and-templates union, 16 columns that line up one for one with
     * documentTemplatesUnionColumns. Form rows carry -1 or empty values in the template slots and
     * isForm 1.
     */
    public static final String[] formsWithTypesColumns = {
            "domain",
            "kco",
            "smf_code",
            "smf_desc",
            "smf_group",
            "sfs_form",
            "smf_live",
            "smf_retired",
            "smf_type",
            "-1 AS sequence",
            "-1 AS docId",
            "'' AS description",
            "-1 AS pagelistId",
            "'' AS downloadType",
            "'' AS type",
            "1 AS isForm",
    };

    /**
     * Template arm of that union. Each template is presented as a live, unretired form: its
     * sequence, cast to text, fills smf_code and its description fills smf_desc, so a template
     * with sequence 7 shows smf_code '7'. isForm 0 separates these rows from real forms.
     */
    public static final String[] documentTemplatesUnionColumns = {
            "'' AS domain",
            "kco",
            "CAST(sequence AS TEXT) AS smf_code",
            "description AS smf_desc",
            "'' AS smf_group",
            "'' AS sfs_form",
            "1 AS smf_live",
            "0 AS smf_retired",
            "'' AS smf_type",
            "sequence",
            "docId",
            "description",
            "pagelistId",
            "downloadType",
            "type",
            "0 AS isForm",
    };

    /**
     * Creates the forms-and-templates union from MobileForms_Forms_With_Types and
     * MobileForms_Document_Templates; createTable runs it last, once both sources exist. A form
     * with several types appears once per type, since its arm reads the types join.
     */
    public static final String formWithTypesDocumentTemplatesUnionSql =
            "CREATE VIEW IF NOT EXISTS MobileForms_Form_With_Types_Document_Templates_Union AS SELECT " +
                    TextUtils.join(",", formsWithTypesColumns) + " FROM " + "MobileForms_Forms_With_Types"
                    + " UNION ALL SELECT " +
                    TextUtils.join(",", documentTemplatesUnionColumns) + " FROM " + "MobileForms_Document_Templates";

    /**
     * Application context rather than the caller's, so the helper keeps no reference to a
     * shorter-lived component; copyResponseImages and deleteRows use it to locate files.
     */
    public final Context appContext;

    public MobileFormsCacheHelper(Context context) {
        super(FormStore.class, true);
        appContext = context.getApplicationContext();
    }

    /**
     * Resolves the LocalStore from the registry on every call; it holds the per-table sync
     * checkpoints that the methods ending in UpdatesSince read and write.
     */
    public final LocalStore getRecordStore() {
        return registry.resolve(LocalStore.class);
    }

    /**
     * The checkpoint is keyed by domain, kco and a fixed name; saveHeadersUpdatesSince writes
     * under the same MobileForms_Forms_Headers key.
     */
    @Override
    public String getHeadersUpdatesSince(String domain, int kco) {
        return getRecordStore().queryValue(domain, kco, "MobileForms_Forms_Headers");
    }

    /**
     * Reads the check-list checkpoint that saveChecklistsUpdatesSince stores under
     * MobileForms_CheckLists.
     */
    @Override
    public String getChecklistsUpdatesSince(String domain, int kco) {
        return getRecordStore().queryValue(domain, kco, "MobileForms_CheckLists");
    }

    /**
     * Stores the value under the same key that getChecklistsUpdatesSince reads.
     */
    @Override
    public void saveChecklistsUpdatesSince(String domain, int kco, String value) {
        getRecordStore().insertRecord(domain, kco, "MobileForms_CheckLists", value);
    }

    /**
     * Stored under MobileForms_Workflows, the key getWorkflowsUpdatesSince reads back.
     */
    @Override
    public void saveWorkflowsUpdatesSince(String domain, int kco, String value) {
        getRecordStore().insertRecord(domain, kco, "MobileForms_Workflows", value);
    }

    /**
     * One transaction covers every code, so either all listed check lists and their items are
     * removed or none are.
     */
    @Override
    public void deleteChecklists(String domain, int kco, List<String> codes) {
        database.beginTransaction();
        try {
            Iterator<String> iterator = codes.iterator();
            while (iterator.hasNext()) {
                String[] delArgs = {iterator.next()};
                // The check-list header and its items are deleted together; rows are matched on
                // smx_code alone.
                database.delete("MobileForms_Checklists", "smx_code=?", delArgs);
                database.delete("MobileForms_Checklists_Items", "smx_code=?", delArgs);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Clears only the manual flag: a document whose downloadType is the ALWAYS code still passes
     * the download view afterwards.
     */
    @Override
    public void clearDownloadFlag(long docId) {
        ContentValues values = new ContentValues();
        values.put("download", 0);
        String[] whereArgs = new String[] {String.valueOf(docId)};
        // docId is UNIQUE in MobileForms_Documents, so at most one row changes.
        database.update("MobileForms_Documents", values, "docId=?", whereArgs);
    }

    @Override
    public void setDownloadFlag(long docId, boolean download) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0 to match the download=1 test in the download view.
        values.put("download", download ? 1 : 0);
        String[] whereArgs = new String[] {String.valueOf(docId)};
        database.update("MobileForms_Documents", values, "docId=?", whereArgs);
    }

    /**
     * Removes the named workflows for one domain and kco inside one transaction.
     */
    @Override
    public void deleteWorkflows(String domain, int kco, List<String> codes) {
        try {
            database.beginTransaction();
            for (String code : codes) {
                String[] selectionArgs = {domain, String.valueOf(kco), code};
                // The three-column condition is the table's primary key, so each code removes at
                // most one row.
                database.delete("MobileForms_Workflows", "domain=? AND kco=? AND wfp_code=?", selectionArgs);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads the workflow checkpoint written by saveWorkflowsUpdatesSince.
     */
    @Override
    public String getWorkflowsUpdatesSince(String domain, int kco) {
        return getRecordStore().queryValue(domain, kco, "MobileForms_Workflows");
    }

    /**
     * Returns every workflow cached for domain and kco in cursor order, or an empty list when none
     * are cached; loadSection and loadNextSection attach this whole list to a section.
     */
    public List<Workflow> getWorkflows(String domain, int kco) {
        List<Workflow> workflows = new ArrayList<>();
        String[] selectionArgs = new String[]{domain, String.valueOf(kco)};
        Cursor cursor = database.query("MobileForms_Workflows", null,
                "domain=? AND kco=?", selectionArgs, null, null, null, null);
        while (cursor.moveToNext()) {
            workflows.add(Workflow.fromCursor(cursor));
        }
        closeCursor(cursor);
        return workflows;
    }

    /**
     * Upserts workflows in one transaction.
     */
    @Override
    public void saveWorkflows(String domain, int kco, List<Workflow> workflows) {
        try {
            database.beginTransaction();
            for (Workflow workflow : workflows) {
                // A fresh ContentValues per workflow; domain and kco come from the arguments, not
                // from the Workflow.
                ContentValues values = new ContentValues();
                values.put("wfp_code", workflow.code);
                values.put("wfp_desc", workflow.description);
                values.put("wfg_code", workflow.groupCode);
                values.put("domain", domain);
                values.put("kco", kco);
                // The primary key is (domain, kco, wfp_code), so CONFLICT_REPLACE overwrites a
                // workflow already cached under the same code instead of failing.
                database.insertWithOnConflict("MobileForms_Workflows", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads the workflow steps recorded for a completed form, filtered by domain, kco and smk_seq
     * across all its sections and rows, ordered by smw_seq; an empty list when there are none.
     */
    @Override
    public List<WorkflowStep> getFormLinks(String domain, int kco, String sequence, String workflowCode) {
        ArrayList<WorkflowStep> workflowSteps = new ArrayList<>();
        String[] selectionArgs = {domain, Integer.toString(kco), sequence};
        Cursor cursor = database.query("MobileForms_Workflows_Responses", null,
                "domain=? AND kco=? AND smk_seq=?", selectionArgs, null, null, "smw_seq ASC");
        try {
            if (hasRows(cursor)) {
                int processCodeIndex = cursor.getColumnIndex("wfp_code");
                int tableIndex = cursor.getColumnIndex("sml_row");
                int sectionSeqIndex = cursor.getColumnIndex("smg_seq");
                int orderIndex = cursor.getColumnIndex("smw_seq");
                int stepTextIndex = cursor.getColumnIndex("sme_text");
                int dateIndex = cursor.getColumnIndex("smw_due");
                workflowSteps.ensureCapacity(cursor.getCount());
                while (cursor.moveToNext()) {
                    String code = cursor.getString(processCodeIndex);
                    int sequenceSection = cursor.getInt(sectionSeqIndex);
                    int tableOrder = cursor.getInt(tableIndex);
                    int order = cursor.getInt(orderIndex);
                    String stepText = cursor.getString(stepTextIndex);
                    // smw_due may be NULL; it maps to a null Long so a missing due date stays
                    // distinct from 0.
                    Long date = !cursor.isNull(dateIndex) ? Long.valueOf(cursor.getLong(dateIndex)) : null;
                    workflowSteps.add(new WorkflowStep(code, sequenceSection, tableOrder, order, stepText, date));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return workflowSteps;
    }

    /**
     * Narrower than getFormLinks: the steps of one section and one table row of a completed form,
     * taken from the link's completedSequence, sectionSequence and order and sorted by smw_seq.
     * loadSection and loadNextSection use it to fill each row's workflow steps.
     */
    public List<WorkflowStep> getWorkflowResponses(String domain, int kco, SectionResponseLink sectionResponseLink) {
        String sequence = sectionResponseLink.completedSequence;
        int sectionSequence = sectionResponseLink.sectionSequence;
        int order = sectionResponseLink.getOrder();
        ArrayList<WorkflowStep> workflowSteps = new ArrayList<>();
        String message = "Getting workflow for " + sectionResponseLink;
        Logger.debug();
        Cursor cursor = database.query("MobileForms_Workflows_Responses", null,
                "domain=? AND kco=? AND smk_seq=? AND smg_seq=? AND sml_row=?",
                new String[]{domain, Integer.toString(kco), sequence, String.valueOf(sectionSequence),
                        String.valueOf(order)}, null, null,
                "smw_seq ASC");
        try {
            if (hasRows(cursor)) {
                int processCodeIndex = cursor.getColumnIndex("wfp_code");
                int tableIndex = cursor.getColumnIndex("sml_row");
                int sectionSeqIndex = cursor.getColumnIndex("smg_seq");
                int orderIndex = cursor.getColumnIndex("smw_seq");
                int stepTextIndex = cursor.getColumnIndex("sme_text");
                int dateIndex = cursor.getColumnIndex("smw_due");
                workflowSteps.ensureCapacity(cursor.getCount());
                while (cursor.moveToNext()) {
                    String code = cursor.getString(processCodeIndex);
                    int sectionSeq = cursor.getInt(sectionSeqIndex);
                    int tableOrder = cursor.getInt(tableIndex);
                    int smwSeq = cursor.getInt(orderIndex);
                    String stepText = cursor.getString(stepTextIndex);
                    Long date = !cursor.isNull(dateIndex) ? Long.valueOf(cursor.getLong(dateIndex)) : null;
                    workflowSteps.add(new WorkflowStep(code, sectionSeq, tableOrder, smwSeq, stepText, date));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return workflowSteps;
    }

    /**
     * Extra photos attached to one section row of a completed form. Only the sme_value path comes
     * from each record; every image gets the link's order and section sequence.
     */
    public List<ResponseImage> getPhotoResponses(String domain, int kco, SectionResponseLink sectionResponseLink) {
        String formSequence = sectionResponseLink.completedSequence;
        int sectionSequence = sectionResponseLink.sectionSequence;
        int order = sectionResponseLink.getOrder();
        ArrayList<ResponseImage> images = new ArrayList<>();
        Cursor cursor = database.query("MobileForms_Extra_Photos", null,
                "domain=? AND kco=? AND smk_seq=? AND smg_seq=? AND sml_row=?",
                new String[]{domain, String.valueOf(kco), formSequence,
                String.valueOf(sectionSequence), String.valueOf(order)}, null, null, null);
        int photoDataIndex = cursor.getColumnIndex("sme_value");
        while (cursor.moveToNext()) {
            String photo = cursor.getString(photoDataIndex);
            images.add(new ResponseImage("", "", photo, order, sectionSequence, 0));
        }
        closeCursor(cursor);
        return images;
    }

    /**
     * Replaces all workflow steps of one section row with the given steps.
     */
    @Override
    public void updateFieldRecord(String domain, int kco, SectionResponseLink sectionResponseLink,
                                  WorkflowSteps workflow) {
        // domain, kco and smk_seq stay fixed while each step's fillValues writes its own columns
        // into the same ContentValues.
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("kco", kco);
        values.put("smk_seq", sectionResponseLink.completedSequence);
        // The delete and the inserts share one transaction, so if an insert throws, the row keeps
        // its previous steps instead of ending up empty.
        database.beginTransaction();
        try {
            // Deleting the row's old steps first makes the stored set equal the given
            // WorkflowSteps; steps no longer in the list would otherwise remain.
            deleteWorkflowResponses(domain, kco, sectionResponseLink);
            for (Iterator iterator = workflow.iterator(); iterator.hasNext();) {
                WorkflowStep workflowStep = (WorkflowStep) iterator.next();
                int order = workflowStep.row;
                Logger.debug();
                workflowStep.fillValues(values);
                database.insertWithOnConflict("MobileForms_Workflows_Responses", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same replace-all pattern as updateFieldRecord: the row's old extra photos are deleted and
     * the given ones inserted within one transaction.
     */
    @Override
    public void saveFieldValues(String domain, int kco, SectionResponseLink sectionResponseLink,
                                ResponseImageList photos) {
        String sequence = sectionResponseLink.completedSequence;
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("kco", kco);
        values.put("smk_seq", sequence);
        database.beginTransaction();
        try {
            deleteExtraPhotosForResponse(domain, kco, sectionResponseLink);
            for (Iterator iterator = photos.iterator(); iterator.hasNext();) {
                ResponseImage responseImage = (ResponseImage) iterator.next();
                // The delete uses the link's section and row, while each insert takes its section
                // and row from the image itself.
                values.put("sme_value", responseImage.localPath);
                values.put("smg_seq", responseImage.sectionSequence);
                values.put("sml_row", responseImage.tableLinkOrder);
                database.insertWithOnConflict("MobileForms_Extra_Photos", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes every extra-photo record of the completed form, across all sections and rows; it
     * only issues the database delete, so files on disk are left alone.
     */
    @Override
    public void saveSignature(String domain, int kco, String sequence) {
        Logger.debug();
        database.delete("MobileForms_Extra_Photos", "domain=? AND kco=? AND smk_seq=?", new String[] {
                domain, String.valueOf(kco), sequence});
    }

    /**
     * Returns all extra photos of a completed form, each with the section and row read from its
     * record; deleteFormData uses it to find the files to remove.
     */
    @Override
    public List<ResponseImage> getFormImages(String domain, int kco, String sequence) {
        ArrayList<ResponseImage> formImages = new ArrayList<>();
        Cursor cursor = database.query("MobileForms_Extra_Photos", null,
                "domain=? AND kco=? AND smk_seq=?", new String[]{domain, String.valueOf(kco),
                sequence}, null, null, null);
        int photoDataIndex = cursor.getColumnIndex("sme_value");
        int sectionSequenceIndex = cursor.getColumnIndex("smg_seq");
        int tableLinkOrderIndex = cursor.getColumnIndex("sml_row");
        while (cursor.moveToNext()) {
            String photo = cursor.getString(photoDataIndex);
            int sectionSequence = cursor.getInt(sectionSequenceIndex);
            int tableLinkOrder = cursor.getInt(tableLinkOrderIndex);
            formImages.add(new ResponseImage("", "", photo,
                    tableLinkOrder, sectionSequence, 0));
        }
        closeCursor(cursor);
        return formImages;
    }

    /**
     * Loads the responses from sectionSequence onward, keeps the image-bearing ones and turns them
     * into ResponseImage objects; a sectionSequence of 0 covers the whole form, as getFieldList
     * defines.
     */
    @Override
    public List<ResponseImage> getImages(String domain, int kco, String sequence, int sectionSequence) {
        List<FieldResponse> formFields = getFieldList(domain, kco, sequence, sectionSequence);
        formFields = filterResponses(formFields);
        return collectResponseImages(formFields);
    }

    /**
     * Image-typed responses add their single image when getImage returns one, and PHOTO responses
     * add their whole list. A response that is both contributes both, so the result can grow past
     * the size it was presized to.
     */
    public final List<ResponseImage> collectResponseImages(List<FieldResponse> responses) {
        ArrayList<ResponseImage> images = new ArrayList<>(responses.size());
        for (FieldResponse response : responses) {
            if (response.isImageType()) {
                ResponseImage image = response.getImage(null);
                if (image != null) {
                    images.add(image);
                }
            }
            if ("PHOTO".equals(response.type)) {
                images.addAll(response.getImages());
            }
        }
        return images;
    }

    /**
     * Keeps, in input order, the responses collectResponseImages can draw images from: image-typed
     * ones and those of type PHOTO.
     */
    public final List<FieldResponse> filterResponses(List<FieldResponse> responses) {
        ArrayList<FieldResponse> imageResponses = new ArrayList<>(responses.size());
        for (FieldResponse response : responses) {
            if (response.isImageType() || "PHOTO".equals(response.type)) {
                imageResponses.add(response);
            }
        }
        return imageResponses;
    }

    /**
     * Builds a display label from the section title and, when an element row exists, its
     * sectionDescription after ' - '. The element is the one in the image's section whose smy_seq
     * equals the image's tableLinkOrder. Returns null when the section itself is not cached.
     */
    @Override
    public String getImageUrl(String domain, int kco, String formCode, String displayName, ResponseImage image) {
        FormSection section = getSection(domain, kco, formCode, image.sectionSequence);
        if (section == null) {
            return null;
        }
        String sectionName = section.title;
        int sectionSequence = image.sectionSequence;
        int order = image.tableLinkOrder;
        String[] args = new String[]{domain, String.valueOf(kco), formCode,
                String.valueOf(sectionSequence), String.valueOf(order)};
        // rowid is listed first and ' *' adds all columns; only the five named columns are read
        // below.
        Cursor cursor = database.query("MobileForms_Elements", new String[]{"rowid", " *"},
                "domain=? AND kco=? AND smf_code=? AND smg_seq=? AND smy_seq=?", args,
                null, null, null, null);
        SectionRow sectionRow = null;
        if (hasRows(cursor)) {
            // Only the first matching element is used; the UNIQUE key on domain, kco, smf_code,
            // smg_seq and smy_seq allows just one.
            cursor.moveToNext();
            int formCodeIndex = cursor.getColumnIndex("smf_code");
            int sectionSequenceIndex = cursor.getColumnIndex("smg_seq");
            int elementSequenceIndex = cursor.getColumnIndex("smy_seq");
            int elementDescriptionIndex = cursor.getColumnIndex("smy_desc");
            int elementExtendCodeIndex = cursor.getColumnIndex("smx_code");
            String readFormCode = cursor.getString(formCodeIndex);
            String readSectionSequence = cursor.getString(sectionSequenceIndex);
            String elementSequence = cursor.getString(elementSequenceIndex);
            String elementDescription = cursor.getString(elementDescriptionIndex);
            String elementExtendCode = cursor.getString(elementExtendCodeIndex);
            sectionRow = new SectionRow(readFormCode, readSectionSequence, elementSequence,
                    elementDescription, elementExtendCode);
        }
        closeCursor(cursor);
        // With section title 'Roof' and a sectionDescription of 'North' the label is 'Roof -
        // North'; without an element it is just 'Roof'.
        return sectionRow != null
                ? new StringBuilder(sectionName).append(" - ").append(sectionRow.sectionDescription).toString()
                : sectionName;
    }

    /**
     * With firstSection 0, every answered field of the completed form comes back from one query.
     * Otherwise fields are gathered section by section, starting at firstSection, and for sections
     * 10 and 20 where 10's smg_next is 20, firstSection 20 returns section 20's fields followed by
     * section 10's.
     */
    @Override
    public List<FieldResponse> getFieldList(String domain, int kco, String sequence, int firstSection) {
        if (firstSection == 0) {
            return getFieldResponses(domain, kco, sequence);
        }
        ArrayList<FieldResponse> fields = new ArrayList<>();
        ArrayList<FieldResponse> formFields;
        int sectionSequence = firstSection;
        String sectionSequenceStr = Integer.toString(sectionSequence);
        do {
            formFields = new ArrayList<>();
            // The view joins fields, sections and responses; the filter drops retired fields and
            // sections and rows without smh_seq, and fields come in smh_seq order within each
            // section.
            Cursor cursor = database.query("MobileForms_Form_Fields_With_Responses", null,
                    "domain=? AND kco=? AND smk_seq=? AND smg_seq=? AND smh_seq IS NOT NULL AND smh_retired=0 AND smg_retired=0",
                    new String[]{domain, Integer.toString(kco), sequence, sectionSequenceStr}, null, null,
                    "smh_seq ASC");
            try {
                formFields.addAll(readFieldResponses(cursor));
            } finally {
                closeCursor(cursor);
            }
            fields.addAll(formFields);
            // The form code needed to find sections comes from the completed-form row, not from an
            // argument; when that row is missing the walk stops after the first section.
            CompletedForm completedForm = getCompletedForm(domain, kco, sequence);
            if (completedForm != null) {
                // Follow the section that leads here either as next or as error section.
                Cursor nextCursor = database.rawQuery(
                        "SELECT * FROM MobileForms_Sections WHERE domain=? AND kco=? AND smf_code=? AND (smg_next=? OR smg_error=?)",
                        new String[]{domain, Integer.toString(kco), completedForm.formCode,
                                sectionSequenceStr, sectionSequenceStr});
                try {
                    // Only the first matching section is followed if several point at the current
                    // one; setting the sequence to 0 ends the loop.
                    if (nextCursor.moveToNext()) {
                        FormSection nextSection = FormSection.fromCursor(nextCursor, sequence);
                        sectionSequence = nextSection.sequence;
                        sectionSequenceStr = Integer.toString(sectionSequence);
                    } else {
                        sectionSequence = 0;
                    }
                } finally {
                    closeCursor(nextCursor);
                }
            } else {
                sectionSequence = 0;
            }
        } while (sectionSequence != 0);
        return fields;
    }

    /**
     * All answered, non-retired fields of one completed form across every section, in smh_seq
     * order; the filter equals getFieldList's without the section test.
     */
    public List<FieldResponse> getFieldResponses(String domain, int kco, String sequence) {
        ArrayList<FieldResponse> responses = new ArrayList<>();
        Cursor cursor = database.query("MobileForms_Form_Fields_With_Responses", null,
                "domain=? AND kco=? AND smk_seq=? AND smh_seq IS NOT NULL AND smh_retired=0 AND smg_retired=0",
                new String[]{domain, Integer.toString(kco), sequence}, null, null, "smh_seq ASC");
        try {
            responses.addAll(readFieldResponses(cursor));
        } finally {
            closeCursor(cursor);
        }
        return responses;
    }

    /**
     * Turns each joined row into a FieldResponse that pairs the field definition with its stored
     * sme_value, sml_row and sme_xlist. FormField.ColumnIndices resolves the definition's column
     * positions once per cursor rather than per row. The caller keeps ownership of the cursor and
     * closes it.
     */
    public final List<FieldResponse> readFieldResponses(Cursor cursor) {
        ArrayList<FieldResponse> responses = new ArrayList<>();
        if (hasRows(cursor)) {
            FormField.ColumnIndices indices = new FormField.ColumnIndices(cursor);
            responses.ensureCapacity(cursor.getCount());
            int valueIndex = cursor.getColumnIndex("sme_value");
            int rowIndex = cursor.getColumnIndex("sml_row");
            int xListIndex = cursor.getColumnIndex("sme_xlist");
            cursor.getColumnIndex("smf_code");
            while (cursor.moveToNext()) {
                responses.add(FieldResponse.create(FormField.fromCursor(cursor, indices), cursor.getString(valueIndex),
                        cursor.getInt(rowIndex), cursor.getString(xListIndex)));
            }
        }
        return responses;
    }

    /**
     * Codes of every cached form definition for domain and kco, live or retired, in cursor order.
     */
    @Override
    public List<String> getFormCodes(String domain, int kco) {
        ArrayList<String> formCodes = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT smf_code FROM MobileForms_Forms WHERE domain=? AND kco=?",
                new String[]{domain, Integer.toString(kco)});
        try {
            if (hasRows(cursor)) {
                formCodes.ensureCapacity(cursor.getCount());
                while (cursor.moveToNext()) {
                    formCodes.add(cursor.getString(0));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return formCodes;
    }

    /**
     * Returns the smh_type column of the one field addressed by form, section and field sequence,
     * or an empty string when that field is not cached.
     */
    @Override
    public String getFormValue(String domain, int kco, String formCode, int sectionSequence, int fieldSequence) {
        String[] args = {domain, String.valueOf(kco), formCode,
                String.valueOf(sectionSequence), String.valueOf(fieldSequence)};
        Cursor cursor = database.query("MobileForms_Fields", new String[]{"smh_type"},
                "domain=? AND kco=? AND smf_code=? AND smg_seq=? AND smh_seq=?",
                args, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return "";
            }
            return cursor.getString(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * The boolean is stored in the INTEGER column as 1 or 0; saveCompletedForms reads it back with
     * getInt and skips a form while it is above 0.
     */
    @Override
    public void setInTransit(String domain, int kco, String sequence, boolean inTransit) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("inTransit", inTransit);
            database.update("MobileForms_Completed_Forms", values, "kco=? AND domain=? AND smk_seq=?",
                    new String[]{String.valueOf(kco), domain, sequence});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        Logger.debug();
    }

    /**
     * smz_code is the status code; getFormSequence reads it back, and
     * MobileForms_Forms_With_Completed joins it to MobileForms_Statuses for smz_desc and smz_ro.
     */
    @Override
    public void updateFormStatus(String domain, int kco, String sequence, String formCode, String status) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("smz_code", status);
            String[] whereArgs = {String.valueOf(kco), domain, formCode, sequence};
            database.update("MobileForms_Completed_Forms", values,
                    "kco=? AND domain=? AND smf_code=? AND smk_seq=?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A non-null smk_serial changes how buildFormFilter treats the form under a tag, and getRowIds
     * lists only forms that have one.
     */
    @Override
    public void updateSerial(String domain, int kco, String sequence, String formCode, String serial) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("smk_serial", serial);
            database.update("MobileForms_Completed_Forms", values,
                    "kco=? AND domain=? AND smf_code=? AND smk_seq=?",
                    new String[]{String.valueOf(kco), domain, formCode, sequence});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads a per-sequence checkpoint from the LocalStore under MobileForms_Completed_Forms.
     */
    @Override
    public String getCompletedFormsUpdatesSince(String domain, int kco, String sequence) {
        return getRecordStore().readValue(domain, kco, "MobileForms_Completed_Forms", sequence);
    }

    /**
     * Every stored link of one completed form and form code, the row-0 link and numbered page
     * links alike, in cursor order.
     */
    @Override
    public List<FormDatabaseLink> getLinks(String domain, int kco, String sequence, String formCode) {
        ArrayList<FormDatabaseLink> links = new ArrayList<>();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM MobileForms_Forms_Links WHERE domain=? AND kco=? AND smk_seq=? AND smf_code=?",
                new String[]{domain, Integer.toString(kco), sequence, formCode});
        try {
            if (hasRows(cursor)) {
                links.ensureCapacity(cursor.getCount());
                int table = cursor.getColumnIndex("sml_table");
                int key1 = cursor.getColumnIndex("sml_key1");
                int key2 = cursor.getColumnIndex("sml_key2");
                int key3 = cursor.getColumnIndex("sml_key3");
                int order = cursor.getColumnIndex("sml_row");
                while (cursor.moveToNext()) {
                    links.add(new FormDatabaseLink(cursor.getString(table),
                            cursor.getString(key1),
                            cursor.getString(key2),
                            cursor.getString(key3),
                            cursor.getInt(order)));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return links;
    }

    /**
     * Writes the primary link, always with sml_row 0, the row the completed-forms views join on.
     * CONFLICT_REPLACE overwrites a row with the same UNIQUE key; a failed insert is only logged,
     * and the returned link reports row 0 either way.
     */
    @Override
    public FormDatabaseLink insertLink(String domain, int kco, String sequence, String formCode,
                                       FormLink formLink) {
        String table = formLink.table;
        String key1 = formLink.key1;
        String key2 = formLink.key2;
        String key3 = formLink.key3;
        // table and key1 are required; checkStringNotEmpty is called on both before anything is
        // written.
        AppUtilsKt.checkStringNotEmpty(table);
        AppUtilsKt.checkStringNotEmpty(key1);
        // sml_key2 and sml_key3 are NOT NULL with default ''; writing '' for a missing key keeps
        // it equal to the default, so it compares the same way in the UNIQUE key and in
        // insertPageLink's lookup.
        String key2Value = key2 == null ? "" : key2;
        String key3Value = key3 == null ? "" : key3;
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("kco", kco);
        values.put("smk_seq", sequence);
        values.put("smf_code", formCode);
        values.put("sml_table", table);
        values.put("sml_key1", key1);
        values.put("sml_key2", key2Value);
        values.put("sml_key3", key3Value);
        values.put("sml_row", 0);
        String message = "Add to cache database the database link with values " + values;
        Logger.debug();
        if (database.insertWithOnConflict("MobileForms_Forms_Links", null,
                values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            Logger.warn("MobileFormsCacheHelper", "Fail to put database link into cache");
        }
        return new FormDatabaseLink(formLink, 0);
    }

    /**
     * Returns an existing link with the same form, table and three keys unchanged, keeping its row
     * number; otherwise it inserts a page link whose row number is derived from the links already
     * stored. Null key2 and key3 become '' first so the lookup compares them with the stored
     * defaults.
     */
    @Override
    public FormDatabaseLink insertPageLink(String domain, int kco, String sequence, String formCode,
                                           FormLink formLink, int keyBitFlags) {
        String table = formLink.table;
        String key1 = formLink.key1;
        String key2 = formLink.key2;
        String key3 = formLink.key3;
        AppUtilsKt.checkStringNotEmpty(table);
        AppUtilsKt.checkStringNotEmpty(key1);
        if (key2 == null) {
            key2 = "";
        }
        if (key3 == null) {
            key3 = "";
        }
        String[] args = {domain, Integer.toString(kco), sequence, formCode,
                table, key1, key2, key3};
        Cursor cursor = database.rawQuery(
                "SELECT sml_table, sml_key1, sml_key2, sml_key3, sml_row FROM MobileForms_Forms_Links WHERE domain=? AND kco=? AND smk_seq=? AND smf_code=? AND sml_table=? AND sml_key1=? AND sml_key2=? AND sml_key3=?",
                args);
        FormDatabaseLink link;
        try {
            if (hasRows(cursor)) {
                Logger.debug();
                cursor.moveToNext();
                link = new FormDatabaseLink(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4));
            } else {
                // The new row number counts the existing non-primary links that share the flagged keys.
                QuerySelection filterSelection = new QuerySelection(
                        "domain=? AND kco=? AND smk_seq=? AND smf_code=? AND sml_row<>0",
                        domain, Integer.valueOf(kco), sequence, formCode);
                // Bit 1 restricts the count to rows sharing key1, bit 2 to rows sharing key2 and
                // bit 4 to rows sharing key3. With keyBitFlags 3 and two numbered links already
                // stored under the same key1 and key2, the count is 2 and the new link gets row 3;
                // with flags 0 every numbered link of the form counts.
                if ((keyBitFlags & 1) == 1) {
                    filterSelection.query.append(" AND sml_key1=?");
                    filterSelection.addArgs(key1);
                }
                if ((keyBitFlags & 2) == 2) {
                    filterSelection.query.append(" AND sml_key2=?");
                    filterSelection.addArgs(key2);
                }
                if ((keyBitFlags & 4) == 4) {
                    filterSelection.query.append(" AND sml_key3=?");
                    filterSelection.addArgs(key3);
                }
                // A sy_mobfel row is not counted: it keeps its own number, the third key, as
                // convertMobfelLinks reads it.
                long count = "sy_mobfel".equalsIgnoreCase(table) ? Long.parseLong(key3)
                        : DatabaseUtils.queryNumEntries(database, "MobileForms_Forms_Links",
                        filterSelection.getQueryString(), filterSelection.getArgsArray()) + 1L;
                // For sy_mobfel, key3 must parse as a long or parseLong throws before the insert;
                // the number is cast to int for the returned link.
                Logger.debug();
                ContentValues values = new ContentValues();
                values.put("domain", domain);
                values.put("kco", kco);
                values.put("smk_seq", sequence);
                values.put("smf_code", formCode);
                values.put("sml_table", table);
                values.put("sml_key1", key1);
                values.put("sml_key2", key2);
                values.put("sml_key3", key3);
                values.put("sml_row", count);
                String message = "Add to cache database the database link with values " + values;
                // This is a plain insert, not a replace. On a UNIQUE conflict (the key leaves out
                // smf_code and sml_row), insert returns -1 and only the warning is logged. The
                // link is still returned with the new row number.
                if (database.insert("MobileForms_Forms_Links", null, values) == -1L) {
                    Logger.warn("MobileFormsCacheHelper", "Fail to put database link into cache");
                }
                // The link carries the computed row number whether or not the insert succeeded.
                link = new FormDatabaseLink(formLink, (int) count);
            }
        } finally {
            closeCursor(cursor);
        }
        return link;
    }

    /**
     * Removes the workflow steps of one section row of a completed form; updateFieldRecord calls
     * it inside its transaction before writing the new steps.
     */
    public final void deleteWorkflowResponses(String domain, int kco, SectionResponseLink sectionResponseLink) {
        String sequence = sectionResponseLink.completedSequence;
        int sectionSequence = sectionResponseLink.sectionSequence;
        int order = sectionResponseLink.getOrder();
        String[] args = new String[]{domain, String.valueOf(kco), sequence,
                String.valueOf(sectionSequence), String.valueOf(order)};
        database.delete("MobileForms_Workflows_Responses",
                "domain=? AND kco=? AND smk_seq=? AND smg_seq=? AND sml_row=?", args);
    }

    /**
     * Removes the extra-photo records of one section row; only database rows are deleted, the
     * image files stay.
     */
    public final void deleteExtraPhotosForResponse(String domain, int kco, SectionResponseLink sectionResponseLink) {
        String sequence = sectionResponseLink.completedSequence;
        int sectionSequence = sectionResponseLink.sectionSequence;
        int order = sectionResponseLink.getOrder();
        String[] args = new String[] {domain, String.valueOf(kco), sequence,
                String.valueOf(sectionSequence), String.valueOf(order)};
        database.delete("MobileForms_Extra_Photos",
                "domain=? AND kco=? AND smk_seq=? AND smg_seq=? AND sml_row=?", args);
    }

    /**
     * Duplicates completed form originalSequence under selectedSequence. updateKeyValue copies its
     * completed row, links and field responses and leaves the original rows in place; the copy's
     * images then get files of their own, and the copy's completed row records originalSequence,
     * which getFormDescription returns. All steps share one transaction.
     */
    @Override
    public void updateFormDetails(String domain, int kco, String formCode, String originalSequence,
                                  String selectedSequence) {
        database.beginTransaction();
        try {
            Logger.debug();
            updateKeyValue("MobileForms_Completed_Forms", "smk_seq", originalSequence, selectedSequence);
            updateKeyValue("MobileForms_Forms_Links", "smk_seq", originalSequence, selectedSequence);
            updateKeyValue("MobileForms_Form_Fields_Responses", "smk_seq", originalSequence, selectedSequence);
            // Must follow the response copy, because copyResponseImages reads the responses stored
            // under selectedSequence. With separate files, deleting one form's images through
            // deleteFormData leaves the other form's images intact.
            copyResponseImages(domain, kco, formCode, selectedSequence);
            ContentValues values = new ContentValues();
            values.put("originalSequence", originalSequence);
            String[] selectionArgs = new String[] {String.valueOf(kco), domain,
                    formCode, selectedSequence};
            database.update("MobileForms_Completed_Forms", values,
                    "kco=? AND domain=? AND smf_code=? AND smk_seq=?", selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * For each image-bearing response of the form at selectedSequence, every image whose local
     * file exists is swapped for a copy in a temp file, and the response is saved with the new
     * list. Images without a local file, or whose file no longer exists, keep their old reference.
     */
    public final void copyResponseImages(String domain, int kco, String formCode, String selectedSequence) {
        Logger.debug();
        List<FieldResponse> imageResponses = filterResponses(getFieldResponses(domain, kco, selectedSequence));
        for (FieldResponse fieldResponse : imageResponses) {
            List<ResponseImage> responseImages = fieldResponse.getImages();
            ArrayList<ResponseImage> newImages = new ArrayList<>(responseImages.size());
            for (ResponseImage responseImage : responseImages) {
                if (responseImage.hasLocalFile()) {
                    File file = new File(responseImage.localPath);
                    if (file.exists()) {
                        // copyToTempFile returns the image with its new localPath, which becomes
                        // the destination; the file contents are then copied there by
                        // MobileFormsUtils.copyFile.
                        responseImage = responseImage.copyToTempFile(appContext);
                        File copyFile = new File(responseImage.localPath);
                        String message = "Copy image file from '" + file + "' to '" + copyFile + "'";
                        MobileFormsUtils.copyFile(file, copyFile);
                    }
                }
                newImages.add(responseImage);
            }
            fieldResponse.setImageList(newImages);
            // saveFieldResponse replaces the copied response row with one that points at the new
            // files.
            saveFieldResponse(domain, kco, selectedSequence, formCode, fieldResponse);
        }
    }

    /**
     * Copies the rows with the old key value to a temporary table, changes the key there and
     * writes them back to the table.
     */
    public final void updateKeyValue(String table, String columnName, String oldValue, String newValue) {
        // Matches on the key column alone, in every domain and kco, and the escaped old and new
        // values are written into the SQL text. The original rows stay where they are, so a caller
        // that wants a move deletes them afterwards, as deleteFormValues does.
        database.execSQL("CREATE TEMPORARY TABLE tmp_table AS SELECT * FROM " + table + " WHERE "
                + columnName + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(oldValue)));
        database.execSQL("UPDATE tmp_table SET " + columnName + "="
                + DatabaseUtils.sqlEscapeString(String.valueOf(newValue)));
        // INSERT OR REPLACE lets a copied row overwrite any row that already holds the new key,
        // for example a completed form with the same domain, kco and new smk_seq.
        database.execSQL("INSERT OR REPLACE INTO " + table + " SELECT * FROM tmp_table");
        // The temporary table has a fixed name, so it must be dropped before the next call creates
        // it again.
        database.execSQL("DROP TABLE tmp_table;");
    }

    /**
     * Loads one section with what the given table rows need: each row's fields with answers and
     * check lists, plus workflow steps and extra photos keyed by row order. Check lists and
     * workflows are read once per section. A selectedSection of 0 picks the start section, as
     * getSection does, and null is returned when no section is found.
     */
    @Override
    public FormSection loadSection(String domain, int kco, String sequence, String formCode,
                                  List<Integer> rows, int selectedSection) {
        FormSection formSection = getSection(domain, kco, formCode, selectedSection);
        if (formSection != null) {
            List<FormField> formFields = new ArrayList<>();
            ArrayMap<Integer, WorkflowSteps> workflowStepsMap = new ArrayMap<>();
            ArrayMap<Integer, ResponseImageList> photoResponses = new ArrayMap<>();
            ChecklistData checkLists = loadCheckLists(domain, kco, formCode, formSection.sequence);
            for (Integer order : rows) {
                List<FormField> fields = loadFormFields(domain, kco, sequence, formCode, order, formSection.sequence);
                // Each row gets its own FormField objects from loadFormFields, so check lists are
                // attached per row.
                checkLists.attachChecklists(fields);
                formFields.addAll(fields);
                SectionResponseLink sectionResponseLink = new SectionResponseLink(formCode, sequence,
                        formSection.sequence, order.intValue());
                List<WorkflowStep> workflowResponses = getWorkflowResponses(domain, kco, sectionResponseLink);
                List<ResponseImage> lines = getPhotoResponses(domain, kco, sectionResponseLink);
                workflowStepsMap.put(order, new WorkflowSteps(workflowResponses));
                photoResponses.put(order, new ResponseImageList(lines));
            }
            List<Workflow> workflows = getWorkflows(domain, kco);
            // Contents are replaced, not appended, so the section holds only data for the rows
            // asked for.
            formSection.fields.clear();
            formSection.fields.addAll(formFields);
            formSection.workflows.clear();
            formSection.workflows.addAll(workflows);
            formSection.workflowOrder.clear();
            formSection.workflowOrder.putAll(workflowStepsMap);
            formSection.extraPhotos.clear();
            formSection.extraPhotos.putAll(photoResponses);
        }
        return formSection;
    }

    /**
     * Links to sy_mobfel with row 0 take their row number from the third key.
     */
    public final List<FormDatabaseLink> convertMobfelLinks(List<FormDatabaseLink> links) {
        List<FormDatabaseLink> result = new ArrayList<>(links.size());
        for (FormDatabaseLink link : links) {
            String table = link.table;
            int order = link.order;
            if ("sy_mobfel".equalsIgnoreCase(table) && order == 0) {
                // parseInt throws when key3 is not a number; a sy_mobfel link with key3 '4' and
                // row 0 comes back with row 4, and every other link passes through unchanged.
                int correctOrder = Integer.parseInt(link.key3);
                link = new FormDatabaseLink(link.table, link.key1, link.key2, link.key3, correctOrder);
            }
            result.add(link);
        }
        return result;
    }

    /**
     * Collects the check-list codes that elements or fields of a form refer to, in all sections
     * when sectionSeq is null or in that one section otherwise. A stored smx_code can list several
     * codes separated by commas, so 'A,B' yields A and B. DISTINCT applies to the stored strings
     * before splitting, so the list can still repeat a code; loadCheckLists merges repeats.
     */
    public final List<String> getChecklistCodes(String tableName, String domain, int kco, String formCode,
                                                Integer sectionSeq) {
        // Only these two tables are accepted because the name goes into the query text, where it
        // cannot be a bound argument.
        if (!"MobileForms_Elements".equals(tableName) && !"MobileForms_Fields".equals(tableName)) {
            throw new IllegalArgumentException("Invalid table name");
        }
        String selections;
        String[] selectionArgs;
        if (sectionSeq != null) {
            selectionArgs = new String[] {domain, String.valueOf(kco), formCode,
                    String.valueOf(sectionSeq)};
            selections = "domain=? AND kco=? AND smf_code=? AND smx_code IS NOT NULL AND smx_code <> '' AND smg_seq=?";
        } else {
            selectionArgs = new String[] {domain, String.valueOf(kco), formCode};
            selections = "domain=? AND kco=? AND smf_code=? AND smx_code IS NOT NULL AND smx_code <> ''";
        }
        Cursor cursor = database.query(tableName, new String[]{"DISTINCT smx_code"}, selections, selectionArgs,
                null, null, null, null);
        ArrayList<String> codes = new ArrayList<>();
        try {
            if (hasRows(cursor)) {
                // The capacity is only a starting size; each row can add several codes.
                codes.ensureCapacity(cursor.getCount());
                while (cursor.moveToNext()) {
                    codes.addAll(MobileFormsUtils.splitAndTrim(cursor.getString(0), ','));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return codes;
    }

    /**
     * Caches check lists and their items in one transaction. Both tables use CONFLICT_REPLACE, so
     * a list or item with the same key is overwritten, while items stored earlier and absent from
     * the new list stay.
     */
    @Override
    public void saveCheckLists(String domain, int kco, List<CheckList> checkLists) {
        database.beginTransaction();
        try {
            // domain and kco are set once; each list overwrites the remaining header columns in
            // the same ContentValues.
            ContentValues values = new ContentValues();
            values.put("domain", domain);
            values.put("kco", kco);
            for (CheckList checkList : checkLists) {
                values.put("smx_code", checkList.code);
                values.put("smx_desc", checkList.description);
                values.put("smx_method", checkList.method);
                values.put("smx_score", checkList.score);
                database.insertWithOnConflict("MobileForms_Checklists", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                ContentValues valuesItems = new ContentValues();
                valuesItems.put("domain", domain);
                valuesItems.put("kco", kco);
                valuesItems.put("smx_code", checkList.code);
                for (CheckListItem checkListItem : checkList.items) {
                    valuesItems.put("smq_code", checkListItem.code);
                    valuesItems.put("smq_seq", checkListItem.sequence);
                    valuesItems.put("smq_text", checkListItem.detail);
                    valuesItems.put("smq_true", checkListItem.trueScore);
                    // Items are keyed by domain, kco, smx_code and smq_seq, so an item whose
                    // sequence is already stored for that list replaces the older one.
                    database.insertWithOnConflict("MobileForms_Checklists_Items", null, valuesItems,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Builds the check lists a form or section refers to. Codes from elements and fields are
     * merged in a case-insensitive set, so 'abc' and 'ABC' are loaded once, and the result map
     * uses the same ordering. A code without a header row is logged and mapped to CheckList.NONE;
     * the items of each list are then read from MobileForms_Checklists_Items.
     */
    public final ChecklistData loadCheckLists(String domain, int kco, String formCode, Integer sectionSequence) {
        TreeSet<String> codes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        codes.addAll(getChecklistCodes("MobileForms_Elements", domain, kco, formCode, sectionSequence));
        codes.addAll(getChecklistCodes("MobileForms_Fields", domain, kco, formCode, sectionSequence));
        TreeMap<String, Collection<CheckListItem>> checkListsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String code : codes) {
            Cursor cursor = database.query("MobileForms_Checklists", null, "domain=? AND kco=? AND smx_code=?",
                    new String[] {domain, String.valueOf(kco), code},
                    null, null, null);
            CheckList checkList;
            if (cursor.moveToFirst()) {
                checkList = CheckList.fromCursor(cursor);
            } else {
                Logger.warn("MobileFormsCacheHelper", "Check list with code '" + code + "' is missing or invalid");
                checkList = CheckList.NONE;
            }
            closeCursor(cursor);
            if (checkList != null) {
                ArrayList<CheckListItem> items = new ArrayList<>();
                cursor = database.query("MobileForms_Checklists_Items", null,
                        "domain=? AND kco=? AND smx_code=?", new String[]{domain, String.valueOf(kco), code},
                        null, null, null);
                while (cursor.moveToNext()) {
                    String itemCode = cursor.getString(cursor.getColumnIndex("smq_code"));
                    int itemSequence = cursor.getInt(cursor.getColumnIndex("smq_seq"));
                    String itemText = cursor.getString(cursor.getColumnIndex("smq_text"));
                    double value = cursor.getDouble(cursor.getColumnIndex("smq_true"));
                    items.add(new CheckListItem(itemCode, itemSequence, itemText, value));
                }
                closeCursor(cursor);
                checkList.items.addAll(items);
            }
            checkListsMap.put(code, checkList);
        }
        return new ChecklistData(checkListsMap);
    }

    /**
     * Removes only the workflow-step rows of the completed form; its other rows are not touched
     * here.
     */
    @Override
    public void removeForm(String domain, int kco, String sequence) {
        Logger.debug();
        database.delete("MobileForms_Workflows_Responses", "domain=? AND kco=? AND smk_seq=?",
                new String[]{domain, Integer.toString(kco), sequence});
    }

    /**
     * Writes the completed-forms checkpoint for formCode and sequence to the LocalStore.
     */
    @Override
    public void saveCompletedFormsUpdatesSince(String domain, int kco, String formCode, String sequence) {
        getRecordStore().updateRecord(domain, kco, "MobileForms_Completed_Forms", formCode, sequence);
    }

    /**
     * True when a completed-form row exists for the sequence; queryNumEntries counts rows matching
     * the bound selection.
     */
    @Override
    public boolean hasForm(String domain, int kco, String sequence) {
        return DatabaseUtils.queryNumEntries(database, "MobileForms_Completed_Forms",
                "domain=? AND kco=? AND smk_seq=?",
                new String[]{domain, Integer.toString(kco), sequence}) > 0L;
    }

    /**
     * Creates an empty completed form for userId. smk_entered holds today's local date as days
     * since the epoch and smz_code starts as ''. CONFLICT_IGNORE leaves an existing row with the
     * same domain, kco and smk_seq untouched and makes the insert return -1, so false means no row
     * was created.
     */
    @Override
    public boolean createCompletedForm(String domain, int kco, String sequence, String formCode, String userId,
                                       SecurityDetails details) {
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("kco", kco);
        values.put("smf_code", formCode);
        values.put("smk_seq", sequence);
        values.put("smk_entered", LocalDate.now().toEpochDay());
        values.put("smz_code", "");
        // The hyphenated column names are quoted just as in the CREATE TABLE statement.
        values.put("'su-security'", details.securityLevel);
        values.put("sur_primegroup", details.primeGroup);
        values.put("'su-userid'", userId);
        return database.insertWithOnConflict("MobileForms_Completed_Forms", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1L;
    }

    /**
     * Upserts one response row: domain, kco, form and sequence come from the arguments and
     * writeValues adds the response's own columns. The UNIQUE key covers smk_seq, smf_code,
     * sml_row, smg_seq and smh_seq, so saving the same field and row again replaces the earlier
     * answer. A failure is only logged.
     */
    public void saveFieldResponse(String domain, int kco, String sequence, String formCode, FieldResponse response) {
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("kco", kco);
        values.put("smf_code", formCode);
        values.put("smk_seq", sequence);
        response.writeValues(values);
        String message = "Saving form field with response values " + values;
        Logger.debug();
        if (database.insertWithOnConflict("MobileForms_Form_Fields_Responses", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            Logger.warn("MobileFormsCacheHelper", "Fail to put field response into cache");
        }
    }

    /**
     * Loads each requested form with its sections through getForm; codes that are not cached are
     * logged and skipped, so the result can be shorter than formCodes while keeping their order.
     */
    @Override
    public List<Form> getFormsList(String domain, int kco, String[] formCodes) {
        ArrayList<Form> selectedForms = new ArrayList<>(formCodes.length);
        for (String formCode : formCodes) {
            Form form = getForm(domain, kco, formCode);
            if (form != null) {
                selectedForms.add(form);
            } else {
                Logger.warn("MobileFormsCacheHelper", "Mobile form " + formCode + " is not in cache");
            }
        }
        return selectedForms;
    }

    /**
     * Like getFormsList, but a form is found when it is live and not retired, or when it already
     * has a completed form at the given sequence, so a retired form with existing data is still
     * returned.
     */
    @Override
    public List<Form> getFormsWithCompleted(String domain, int kco, String[] formCodes, String sequence) {
        ArrayList<Form> forms = new ArrayList<>(formCodes.length);
        for (String formCode : formCodes) {
            // The sequence argument comes first because its placeholder sits in the ON clause,
            // ahead of the WHERE placeholders in the SQL text. The last column is 1 when the LEFT
            // JOIN found a completed row and 0 otherwise.
            Cursor cursor = database.rawQuery(
                    "SELECT MobileForms_Forms.smf_code, MobileForms_Forms.smf_desc, MobileForms_Forms.smf_group, MobileForms_Forms.sfs_form, MobileForms_Completed_Forms.smf_code NOTNULL FROM MobileForms_Forms LEFT JOIN MobileForms_Completed_Forms ON( MobileForms_Forms.domain=MobileForms_Completed_Forms.domain AND MobileForms_Forms.kco=MobileForms_Completed_Forms.kco AND MobileForms_Forms.smf_code=MobileForms_Completed_Forms.smf_code AND MobileForms_Completed_Forms.smk_seq=?) WHERE MobileForms_Forms.domain=? AND MobileForms_Forms.kco=? AND MobileForms_Forms.smf_code=? AND ((MobileForms_Forms.smf_live=1 AND MobileForms_Forms.smf_retired=0) OR MobileForms_Completed_Forms.smf_code IS NOT NULL)",
                    new String[]{sequence, domain, Integer.toString(kco), formCode});
            Form form;
            try {
                if (hasRows(cursor)) {
                    cursor.moveToFirst();
                    // Column 4 above 0 becomes the constructor's boolean; getForm passes false in
                    // that position.
                    form = new Form(cursor.getString(0), cursor.getString(1), cursor.getInt(4) > 0,
                            cursor.getString(2), cursor.getString(3));
                    List<FormSection> sections = getSections(domain, kco, formCode);
                    form.sections.clear();
                    form.sections.addAll(sections);
                    // rebuildGraph runs after the sections are replaced, so it works on the
                    // freshly loaded sections.
                    form.rebuildGraph();
                } else {
                    Logger.warn("MobileFormsCacheHelper", "No mobile form found with code = '" + formCode + "' ");
                    form = null;
                }
            } finally {
                closeCursor(cursor);
            }
            if (form != null) {
                forms.add(form);
            } else {
                Logger.warn("MobileFormsCacheHelper", "Mobile form " + formCode + " is not in cache");
            }
        }
        return forms;
    }

    /**
     * Upserts form structure into four tables in one transaction: elements, sections, statuses and
     * fields. Each group reuses one ContentValues that starts with domain and kco.
     */
    @Override
    public void saveRecords(String domain, int kco, List<SectionRow> elements, List<FormSection> sections,
                            List<FormItem> statuses, List<FormField> fields) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("domain", domain);
            values.put("kco", kco);
            for (SectionRow sectionRow : elements) {
                String message = "Creating Element " + sectionRow;
                Logger.debug();
                sectionRow.fillContentValues(values);
                database.insertWithOnConflict("MobileForms_Elements", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Clearing between groups keeps columns of the previous table out of the next insert,
            // where a column the table lacks would make the insert fail.
            values.clear();
            values.put("domain", domain);
            values.put("kco", kco);
            for (FormSection section : sections) {
                String message = "Creating Section " + section;
                Logger.debug();
                section.toContentValues(values);
                database.insertWithOnConflict("MobileForms_Sections", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            values.clear();
            values.put("domain", domain);
            values.put("kco", kco);
            for (FormItem formItem : statuses) {
                String message = "Creating Status " + formItem;
                Logger.debug();
                formItem.writeValues(values);
                database.insertWithOnConflict("MobileForms_Statuses", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            values.clear();
            values.put("domain", domain);
            values.put("kco", kco);
            for (FormField formField : fields) {
                String message = "Creating Field " + formField;
                Logger.debug();
                formField.fillContentValues(values);
                database.insertWithOnConflict("MobileForms_Fields", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads the form-details checkpoint stored under MobileForms_Forms for the given value.
     */
    @Override
    public String getFormDetailsUpdatesSince(String domain, int kco, String value) {
        return getRecordStore().readValue(domain, kco, "MobileForms_Forms", value);
    }

    /**
     * Deletes the listed structure rows in one transaction, each item naming one element, section,
     * status or field by form code and sequences. Elements use value as smf_code, index as smg_seq
     * and position as smy_seq; sections use subtitle as smg_seq; statuses use index as smz_seq;
     * fields use index as smg_seq and position as smh_seq.
     */
    @Override
    public void saveForm(String domain, int kco, List<IndexedValue> elementsList, List<LabeledValue> elementCodes,
                         List<SequencedLabel> elementSequences, List<PositionedItem> fields) {
        database.beginTransaction();
        try {
            for (IndexedValue element : elementsList) {
                String message = "Deleting Element " + element;
                Logger.debug();
                String[] args = {domain, String.valueOf(kco), element.value,
                        String.valueOf(element.index), String.valueOf(element.position)};
                database.delete("MobileForms_Elements",
                        "domain=? AND kco=? AND smf_code=? AND smg_seq=? AND smy_seq=?", args);
            }
            for (LabeledValue elementCode : elementCodes) {
                String message = "Deleting Section " + elementCode;
                Logger.debug();
                String[] args = {domain, String.valueOf(kco), elementCode.value,
                        String.valueOf(elementCode.subtitle)};
                database.delete("MobileForms_Sections", "domain=? AND kco=? AND smf_code=? AND smg_seq=?", args);
            }
            for (SequencedLabel elementSequence : elementSequences) {
                String message = "Deleting Status " + elementSequence;
                Logger.debug();
                String[] args = {domain, String.valueOf(kco), elementSequence.value,
                        String.valueOf(elementSequence.index)};
                database.delete("MobileForms_Statuses", "domain=? AND kco=? AND smf_code=? AND smz_seq=?", args);
            }
            for (PositionedItem field : fields) {
                String message = "Deleting Field " + field;
                Logger.debug();
                String[] args = {domain, String.valueOf(kco), field.value,
                        String.valueOf(field.index), String.valueOf(field.position)};
                database.delete("MobileForms_Fields",
                        "domain=? AND kco=? AND smf_code=? AND smg_seq=? AND smh_seq=?", args);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Drops every table and view createTable builds; IF EXISTS keeps objects that are already gone
     * from raising an error.
     */
    @Override
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Forms");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Form_Types");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Sections");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Fields");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Elements");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Statuses");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Forms_Links");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Form_Fields_Responses");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Completed_Forms");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Checklists");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Checklists_Items");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Required_Forms");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Workflows");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Workflows_Responses");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Extra_Photos");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Documents");
        db.execSQL("DROP TABLE IF EXISTS MobileForms_Document_Templates");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Completed_Required_Forms_Union_With_Type");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Completed_Required_Forms_Union");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Required_Forms_View");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Form_Fields_With_Responses");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Forms_With_Completed_Linked");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Forms_With_Completed_Linked_With_Type");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Forms_With_Completed");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Forms_Activity_Open_Issues");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_To_Download");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_Read_Only");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_Updatable");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_Always_Updatable");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_Always_Updatable_Extension");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Document_Templates_To_Download");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Form_With_Types_Document_Templates_Union");
    }

    /**
     * Section 3 wipes the cached form and document tables and their file directories; the method
     * returns 1 for any section number.
     */
    @Override
    public int deleteRows(int whichSection) {
        switch (whichSection) {
            case 2:
                getRecordStore();
                database.beginTransaction();
                try {
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                break;
            case 3:
                database.beginTransaction();
                try {
                    // The where clause '1' is always true, so every row goes; Android returns the
                    // deleted count for '1' but not for a null clause.
                    database.delete("MobileForms_Forms", "1", null);
                    database.delete("MobileForms_Form_Types", "1", null);
                    database.delete("MobileForms_Sections", "1", null);
                    database.delete("MobileForms_Fields", "1", null);
                    database.delete("MobileForms_Completed_Forms", "1", null);
                    database.delete("MobileForms_Form_Fields_Responses", "1", null);
                    database.delete("MobileForms_Forms_Links", "1", null);
                    database.delete("MobileForms_Statuses", "1", null);
                    database.delete("MobileForms_Elements", "1", null);
                    database.delete("MobileForms_Checklists", "1", null);
                    database.delete("MobileForms_Checklists_Items", "1", null);
                    database.delete("MobileForms_Required_Forms", "1", null);
                    database.delete("MobileForms_Workflows", "1", null);
                    database.delete("MobileForms_Documents", "1", null);
                    database.delete("MobileForms_Document_Templates", "1", null);
                    // The PDF and document-template directories are deleted along with the tables
                    // that list them.
                    MobileFormsUtils.deleteRecursively(PdfFilesKt.getPdfDirectory(appContext));
                    MobileFormsUtils.deleteRecursively(MobileFormsUtils.getDocumentTemplatesDir(appContext));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                break;
        }
        return 1;
    }

    /**
     * Builds the schema with IF NOT EXISTS so it can run on an existing database. Every view is
     * created after the tables and views it selects from, and some views are dropped first so
     * their current definition replaces an older one.
     */
    @Override
    public void createTable(SQLiteDatabase db) {
        // Most text key columns use COLLATE NOCASE, so codes match regardless of letter case both
        // in lookups and in UNIQUE keys.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Forms(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smf_code TEXT NOT NULL COLLATE NOCASE,smf_desc TEXT NOT NULL COLLATE NOCASE,smf_group TEXT NOT NULL COLLATE NOCASE,sfs_form TEXT COLLATE NOCASE,smf_live INTEGER DEFAULT 1,smf_retired INTEGER DEFAULT 0,UNIQUE(domain, kco, smf_code));");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Form_Types(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smf_code TEXT NOT NULL COLLATE NOCASE,smf_type TEXT NOT NULL COLLATE NOCASE,UNIQUE(domain, kco, smf_code, smf_type));");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Sections(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smf_code TEXT NOT NULL COLLATE NOCASE,smg_seq INTEGER NOT NULL, smg_start INTEGER NOT NULL, smg_retired INTEGER NOT NULL, smg_type TEXT NOT NULL COLLATE NOCASE, smg_title TEXT NOT NULL, smg_next INTEGER NOT NULL, smg_error INTEGER NOT NULL, smg_table TEXT NOT NULL COLLATE NOCASE, smg_tabletype TEXT NOT NULL, smg_inclimg INTEGER NOT NULL, smg_wf INTEGER NOT NULL, UNIQUE(domain, kco, smf_code, smg_seq));");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Fields(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smf_code TEXT NOT NULL COLLATE NOCASE,smg_seq INTEGER NOT NULL, smh_seq INTEGER NOT NULL, smh_label TEXT NOT NULL, smh_type TEXT NOT NULL COLLATE NOCASE, smh_readonly TEXT NOT NULL, smh_stepper TEXT NOT NULL, smh_format TEXT DEFAULT '', smh_mandatory INTEGER NOT NULL, smh_default TEXT NOT NULL, smh_pvalues TEXT NOT NULL, smh_cdisplay TEXT NOT NULL, smh_ivalues TEXT NOT NULL, smh_order INTEGER NOT NULL, smh_vpattern TEXT NULL, smh_vmsg TEXT NULL, smh_lookuptable TEXT NULL, smh_retired INTEGER NOT NULL, smh_comment TEXT, smh_fid TEXT, dpl_pagelistid INTEGER, smh_mmvals TEXT, smh_mmlist TEXT, smx_code TEXT, smh_width TEXT, smh_height TEXT, smh_append INTEGER NOT NULL, smh_cols INTEGER, smh_rows INTEGER, smh_lcols INTEGER, smh_lrows INTEGER, smh_lview TEXT, UNIQUE(domain, kco, smf_code, smg_seq, smh_seq));");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Elements(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smf_code TEXT NOT NULL COLLATE NOCASE,smg_seq INTEGER NOT NULL, smy_seq INTEGER NOT NULL, smy_desc TEXT NOT NULL, smx_code TEXT, UNIQUE(domain, kco, smf_code, smg_seq, smy_seq));");
        // Statuses are unique both by code and by smz_seq within a form; a REPLACE that collides
        // on either key removes the older row.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Statuses(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smf_code TEXT NOT NULL COLLATE NOCASE,smz_code TEXT NOT NULL COLLATE NOCASE, smz_desc TEXT NOT NULL, sfs_form TEXT, smz_circ TEXT, smz_icalc TEXT, smz_pcalc TEXT, smz_mob INTEGER NOT NULL, smz_next TEXT, smz_ro INTEGER NOT NULL, smz_seq INTEGER NOT NULL, UNIQUE(domain, kco, smf_code, smz_code),UNIQUE(domain, kco, smf_code, smz_seq));");
        // The UNIQUE key leaves out sml_row and smf_code, so one set of keys holds a single row
        // per completed form, whatever its number.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Forms_Links(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smk_seq INTEGER,smf_code TEXT NOT NULL COLLATE NOCASE,sml_table TEXT NOT NULL COLLATE NOCASE,sml_key1 TEXT NOT NULL,sml_key2 TEXT NOT NULL DEFAULT '',sml_key3 TEXT NOT NULL DEFAULT '',sml_row INTEGER NOT NULL, UNIQUE(domain, kco, smk_seq, sml_table, sml_key1, sml_key2, sml_key3));");
        // NULLs count as distinct in a UNIQUE key, so rows with a NULL smh_seq never replace one
        // another; the views skip them with smh_seq IS NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Form_Fields_Responses(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smk_seq INTEGER,smf_code TEXT NOT NULL COLLATE NOCASE,smg_seq INTEGER NOT NULL, smh_seq INTEGER NULL, sml_row INTEGER NOT NULL, sme_value TEXT NULL, sme_text TEXT NULL, sme_xlist TEXT NULL, UNIQUE(domain, kco, smk_seq, smf_code, sml_row, smg_seq, smh_seq));");
        // UNIQUE(domain, kco, smk_seq) lets a sequence belong to one completed form only, which
        // the smk_seq lookups throughout rely on.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Completed_Forms(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smf_code TEXT NOT NULL COLLATE NOCASE,smk_seq INTEGER NOT NULL,smk_entered INTEGER NOT NULL,smk_serial TEXT,smz_code TEXT NOT NULL,'su-security' TEXT NOT NULL,sur_primegroup TEXT NOT NULL,'su-userid' TEXT NOT NULL,inTransit INTEGER DEFAULT 0,originalSequence TEXT,UNIQUE(domain, kco, smk_seq));");
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Forms_With_Types AS SELECT * FROM MobileForms_Forms INNER JOIN MobileForms_Form_Types USING(domain, kco, smf_code)");
        // Inner joins keep only fields that have a response row, together with their section's
        // columns.
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Form_Fields_With_Responses AS SELECT * FROM MobileForms_Fields INNER JOIN MobileForms_Sections USING(domain, kco, smf_code, smg_seq) INNER JOIN MobileForms_Form_Fields_Responses USING(domain, kco, smf_code, smg_seq, smh_seq)");
        // Open issues are activity rows whose status is below 2.
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Forms_Activity_Open_Issues AS  SELECT * FROM RaldaTra_Activity WHERE status<2;");
        // One row per completed form: the activity joins multiply rows, so GROUP BY smk_seq
        // collapses them and COUNT(DISTINCT id) counts each issue once; OpenIssuesNumber counts
        // only open ones.
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Forms_With_Completed AS SELECT MobileForms_Forms.*,MobileForms_Completed_Forms.*,MobileForms_Statuses.smz_desc,MobileForms_Statuses.smz_ro,COUNT(DISTINCT RaldaTra_Activity.id) AS IssuesNumber, COUNT(DISTINCT MobileForms_Forms_Activity_Open_Issues.id) AS OpenIssuesNumber FROM MobileForms_Forms INNER JOIN MobileForms_Completed_Forms USING(domain, kco, smf_code) LEFT OUTER JOIN MobileForms_Statuses USING(domain, kco, smf_code, smz_code) LEFT OUTER JOIN RaldaTra_Activity ON RaldaTra_Activity.domain=MobileForms_Completed_Forms.domain AND RaldaTra_Activity.kco=MobileForms_Completed_Forms.kco AND RaldaTra_Activity.key1=MobileForms_Completed_Forms.smk_seq LEFT OUTER JOIN MobileForms_Forms_Activity_Open_Issues ON MobileForms_Forms_Activity_Open_Issues.domain=MobileForms_Completed_Forms.domain AND MobileForms_Forms_Activity_Open_Issues.kco=MobileForms_Completed_Forms.kco AND MobileForms_Forms_Activity_Open_Issues.key1=MobileForms_Completed_Forms.smk_seq GROUP BY MobileForms_Completed_Forms.smk_seq");
        // Keeps only the row-0 link of each completed form, the one insertLink writes; numbered
        // page links are left out.
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Forms_With_Completed_Linked AS SELECT * FROM MobileForms_Forms_With_Completed INNER JOIN MobileForms_Forms_Links USING(domain,kco,smk_seq) WHERE sml_row=0");
        // Adds the form types; a form with several types yields several rows per completed form,
        // which queryFields and getRowIds collapse with GROUP BY smk_seq.
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Forms_With_Completed_Linked_With_Type AS SELECT * FROM MobileForms_Forms_With_Completed_Linked INNER JOIN MobileForms_Forms_With_Types USING(domain, kco, smf_code)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Checklists(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smx_code TEXT NOT NULL COLLATE NOCASE,smx_desc TEXT NOT NULL,smx_method TEXT NOT NULL,smx_score TEXT NOT NULL,UNIQUE(domain, kco, smx_code));");
        // Items are unique per list by smq_seq, which saveCheckLists relies on for its replace.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Checklists_Items(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smq_code TEXT NOT NULL COLLATE NOCASE,smx_code TEXT NOT NULL COLLATE NOCASE,smq_seq INTEGER NOT NULL,smq_text TEXT,smq_true REAL,UNIQUE(domain, kco, smx_code, smq_seq));");
        // docId is UNIQUE, so the download-flag updates by docId change one row at most.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Documents(kco INTEGER NOT NULL,docId INTEGER UNIQUE NOT NULL,description TEXT NOT NULL DEFAULT '' COLLATE NOCASE,pagelistId INTEGER NOT NULL,updatable INTEGER NOT NULL DEFAULT 0,submitted INTEGER NOT NULL DEFAULT 0,extension INTEGER NOT NULL DEFAULT 0,downloadType TEXT NOT NULL DEFAULT '' COLLATE NOCASE,tableName TEXT NOT NULL DEFAULT '' COLLATE NOCASE,key1 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,key2 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,key3 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,field1 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,field2 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,field3 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,date INTEGER,userName TEXT NOT NULL DEFAULT '' COLLATE NOCASE,download INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Document_Templates(kco INTEGER NOT NULL,sequence INTEGER UNIQUE NOT NULL,docId INTEGER NOT NULL,description TEXT NOT NULL DEFAULT '' COLLATE NOCASE,pagelistId INTEGER NOT NULL,downloadType TEXT NOT NULL DEFAULT '' COLLATE NOCASE,type TEXT NOT NULL DEFAULT '' COLLATE NOCASE);");
        // CREATE TABLE IF NOT EXISTS leaves an existing table's columns unchanged, so a
        // MobileForms_Documents table without userName gets it here.
        if (!MobileFormsUtils.columnExists(db, "MobileForms_Documents", "userName")) {
            db.execSQL("ALTER TABLE MobileForms_Documents ADD COLUMN userName TEXT NOT NULL DEFAULT '' COLLATE NOCASE");
        }
        // queryCompleted reads this view, so only documents that qualify for download can match
        // there.
        db.execSQL(documentsToDownloadSql);
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Documents_Read_Only AS SELECT * FROM MobileForms_Documents WHERE updatable=0");
        // Each of the three updatable-document views is dropped before creation so the current
        // WHERE clause replaces any older definition; IF NOT EXISTS alone would keep the old one.
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_Updatable");
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Documents_Updatable AS SELECT * FROM MobileForms_Documents WHERE updatable=1");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_Always_Updatable");
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Documents_Always_Updatable AS SELECT * FROM MobileForms_Documents WHERE updatable=1 AND downloadType = 'Always'");
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Documents_Always_Updatable_Extension");
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Documents_Always_Updatable_Extension AS SELECT * FROM MobileForms_Documents WHERE updatable=1 AND downloadType = 'Always' AND extension = 1 and submitted = 1");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Required_Forms(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smu_type TEXT NOT NULL COLLATE NOCASE,smu_key TEXT NOT NULL COLLATE NOCASE,smf_code TEXT NOT NULL COLLATE NOCASE,smu_next INTEGER,UNIQUE(domain, kco, smu_type, smu_key, smf_code));");
        // Only live, unretired forms appear among required forms.
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Required_Forms_View AS SELECT * FROM MobileForms_Required_Forms INNER JOIN MobileForms_Forms USING(domain, kco, smf_code) WHERE smf_live=1 AND smf_retired=0");
        // The union depends on three views created above, so it is rebuilt only after all of them
        // exist, and the typed union after it.
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Completed_Required_Forms_Union");
        db.execSQL(completedRequiredFormsUnionSql);
        db.execSQL("DROP VIEW IF EXISTS MobileForms_Completed_Required_Forms_Union_With_Type");
        // The LEFT OUTER JOIN keeps union rows that match no form type, such as document rows,
        // with smf_type NULL; a form with several types yields one row per type.
        db.execSQL("CREATE VIEW IF NOT EXISTS MobileForms_Completed_Required_Forms_Union_With_Type AS SELECT MobileForms_Completed_Required_Forms_Union.* , smf_type FROM MobileForms_Completed_Required_Forms_Union LEFT OUTER JOIN MobileForms_Forms_With_Types USING(domain, kco, smf_code)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Workflows(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,wfp_code TEXT NOT NULL COLLATE NOCASE,wfp_desc TEXT NOT NULL COLLATE NOCASE,wfg_code TEXT NOT NULL COLLATE NOCASE,PRIMARY KEY (domain, kco, wfp_code));");
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Workflows_Responses(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smk_seq INTEGER NOT NULL,wfp_code TEXT NOT NULL COLLATE NOCASE,sml_row INTEGER NOT NULL,smg_seq INTEGER NOT NULL,smw_seq INTEGER NOT NULL,sme_text TEXT NOT NULL,smw_due INTEGER,UNIQUE (domain, kco, smk_seq, wfp_code, sml_row, smg_seq, smw_seq));");
        // This table has no UNIQUE key, so CONFLICT_REPLACE in saveFieldValues never replaces
        // anything; the delete that precedes the inserts is what keeps duplicates out.
        db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Extra_Photos(domain TEXT NOT NULL COLLATE NOCASE,kco INTEGER NOT NULL,smk_seq INTEGER NOT NULL,sml_row INTEGER NOT NULL,smg_seq INTEGER NOT NULL,sme_value TEXT NOT NULL);");
        // Both template views come last because they select from MobileForms_Document_Templates
        // and MobileForms_Forms_With_Types, created above.
        db.execSQL(documentTemplatesToDownloadSql);
        db.execSQL(formWithTypesDocumentTemplatesUnionSql);
    }

    /**
     * Adds the document tables and the userName column only where they are missing, leaving every
     * other table as it is.
     */
    @Override
    public void upgradeTable(SQLiteDatabase db) {
        // Assigned before the null check, so later calls use whatever database was passed in.
        database = db;
        if (db == null) {
            return;
        }
        if (!MobileFormsUtils.tableExists(db, "MobileForms_Documents")) {
            db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Documents(kco INTEGER NOT NULL,docId INTEGER UNIQUE NOT NULL,description TEXT NOT NULL DEFAULT '' COLLATE NOCASE,pagelistId INTEGER NOT NULL,updatable INTEGER NOT NULL DEFAULT 0,submitted INTEGER NOT NULL DEFAULT 0,extension INTEGER NOT NULL DEFAULT 0,downloadType TEXT NOT NULL DEFAULT '' COLLATE NOCASE,tableName TEXT NOT NULL DEFAULT '' COLLATE NOCASE,key1 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,key2 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,key3 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,field1 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,field2 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,field3 TEXT NOT NULL DEFAULT '' COLLATE NOCASE,date INTEGER,userName TEXT NOT NULL DEFAULT '' COLLATE NOCASE,download INTEGER NOT NULL DEFAULT 0);");
        }
        if (!MobileFormsUtils.tableExists(db, "MobileForms_Document_Templates")) {
            db.execSQL("CREATE TABLE IF NOT EXISTS MobileForms_Document_Templates(kco INTEGER NOT NULL,sequence INTEGER UNIQUE NOT NULL,docId INTEGER NOT NULL,description TEXT NOT NULL DEFAULT '' COLLATE NOCASE,pagelistId INTEGER NOT NULL,downloadType TEXT NOT NULL DEFAULT '' COLLATE NOCASE,type TEXT NOT NULL DEFAULT '' COLLATE NOCASE);");
        }
        if (!MobileFormsUtils.columnExists(db, "MobileForms_Documents", "userName")) {
            db.execSQL("ALTER TABLE MobileForms_Documents ADD COLUMN userName TEXT NOT NULL DEFAULT '' COLLATE NOCASE");
        }
    }

    /**
     * Returns a cursor over completed forms of the given form types whose primary link matches
     * formLink, narrowed further by parent links, excluded parent form codes and optional search
     * text. The caller owns the cursor and must close it.
     */
    @Override
    public Cursor queryFields(String domain, int kco, FormKeys formKeys, FormLink formLink,
                              SearchCriteria filterCriteria, FormLink[] parentFormLinks,
                              String[] parentFormCodes) {
        QuerySelection selection = buildFormFilter(domain, kco, formKeys, formLink.table);
        selection.append2(" AND ", buildLinkFilter(formLink));

        // Parent filters are appended as SQL text with escaped literals and add no arguments, so
        // the argument list still lines up with the placeholders.
        String parentLinkFilter = buildParentLinkFilter(parentFormLinks);
        selection.query.append(parentLinkFilter);

        String filterFormCodes = buildFilterFormCodes(parentFormCodes);
        selection.query.append(filterFormCodes);

        String sortColumn = null;
        if (filterCriteria != null) {
            if (filterCriteria.hasSearchText()) {
                // Each of the two LIKE clauses takes the text and then the backslash named in
                // ESCAPE, hence four arguments in that order.
                String text = MobileFormsUtils.escapeForLike(filterCriteria.searchText);
                String filterCondition = " AND (" + MobileFormsUtils.joinNonEmptyValues(" OR ",
                        new String[]{"smk_seq LIKE ? ESCAPE ?", "smf_desc LIKE ? ESCAPE ?"}) + ")";
                selection.query.append(filterCondition);
                selection.addArgList(Arrays.asList(text, "\\", text, "\\"));
            }
            sortColumn = filterCriteria.getSortColumn();
        }

        // Rows without an entered date or a serial go to the end of the result set.
        String ORDER_BY = "smk_entered IS NOT NULL, "
                + (TextUtils.isEmpty(sortColumn) ? "smk_entered" : sortColumn)
                + ", smk_serial IS NOT NULL, smk_seq DESC";
        // Grouping by smk_seq collapses the extra rows the type join adds, one per form type, so
        // each completed form appears once; a non-empty sort column from filterCriteria takes
        // smk_entered's place as the second sort key.
        return database.query("MobileForms_Forms_With_Completed_Linked_With_Type", null,
                selection.getQueryString(), selection.getArgsArray(),
                "smk_seq", null, ORDER_BY);
    }

    /**
     * Excludes completed forms whose code is among parentForms: F1 and F2 give ' AND
     * MobileForms_Forms_With_Completed_Linked_With_Type.smf_code NOT IN ('F1','F2') '. Values go
     * in as escaped literals, and an empty array adds nothing.
     */
    private static String buildFilterFormCodes(String[] parentForms) {
        StringBuilder builder = new StringBuilder();
        if (parentForms.length > 0) {
            builder.append(" AND ")
                    .append("MobileForms_Forms_With_Completed_Linked_With_Type")
                    .append(".smf_code NOT IN (");
            for (int i = 0; i < parentForms.length; i++) {
                String parentForm = parentForms[i];
                if (i != 0) {
                    builder.append(",");
                }
                // String.valueOf turns a null entry into the text null before it is escaped.
                builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(parentForm)));
            }
            builder.append(") ");
        }
        return builder.toString();
    }

    /**
     * For each parent link adds an EXISTS test: the same completed form, by domain, kco and
     * smk_seq, must also hold a row-0 link to that table with those keys, so two parent links
     * require both. Each subquery gets its own alias, MobileForms_Forms_Links_0, _1 and so on,
     * while outer columns are qualified with the view name.
     */
    private static String buildParentLinkFilter(FormLink[] formLinks) {
        String view = "MobileForms_Forms_With_Completed_Linked_With_Type";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < formLinks.length; i++) {
            FormLink formLink = formLinks[i];
            String filterTableName = "MobileForms_Forms_Links_" + i;
            String filterTableDefinition = "MobileForms_Forms_Links AS " + filterTableName;
            builder.append(" AND EXISTS( SELECT 1 FROM ").append(filterTableDefinition)
                    .append(" WHERE ")
                    .append(filterTableName).append(".domain=").append(view).append(".domain")
                    .append(" AND ")
                    .append(filterTableName).append(".kco=").append(view).append(".kco")
                    .append(" AND ")
                    .append(filterTableName).append(".smk_seq=").append(view).append(".smk_seq")
                    .append(" AND ")
                    .append(filterTableName).append(".sml_row=0")
                    .append(" AND ")
                    .append(filterTableName).append(".sml_table=")
                    .append(DatabaseUtils.sqlEscapeString(String.valueOf(formLink.table)));
            // Keys are compared with sml_key1, sml_key2 and so on in the order toKeys returns
            // them.
            String[] formKeys = formLink.toKeys();
            for (int idx = 0; idx < formKeys.length; idx++) {
                String formKey = formKeys[idx];
                builder.append(" AND ")
                        .append(filterTableName).append(".sml_key").append(idx + 1)
                        .append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(formKey)));
            }
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * Matches the link's keys in order: with keys A and B it builds 'sml_key1=? AND sml_key2=?'
     * bound to A and B. The link's table is matched separately, by buildFormFilter.
     */
    public final QuerySelection buildLinkFilter(FormLink formLink) {
        QuerySelection selection = new QuerySelection();
        String[] keys = formLink.toKeys();
        String keyCondition = MobileFormsUtils.joinNonEmptyValues(" AND ",
                MobileFormsUtils.formatRange("sml_key%d=?", 1, keys.length));
        selection.query.append(keyCondition);
        selection.addArgs(keys);
        return selection;
    }

    /**
     * Collects the smk_seq of completed forms passing the same type and link filters as
     * queryFields, limited to forms with a serial; GROUP BY returns each form once.
     */
    @Override
    public Collection<Long> getRowIds(String domain, int kco, FormKeys formKeys, FormLink formLink) {
        QuerySelection formFilter = buildFormFilter(domain, kco, formKeys, formLink.table);
        formFilter.append2(" AND ", buildLinkFilter(formLink));
        formFilter.query.append(" AND  smk_serial IS NOT NULL");
        formFilter.addArgs();

        String[] columns = {"smk_seq"};
        Cursor cursor = database.query("MobileForms_Forms_With_Completed_Linked_With_Type",
                columns, formFilter.getQueryString(), formFilter.getArgsArray(),
                "smk_seq", null, null);
        List<Long> list = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            list.add(cursor.getLong(0));
        }
        closeCursor(cursor);
        return list;
    }

    /**
     * Returns the statuses of a form whose smz_mob is non-zero, ordered by smz_seq.
     */
    @Override
    public List<FormItem> getFieldRows(String domain, int kco, String formCode) {
        ArrayList<FormItem> statuses = new ArrayList<>();
        Cursor cursor = database.query("MobileForms_Statuses", null,
                "domain=? AND kco=? AND smf_code=? AND smz_mob<>0",
                new String[]{domain, String.valueOf(kco), formCode},
                null, null, "smz_seq");
        try {
            while (cursor.moveToNext()) {
                statuses.add(FormItem.fromCursor(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return statuses;
    }

    /**
     * All sections of a form, retired or not, in smg_seq order; getForm and getFormsWithCompleted
     * pass them to rebuildGraph.
     */
    public List<FormSection> getSections(String domain, int kco, String formCode) {
        ArrayList<FormSection> formSections = new ArrayList<>();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM MobileForms_Sections WHERE domain=? AND kco=? AND smf_code=? ORDER BY smg_seq",
                new String[]{domain, Integer.toString(kco), formCode});
        try {
            if (hasRows(cursor)) {
                formSections.ensureCapacity(cursor.getCount());
                while (cursor.moveToNext()) {
                    formSections.add(FormSection.fromCursor(cursor, formCode));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return formSections;
    }

    /**
     * Writes the per-form checkpoint under MobileForms_Forms that getFormDetailsUpdatesSince
     * reads.
     */
    @Override
    public void saveFormDetailsUpdatesSince(String domain, int kco, String formCode, String sequence) {
        getRecordStore().updateRecord(domain, kco, "MobileForms_Forms", formCode, sequence);
    }

    /**
     * Finds the section after sequence by following nextSection links and loads its fields,
     * answers, check lists, workflow steps and extra photos for completed form filterSequence.
     * Returns null when sequence is not cached or the chain runs out.
     */
    @Override
    public FormSection loadNextSection(String domain, int kco, String formCode, int sequence, String filterSequence) {
        Logger.debug();
        List<FormSection> formSections = getSections(domain, kco, formCode);
        // A SparseArray indexes the sections by smg_seq so each hop along nextSection is a direct
        // lookup.
        SparseArray<FormSection> sections = new SparseArray<>();
        for (FormSection section : formSections) {
            sections.put(section.sequence, section);
        }
        // Move to the following section that is neither a table nor retired.
        FormSection formSection = sections.get(sequence);
        // With sections 10, 20 and 30 chained in that order and 20 a table, starting at 10 lands
        // on 30; a nextSection that names no cached section ends with null.
        if (formSection != null) {
            do {
                formSection = sections.get(formSection.nextSection);
            } while (formSection != null && (formSection.isTable() || formSection.retired));
        }
        if (formSection != null) {
            SectionResponseLink sectionResponseLink = new SectionResponseLink(formCode,
                    filterSequence, formSection.sequence);
            ChecklistData checkLists = loadCheckLists(domain, kco, formCode, sectionResponseLink.sectionSequence);
            List<FormField> formFields = loadFormFields(domain, kco, sectionResponseLink.completedSequence,
                    sectionResponseLink.formCode, sectionResponseLink.order, sectionResponseLink.sectionSequence);
            checkLists.attachChecklists(formFields);
            List<WorkflowStep> workflowSteps = getWorkflowResponses(domain, kco, sectionResponseLink);
            List<Workflow> workflows = getWorkflows(domain, kco);
            List<ResponseImage> photoResponses = getPhotoResponses(domain, kco, sectionResponseLink);
            formSection.fields.clear();
            formSection.fields.addAll(formFields);
            formSection.workflows.clear();
            formSection.workflows.addAll(workflows);
            formSection.setWorkflowItems(workflowSteps, 0);
            formSection.setExtraPhotos(photoResponses, 0);
        }
        return formSection;
    }

    /**
     * Loads a section's non-retired fields in smh_order and attaches each field's stored answer
     * for the given completed form and table row. Each field costs one extra response query. A
     * field keeps the value FormField.fromCursor gave it when no response row exists or its
     * sme_value is NULL.
     */
    public List<FormField> loadFormFields(String domain, int kco, String sequence, String formCode, int row,
                                          int sectionSequence) {
        Logger.debug();
        ArrayList<FormField> fields = new ArrayList<>();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM MobileForms_Fields WHERE domain=? AND kco=? AND smf_code=? AND smg_seq=? AND smh_retired=0 ORDER BY smh_order ASC",
                new String[]{domain, Integer.toString(kco), formCode, String.valueOf(sectionSequence)});
        Cursor responseCursor = null;
        try {
            if (hasRows(cursor)) {
                fields.ensureCapacity(cursor.getCount());
                FormField.ColumnIndices indices = new FormField.ColumnIndices(cursor);
                while (cursor.moveToNext()) {
                    int fieldSequence = cursor.getInt(indices.seqIndex);
                    FormField field = FormField.fromCursor(cursor, indices);
                    responseCursor = database.rawQuery(
                            "SELECT * FROM MobileForms_Form_Fields_Responses WHERE domain=? AND kco=? AND smf_code=? AND smg_seq=? AND smk_seq=? AND sml_row=? AND smh_seq=?",
                            new String[]{domain, Integer.toString(kco), formCode, String.valueOf(sectionSequence),
                                    sequence, String.valueOf(row), String.valueOf(fieldSequence)});
                    int valueIndex = responseCursor.getColumnIndex("sme_value");
                    int rowIndex = responseCursor.getColumnIndex("sml_row");
                    int xListIndex = responseCursor.getColumnIndex("sme_xlist");
                    if (hasRows(responseCursor)) {
                        responseCursor.moveToNext();
                        if (!responseCursor.isNull(valueIndex)) {
                            field.value = FieldResponse.create(field, responseCursor.getString(valueIndex),
                                    responseCursor.getInt(rowIndex), responseCursor.getString(xListIndex));
                            field.updateChecklistCounts();
                        }
                    }
                    // Each response cursor is closed inside the loop before the next field opens
                    // another.
                    closeCursor(responseCursor);
                    fields.add(field);
                }
            }
        } finally {
            closeCursor(cursor);
            closeCursor(responseCursor);
        }
        fields.size();
        return fields;
    }

    /**
     * Writes each field's value as a response row through saveFieldResponse, all in one
     * transaction, calling ensureValue on the field before reading its value.
     */
    @Override
    public void saveLinks(String domain, int kco, String sequence, String formCode, List<FormField> fields) {
        database.beginTransaction();
        try {
            for (FormField field : fields) {
                field.ensureValue();
                saveFieldResponse(domain, kco, sequence, formCode, field.value);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns a cursor over a section's element rows in smy_seq order, rowid first; the caller
     * must close it.
     */
    @Override
    public Cursor queryForms(String domain, int kco, String formCode, int sectionSequence) {
        return database.query("MobileForms_Elements", new String[]{"rowid", " *"},
                "domain=? AND kco=? AND smf_code=? AND smg_seq=?",
                new String[]{domain, String.valueOf(kco), formCode, String.valueOf(sectionSequence)},
                null, null, "smy_seq", null);
    }

    /**
     * Starts the selection shared by queryFields and getRowIds: domain and kco, form types,
     * optional groups, an optional user tag and the link table. Type and group names go into the
     * SQL as quoted literals with single quotes doubled by quoteLiterals, so items A and O'B give
     * smf_type IN ('A','O''B').
     */
    public final QuerySelection buildFormFilter(String domain, int kco, FormKeys formKeys, String tableName) {
        QuerySelection selection = new QuerySelection();
        selection.query.append("domain=? AND kco=?");
        selection.addArgs(domain, String.valueOf(kco));
        String typeFilter = new StringBuilder().append(" AND smf_type IN (")
                .append("'" + MobileFormsUtils.joinNonEmptyValues("','", quoteLiterals(formKeys.items)) + "'")
                .append(")").toString();
        selection.query.append(typeFilter);
        // No otherItems means no group restriction; otherwise forms in one of those groups, or
        // with an empty group, pass.
        if (formKeys.otherItems.length != 0) {
            String groupFilter = " AND (smf_group IN ("
                    + "'" + MobileFormsUtils.joinNonEmptyValues("','", quoteLiterals(formKeys.otherItems)) + "'"
                    + ") OR smf_group='') ";
            selection.query.append(groupFilter);
        }
        if (!TextUtils.isEmpty(formKeys.tag)) {
            // AND binds tighter than OR: a form without a serial must belong to the tag's user id,
            // while any form with a serial passes.
            selection.query.append(" AND (smk_serial IS NULL AND \"su-userid\"=? OR smk_serial IS NOT NULL)");
            selection.addArgs(formKeys.tag);
        }
        selection.query.append(" AND sml_table=?");
        selection.addArgs(tableName);
        return selection;
    }

    /**
     * Doubles each single quote, the SQL escape inside a quoted literal; null entries stay null.
     */
    private static String[] quoteLiterals(String[] values) {
        String[] quoted = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            quoted[i] = values[i] == null ? null : values[i].replace("'", "''");
        }
        return quoted;
    }

    /**
     * Moves a completed form to newSequence in place: links, responses and the completed row are
     * updated by domain, kco, form code and old sequence, and workflow steps and extra photos by
     * domain, kco and sequence. One transaction keeps the five tables consistent.
     */
    @Override
    public void updateFormDate(String domain, int kco, String sequence, String formCode, long newSequence) {
        Logger.debug();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("smk_seq", newSequence);
            database.update("MobileForms_Forms_Links", values, "kco=? AND domain=? AND smf_code=? AND smk_seq=?",
                    new String[]{String.valueOf(kco), domain, formCode, sequence});
            database.update("MobileForms_Form_Fields_Responses", values,
                    "kco=? AND domain=? AND smf_code=? AND smk_seq=?",
                    new String[]{String.valueOf(kco), domain, formCode, sequence});
            database.update("MobileForms_Completed_Forms", values, "kco=? AND domain=? AND smf_code=? AND smk_seq=?",
                    new String[]{String.valueOf(kco), domain, formCode, sequence});
            database.update("MobileForms_Workflows_Responses", values, "kco=? AND domain=? AND smk_seq=?",
                    new String[]{String.valueOf(kco), domain, sequence});
            database.update("MobileForms_Extra_Photos", values, "kco=? AND domain=? AND smk_seq=?",
                    new String[]{String.valueOf(kco), domain, sequence});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Upserts each form summary into MobileForms_Forms and its types into MobileForms_Form_Types.
     * saveFormTypes opens its own transaction, which nests in this one, so a failure for any form
     * rolls back the whole batch.
     */
    @Override
    public void saveSections(String domain, int kco, List<FormSummary> summaries) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("domain", domain);
            values.put("kco", kco);
            for (FormSummary summary : summaries) {
                values.put("smf_code", summary.formCode);
                values.put("smf_desc", summary.description);
                values.put("smf_live", summary.isLive);
                values.put("smf_group", summary.groups);
                values.put("smf_retired", summary.isRetired);
                values.put("sfs_form", summary.formName);
                database.insertWithOnConflict("MobileForms_Forms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                saveFormTypes(domain, kco, summary.formCode, summary.types);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Types are only added or replaced; a type cached earlier and missing from the list stays
     * linked to the form.
     */
    public final void saveFormTypes(String domain, int kco, String formCode, List<String> types) {
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("kco", kco);
        values.put("smf_code", formCode);
        database.beginTransaction();
        try {
            for (String type : types) {
                values.put("smf_type", type);
                database.insertWithOnConflict("MobileForms_Form_Types", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes the headers checkpoint that getHeadersUpdatesSince reads.
     */
    @Override
    public void saveHeadersUpdatesSince(String domain, int kco, String formCode) {
        getRecordStore().insertRecord(domain, kco, "MobileForms_Forms_Headers", formCode);
    }

    /**
     * Moves a completed form from originalSequence to correctedSequence: the five tables are
     * copied by updateKeyValue, then deleteFormData removes the rows left under the old sequence.
     * Images are not deleted because the copied rows still point at the same files, and the nested
     * transaction commits the copy and the delete together.
     */
    @Override
    public void deleteFormValues(String domain, int kco, String originalSequence, String correctedSequence) {
        database.beginTransaction();
        try {
            Logger.debug();
            updateKeyValue("MobileForms_Completed_Forms", "smk_seq", originalSequence, correctedSequence);
            updateKeyValue("MobileForms_Forms_Links", "smk_seq", originalSequence, correctedSequence);
            updateKeyValue("MobileForms_Form_Fields_Responses", "smk_seq", originalSequence, correctedSequence);
            updateKeyValue("MobileForms_Workflows_Responses", "smk_seq", originalSequence, correctedSequence);
            updateKeyValue("MobileForms_Extra_Photos", "smk_seq", originalSequence, correctedSequence);
            deleteFormData(domain, kco, Collections.singletonList(originalSequence), false, true);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the completed forms' data together with their image files; deleteCompleted decides
     * whether the completed rows and links go too.
     */
    @Override
    public void deleteForm(String domain, int kco, List<String> sequences, boolean deleteCompleted) {
        deleteFormData(domain, kco, sequences, true, deleteCompleted);
    }

    /**
     * For each sequence removes responses, workflow steps and extra photos, plus the completed row
     * and links when deleteCompleted is set; rows are matched on smk_seq alone.
     */
    public final void deleteFormData(String domain, int kco, List<String> sequences, boolean deleteImages,
                                     boolean deleteCompleted) {
        database.beginTransaction();
        try {
            for (String sequence : sequences) {
                Logger.debug();
                if (deleteImages) {
                    Logger.debug();
                    // File paths are read from the response and extra-photo rows before those rows
                    // are deleted below, since afterwards they could no longer be found.
                    List<ResponseImage> images = collectResponseImages(
                            filterResponses(getFieldResponses(domain, kco, sequence)));
                    List<ResponseImage> extraPhotos = getFormImages(domain, kco, sequence);
                    images.addAll(extraPhotos);
                    for (ResponseImage image : images) {
                        if (image.hasLocalFile()) {
                            MobileFormsUtils.deleteFile(image.localPath);
                        }
                    }
                }
                if (deleteCompleted) {
                    database.delete("MobileForms_Completed_Forms", "smk_seq=?", new String[]{sequence});
                    database.delete("MobileForms_Forms_Links", "smk_seq=?", new String[]{sequence});
                }
                database.delete("MobileForms_Form_Fields_Responses", "smk_seq=?", new String[]{sequence});
                database.delete("MobileForms_Workflows_Responses", "smk_seq=?", new String[]{sequence});
                database.delete("MobileForms_Extra_Photos", "smk_seq=?", new String[]{sequence});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes form definition rows from MobileForms_Forms only; sections, fields and completed
     * data for those codes remain.
     */
    @Override
    public void deleteForms(String domain, int kco, List<String> formCodes) {
        database.beginTransaction();
        try {
            for (String formCode : formCodes) {
                Logger.debug();
                database.delete("MobileForms_Forms", "domain = ? AND kco = ? AND smf_code = ?",
                        new String[]{domain, String.valueOf(kco), formCode});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sequence 0 is never a table. Otherwise the section's smg_type is compared with 'Table' using
     * String.equals, which is case-sensitive; an unknown section gives false.
     */
    @Override
    public boolean isTableSection(String domain, int kco, String formCode, int sectionSequence) {
        boolean isTable = false;
        if (sectionSequence == 0) {
            return false;
        }
        Cursor cursor = database.rawQuery(
                "SELECT smg_type FROM MobileForms_Sections WHERE domain=? AND kco=? AND smf_code=? AND smg_seq=? LIMIT 1",
                new String[]{domain, Integer.toString(kco), formCode, Integer.toString(sectionSequence)});
        try {
            if (hasRows(cursor)) {
                cursor.moveToNext();
                isTable = "Table".equals(cursor.getString(0));
            }
        } finally {
            closeCursor(cursor);
        }
        return isTable;
    }

    /**
     * Loads one form definition with all its sections and rebuilds its graph, or returns null with
     * a warning when the code is not cached. Columns are read by position from the SELECT list,
     * and the Form constructor takes groups before the form name, hence the named indexes.
     */
    @Override
    public Form getForm(String domain, int kco, String formCode) {
        Cursor cursor = database.rawQuery(
                "SELECT smf_code, smf_desc, sfs_form, smf_group FROM MobileForms_Forms WHERE domain=? AND kco=? AND smf_code=?",
                new String[]{domain, Integer.toString(kco), formCode});
        Form form;
        try {
            if (hasRows(cursor)) {
                cursor.moveToFirst();
                int codeIndex = 0;
                int descriptionIndex = 1;
                int formNameIndex = 2;
                int groupsIndex = 3;
                form = new Form(cursor.getString(codeIndex), cursor.getString(descriptionIndex),
                        false, cursor.getString(groupsIndex), cursor.getString(formNameIndex));
                List<FormSection> sections = getSections(domain, kco, formCode);
                form.sections.clear();
                form.sections.addAll(sections);
                form.rebuildGraph();
            } else {
                Logger.warn("MobileFormsCacheHelper", "No mobile form found with code = '" + formCode + "' ");
                form = null;
            }
        } finally {
            closeCursor(cursor);
        }
        return form;
    }

    /**
     * With 0, returns the form's first non-retired start section (smg_start=1); otherwise the
     * section with that exact sequence, retired or not. Returns null, logged at info level, when
     * nothing matches.
     */
    public FormSection getSection(String domain, int kco, String formCode, int sectionSequence) {
        Cursor cursor;
        if (sectionSequence == 0) {
            cursor = database.rawQuery(
                    "SELECT * FROM MobileForms_Sections WHERE domain=? AND kco=? AND smf_code=? AND smg_start=1 AND smg_retired=0 LIMIT 1",
                    new String[]{domain, Integer.toString(kco), formCode});
        } else {
            cursor = database.rawQuery(
                    "SELECT * FROM MobileForms_Sections WHERE domain=? AND kco=? AND smf_code=? AND smg_seq=?",
                    new String[]{domain, Integer.toString(kco), formCode, Integer.toString(sectionSequence)});
        }
        FormSection formSection;
        try {
            if (hasRows(cursor)) {
                cursor.moveToNext();
                formSection = FormSection.fromCursor(cursor, formCode);
            } else {
                Logger.info("MobileFormsCacheHelper", "There is no section " + sectionSequence + " in cache "
                        + "for mobile form " + formCode);
                formSection = null;
            }
        } finally {
            closeCursor(cursor);
        }
        return formSection;
    }

    /**
     * Cursor over templates in the download view stored with kco 0 or the given kco; the caller
     * closes it.
     */
    @Override
    public Cursor queryDocuments(int kco) {
        return database.query("MobileForms_Document_Templates_To_Download", null,
                "kco=? OR kco=?", new String[]{"0", String.valueOf(kco)}, null, null, null);
    }

    /**
     * Builds an OR of one group per link, seeded with 0 so an empty array gives '(0 )' and matches
     * nothing. A link with tableName T, key1 A and null key2 and key3 adds 'OR ( tableName=? AND
     * key1=? )' bound to T and A, so null keys are not tested. Rows come from the download view.
     */
    @Override
    public Cursor queryCompleted(DocumentLink[] links) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        selection.append(" (0 ");
        for (DocumentLink link : links) {
            selection.append(" OR ( tableName=?");
            args.add(String.valueOf(link.tableName));
            if (link.key1 != null) {
                selection.append(" AND key1=? ");
                args.add(String.valueOf(link.key1));
            }
            if (link.key2 != null) {
                selection.append(" AND key2=? ");
                args.add(String.valueOf(link.key2));
            }
            if (link.key3 != null) {
                selection.append(" AND key3=? ");
                args.add(String.valueOf(link.key3));
            }
            selection.append(")");
        }
        selection.append(")");
        return database.query("MobileForms_Documents_To_Download", null,
                selection.toString(), args.toArray(new String[args.size()]), null, null, null);
    }

    /**
     * Sets submitted=1 on documents with the pagelist id, table and extension 1 whose key columns
     * match the map's values. Values bind to key1, key2 and so on in the map's iteration order, so
     * that order decides which column each value is compared with.
     */
    @Override
    public void markDocumentSubmitted(long pagelistId, String tableName, Map<String, String> keys) {
        ContentValues values = new ContentValues();
        values.put("submitted", 1);
        StringBuilder selection = new StringBuilder("pagelistid=? AND tableName=? AND extension = 1");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(pagelistId));
        args.add(String.valueOf(tableName));
        String keyCondition = MobileFormsUtils.joinNonEmptyValues(" AND ",
                MobileFormsUtils.formatRange("key%d=?", 1, keys.size()));
        for (String value : keys.values()) {
            args.add(String.valueOf(value));
        }
        selection.append(" AND ").append(keyCondition);
        database.update("MobileForms_Documents", values, selection.toString(),
                args.toArray(new String[args.size()]));
    }

    /**
     * Caches completed forms with their links and responses in one transaction. Each form's row is
     * replaced on its UNIQUE domain, kco and smk_seq, links are replaced after convertMobfelLinks
     * fixes their row numbers, and responses are replaced per field and row.
     */
    @Override
    public void saveCompletedForms(String domain, int kco, List<CompletedForm> completedForms) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("domain", domain);
            values.put("kco", kco);
            for (CompletedForm completedForm : completedForms) {
                String sequence = completedForm.sequence;
                String[] args = {String.valueOf(kco), domain, sequence};
                // A form in transit keeps its local values until the submission is answered.
                Cursor cursor = database.query("MobileForms_Completed_Forms",
                        new String[]{"inTransit"}, "kco=? AND domain=? AND smk_seq=?",
                        args, null, null, null);
                // moveToFirst is false for a form not cached yet, so a new form is never treated
                // as in transit.
                boolean inTransit = cursor.moveToFirst() && cursor.getInt(0) > 0;
                closeCursor(cursor);
                if (inTransit) {
                    Logger.warn("MobileFormsCacheHelper", "Completed form " + completedForm + " is in transit, ignoring");
                    continue;
                }
                // The ContentValues is shared across forms: domain and kco stay, and fillValues
                // overwrites the form's own columns.
                completedForm.fillValues(values);
                Logger.debug();
                database.insertWithOnConflict("MobileForms_Completed_Forms", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                ContentValues valuesLink = new ContentValues();
                valuesLink.put("domain", domain);
                valuesLink.put("kco", kco);
                valuesLink.put("smf_code", completedForm.formCode);
                valuesLink.put("smk_seq", completedForm.sequence);
                // Links are replaced on a key that leaves out sml_row, so a link already stored
                // under the same keys takes the incoming row number.
                List<FormDatabaseLink> links = convertMobfelLinks(Collections.unmodifiableList(completedForm.links));
                for (FormDatabaseLink formDatabaseLink : links) {
                    formDatabaseLink.fillValues(valuesLink);
                    String message = "Adding form link with values " + valuesLink;
                    database.insertWithOnConflict("MobileForms_Forms_Links", null, valuesLink,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                ContentValues valuesFieldResponse = new ContentValues();
                valuesFieldResponse.put("domain", domain);
                valuesFieldResponse.put("kco", kco);
                valuesFieldResponse.put("smf_code", completedForm.formCode);
                valuesFieldResponse.put("smk_seq", completedForm.sequence);
                for (FieldResponse value : Collections.unmodifiableList(completedForm.fields)) {
                    value.writeValues(valuesFieldResponse);
                    String message = "Add form response values " + valuesFieldResponse;
                    database.insertWithOnConflict("MobileForms_Form_Fields_Responses", null,
                            valuesFieldResponse, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Converts the sequence to text and delegates to the String overload.
     */
    @Override
    public CompletedForm getCompletedForm(String domain, int kco, long sequence) {
        return getCompletedForm(domain, kco, String.valueOf(sequence));
    }

    /**
     * Returns the completed-form row for the sequence, or null when none is cached.
     */
    public CompletedForm getCompletedForm(String domain, int kco, String sequence) {
        Cursor cursor = database.query("MobileForms_Completed_Forms", null, "domain=? AND kco=? AND smk_seq=?",
                new String[]{domain, String.valueOf(kco), sequence}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return CompletedForm.fromCursor(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the smz_code status of the completed form, or null when no row matches.
     */
    @Override
    public String getFormSequence(String domain, int kco, String sequence, String formCode) {
        String[] args = {String.valueOf(kco), domain, formCode, sequence};
        Cursor cursor = database.query("MobileForms_Completed_Forms", new String[]{"smz_code"},
                "kco=? AND domain=? AND smf_code=? AND smk_seq=?", args, null, null, null);
        String status;
        if (hasRows(cursor)) {
            cursor.moveToNext();
            status = cursor.getString(0);
        } else {
            status = null;
        }
        closeCursor(cursor);
        return status;
    }

    /**
     * Returns the originalSequence that updateFormDetails stored on the completed row; null when
     * the row is absent or the column was never set.
     */
    @Override
    public String getFormDescription(String domain, int kco, String formCode, String sequence) {
        String[] args = {String.valueOf(kco), domain, formCode, sequence};
        Cursor cursor = database.query("MobileForms_Completed_Forms", new String[]{"originalSequence"},
                "kco=? AND domain=? AND smf_code=? AND smk_seq=?", args, null, null, null);
        String originalSequence;
        if (hasRows(cursor)) {
            cursor.moveToNext();
            originalSequence = cursor.getString(0);
        } else {
            originalSequence = null;
        }
        closeCursor(cursor);
        return originalSequence;
    }

    /**
     * Lets a caller wrap several store calls in one transaction; methods that open their own
     * transactions nest inside it, and Android commits only when every level was marked
     * successful.
     */
    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }
}
