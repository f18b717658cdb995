/*
 * Applies server delta payloads to the local SQLite tables that hold reference data, developments
 * and inspections. Most sync methods pass their payload through splitChanges to get new, updated
 * and deleted arrays. They run every delete first, then save adds and updates through the
 * VisitDatabase helpers, and add up the returned counts. When the payload held any change, they
 * record it with updateRecord under the table name and url. Rows are scoped by the kco taken from
 * the application, while syncDevelopments instead replaces the developments list wholesale inside
 * one transaction.
 */
package app.sync;

import android.content.ContentValues;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.ArrayUtils;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.ApplicableLocation;
import com.belroren.mcare.model.Checklist;
import com.belroren.mcare.model.Development;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionTypeToChecklist;
import com.belroren.mcare.model.SubCategory;
import com.belroren.mcare.model.SubLocation;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeltaSyncer
{

	/**
	 * Source of the kco that scopes every row and of the current user's id passed to updateRecord
	 * and the inspection calls; both are read again on each use rather than cached.
	 */
	public final McareApplication application;
	/**
	 * Used in two ways: its save and delete helpers, and raw SQL deletes through getDatabase()
	 * with the table and column names written inline here.
	 */
	public final VisitDatabase repository;

	public DeltaSyncer(final McareApplication application, final VisitDatabase repository)
	{
		this.application = application;
		this.repository = repository;
	}

	// Splits a delta payload into its "new", "updated" and "deleted" arrays, using empty arrays for missing ones
	public static JSONArray[] splitChanges(final String changes, final String url) throws JSONException
	{
		// Throws JSONException if the payload is not a JSON object, or if a key is present but its
		// value is not an array, because getJSONArray throws in that case.
		final JSONObject json = new JSONObject(changes);

		// Slot order is fixed at 0 = new, 1 = updated, 2 = deleted, and every caller reads the
		// slots by position. For example, {"new":[a],"deleted":[b]} yields [[a], [], [b]].
		final JSONArray[] deltaChanges = new JSONArray[3];

		if (json.has("new") && json.get("new") != null)
		{
			deltaChanges[0] = json.getJSONArray("new");
		}
		else
		{
			deltaChanges[0] = new JSONArray();
		}

		if (json.has("updated") && json.get("updated") != null)
		{
			deltaChanges[1] = json.getJSONArray("updated");
		}
		else
		{
			deltaChanges[1] = new JSONArray();
		}

		if (json.has("deleted") && json.get("deleted") != null)
		{
			deltaChanges[2] = json.getJSONArray("deleted");
		}
		else
		{
			deltaChanges[2] = new JSONArray();
		}
		return deltaChanges;
	}

	/**
	 * Deleted entries go through the same parser as adds, and the row is removed by the five-part
	 * key kco, vlo_code, job_num, jph_phase and vud_code. The return value sums rows deleted plus
	 * whatever each save returns.
	 */
	@SneakyThrows
	public int syncApplicableLocations(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		// Deletes are applied before any save, so a delete in this payload cannot remove a row
		// written by an add or update in the same call. No transaction is opened here, so deletes
		// made before a later failure are not undone by this method.
		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			// Rebuilding from toString() gives a JSONObject whether the array element is held as a
			// JSONObject or as a JSON text string.
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final ApplicableLocation location = MobileFormsUtils.parseApplicableLocation(kco, json);

			final VisitDatabase database = this.repository;
			count += database.getDatabase()
				.delete("ApplicableLocation", "ApplicableLocation.kco = ? AND ApplicableLocation.vlo_code = ? AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.vud_code = ?",
					new String[] { String.valueOf(this.application.getKco()), location.mLocationCode, location.mDevelopmentNumber, location.mDevelopmentPhase, location.mHouseType });
		}

		// One loop walks both arrays with a shared index and runs max(ii, jj) times, with each
		// guard skipping the array that is used up. With 3 adds and 1 update, the saves run in the
		// order add0, update0, add1, add2.
		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			JSONObject json;
			if (add < ii)
			{
				json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveApplicableLocation(MobileFormsUtils.parseApplicableLocation(kco, json));
			}

			if (update < jj)
			{
				json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveApplicableLocation(MobileFormsUtils.parseApplicableLocation(kco, json));
			}
		}

		// An empty delta leaves the sync record untouched. Only a payload with at least one new,
		// updated or deleted entry calls updateRecord with this table name and the caller's url.
		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "ApplicableLocation", this.application.getCurrentUser().id, url);
		}
		// The total mixes row counts from SQLiteDatabase.delete with the values returned by the
		// save helper.
		return count;
	}

	/**
	 * Same delete-then-save flow as syncApplicableLocations, but each deleted entry is matched on
	 * cta_code alone within the kco.
	 */
	@SneakyThrows
	public int syncCancelationReasons(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			// A direct cast, unlike the toString() re-parse used elsewhere, so an element that is
			// not a JSONObject throws ClassCastException. A missing cta_code makes getString throw
			// JSONException.
			final JSONObject json = (JSONObject) toDelete.get(i);

			final String cta_code = json.getString("cta_code");

			final VisitDatabase database = this.repository;
			count += database.getDatabase().delete("CancelationReason", "CancelationReason.kco = ? AND CancelationReason.cta_code = ?", new String[] { String.valueOf(this.application.getKco()), cta_code });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			if (add < ii)
			{
				// getJSONObject throws JSONException if the element is not an object, which stops
				// the loop partway.
				final JSONObject json = toAdd.getJSONObject(add);
				count += this.repository.saveCancelationReason(MobileFormsUtils.parseCancelationReason(kco, json));
			}

			if (update < jj)
			{
				final JSONObject json = toUpdate.getJSONObject(update);
				count += this.repository.saveCancelationReason(MobileFormsUtils.parseCancelationReason(kco, json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "CancelationReason", this.application.getCurrentUser().id, url);
		}

		return count;
	}

	/**
	 * Deleted categories are matched on cta_code and kco; the parsed add and update entries are
	 * saved through saveCategory.
	 */
	@SneakyThrows
	public int syncCategories(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = (JSONObject) toDelete.get(i);

			final String cta_code = json.getString("cta_code");

			final VisitDatabase database = this.repository;
			// The order of the where arguments follows the placeholders: cta_code comes first,
			// then kco.
			count += database.getDatabase().delete("Category", "Category.cta_code = ? AND Category.kco = ?", new String[] { cta_code, String.valueOf(this.application.getKco()) });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			if (add < ii)
			{
				final JSONObject json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveCategory(MobileFormsUtils.parseCategory(kco, json));
			}

			if (update < jj)
			{
				final JSONObject json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveCategory(MobileFormsUtils.parseCategory(kco, json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "Category", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Checklist items are deleted by him_chkitem within the kco. Adds and updates go through
	 * parseChecklistItem and saveChecklistItem.
	 */
	@SneakyThrows
	public int syncChecklistItems(final String changes, final String url) throws JSONException
	{
		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final String him_chkitem = ArrayUtils.getJsonString(json, "him_chkitem");

			final VisitDatabase database = this.repository;
			// The key value comes from ArrayUtils.getJsonString, so whatever it returns for a
			// missing field is bound as the him_chkitem argument.
			count += database.getDatabase().delete("ChecklistItems", "ChecklistItems.kco = ? AND ChecklistItems.him_chkitem = ?", new String[] { String.valueOf(this.application.getKco()),
				him_chkitem });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			JSONObject json;
			if (add < ii)
			{
				json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveChecklistItem(MobileFormsUtils.parseChecklistItem(kco, json));
			}

			if (update < jj)
			{
				json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveChecklistItem(MobileFormsUtils.parseChecklistItem(kco, json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "ChecklistItems", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Uses no parser for adds and updates. Each one builds a Checklist straight from hih_chklist
	 * and hih_desc, so any other fields in the entry are ignored, and saveChecklist receives the
	 * kco as a separate long.
	 */
	@SneakyThrows
	public int syncChecklists(final String changes, final String url) throws JSONException
	{

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final String hih_chklist = ArrayUtils.getJsonString(json, "hih_chklist");

			final VisitDatabase database = this.repository;
			count += database.getDatabase().delete("Checklists", "Checklists.hih_chklist = ? AND Checklists.kco = ?", new String[] { hih_chklist, String.valueOf(this.application.getKco()) });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			JSONObject json;
			if (add < ii)
			{
				final VisitDatabase database = this.repository;
				// Here kco is read as a long on each iteration, because saveChecklist takes it as
				// a parameter instead of finding it on the Checklist.
				final long kco = this.application.getKco();

				json = new JSONObject((toAdd.get(add)).toString());

				final Checklist checklist = new Checklist(-1, ArrayUtils.getJsonString(json, "hih_chklist"), ArrayUtils.getJsonString(json, "hih_desc"));

				count += database.saveChecklist(kco, checklist);
			}

			if (update < jj)
			{
				final VisitDatabase database = this.repository;
				final long kco = this.application.getKco();

				json = new JSONObject((toUpdate.get(update)).toString());

				// Built the same way as the add branch, so an update and an add of the same
				// checklist reach saveChecklist with identical arguments.
				final Checklist checklist = new Checklist(-1, ArrayUtils.getJsonString(json, "hih_chklist"), ArrayUtils.getJsonString(json, "hih_desc"));
				count += database.saveChecklist(kco, checklist);
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "Checklists", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Deleted links are parsed in full and removed by kco, hic_instype, hih_chklist and
	 * hil_saleclass, taken from the parsed object's inspectionType, checklistCode and salesClass.
	 */
	@SneakyThrows
	public int syncInspectionTypeToChecklists(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final InspectionTypeToChecklist tc = MobileFormsUtils.parseInspectionTypeToChecklist(kco, json);

			final VisitDatabase database = this.repository;
			count += database.getDatabase().delete("InspectionTypeToChecklists",
				"InspectionTypeToChecklists.kco = ? AND InspectionTypeToChecklists.hic_instype = ? AND InspectionTypeToChecklists.hih_chklist = ? AND InspectionTypeToChecklists.hil_saleclass = ?",
				new String[] { String.valueOf(kco), tc.inspectionType, tc.checklistCode, tc.salesClass });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			JSONObject json;
			if (add < ii)
			{
				json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveInspectionTypeToChecklist(MobileFormsUtils.parseInspectionTypeToChecklist(kco, json));

			}

			if (update < jj)
			{
				json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveInspectionTypeToChecklist(MobileFormsUtils.parseInspectionTypeToChecklist(kco, json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "InspectionTypeToChecklists", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * parseInspectionType takes no kco, so the kco is passed to saveInspectionType instead.
	 * Deleted entries are looked up by their hs_instype field and matched against the hic_instype
	 * column.
	 */
	@SneakyThrows
	public int syncInspectionTypes(final String changes, final String url) throws JSONException
	{

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final String hic_instype = ArrayUtils.getJsonString(json, "hs_instype");

			final VisitDatabase database = this.repository;
			count += database.getDatabase().delete("InspectionTypes", "InspectionTypes.hic_instype = ? AND InspectionTypes.kco = ?", new String[] { hic_instype, String.valueOf(this.application.getKco()) });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			JSONObject json;
			if (add < ii)
			{

				json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveInspectionType(this.application.getKco(), MobileFormsUtils.parseInspectionType(json));
			}

			if (update < jj)
			{
				json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveInspectionType(this.application.getKco(), MobileFormsUtils.parseInspectionType(json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "InspectionTypes", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Inspections are scoped to the current user as well as the kco. Deletes go through
	 * deleteVisitByReference instead of a raw SQL delete, and parseInspection receives the
	 * element's JSON text directly.
	 */
	@SneakyThrows
	public int syncInspections(final String changes, final String url) throws JSONException
	{
		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final String hin_insref = ArrayUtils.getJsonString(json, "hin_insref");
			// Removes by the hin_insref reference for this kco and user; the 1 and true arguments
			// are passed through unchanged to deleteVisitByReference.
			count += this.repository.deleteVisitByReference(this.application.getKco(), this.application.getCurrentUser().id, hin_insref, 1, true);
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			Inspection inspection;
			if (add < ii)
			{
				// The parser takes the raw JSON text plus the kco and user id, so each saved
				// Inspection carries the current user.
				inspection = MobileFormsUtils.parseInspection((toAdd.get(add)).toString(), this.application.getKco(), this.application.getCurrentUser().id);
				count += this.repository.saveInspection(inspection);
			}

			if (update < jj)
			{
				inspection = MobileFormsUtils.parseInspection((toUpdate.get(update)).toString(), this.application.getKco(), this.application.getCurrentUser().id);
				count += this.repository.saveInspection(inspection);
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "Inspection", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Deleted entries are read by vlo_code through a direct JSONObject cast. Adds and updates go
	 * through parseLocation and saveLocation.
	 */
	@SneakyThrows
	public int syncLocations(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = (JSONObject) toDelete.get(i);

			final String vlo_code = json.getString("vlo_code");

			final VisitDatabase database = this.repository;
			// This uses the kco captured at the start of the method, while most siblings read
			// getKco() again in the delete arguments.
			count += database.getDatabase().delete("Locations", "Locations.kco = ? AND Locations.cta_code = ?", new String[] { String.valueOf(kco), vlo_code });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			if (add < ii)
			{
				final JSONObject json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveLocation(MobileFormsUtils.parseLocation(kco, json));
			}

			if (update < jj)
			{
				final JSONObject json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveLocation(MobileFormsUtils.parseLocation(kco, json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "Locations", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Priorities are deleted by cta_code and kco, with the cta_code bound first to match the
	 * placeholder order.
	 */
	@SneakyThrows
	public int syncPriorities(final String changes, final String url) throws JSONException
	{
		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = (JSONObject) toDelete.get(i);
			final String cta_code = json.getString("cta_code");

			final VisitDatabase database = this.repository;
			count += database.getDatabase().delete("Priority", "Priority.cta_code = ? AND Priority.kco = ?", new String[] { cta_code, String.valueOf(this.application.getKco()) });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			if (add < ii)
			{
				final JSONObject json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.savePriority(MobileFormsUtils.parsePriority(kco, json));
			}

			if (update < jj)
			{
				final JSONObject json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.savePriority(MobileFormsUtils.parsePriority(kco, json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "Priority", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Unlike the delta methods, this treats the vp_site array as the full current list for one kco
	 * and user, both supplied by the caller. It marks, saves and sweeps in one transaction and
	 * returns nothing.
	 */
	@SneakyThrows
	public void syncDevelopments(final int kco, final String userId, final String changes) throws JSONException
	{

		final JSONObject json = new JSONObject(changes);

		try
		{
			// The transaction is only marked successful after the sweep, so an exception in any
			// step rolls back the marking, the saves and the sweep together. The previous
			// developments then stay as they were.
			this.repository.database.beginTransaction();

			// optJSONArray returns null when vp_site is absent or not an array. The substitute
			// below turns that into an empty list, so the loop is skipped but the sweep still
			// runs.
			final JSONArray toAdd = json.optJSONArray("vp_site");

			// Mark removable developments for deletion
			final ContentValues values = new ContentValues();
			// Only rows with removable=1 for this kco and user get the toDelete mark.
			values.put("toDelete", Boolean.TRUE);
			this.repository.getDatabase().update("Developments", values, "Developments.kco = ? AND Developments.user_id = ? AND Developments.removable=1",
				new String[] { String.valueOf(kco), userId });

			final JSONArray arrayToUse = toAdd == null ? new JSONArray() : toAdd;
			for (int add = 0, ii = arrayToUse.length(); add < ii; add++)
			{

				final JSONObject development = arrayToUse.getJSONObject(add);

				// The marking must come before these saves and the sweep after them, because
				// reordering would change which rows deleteRemovableDevelopments sees. Only
				// job_num, jph_phase and vsi_name are taken from each site.
				final Development d = new Development(-1L, kco, userId, ArrayUtils.getJsonString(development, "job_num"), ArrayUtils.getJsonString(development, "jph_phase"), ArrayUtils.getJsonString(development, "vsi_name"), -1L);
				this.repository.saveDevelopment(d);
			}

			// Called with the same kco and userId used in the marking update, so the sweep works
			// on the same set of rows.
			this.repository.deleteRemovableDevelopments(kco, userId);
			this.repository.database.setTransactionSuccessful();
		}
		finally
		{
			// Runs even when an exception propagates, and commits only if setTransactionSuccessful
			// was reached.
			this.repository.database.endTransaction();
		}
	}

	/**
	 * Deleted entries carry the code in coi_index1, which is matched against the
	 * issue_description_code column within the kco.
	 */
	@SneakyThrows
	public int syncStandardIssueDescriptions(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = (JSONObject) toDelete.get(i);

			final String coi_index1 = json.getString("coi_index1");

			final VisitDatabase database = this.repository;
			count += database.getDatabase().delete("StandardIssueDescriptions", "StandardIssueDescriptions.kco = ? AND StandardIssueDescriptions.issue_description_code = ?",
				new String[] { String.valueOf(this.application.getKco()), coi_index1 });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{

			if (add < ii)
			{
				final JSONObject json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveStandardIssueDescription(MobileFormsUtils.parseStandardIssueDescription(kco, json));
			}

			if (update < jj)
			{
				final JSONObject json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveStandardIssueDescription(MobileFormsUtils.parseStandardIssueDescription(kco, json));
			}
		}

		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "StandardIssueDescriptions", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Deleted subcategories are parsed in full, and their mIssueCategory and mCode fill the
	 * issue_category and cta_code key.
	 */
	@SneakyThrows
	public int syncSubCategories(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final SubCategory sc = MobileFormsUtils.parseSubCategory(kco, json);

			final VisitDatabase database = this.repository;
			// The where clause uses getKco() again rather than the local kco, while the parse
			// above uses the local kco.
			count += database.getDatabase().delete("SubCategory", "SubCategory.kco = ? AND SubCategory.issue_category = ? AND SubCategory.cta_code = ?",
				new String[] { String.valueOf(this.application.getKco()), sc.mIssueCategory, sc.mCode });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{
			JSONObject json;
			if (add < ii)
			{
				json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveSubCategory(MobileFormsUtils.parseSubCategory(kco, json));
			}

			if (update < jj)
			{
				json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveSubCategory(MobileFormsUtils.parseSubCategory(kco, json));
			}
		}
		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "SubCategory", this.application.getCurrentUser().id, url);
		}
		return count;
	}

	/**
	 * Deleted sub-locations are parsed in full and removed by kco, mLocationCode as the location
	 * column, and mCode as cta_code.
	 */
	@SneakyThrows
	public int syncSubLocations(final String changes, final String url) throws JSONException
	{

		final int kco = this.application.getKco();

		int count = 0;
		final JSONArray[] deltaChanges = splitChanges(changes, null);
		final JSONArray toAdd = deltaChanges[0];
		final JSONArray toUpdate = deltaChanges[1];
		final JSONArray toDelete = deltaChanges[2];

		for (int i = 0, ii = toDelete.length(); i < ii; i++)
		{
			final JSONObject json = new JSONObject((toDelete.get(i)).toString());
			final SubLocation sl = MobileFormsUtils.parseSubLocation(kco, json);

			final VisitDatabase database = this.repository;
			count += database.getDatabase().delete("SubLocation", "SubLocation.kco = ? AND SubLocation.location = ? AND SubLocation.cta_code = ?",
				new String[] { String.valueOf(this.application.getKco()), sl.mLocationCode, sl.mCode });
		}

		for (int add = 0, ii = toAdd.length(), update = 0, jj = toUpdate.length(); add < ii || update < jj; add++, update++)
		{
			JSONObject json;
			if (add < ii)
			{
				json = new JSONObject((toAdd.get(add)).toString());
				count += this.repository.saveSubLocation(MobileFormsUtils.parseSubLocation(kco, json));
			}

			if (update < jj)
			{
				json = new JSONObject((toUpdate.get(update)).toString());
				count += this.repository.saveSubLocation(MobileFormsUtils.parseSubLocation(kco, json));
			}
		}
		// As in the other delta methods, updateRecord is skipped when all three arrays are empty.
		if (toAdd.length() > 0 || toUpdate.length() > 0 || toDelete.length() > 0)
		{
			this.repository.updateRecord("", this.application.getKco(), "SubLocation", this.application.getCurrentUser().id, url);
		}
		return count;
	}
}
