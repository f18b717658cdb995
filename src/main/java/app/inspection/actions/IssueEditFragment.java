/*
 * Edits an inspection issue on top of CreateIssueFragment and stores it through background tasks
 * that the host activity starts with executeTask. Each task calls back into saveToComm with an
 * Object[] whose first element picks the work: 0 writes back an existing issue, 1 inserts a new
 * one, 2 saves an inspection, and 4 removes photos. newInstance packs photo limits, kco, visit id
 * and a new-issue flag into the arguments, and onCreateContentView reads them back and caches the
 * application. getIssue merges the form's values either into a fresh issue or over the
 * application's current issue. The pendingSave flag holds back navigation for existing issues
 * while a photo result is being processed.
 */
package app.inspection.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.base.ui.BaseActivity;
import app.comm.session.Response;
import app.forms.util.MobileFormsUtils;
import app.inspection.util.ArrayUtils;
import app.issue.ui.CreateIssueFragment;
import app.photo.FormArgsBuilder;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;
import com.belroren.mcommons.model.PhotoParentInfo;

import java.util.ArrayList;

public class IssueEditFragment extends CreateIssueFragment {
	// Lets the loader callbacks reach the application from outside the fragment hierarchy.
	public static McareApplication getApp(final IssueEditFragment fragment) {
		return fragment.app;
	}

	public static IssueEditFragment newInstance(final McareApplication application, final Issue issue) {
		final int photoMaxWidth = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxWidth());
		final int photoMaxHeight = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxHeight());
		final int photoMaxNumber = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxNumber());
		final boolean stampPhoto = application.isStampPhoto();
		final boolean stampPhotoGps = application.isStampPhotoGps();
		final boolean isNew = issue == null;
		// A null issue means a new one, so it gets a fresh uuid; an existing issue keeps its own.
		// Either way the uuid becomes the id of the photo parent info built below.
		final String issueUuid = isNew ? ArrayUtils.newUuid() : issue.mUuid;

		final Bundle args = FormArgsBuilder.buildArguments(new PhotoParentInfo(issueUuid, 1), 1, 2,
				photoMaxWidth, photoMaxHeight, photoMaxNumber, stampPhoto, stampPhotoGps);
		args.putInt("KCO_ARG", application.getKco());
		args.putLong("VISIT_ID_ARG", application.getCurrentVisitId());
		args.putBoolean("NEW_ISSUE_ARG", isNew);
		final IssueEditFragment fragment = new IssueEditFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean handleAction(int requestCode, int actionId, Object extra) {
		switch (requestCode) {
		case -7:
			// Only an OK answer runs task 4, which removes the photos stored under this issue's
			// parent id for this kco. The dialog is consumed whatever the answer.
			if (actionId == 3) {
				if (extra.equals("OK")) {
					final Object[] params = { 4, kco, parentInfo.id };
					final BaseActivity host = this.activity;
					if (host != null) {
						host.executeTask(this, params);
					} else {
						logNotAttached("saveData");
					}
				}
				return true;
			}
			break;

		case -2:
			// Action 1 shows the list without saving, action 2 is consumed with no effect, and
			// action 4 goes through returnToList, which saves an existing issue first.
			if (actionId == 1) {
				((InspectionItemsActivity) getActivity()).showFragment("InspectionIssueListFragment");
				return true;
			}
			if (actionId == 2) {
				return true;
			}
			if (actionId == 4) {
				returnToList();
				return true;
			}
			break;
		}

		return super.handleAction(requestCode, actionId, extra);
	}

	@Override
	public View onCreateContentView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The superclass view is built with a null container, whatever container was passed in.
		final View view = super.onCreateContentView(inflater, null, savedInstanceState);
		final Bundle args = getArguments();
		kco = args.getInt("KCO_ARG");
		visitId = args.getLong("VISIT_ID_ARG");

		// getApp, getIssue, returnToList and every save path read this cached app, so they depend
		// on this method having run.
		this.app = (McareApplication) activity.getApplication();
		return view;
	}

	@Override
	public void onProcessingDone(final long photoId) {
	    // A processed photo clears the pending flag, so back navigation is no longer blocked.
	    pendingSave = false;
	}

	@Override
	public void onBackRequested() {
		if (!newIssue) {
			if (pendingSave) {
				return;
			}

			if (!validateForm()) {
				return;
			}

			returnToList();
		} else {
			// A new issue leaves at once only with no unsaved changes and no running loaders;
			// otherwise the -7/3 confirmation is shown, and handleAction deals with the answer.
			if (!hasUnsavedChanges() && getLoaderCount() <= 0) {
				returnToList();
			} else {
				showDialog(-7, 3,
						getString(R.string.discard_add_issue_confirm_message), false);
			}
		}
	}

	@Override
	public Issue getIssue() {
		// Returns null when there is no current inspection item, and then applyDefaults is not
		// called either.
		final InspectionItem inspectionItem = app.getCurrentInspectionItem();
		// Spinner position 0 counts as no selection and gives null. For example, a category
		// spinner at position 0 yields null, and an existing issue then keeps its stored category;
		// at position 2 it yields categories.get(2).mCode.
		final String subCategory = (subCategorySpinner.getSelectedItemPosition() > 0)?
				(subCategories.get(subCategorySpinner.getSelectedItemPosition()).mCode) : null;
		final String subLocation = (subLocationSpinner.getSelectedItemPosition() > 0)?
				(subLocations.get(subLocationSpinner.getSelectedItemPosition()).mCode) : null;
		final String priority = (prioritySpinner.getSelectedItemPosition() > 0)?
				(priorities.get(prioritySpinner.getSelectedItemPosition()).mCode) : null;
		final String category = (categorySpinner.getSelectedItemPosition() > 0)?
				(categories.get(categorySpinner.getSelectedItemPosition()).mCode) : null;
		final String user = app.getSessionUser().id;
		final String description = descriptionEdit.getText().toString();
		final String notes = notesEdit.getText().toString();

		Issue issue = null;

		if (inspectionItem != null) {
			Issue currentIssue = app.getCurrentIssue();
			if (currentIssue == null) {
				// With no current issue, a fresh issue is built with id -1, parentInfo.id as its
				// uuid, the current time as raised date, and the inspection item's id, visit and
				// location.
				issue = new Issue(
					-1,
					0, // processing status
					parentInfo.id, // uuid
					inspectionItem.mId, // parentId
					inspectionItem.visitId,
					1, // type
					null, // reference
					null, // callReference
					System.currentTimeMillis(), // raisedDate
					null, // status
					user,
					description,
					null, // abstractText
					-1, // closed date milliseconds
					notes, // notes
					null, // time
					null, // logUser
					priority,
					inspectionItem.locationCode,
					category,
					subCategory,
					subLocation,
					"" // m1x ref
				);
			} else {
				final String currentDescription = currentIssue.mDescription;
				final String currentPriority = currentIssue.mPriority;
				final String currentCategory = currentIssue.mCategory;
				final String currentSubCategory = currentIssue.mSubcategory;
				final String currentSubLocation = currentIssue.mSubLocation;

				// Merges over the stored issue. An empty description keeps the stored one, each
				// null spinner value keeps its stored code, and notes are always replaced, even by
				// empty text.
				issue = new Issue(
					    currentIssue.mId,
						currentIssue.mProcessingStatus,
					    currentIssue.mUuid,
						currentIssue.mParentId,
						currentIssue.mSourceId,
						currentIssue.mIssueType,
						currentIssue.mReference,
						currentIssue.mCallReference,
						currentIssue.mRaisedDate,
						currentIssue.mStatus,
						currentIssue.mEmployee,
						description.isEmpty()? currentDescription : description,
						currentIssue.mAbstractString,
						currentIssue.mClosedDateMilliseconds,
						notes,
						currentIssue.mTime,
						currentIssue.mLogUser,
						priority == null? currentPriority : priority,
						currentIssue.mLocation,
						category == null? currentCategory : category,
						subCategory == null? currentSubCategory : subCategory,
						subLocation == null? currentSubLocation : subLocation,
						currentIssue.mM1xRef);
				// Copied so the rebuilt issue keeps the stored issue's photo list and its counts.
				issue.mPhotos.addAll(currentIssue.mPhotos);
				issue.mPhotosCount = currentIssue.mPhotosCount;
				issue.mNotesCount = currentIssue.mNotesCount;
			}
			issue.applyDefaults();
		}

		return issue;
	}

	@Override
	public IssueLoaderCallbacks createLoaderCallbacks() {
		// Returns the instance created with the fragment in the field initializer, so the same
		// callbacks object is handed out on every call.
		return loaderCallbacks;
	}

	public boolean isNewIssue() {
		return false;
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	public final void returnToList() {
		// Clearing the current issue makes the next getIssue build a new issue instead of copying
		// a stored one, so an existing issue is written back first.
		if (!newIssue) {
			// Must come before setCurrentIssue(null), because getIssue merges over the current
			// issue only while it is still set.
			saveExistingIssue();
		}
		app.setCurrentIssue(null);
		MobileFormsUtils.hideKeyboard(activity, notesEdit, true);
		((InspectionItemsActivity) getActivity()).showFragment(
				"InspectionIssueListFragment");
	}

	// #region [Activity Lifecycle] ========================================================================================

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,	final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Set on any OK result. It blocks back navigation until onProcessingDone clears it,
			// and it is kept in the saved state.
			pendingSave = true;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Only new issues get the Save menu; existing issues are saved through returnToList and
		// onPause instead.
		if (newIssue) {
			inflater.inflate(R.menu.save, menu);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,	final ViewGroup container, final Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// The superclass result is ignored, and only the save item is reported as handled.
		super.onOptionsItemSelected(menuItem);
		final int menuId = menuItem.getItemId();
		boolean processed = false;

		switch (menuId) {
		case R.id.menu_save:
			if (!validateForm()) {
				return true;
			}

			// Clearing the current issue first sends getIssue down its new-issue branch, so task 1
			// inserts a fresh issue built from the form.
			app.setCurrentIssue(null);

			final Issue issue = getIssue();
			MobileFormsUtils.hideKeyboard(this.activity, notesEdit, true);
			// The order must match task 1 in saveToComm: kco, issue, photo parent info, inspection
			// item.
			final Object[] params = { 1, app.getKco(), issue, parentInfo,
				app.getCurrentInspectionItem() };
			final BaseActivity host = this.activity;
			if (host != null) {
				host.executeTask(this, params);
			} else {
				logNotAttached("saveData");
			}
			processed = true;
			break;
		}
		return processed;
	}

	@Override
	public void onPause() {
		super.onPause();

		// An existing issue is written back (task 0) on every pause while it is still current.
		if (!newIssue && app.getCurrentIssue() != null) {
			saveExistingIssue();
		}
	}

	private void saveExistingIssue() {
		// getIssue merges the form over the current issue. With no current inspection item it
		// returns null, and saveToComm then fails on issue.mParentId.
		final Issue issue = getIssue();
		// The order must match task 0 in saveToComm: issue, photo parent info, inspection item.
		final Object[] params = { 0, issue, parentInfo, app.getCurrentInspectionItem() };
		final BaseActivity host = this.activity;
		if (host != null) {
			host.executeTask(this, params);
		} else {
			logNotAttached("saveData");
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending flag is kept in the saved state under its own key.
		outState.putBoolean("IS_PHOTO_PROCESSING_ARG", pendingSave);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public Response saveToComm(final Object... params) {
		// A task number not listed below, or a ClassCastException from a params array in the wrong
		// order, goes on to the superclass.
		final VisitDatabase database = VisitDatabase.getOrCreateInstance(getContext());

		try {
			final int task = (Integer) params[0];

			if (task == 0) {
				final Issue issue = (Issue) params[1];
				final PhotoParentInfo ppInfo = (PhotoParentInfo) params[2];
				final InspectionItem item = (InspectionItem) params[3];
				// A positive return from saveIssue counts as success. The photo count is then
				// recomputed from the parent id and type, and observers of the inspection item's
				// URI are told to reload.
				final boolean success = database.saveIssue(issue.mParentId, issue) > 0;
				database.updateIssuePhotoCount(kco, ppInfo.id, ppInfo.type);
				MobileFormsUtils.notifyContentChanged(getContext(),
						InspectionItem.getInspectionItemUri(item.mId));
				return new Response(success);
			} else if (task == 1) {
				// This local kco, passed in by the save menu, shadows the field, while task 0 uses
				// the field set in onCreateContentView.
				final int kco = (Integer) params[1];
				final Issue issue = (Issue) params[2];
				final PhotoParentInfo ppInfo = (PhotoParentInfo) params[3];
				final InspectionItem item = (InspectionItem) params[4];
				final Issue created = database.insertIssue(issue.mParentId, issue);
				database.updateIssuePhotoCount(kco, ppInfo.id, ppInfo.type);
				MobileFormsUtils.notifyContentChanged(getContext(),
						InspectionItem.getInspectionItemUri(item.mId));
				// The response carries the issue returned by insertIssue, not a success flag.
				return new Response(created);
			} else if (task == 2) {
				final Inspection inspection = (Inspection) params[1];
				// Insert a new inspection, or update the stored row by its id.
				final int count = !inspection.isSaved() ? database.saveInspection(inspection)
						: database.getDatabase().update("Inspection", inspection.toContentValues(),
								"Inspection._id = ?", new String[] { String.valueOf(inspection.mId) });
				// Success requires exactly one affected row from either the insert or the update.
				final boolean success = count == 1;
				return new Response(success, new ArrayList<>());
			} else if (task == 4) {
				final String formId = (String) params[2];
				database.removePhotos((Integer) params[1], formId, 1);
				// Reported as successful whatever removePhotos did.
				return new Response(true);
			}
		} catch (final ClassCastException ex) {
			ex.printStackTrace();
		}

		return super.saveToComm(params);
	}

	/**
	 * Created when the fragment is constructed, with the fragment passed in, so the callbacks
	 * exist before any loader starts.
	 */
	public IssueLoaderCallbacks loaderCallbacks = new IssueEditLoaderCallbacks(this);
}
