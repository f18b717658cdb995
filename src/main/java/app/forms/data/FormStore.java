/*
 * Declares the storage contract for forms and their related records: definitions, sections, fields
 * and responses, checklists, workflows, completed forms, links, images and document download
 * flags. Most calls address a form by form code plus an integer sequence, others by a domain and
 * kco pair, and a few take the sequence as a String. Several record kinds pair a
 * get...UpdatesSince method returning a String with a save...UpdatesSince method. Query methods
 * hand back raw Cursors, and beginTransaction, setTransactionSuccessful and endTransaction let
 * callers group several writes.
 */
package app.forms.data;

import android.database.Cursor;

import app.form.model.CheckList;
import app.form.model.CompletedForm;
import app.form.model.DocumentLink;
import app.form.model.FieldResponse;
import app.form.model.FormDatabaseLink;
import app.form.model.FormField;
import app.form.model.FormItem;
import app.form.model.FormLink;
import app.form.model.FormKeys;
import app.form.model.FormSection;
import app.form.model.FormSummary;
import app.form.model.IndexedValue;
import app.form.model.LabeledValue;
import app.form.model.PositionedItem;
import app.form.model.ResponseImageList;
import app.form.model.SectionResponseLink;
import app.form.model.SectionRow;
import app.form.model.SequencedLabel;
import app.form.model.WorkflowStep;
import app.form.model.WorkflowSteps;
import app.model.SearchCriteria;
import app.settings.api.LifecycleObserver;

import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.mforms.model.Workflow;
import com.belroren.mcommons.model.SecurityDetails;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FormStore extends LifecycleObserver {

    public String getChecklistsUpdatesSince(String formCode, int sequence);

    public void setDownloadFlag(long docId, boolean download);

    public List<ResponseImage> getFormImages(String formCode, int sequence, String searchMethod);

    /**
     * Adds a row argument to the form-level lookup that getFormImages performs.
     */
    public List<ResponseImage> getImages(String formCode, int sequence, String searchMethod, int row);

    public void updateFormStatus(String formCode, int sequence, String statusCode, String signature, String serialNumber);

    public List<WorkflowStep> getFormLinks(String formCode, int sequence, String sectionName, String orderBy);

    public String getFormValue(String formCode, int sequence, String keyName, int position, int itemIndex);

    public FormSection loadSection(String formCode, int row, String field2, String searchMethod, List<Integer> displaysections, int displayLocation);

    public List<FieldResponse> getFieldList(String formCode, int itemCode, String sectionName, int row);

    public String getHeadersUpdatesSince(String formCode, int sequence);

    public void saveFieldValues(String formCode, int itemCode, SectionResponseLink keyInfo, ResponseImageList fieldList);

    public String getCompletedFormsUpdatesSince(String formCode, int sequence, String keyName);

    public String getFormDetailsUpdatesSince(String formCode, int sequence, String keyName);

    public void removeForm(String formCode, int sequence, String fieldName);

    /**
     * Here the sequence is a String, and the form is addressed by domain and kco rather than by
     * form code.
     */
    public void setInTransit(String domain, int kco, String sequence, boolean inTransit);

    public void saveSignature(String formCode, int sequence, String signature);

    public boolean hasForm(String formCode, int sequence, String keyName);

    public boolean isTableSection(String domain, int kco, String formCode, int sectionSequence);

    /**
     * Returns the library Form model, while loadSection and loadNextSection return the app's
     * FormSection.
     */
    public Form getForm(String formCode, int sequence, String keyName);

    public void updateFormDetails(String formCode, int sequence, String keyName, String value, String text);

    public void saveWorkflowsUpdatesSince(String domain, int kco, String value);

    /**
     * Stores whole CheckList objects, each carrying its own list of items.
     */
    public void saveCheckLists(String formCode, int sequence, List<CheckList> checkLists);

    public void saveHeadersUpdatesSince(String formCode, int sequence, String keyName);

    public void updateFieldRecord(String formCode, int sequence, SectionResponseLink keyInfo, WorkflowSteps steps);

    public List<String> getFormCodes(String domain, int kco);

    public CompletedForm getCompletedForm(String formCode, int sequence, long id);

    public void saveLinks(String fromEntity, int fromEntityType, String fromValue, String toEntity, List<FormField> values);

    /**
     * Unlike every save method here, which returns void, this reports a boolean result.
     */
    public boolean createCompletedForm(String domain, int kco, String sequence, String formCode, String userId, SecurityDetails details);

    public void updateSerial(String domain, int kco, String sequence, String formCode, String serial);

    public FormSection loadNextSection(String formCode, int sequence, String keyName, int row, String value);

    /**
     * newSequence is a long, not the int or String sequence used elsewhere in the interface.
     */
    public void updateFormDate(String domain, int kco, String sequence, String formCode, long newSequence);

    public Cursor queryForms(String formCode, int sequence, String keyName, int position);

    /**
     * Addressed by long row id, the same id type getRowIds returns.
     */
    public void clearDownloadFlag(long id);

    public void deleteFormValues(String formCode, int sequence, String keyName, String value);

    public String getFormSequence(String formCode, int itemCode, String keyName, String keyName2);

    public String getImageUrl(String formCode, int sequence, String keyName, String value, ResponseImage image);

    /**
     * Takes arrays of parent form links and parent form codes in addition to the form's own keys,
     * link and search criteria.
     */
    public Cursor queryFields(String domain, int kco, FormKeys formKeys, FormLink formLink, SearchCriteria filterCriteria, FormLink[] parentFormLinks, String[] parentFormCodes);

    public void saveCompletedForms(String formCode, int sequence, List<CompletedForm> completedForms);

    public List<FormDatabaseLink> getLinks(String formCode, int sequence, String keyName, String value);

    public String getFormDescription(String formCode, int sequence, String nameType, String lookUp);

    public void saveForm(String formCode, int number, List<IndexedValue> indexedValues, List<LabeledValue> labeledValues, List<SequencedLabel> sequencedLabels, List<PositionedItem> positionedItems);

    /**
     * Returns a FormDatabaseLink, the same type that getLinks lists.
     */
    public FormDatabaseLink insertLink(String formCode, int sequence, String location, String suppliedLocation, FormLink searchLink);

    public FormDatabaseLink insertPageLink(String formCode, int k, String keySpec, String record, FormLink link, int pageNumber);

    public void saveRecords(String formCode, int identificationNumber, List<SectionRow> rows, List<FormSection> sections, List<FormItem> items, List<FormField> fields);

    public List<FormItem> getFieldRows(String formCode, int row, String field1);

    public void saveChecklistsUpdatesSince(String domain, int kco, String value);

    /**
     * Deprecated, so calls compile with a deprecation warning; getFormsWithCompleted below is
     * deprecated as well.
     */
    @Deprecated
    public List<Form> getFormsList(String formCode, int rowNumber, String[] column_list);

    public void saveSections(String formCode, int sequence, List<FormSummary> sections);

    @Deprecated
    public List<Form> getFormsWithCompleted(String domain, int kco, String[] formCodes, String sequence);

    public void saveWorkflows(String formCode, int sequence, List<Workflow> workflows);

    /**
     * Takes a list of String sequences, whereas deleteForms below takes a list of form codes for
     * the same domain and kco.
     */
    public void deleteForm(String domain, int kco, List<String> sequences, boolean deleteCompleted);

    /**
     * Argument order differs from the rest of the interface: the long pagelist id comes first,
     * then the table name and a map of key columns.
     */
    public void markDocumentSubmitted(long pagelistId, String tableName, Map<String, String> keys);

    public void deleteWorkflows(String formCode, int sectionNumber, List<String> rowList);

    /**
     * Shares its signature with deleteWorkflows: form code, section number and a list of row
     * strings.
     */
    public void deleteChecklists(String formCode, int sectionNumber, List<String> rowList);

    public void deleteForms(String domain, int kco, List<String> formCodes);

    public String getWorkflowsUpdatesSince(String domain, int kco);

    public void saveFormDetailsUpdatesSince(String domain, int kco, String formCode, String sequence);

    public void saveCompletedFormsUpdatesSince(String domain, int kco, String formCode, String sequence);

    /**
     * Row ids come back as longs, the same type that clearDownloadFlag and setDownloadFlag take.
     */
    public Collection<Long> getRowIds(String domain, int kco, FormKeys formKeys, FormLink formLink);

    /**
     * Takes an array of DocumentLink values rather than a form code or a domain and kco pair.
     */
    public Cursor queryCompleted(DocumentLink[] links);

    /**
     * Addressed by kco alone, with no domain.
     */
    public Cursor queryDocuments(int kco);

    /**
     * Meant to be called in the order begin, setTransactionSuccessful, end, mirroring the
     * SQLiteDatabase transaction methods of the same names.
     */
    public void beginTransaction();

    public void setTransactionSuccessful();

    public void endTransaction();

}
