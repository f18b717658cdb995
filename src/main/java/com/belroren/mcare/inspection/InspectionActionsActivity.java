/*
 * Drives the inspection actions screen and its navigation drawer. saveToComm, under code 9027,
 * resolves and writes the inspection status, completes the visit and returns a Boolean response.
 * handleAction, for request -2 with that same code, reads a Boolean; when it is true, it queues a
 * 9025 submission through taskRunner, clears the current selections, opens MainActivity and
 * finishes. submitToComm handles 9025 by loading the inspection from the presenter's cache and
 * submitting it with the location. The drawer is built in onCreate and rebuilt when canHandle sees
 * its request code, and its state and the current tab survive recreation through the saved Bundle.
 */
package com.belroren.mcare.inspection;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBarDrawerToggle;

import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.inspection.actions.InspectionActionsFragment;
import app.issue.ui.IssueFragmentBase;
import app.ui.VisitLoaderActivity;
import app.inspection.util.InspectionUtils;
import app.base.ui.DrawerController;
import app.base.ui.DrawerItem;
import app.comm.session.Response;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.AddCallActivity;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcommons.location.LocationService;

import java.util.Arrays;

public class InspectionActionsActivity extends VisitLoaderActivity {

	public static final String CURRENT_TAB_KEY = "CURRENT_TAB_KEY";

	public int currentTab;

	public DrawerController drawer;

	@Override
	public boolean handleAction(final int requestId, final int returnCode, final Object returnValue) {
		switch (requestId) {
		case -2: {
			if (returnCode == 9027) {
				final boolean result = ((Boolean) returnValue).booleanValue();
				// The visit id goes into the parameters before setCurrentVisit(null) below;
				// clearing the selections first would submit without the visit id.
				if (result) {
					final Location location = LocationService.getBestLocation(this);
					final Object[] parameters = new Object[3];
					parameters[0] = 9025;
					parameters[1] = application.getCurrentVisitId();
					parameters[2] = location;
					taskRunner.submit(this, parameters);

					application.setCurrentVisit(null);
					application.setCurrentInspectionItem(null);
					application.setCurrentIssue(null);
					application.setCurrentMeterReading(null);
					application.setSignature(null);
					final Intent main = new Intent(this, MainActivity.class);
					startActivity(main);
					// Finishing after starting MainActivity keeps back from returning to a screen
					// whose visit was just cleared.
					finish();

					final int duration = Toast.LENGTH_LONG;
					Toast.makeText(this, R.string.inspection_has_been_submitted, duration).show();
				} else {
					final int duration = Toast.LENGTH_LONG;
					Toast.makeText(this, R.string.inspection_was_not_submitted, duration).show();
				}
			}
			break;
		}
		default:
		}

		return false;
	}

	@Override
	public boolean canHandle(final int requestId, final boolean result) {
		switch (requestId) {
		// For this code the drawer is emptied and built again, so setupDrawer re-evaluates
		// conditions such as isAddCallAllowed; its state is restored afterwards.
		case -2147483645:
			drawer.clearItems();
			setupDrawer();
			drawer.restoreStateLater();
			break;
		default:
		}

		super.canHandle(requestId, result);
		// Returns false whatever the superclass does with the request.
		return false;
	}

	@Override
	public void onBackPressed() {
		final FragmentManager manager = getSupportFragmentManager();
		final Fragment actives = manager.findFragmentByTag(currentFragmentTag);

		// Back is forwarded only to issue fragments; for any other fragment nothing happens and
		// the activity stays open.
		if (actives instanceof IssueFragmentBase) {
			((IssueFragmentBase) actives).onBackRequested();
		}
	}

	@Override
	public Response fetchFromComm(final Object... parameters) {
		return null;
	}

	@Override
	public Response saveToComm(final Object... parameters) {
		final VisitDatabase database = VisitDatabase.getInstance();
		Response response = null;
		// Only code 9027 is handled; any other code returns a null response.
		switch ((Integer) parameters[0]) {
		case 9027:
			boolean finishInspection = true;
			// Expected layout: kco, visit id, then four flags and two comma-separated strings,
			// with allowionParameter last at index 8.
			final int kco = (Integer) parameters[1];
			final long visitId = (Long) parameters[2];
			final boolean requiresVerifiedAddress = (Boolean) parameters[3];
			final boolean allowPassContinuation = (Boolean) parameters[4];
			final boolean updateInspectionStatus = (Boolean) parameters[5];
			final String items = (String) parameters[6];
			final String itemsResponses = (String) parameters[7];
			final boolean allowionParameter = (Boolean) parameters[8];
			final Inspection inspection = database.loadInspection(kco, visitId, 0);
	        // Keeps the stored status from before any update so that it can be compared with the
	        // newly resolved one below.
	        final String statusOverride = inspection.mStatus;
			String status;
			boolean allowedOverride = false;
			// Example: items "a,b" and responses "x,y" become two-element lists for resolveStatus;
			// an override is allowed only when the visit has failed or subject-to items,
			// allowionParameter is true and the result is "Passed".
			if (updateInspectionStatus) {
				final String[] strings = items.split(",");
				final String[] ids = itemsResponses.split(",");
				status = InspectionUtils.resolveStatus(database.getIssuePriorities(kco, visitId), Arrays.asList(strings), Arrays.asList(ids));
                allowedOverride = database.hasFailedOrSubjectToItems(visitId) && allowionParameter && status.equals("Passed");

			} else {
				status = InspectionUtils.inspectionStatus(inspection.getInspectionItems());
				// Override when a verified address is required and the status is not "Passed",
				// unless pass continuation is allowed and the status is "Failed"; for instance
				// requires=true, allowPass=true, status "Failed" gives false.
				allowedOverride = requiresVerifiedAddress && !(allowPassContinuation && "Failed".equals(status)) && !status.equals("Passed");
			}
			// With allowionParameter, a clear status plus an allowed override blocks finishing;
			// with no override the status is written without checking the row count; an allowed
			// override on a non-clear status writes nothing and still finishes.
			if (allowionParameter) {
                if (inspection.isStatusClear() && allowedOverride) {
                    finishInspection = false;
                } else if (!allowedOverride) {
                    final ContentValues values = new ContentValues();
                    values.put("hin_status", status);
                    database.getDatabase().update("Inspection", values, "Inspection.visit_id = ?",
                        new String[] { String.valueOf(visitId) });
                }
			} else if (inspection.isStatusClear() && !allowedOverride || (status.equals("Passed") && !statusOverride.equals(status))) {
				final ContentValues values = new ContentValues();
				values.put("hin_status", status);
				final int updated = database.getDatabase().update("Inspection", values, "Inspection.visit_id = ?",
						new String[] { String.valueOf(visitId) });
				if (updated <= 0) {
					finishInspection = false;
				}
			}

			// completeVisit is evaluated first, so the visit is completed even when
			// finishInspection is already false.
			final boolean result = database.completeVisit(visitId) && finishInspection;
			response = new Response(Boolean.valueOf(result));
			break;
		default:
		}

		return response;
	}

	@Override
	public void submitToComm(final Object... parameters) {
		if (parameters == null || parameters.length < 1) {
			throw new IllegalArgumentException("Incorrect parameters");
		}
		final int action = (Integer) parameters[0];

		// Only action 9025 submits; parameters[1] must be a Long visit id and parameters[2] a
		// Location.
		if (action == 9025) {
			presenter.submitInspection(presenter.cacheHelper.loadInspection(
					presenter.user.kco, (Long) parameters[1], 0), (Location) parameters[2]);
		}
	}

	@Override
	public void showMessage(final String message) {
		getSupportActionBar().setSubtitle(message);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final ActionBarDrawerToggle toggle = drawer.drawerToggle;
		// The drawer toggle must receive the configuration change to update its own state.
		toggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Adds drawer items in a fixed order. The three detail entries open the same activity and
	 * differ only by tag and CURRENT_TAB_KEY (0, 1, 2). canHandle clears the drawer before calling
	 * this again.
	 */
	public final void setupDrawer() {
		final DrawerItem.Builder actionsItem = new DrawerItem.Builder(this);
		actionsItem.setTitle(R.string.actions);
		actionsItem.setSubtitle(R.string.actions);
		actionsItem.setTargetFragment(InspectionActionsFragment.class);
		// This tag is the same default that onCreate assigns to currentFragmentTag.
		actionsItem.tag = "InspectionActionsSummaryFragment";
		drawer.addItem(actionsItem.build());

		final DrawerItem.Builder visitsItem = new DrawerItem.Builder(this);
		visitsItem.setTitle(R.string.visit_list);
		visitsItem.setSubtitle(R.string.visit_list);
		visitsItem.setTargetActivity(MainActivity.class);
		drawer.addItem(visitsItem.build());

		final Bundle args = new Bundle();
		args.putInt(CURRENT_TAB_KEY, 0);
		final DrawerItem.Builder contactItem = new DrawerItem.Builder(this);
		contactItem.setTitle(R.string.contact_details);
		contactItem.setSubtitle(R.string.contact_details);
		contactItem.setTargetActivity(InspectionDetailsActivity.class);
		contactItem.tag = "CONTACT_DETAILS_DRAWER_TAG";
		contactItem.setArguments(args);
		drawer.addItem(contactItem.build());

		final Bundle detailsArgs = new Bundle();
		detailsArgs.putInt(CURRENT_TAB_KEY, 1);
		final DrawerItem.Builder detailsItem = new DrawerItem.Builder(this);
		detailsItem.setTitle(R.string.inspection_details);
		detailsItem.setSubtitle(R.string.inspection_details);
		detailsItem.setTargetActivity(InspectionDetailsActivity.class);
		detailsItem.tag = "INSPECION_DETAILS_DRAWER_TAG";
		detailsItem.setArguments(detailsArgs);
		drawer.addItem(detailsItem.build());

		final Bundle historyArgs = new Bundle();
		historyArgs.putInt(CURRENT_TAB_KEY, 2);
		final DrawerItem.Builder historyItem = new DrawerItem.Builder(this);
		historyItem.setTitle(R.string.history);
		historyItem.setSubtitle(R.string.history);
		historyItem.setTargetActivity(InspectionDetailsActivity.class);
		historyItem.tag = "HISTORY_DRAWER_TAG";
		historyItem.setArguments(historyArgs);
		drawer.addItem(historyItem.build());

		if (application.isAddCallAllowed()) {
			final Bundle args2 = new Bundle();
			// The add-call entry passes CALL_SOURCE_KEY 2 and is added only when the application
			// allows calls.
			args2.putInt("CALL_SOURCE_KEY", 2);
			final DrawerItem.Builder addCallItem = new DrawerItem.Builder(this);
			addCallItem.setTitle(R.string.add_call);
			addCallItem.setSubtitle(R.string.add_call);
			addCallItem.setTargetActivity(AddCallActivity.class);
			addCallItem.setArguments(args2);
			drawer.addItem(addCallItem.build());
		}

		// The footer view must exist in the activity layout, or requireActivityView is left to
		// deal with the missing view.
		final TextView footer = (TextView) MobileFormsUtils.requireActivityView(this, R.id.mcm_drawer_footer);
		footer.setText("2.12.2");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The drawer must be created and set up before setupDrawer, and before onPostCreate
		// restores its state.
		drawer = new DrawerController(this, true);
		drawer.setup(savedInstanceState);
		setupDrawer();

		// Saved state wins over intent extras; with neither, currentTab keeps its default of 0.
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt(CURRENT_TAB_KEY);
		} else {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				currentTab = extras.getInt(CURRENT_TAB_KEY);
			}
		}

		// A tag restored by the superclass is kept; otherwise the actions summary tag is used.
		if (currentFragmentTag == null) {
			currentFragmentTag = "InspectionActionsSummaryFragment";
		}
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		drawer.restoreState(savedInstanceState);
		// Needs a current visit to be set, because its reference becomes the action bar subtitle.
		showMessage(application.getCurrentVisit().mReference);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tab and drawer state written here are read back in onCreate and onPostCreate.
		outState.putInt(CURRENT_TAB_KEY, currentTab);
		drawer.saveState(outState);
	}
}
