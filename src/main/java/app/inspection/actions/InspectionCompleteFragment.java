/*
 * Builds the completion checklist for the current inspection visit and turns a tap on a listed
 * problem into navigation to the screen where it can be fixed. InspectionActionsLoader reads the
 * visit from VisitDatabase in the background. It runs signature, notes, status, location,
 * meter-reading, item, issue and task-issue checks, merges them into one ValidationResult and
 * returns that with the formatted visit start date as CompleteData. onItemClick maps a message's
 * source string to a command constant and hands it to host.executeTask, saveToComm looks up the
 * target for that command and wraps it in a Response, and handleAction switches on the same
 * constants to store the target on the application object and open an activity or select a tab.
 * The constants must therefore stay in step across these three methods.
 */
package app.inspection.actions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.loader.content.Loader;

import app.base.ui.BaseActivity;
import app.comm.session.ContentLoader;
import app.comm.session.Response;
import app.base.ui.AppConfig;
import app.forms.util.MobileFormsUtils;
import app.inspection.util.InspectionUtils;
import app.issue.ui.ActionCompleteFragment;
import app.model.ValidationResult;
import app.model.ValidationResult.ValidationMessage;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.inspection.InspectionIssueActivity;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.inspection.meter_readings.InspectionMeterReadingsActivity;
import com.belroren.mcare.model.ApplicableLocation;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.InspectionType;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.McareContent;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.Photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Inspection-specific completion screen: it supplies the loader that validates the visit, the
 * submit task and the lookup-then-navigate handling of validation messages on top of
 * ActionCompleteFragment.
 */
public class InspectionCompleteFragment extends ActionCompleteFragment {

  // UI

  public static class InspectionActionsLoader extends ContentLoader {
    /**
     * Holds the kco value given to the constructor, which onCreateLoader fills from app.getKco();
     * loadInspection, hasSubLocation, hasSubCategory, getIssuePriorities and loadPhotos are all
     * scoped by it.
     */
    public int mode;

    public InspectionActionsLoader(int kco, Context context, Uri uri) {
      super(context, uri);
      mode = kco;
    }

    /**
     * Returns null when the visit has no inspection; otherwise each check group fills its own
     * ValidationResult, which is merged into result, and the whole result goes back with the start
     * date.
     */
    @Override
    public Object loadInBackground() {
      ValidationResult result = new ValidationResult();
      VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
      McareApplication application =
          (McareApplication) getContext().getApplicationContext();
      boolean phReq = application.getConfigBoolean("CCPHOTOMANDATORY", null);
      // phMin and phMax pass through parseIntOrZero and then feed the photo checks for meter
      // readings, item issues and task issues alike.
      int phMin = MobileFormsUtils.parseIntOrZero(application.getConfigString("CCPHOTOMINNUMBER", null));
      int phMax = MobileFormsUtils.parseIntOrZero(application.getConfigString("CCPHOTOMAXNUMBER", null));
      boolean subjectTo = application.getConfigBoolean("CCSUBJECTTO", null);
      boolean autoFail = application.getConfigBoolean("CCAUTOFAIL", null);
      boolean completeNewIssue = application.getConfigBoolean("CCCOMPLETENEWISSUE", null);
      long visitId = application.getCurrentVisitId();
      Inspection inspection = db.loadInspection(mode, visitId, 0);


      // Without an inspection none of the checks below run, and the loader delivers null instead
      // of CompleteData.
      if (inspection == null)
        return null;


      // The two required flags are set on every loaded issue here so the item loop further down
      // only reads them when deciding on the sub-location warning and the sub-category error.
      for (InspectionItem item : inspection.getInspectionItems())
        for (Issue issue : item.getIssues()) {
          issue.mSubLocationRequired = db.hasSubLocation(mode, issue.mLocation);
          issue.mSubCategotyRequired = db.hasSubCategory(mode, issue.mCategory);
        }

      Cursor cursor = null;
      InspectionType inspectionType;
      try {
        // Only the first matching InspectionTypes row is used; with no match inspectionType stays
        // null, which skips the signature check and makes the tab name "" for the notes warning
        // and the task-issue tab choice.
        cursor = db.getDatabase().query("InspectionTypes", InspectionType.COLUMNS,
            "InspectionTypes.hic_instype = ?", new String[] { inspection.mInspectionType }, null, null, null);
        inspectionType = cursor.moveToFirst() ? new InspectionType(cursor) : null;
      } finally {
        // The finally block closes the cursor even if the InspectionType constructor throws.
        db.closeCursor(cursor);
      }
      cursor = db.querySignatures(visitId);
      // A null signature cursor counts as zero signatures, so a required signature is then
      // reported as missing.
      int signCount = cursor == null ? 0 : cursor.getCount();
      db.closeCursor(cursor);
      if (inspectionType != null) {
        String tabName = inspectionType.mInspectionType;
        boolean signRequired = inspectionType.mSignRequired;
        ValidationResult signatureValidationResult = new ValidationResult();
        // The error goes to tab index 3 when isAddHocIssueType holds for the type name and to 2
        // otherwise; one or more signatures, or a type that does not require one, adds nothing.
        if (signCount == 0 && signRequired) {
          signatureValidationResult.addErrorFor("Inspection",
              InspectionActionsFragment.isAddHocIssueType(application, tabName) ? 3 : 2,
              R.string.sign_must_be_entered);
        }
        result.merge(signatureValidationResult);
      }
      String notes = inspection.mVisit.mNotes;
      String tab = inspectionType == null ? "" : inspectionType.mInspectionType;
      ValidationResult notValidationResult = new ValidationResult();
      // Null and empty notes are treated alike and give only a warning, so they never block
      // completion on their own.
      if (notes == null || notes.isEmpty()) {
        notValidationResult.addWarning("Inspection", InspectionActionsFragment.countTabs(application, tab), R.string.notes_empty_message);
      }
      result.merge(notValidationResult);
      final boolean priorityIssueForInspStatus = application.getConfigBoolean("CCISSUEPRIORINSPSTATUS", null);
      final String priorityCommaSeparatedSubjectTo = application.getConfigString("CCISSUEPRIORITYCODESUBJECTO", null);
      final String priorityCommaSeparatedFailed = application.getConfigString("CCISSUEPRIORITYCODEFAILED", null);
      final boolean inspFailNoIssue = application.getConfigBoolean("CCINSFAILNOISSUEPASSFAIL", null);
      // Priorities of the visit's issues feed resolveStatus below; the failed-or-subject-to flag
      // counts only in the priority branch.
      final HashSet<String> issuePriorities = db.getIssuePriorities(mode, visitId);
      final boolean visitHasFailedOrSubjectToItems = db.hasFailedOrSubjectToItems(visitId);

      ValidationResult valResult = new ValidationResult();
      List<InspectionItem> items = inspection.getInspectionItems();
      boolean mustBeSubjectToAllowed = false;
      // Priority branch example: a CCISSUEPRIORITYCODESUBJECTO value "A,B" splits into ["A","B"];
      // if resolveStatus then gives "Passed" while the visit has failed or subject-to items and
      // inspFailNoIssue is set, a status must be chosen.
      if (priorityIssueForInspStatus) {
        List<String> subjectToList = Arrays.asList(priorityCommaSeparatedSubjectTo.split(","));
        List<String> failedList = Arrays.asList(priorityCommaSeparatedFailed.split(","));
        final String autoStatus = InspectionUtils.resolveStatus(issuePriorities, subjectToList, failedList);
        mustBeSubjectToAllowed = visitHasFailedOrSubjectToItems && inspFailNoIssue && autoStatus.equals("Passed");
      } else {
        // Item branch example: with subjectTo and autoFail both true, an item status of "Failed"
        // makes the flag false, while "Subject To" makes it true; "Passed" always makes it false.
        String autoStatus = InspectionUtils.inspectionStatus(items);
        mustBeSubjectToAllowed = subjectTo && (!autoFail || !"Failed".equals(autoStatus)) && !autoStatus.equals("Passed");
      }
      // The status-selection error fires only while the inspection status is still clear; an
      // explicit status silences it.
      if (inspection.isStatusClear() && mustBeSubjectToAllowed) {
        valResult.addErrorFor("Inspection", InspectionActionsFragment.countTabs(application, inspection.mInspectionType),
            R.string.error_status_selection);
      }
      // A "Subject To" inspection status is rejected whenever subject-to is switched off, whatever
      // the items say.
      if (!subjectTo && "Subject To".equals(inspection.mStatus)) {
        valResult.addErrorFor("Inspection",
            InspectionActionsFragment.countTabs(application, inspection.mInspectionType),
            R.string.subject_to_status_for_inspection_is_not_allowed);
      }
      result.merge(valResult);

      // useHouseType picks how ApplicableLocation rows are matched: by vud_code against the
      // visit's house type, or by visitRef against the visit reference.
      boolean useHouseType = ((AppConfig) db.appContext).getConfigBoolean("CCRETAPLILOC", null);
      boolean allLocsNotApplicable = false;
      Inspection i = db.getInspectionByVisit(visitId);
      final McareContent visit = i.mVisit;
      if (visit != null) {
        long nMeterReadings = db.countMeterReadings(visit.mId);
        Visit mVisit = i.mVisit;
        boolean create = false;
        // True when at least one ApplicableLocation row for this development, phase and house type
        // or reference has vlo_code -2.
        boolean condCheckApplicableLocation = DatabaseUtils.queryNumEntries(db.database, "ApplicableLocation", (useHouseType
            ? "ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.vud_code = ?"
            : "ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.visitRef = ?")
            + " AND " + "ApplicableLocation.vlo_code = -2", new String[] {
                mVisit.mDevelopmentNumber,
                mVisit.mDevelopmentPhase,
                useHouseType ? mVisit.mHouseType : mVisit.mReference
            }) > 0;
        boolean condMeterReadings = nMeterReadings > 0;

        // create is set only when both the -2 applicable row and the meter readings are absent.
        if (!condCheckApplicableLocation && !condMeterReadings)
          create = true;
        // without applicable locations and meter readings the extra entry counts as not applicable
        int number = create ? 1 : 0;
        Cursor cursorAll = null;
        int nAll = 0;
        Set<String> applicableMap;
        try {
          cursorAll = db.getDatabase().rawQuery(Location.locationQuery, new String[] {
              String.valueOf(i.mVisit.mKco), i.mVisit.getSalesClassOrEmpty(), i.mInspectionType
          });
          // The +1 makes room for the extra entry counted through create, so nAll is the row count
          // of the location query plus one.
          nAll = cursorAll.getCount() + 1;

          String query;
          String[] params;
          if (useHouseType) {
            query = "ApplicableLocation.kco = ?"
                + " AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.vud_code = ?";
            params = new String[] { String.valueOf(i.mVisit.mKco),
                i.mVisit.mDevelopmentNumber, i.mVisit.mDevelopmentPhase,
                i.mVisit.mHouseType
            };
          } else {
            query = "ApplicableLocation.kco = ?"
                + " AND ApplicableLocation.job_num = ? AND ApplicableLocation.jph_phase = ? AND ApplicableLocation.visitRef = ?";
            params = new String[] {
                String.valueOf(i.mVisit.mKco),
                i.mVisit.mDevelopmentNumber, i.mVisit.mDevelopmentPhase,
                i.mVisit.mReference
            };
          }
          // Set of location codes marked applicable for this visit, matched with the same
          // house-type or reference choice as above plus kco.
          applicableMap = db.getApplicableLocationVisitRefs(query, params);
          // Each location's status code is negated when it is not in applicableMap, and every
          // negative result counts as not applicable. Example: a status of 2 outside the set
          // becomes -2 and counts, a status of -1 inside the set counts, and a status of 0 never
          // counts.
          while (cursorAll.moveToNext()) {
            String cta = cursorAll.getString(cursorAll.getColumnIndex("Locations_cta_code"));
            boolean applicable = applicableMap.contains(cta);
            int code = db.getLocationStatus(i, cta);

            if (!applicable) {
              code = -1 * code;
            }
            if (code < 0) number++;
          }
        } finally {
          db.closeCursor(cursorAll);
        }
        // Example: three location rows give nAll 4; number can reach 4 only when create added 1
        // and all three rows counted, which then raises the all-not-applicable error.
        allLocsNotApplicable = number == nAll;
      }
      if (allLocsNotApplicable){
        result.addErrorFor("Inspection", 0,
            R.string.locations_should_not_be_all_na);
      }

      // The config value is split on commas and must contain this inspection type exactly; this
      // decides the assigned-issues check in the item loop.
      boolean issueRequired = Arrays.asList(application.getConfigString("CCINSTYPESISSUEREQUIRED", null).split(","))
          .contains(inspection.mInspectionType);

      // check location
      List<Location> locations = new ArrayList<Location>();
      Cursor cursorLocation = null;
      try {
        // Passing false loads the location list used for the status checks, one Location per row.
        cursorLocation = db.getLocationCursor(visitId, false);
        while (cursorLocation.moveToNext()) {
          Location location = new Location(cursorLocation);
          locations.add(location);
        }
      } finally {
        db.closeCursor(cursorLocation);
      }

      List<MeterReading> meterReadings = inspection.getMeterReadings();
      ValidationResult resultLocation = new ValidationResult();
      for (Location location : locations) {
        long id = location.id;
        // The location with id -2 is checked against the meter-reading list; with status 1 and no
        // readings it needs readings added, and it never gets the generic status error.
        if (id == -2L) {
          if (meterReadings.size() == 0 && location.satus == 1 ){
            resultLocation.addErrorFor("Inspection", 0,
                    R.string.meter_readings_should_be_added);
          }
        } else {
          // Every other location whose satus is 1 is reported, with its id and description as
          // detail.
          if (location.satus == 1)
            resultLocation.addErrorWithDetail("Inspection", 0,
                R.string.location_should_have_status, String.valueOf(id), location.description);
        }
      }
      result.merge(resultLocation);

      // check meter reading
      List<MeterReading> meterReadingList = inspection.getMeterReadings();
      ValidationResult inspectionResult = new ValidationResult();
      // Each meter reading is checked against phMin (only if phReq) and phMax, and its messages
      // are sourced "Meter" with the reading id so a tap opens that reading.
      for (MeterReading readings : meterReadingList) {
        MobileFormsUtils.checkMinValue(inspectionResult,
            readings.mPhotosCount, phReq, phMin, readings.mMeterName,
                R.string.photos_should_be_added_to_meter_reading,
            null, null,
            "Meter", readings.mId);
        MobileFormsUtils.checkMaxValue(inspectionResult,
            readings.mPhotosCount, phMax, readings.mMeterName,
                R.string.max_photos_exceeded_for_meter_reading,
            null, null,
            "Meter", readings.mId);
      }
      result.merge(inspectionResult);

      // check location, item, issue
      int kco = inspection.mVisit.mKco;
      List<Location> locationApplicable = new ArrayList<Location>();
      Cursor cursorApplicable = null;
      try {
        // Applicable locations are read here with the visit's house type in every case, unlike the
        // useHouseType choice above.
        cursorApplicable = db.getDatabase().rawQuery(ApplicableLocation.QUERY, new String[]{String.valueOf(kco),
            inspection.mVisit.mDevelopmentNumber,
            inspection.mVisit.mDevelopmentPhase,
            inspection.mVisit.mHouseType
        });
        while (cursorApplicable.moveToNext()) {
          Location location = new Location(cursorApplicable);
          locationApplicable.add(location);
        }
      } finally {
        db.closeCursor(cursorApplicable);
      }

      List<InspectionItem> itemList = inspection.getInspectionItems();
      ValidationResult inspectionItemsResult = new ValidationResult();
      String inspStatus = InspectionUtils.inspectionStatus(itemList);
      // Locations are keyed by code; if two rows share a code, the later one replaces the earlier.
      SimpleArrayMap<String, Location> locMap = new ArrayMap<>();
      for (Location location : locationApplicable) {
        locMap.put(location.code, location);
      }
      for (InspectionItem item : itemList) {
        Location loc = locMap.get(item.locationCode);
        // Items whose location code is not among the applicable locations are skipped, so they get
        // no item or issue checks at all.
        if (loc == null) continue;

        String locDescription = loc.description;
        // Missing-status errors are sourced "Location" with the location id, so a tap on one leads
        // to the location's item list, not the item.
        if (!item.hasStatus()) {
          inspectionItemsResult.addErrorWithDetail("Location", loc.id,
              R.string.item_should_have_status, String.valueOf(item.mId), item.description, locDescription);
        }

        // An item may carry "SubjectTo" only if the status derived from all items is "Subject To"
        // or the item itself allows subject-to.
        if (!"Subject To".equals(inspStatus) && !item.subject && "SubjectTo".equals(item.status)) {
          inspectionItemsResult.addErrorWithArgs("Location", loc.id,
              R.string.subject_to_status_for_item_is_not_allowed, item.description, locDescription);
        }

        // assigned issues validation
        if (issueRequired && item.openIssuesAmount == 0
            && !"Passed".equals(item.status)
            && !"NA".equals(item.status)
            && item.hasStatus()) {
          // Applies only to item types listed for issueRequired: an item with a status other than
          // Passed or NA and no open issues must get one.
          inspectionItemsResult.addErrorWithArgs("InspectionItem", item.mId,
              R.string.item_should_have_assigned_issues, item.description, locDescription);
        }

        List<Issue> issueList = item.getIssues();
        String itemDescription = item.description;
        ValidationResult resultIssue = new ValidationResult();
        // Issue messages are sourced "InspectionItemIssue" with the issue id and carry the item
        // and location descriptions for display.
        for (Issue issue : issueList) {
          MobileFormsUtils.checkMinValue(resultIssue,
              issue.mPhotosCount, phReq, phMin, issue.getDescription(),
                  R.string.photos_should_be_added_to_issue,
              itemDescription, locDescription,
              "InspectionItemIssue", issue.mId);
          MobileFormsUtils.checkMaxValue(resultIssue,
              issue.mPhotosCount, phMax, issue.getDescription(),
                  R.string.max_photos_exceeded_for_issue,
              itemDescription, locDescription,
              "InspectionItemIssue", issue.mId);

          // A missing sub-location is only a warning, while a missing sub-category below is an
          // error.
          if (issue.mSubLocationRequired && (issue.mSubLocation == null || issue.mSubLocation.isEmpty()))
            resultIssue.addWarningWithArgs("InspectionItemIssue",
                    issue.mId, R.string.sub_location_is_not_set, issue.getDescription());
          if (issue.mSubCategotyRequired && (issue.mSubcategory == null || issue.mSubcategory.isEmpty()))
            resultIssue.addErrorWithArgs("InspectionItemIssue",
                    issue.mId, R.string.sub_category_is_not_set, issue.getDescription());
        }
        inspectionItemsResult.merge(resultIssue);

      }
      result.merge(inspectionItemsResult);

      // Task issues
      List<TaskInspectionIssue> taskIssueList = db.getTaskIssuesByHistory(visitId);
      // Required flags are recomputed only for task issues without a reference, and the photos
      // stored under type 7 for each issue's uuid are appended to its mPhotos before the checks
      // below.
      for (Issue taskInspectionIssue : taskIssueList) {
        List<Photo> dbPhotos = db.loadPhotos(mode, taskInspectionIssue.mUuid, 7);
        if(!taskInspectionIssue.hasReference()) {
          taskInspectionIssue.mSubLocationRequired = db.hasSubLocation(mode, taskInspectionIssue.mLocation);
          taskInspectionIssue.mSubCategotyRequired = db.hasSubCategory(mode, taskInspectionIssue.mCategory);
        }
        taskInspectionIssue.mPhotos.addAll(dbPhotos);
      }
      // Same value as tab above; used to decide whether task-issue messages go to tab 1 or to -1.
      String tabName = inspectionType == null ? "" : inspectionType.mInspectionType;
      ValidationResult resultTaskIssue = new ValidationResult();
      for (TaskInspectionIssue taskIssue : taskIssueList) {
        if (taskIssue.mSubLocationRequired && (taskIssue.mSubLocation == null || taskIssue.mSubLocation.isEmpty())) {
          resultTaskIssue.addWarningWithArgs("InspectionIssueItem",
                  taskIssue.mId, R.string.sub_location_is_not_set, taskIssue.getDescription());
        }
        if (taskIssue.mSubCategotyRequired && (taskIssue.mSubcategory == null || taskIssue.mSubcategory.isEmpty())) {
          resultTaskIssue.addErrorWithArgs("InspectionIssueItem",
                  taskIssue.mId, R.string.sub_category_is_not_set, taskIssue.getDescription());
        }
        Boolean incompleteIssue = taskIssue.mIssueIncomplete;
        boolean specialIssueType = taskIssue.isSpecialIssueType();
        int tabRelatedTo = -1;
        // A special issue type whose completion flag is explicitly false is an error unless
        // completeNewIssue is set. A null flag is an error for any issue type, but only when this
        // first branch is not taken.
        if (specialIssueType && !completeNewIssue && incompleteIssue != null && !incompleteIssue) {
          if (InspectionActionsFragment.isAddHocIssueType(application, tabName)) {
            tabRelatedTo = 1;
          }
          resultTaskIssue.addErrorWithArgs("InspectionIssue",
                  tabRelatedTo, R.string.issue_completion_status_not_incomplete,
                  taskIssue.getDescription());
        } else if (incompleteIssue == null) {
          // tabRelatedTo stays -1 unless isAddHocIssueType holds for the tab name, in which case
          // the message points to tab 1.
          if (InspectionActionsFragment.isAddHocIssueType(application, tabName)) {
            tabRelatedTo = 1;
          }
          resultTaskIssue.addErrorWithDetail("InspectionIssue", tabRelatedTo,
              R.string.issue_completion_status_not_set, String.valueOf(taskIssue.mId),
              taskIssue.getDescription());
        }

        int issuePhotos = taskIssue.mPhotosCount;
        String issueDescription = taskIssue.getDescription();
        long taskIssueId = taskIssue.mId;

        // The minimum applies only if phReq is set. Example: phMin 2 and one photo gives an error
        // showing "2".
        if (phReq && issuePhotos < phMin) {
          resultTaskIssue.addErrorWithArgs("InspectionIssueItem",
                  taskIssueId, R.string.photos_should_be_added_to_mcare_issue,
              String.valueOf(phMin), issueDescription);
        }

        issuePhotos = taskIssue.mPhotosCount;
        issueDescription = taskIssue.getDescription();
        taskIssueId = taskIssue.mId;
        // The maximum is checked whether or not photos are required. With phMax 0, for example
        // from an unset value, any photo at all exceeds it.
        if (issuePhotos > phMax) {
          resultTaskIssue.addErrorWithArgs("InspectionIssueItem",
                  taskIssueId, R.string.max_photos_exceeded_for_mcare_issue,
              String.valueOf(phMax),
              issueDescription);
        }
        List<Photo> issuePhotosList = taskIssue.getPhotos();
        // The loop stops at the first photo without a tag, so each task issue gets at most one tag
        // error however many photos lack one.
        for (Photo photo : issuePhotosList) {
          if (photo.hasNoTag()) {
            resultTaskIssue.addErrorWithArgs("InspectionIssueItem",
                    taskIssue.mId,
                    R.string.photo_tag_is_not_set_for_issue,
                    taskIssue.getDescription());
            break;
          }
        }
      }
      result.merge(resultTaskIssue);
      long visitDate = db.getVisitStartDate(visitId);
      String startDate = InspectionUtils.formatDisplayDate(visitDate);

      // The visit start date is formatted for display and travels with the merged result in
      // CompleteData.
      return new CompleteData(result, startDate);
    }
  }

  /**
   * The cast assumes the fragment is always hosted by InspectionActionsActivity; any other host
   * throws ClassCastException.
   */
  @Override
  public InspectionActionsActivity getHostActivity() {
    return (InspectionActionsActivity) getActivity();
  }

  @Override
  public void onClick(View v) {
    // Clicks are ignored while the host reports an active session, so a second submit cannot start
    // during a running task.
    if  (getHostActivity().isSessionActive()) {
      return;
    }
    if (v.getId() == R.id.submit_button) {
      boolean subjectTo = app.getConfigBoolean("CCSUBJECTTO", null);
      boolean autoFail = app.getConfigBoolean("CCAUTOFAIL", null);
      boolean issuePriorityForInspStatus = app.getConfigBoolean("CCISSUEPRIORINSPSTATUS", null);
      String priorityCommaSeparatedSubjectTo = app.getConfigString("CCISSUEPRIORITYCODESUBJECTO", null);
      String priorityCommaSeparatedFailed = app.getConfigString("CCISSUEPRIORITYCODEFAILED", null);
      boolean inspFailNoIssue = app.getConfigBoolean("CCINSFAILNOISSUEPASSFAIL", null);
      // The submit task receives kco, the visit id and the same six status-related config values
      // the loader uses, read fresh at click time.
      getHostActivity().executeTask(
          getHostActivity(), 9027,
          app.getKco(),
          app.getCurrentVisitId(),
          subjectTo,
          autoFail,
          issuePriorityForInspStatus,
          priorityCommaSeparatedSubjectTo,
          priorityCommaSeparatedFailed,
          inspFailNoIssue
      );
    }
  }

  // Data Loading

  @Override
  public Loader<CompleteData> onCreateLoader(int id, Bundle args) {
    // The loader gets app.getKco() as its mode, so validation is scoped to the current kco.
    return new InspectionActionsLoader(app.getKco(), getActivity(), COMPLETE_ACTION_URI);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.action_complete_fragment_with_big_padding, container, false);
    // loaderId is set before bindViews so the value is already in place when the views are bound.
    loaderId = 3;
    bindViews(v);

    return v;
  }

  /**
   * Result of a saveToComm lookup; each constructor fills only the fields its command needs and
   * leaves the rest null or -1.
   */
  public class ActionTarget {
    public final Issue issue;

    public final Location location;

    public final long id;

    public final int position;

    public final InspectionItem item;

    /**
     * Used for LOAD_ISSUE and LOAD_ITEM (issue is null for the latter); position and id stay -1.
     */
    public ActionTarget(Issue issue, Location location, InspectionItem item) {
      this.issue = issue;
      this.location = location;
      id = -1;
      position = -1;
      this.item = item;
    }

    /**
     * Used for LOAD_LOCATION: the location to open and the item position within it.
     */
    public ActionTarget(Location location, int position) {
      this.issue = null;
      this.location = location;
      id = -1;
      this.position = position;
      item = null;
    }

    /**
     * Used for GO_INSPECTION_TYPE and GET_COMMON_ISSUE_POSITION: id carries the tab index taken
     * from the message's sourceId, and position the row to select.
     */
    public ActionTarget(long id, int position) {
      this.issue = null;
      this.location = null;
      this.id = id;
      this.position = position;
      this.item = null;
    }
  }

  // Data Storing

  @Override
  public Response saveToComm(Object... arguments) {
    VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());

    try {
      // arguments[0] is the command constant; the other slots follow the layouts built in
      // onItemClick, and a wrong type is caught as ClassCastException below.
      Integer command = (Integer) arguments[0];
      Cursor cursor = null;
      switch (command) {
      case LOAD_LOCATION:
        ValidationMessage message = (ValidationMessage) arguments[1];
        Location location = db.getLocationById(message.sourceId);
        // message.message must hold a numeric string, since it is parsed with Long.parseLong to
        // find the item position in this location.
        int pos = db.getInspectionItemPosition(false, (Integer) arguments[2],
            (Long) arguments[3],
            location.code, Long.parseLong(message.message), null);
        // Returning null when the item is not found means no ActionTarget reaches handleAction, so
        // no navigation takes place.
        if (pos == -1) return null;
        return new Response(new ActionTarget(location, pos));

      case LOAD_ITEM:
        long taskId = (Long) arguments[1];
        InspectionItem task = db.getInspectionItemById(taskId);
        location = db.getLocationByCode(app.getKco(), task.locationCode);

        // Navigation data is produced only when the item's location code resolves for the current
        // kco.
        return null != location ? new Response(new ActionTarget(null, location, task)) : null;

      case LOAD_ISSUE:
        long issueId = (Long) arguments[1];
        Issue issue = db.getIssueById(issueId);
        Location issueLocation = db.getLocationByCode(app.getKco(), issue.mLocation);
        InspectionItem inspectionItem = db.getInspectionItemById(issue.mParentId);

        // Both the issue's location and its parent item (mParentId) must resolve, or nothing is
        // returned.
        return null != issueLocation && inspectionItem != null ? new Response(new ActionTarget(issue, issueLocation, inspectionItem)) : null;

      case LOAD_MCARE_ISSUE:
        long tiId = (Long) arguments[1];
        TaskInspectionIssue mcareIssue = db.getTaskInspectionIssueById(tiId);

        // The task issue itself is the response; handleAction accepts it because it is checked
        // there as an Issue.
        return null != mcareIssue ? new Response(mcareIssue) : null;

      case GO_INSPECTION_TYPE:
        message = (ValidationMessage) arguments[1];
        long visitId = (Long) arguments[2];
        // message.message holds the row id to find in the location cursor; a non-numeric value
        // throws NumberFormatException.
        long type = Long.parseLong(message.message);
        boolean showActualLocations = (Boolean) arguments[3];

        // keeps the last row matching the location
        int position = -1;
        try {
          cursor = db.getLocationCursor(visitId, showActualLocations);
          while (cursor.moveToNext()) {
            // Column 0 of each location row is compared with the parsed id, and the position is
            // the cursor row index, which handleAction passes to app.setPosition.
            if (cursor.getLong(0) == type) {
              position = cursor.getPosition();
            }
          }
        } finally {
          db.closeCursor(cursor);
        }
        // sourceId becomes the tab to select, and a missing row yields null, so no navigation
        // follows.
        long id = message.sourceId;
        return position != -1 ? new Response(new ActionTarget(id, position)) : null;

      case LOAD_METER_READING:
        long meterId = (Long) arguments[1];
        MeterReading meterReading = db.getMeterReadingById(meterId);
        return null != meterReading ? new Response(meterReading) : null;

      case GET_COMMON_ISSUE_POSITION:
        message = (ValidationMessage) arguments[1];
        visitId = (Long) arguments[2];
        type = Long.parseLong(message.message);
        cursor = null;
        position = -1;
        try {
          // Only type-6 task issues of this visit are scanned, newest his_raised first, and the
          // first id match wins, so the position follows that order.
          cursor = db.queryTaskIssues("Issues.issue_type = 6 AND Issues.parent_id = ?",
                  new String[]{String.valueOf(visitId)}, "Issues.his_raised DESC ");
          while (cursor.moveToNext()) {
            if (cursor.getLong(0) == type) {
              position = cursor.getPosition();
              break;
            }
          }
        } finally {
          db.closeCursor(cursor);
        }
        id = message.sourceId;
        return position != -1 ? new Response(new ActionTarget(id, position)) : null;

    default:
      break;
      }
    } catch (ClassCastException e) {
      // A bad argument type only prints the trace, and control falls through to the base
      // implementation.
      e.printStackTrace();
    }

    // Reached for unknown commands and after a ClassCastException; every known case returns
    // earlier.
    return super.saveToComm();
  }

  /**
   * These values double as resultCode cases in handleAction, so each must stay unique and match on
   * both sides.
   */
  private static final int LOAD_LOCATION = 2;

  private static final int LOAD_ITEM = 3;

  private static final int LOAD_ISSUE = 1;

  private static final int GO_INSPECTION_TYPE = 5;

  private static final int LOAD_METER_READING = 4;

  private static final int LOAD_MCARE_ISSUE = 7;

  private static final int GET_COMMON_ISSUE_POSITION = 6;

  @Override
  public void onItemClick(AdapterView<?> parent, View view,
      int position, long id) {
    Adapter adapter = parent.getAdapter();
    Object o = adapter.getItem(position);
    // Every adapter item is assumed to be a ValidationMessage; its source string set by the loader
    // picks the command.
    ValidationMessage message = (ValidationMessage) o;
    Object[] arguments;

    String source = message.source;
    switch (source) {
    case "Location":

      // Layout for LOAD_LOCATION: command, message, kco and current visit id, matching the slot
      // reads in saveToComm.
      arguments = new Object[4];
      arguments[0] = LOAD_LOCATION;
      arguments[1] = message;
      arguments[2] = app.getKco();
      arguments[3] = app.getCurrentVisitId();
      // Without an attached host the tap is only logged and no lookup runs.
      if (host != null)
        host.executeTask(this, arguments);
      else
        logNotAttached("saveData");
      break;
    case "InspectionItem":

      arguments = new Object[2];
      arguments[0] = LOAD_ITEM;
      arguments[1] = message.sourceId;
      if (host != null)
        host.executeTask(this, arguments);
      else logNotAttached("saveData");
      break;

    case "Inspection":
      // An "Inspection" message with no text, such as the signature, notes and status errors, only
      // switches to the tab held in sourceId, without a background lookup.
      if (TextUtils.isEmpty(message.message)) {
        getHostActivity().currentTab = (int) message.sourceId;
        ((InspectionActionsFragment) getParentFragment()).selectSavedTab();
        break;
      }
      arguments = new Object[4];
      arguments[0] = GO_INSPECTION_TYPE;
      arguments[1] = message;
      arguments[2] = app.getCurrentVisitId();
      // The session's mShowActualLocations decides which location cursor saveToComm scans for the
      // position.
      arguments[3] = ((McareSession) app.session).mShowActualLocations;

      if (host != null)
        host.executeTask(this, arguments);
      else
        logNotAttached("saveData");
      break;

    case "Meter":
      arguments = new Object[2];
      arguments[0] = LOAD_METER_READING;
      arguments[1] = message.sourceId;
      if (host != null)
        host.executeTask(this, arguments);
      else
        logNotAttached("saveData");
      break;

    case "InspectionIssueItem":

      arguments = new Object[2];
      arguments[0] = LOAD_MCARE_ISSUE;
      arguments[1] = message.sourceId;
      if (host != null)
        host.executeTask(this, arguments);
      else
        logNotAttached("saveData");
      break;

    case "InspectionIssue":

      // Layout for GET_COMMON_ISSUE_POSITION: command, message and current visit id.
      arguments = new Object[3];
      arguments[0] = GET_COMMON_ISSUE_POSITION;
      arguments[1] = message;
      arguments[2] = app.getCurrentVisitId();
      if (host != null)
        host.executeTask(this, arguments);
      else
        logNotAttached("saveData");
      break;


    case "InspectionItemIssue":

      arguments = new Object[2];
      arguments[0] = LOAD_ISSUE;
      arguments[1] = message.sourceId;
      if (host != null)
        host.executeTask(this, arguments);
      else
        logNotAttached("saveData");
      break;

    default:
      break;
    }
  }

  // Activity Navigation
  @Override
  public boolean handleAction(int requestCode, int resultCode, Object data) {
    // Only request code -2 is handled here; anything else is left to other handlers by returning
    // false.
    if (!(requestCode == -2)) return false;

    Intent intent;

    // resultCode carries one of the command constants, and each case checks the data type before
    // acting.
    switch (resultCode) {
    case LOAD_ISSUE:
      if (data instanceof ActionTarget) {
        ActionTarget target = (ActionTarget) data;
        Issue issue = target.issue;
        Location location = target.location;
        InspectionItem item = target.item;
        // Issue, location and item are stored on the application object before the activity
        // starts, so the opened screen can read them.
        app.setCurrentIssue(issue);
        app.setCurrentLocation(location);
        app.setCurrentInspectionItem(item);
        intent = new Intent(host, InspectionItemsActivity.class);
        intent.putExtra("CURRENT_FRAGMENT_TAG_KEY", "PhotoListFragment");
        intent.putExtra("fromCompleteTagKey", true);
        ((BaseActivity) host).startActivity(intent);
      }
      // Known codes return true even when data has the wrong type, so the event counts as handled
      // with no navigation.
      return true;

    case LOAD_LOCATION:
      if (data instanceof ActionTarget) {
        ActionTarget target = (ActionTarget) data;
        Location location = target.location;
        int position = target.position;
        // The item position and location are set before InspectionItemsActivity opens on
        // InspectionItemsFragment, and pendingSyncCount is reset to 0.
        app.setInspectionItemPosition(position);
        app.setCurrentLocation(location);
        app.pendingSyncCount = 0;
        intent = new Intent(host, InspectionItemsActivity.class);
        intent.putExtra("CURRENT_FRAGMENT_TAG_KEY", "InspectionItemsFragment");
        intent.putExtra("fromCompleteTagKey", true);
        ((BaseActivity) host).startActivity(intent);
      }
      return true;

    case LOAD_ITEM:
      if (data instanceof ActionTarget) {
        ActionTarget target = (ActionTarget) data;
        Location location = target.location;
        InspectionItem item = target.item;
        app.setCurrentLocation(location);
        app.setCurrentInspectionItem(item);
        intent = new Intent(host, InspectionItemsActivity.class);
        intent.putExtra("CURRENT_FRAGMENT_TAG_KEY", "InspectionIssueListFragment");
        intent.putExtra("fromCompleteTagKey", true);
        ((BaseActivity) host).startActivity(intent);
      }
      return true;

    case GO_INSPECTION_TYPE:
      if (data instanceof ActionTarget) {
        ActionTarget target = (ActionTarget) data;
        app.setPosition(target.position);
        app.pendingSyncCount = 0;
        // The tab comes from target.id, the message's sourceId, and selectSavedTab on the parent
        // fragment applies it after the position is stored.
        getHostActivity().currentTab = (int) target.id;
        ((InspectionActionsFragment) getParentFragment()).selectSavedTab();
      }
      return true;

    case LOAD_MCARE_ISSUE:
      // Matches the TaskInspectionIssue returned for LOAD_MCARE_ISSUE, which is handled as an
      // Issue.
      if (data instanceof Issue) {
        Issue issue = (Issue) data;
        app.setCurrentIssue(issue);
        intent = new Intent(host, InspectionIssueActivity.class);
        ((BaseActivity) host).startActivity(intent);
      }
      return true;

    case GET_COMMON_ISSUE_POSITION:
      if (data instanceof ActionTarget) {
        ActionTarget target = (ActionTarget) data;
        app.setPosition(target.position);
        // Same tab switch as GO_INSPECTION_TYPE but without resetting pendingSyncCount.
        getHostActivity().currentTab = (int) target.id;
        ((InspectionActionsFragment) getParentFragment()).selectSavedTab();
      }
      return true;

    case LOAD_METER_READING:
      if (data instanceof MeterReading) {
        MeterReading reading = (MeterReading) data;
        app.setCurrentMeterReading(reading);
        intent = new Intent(host, InspectionMeterReadingsActivity.class);
        intent.putExtra("CURRENT_FRAGMENT_TAG_KEY",
            "InspectionMeterReadingWithPhotosFragment");
        intent.putExtra("fromCompleteTagKey", true);
        ((BaseActivity) host).startActivity(intent);
      }
      return true;

    // Unknown result codes are not consumed, so the caller can pass them elsewhere.
    default:
      return false;

    }

  }
}
