/*
 * Hosts the abort-inspection screen. onCreate reuses the fragment already registered under its
 * tag, or creates one, and places it as the whole content view. Submission goes through
 * submitToComm with action code 0: the presenter's cache looks up the inspection for the given
 * visit id, and the inspection is submitted with the given location. Pressing back opens the
 * actions activity. handleAction and fetchFromComm do nothing.
 */
package com.belroren.mcare.inspection;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.inspection.actions.AbortInspectionFragment;
import app.ui.VisitLoaderActivity;
import app.comm.session.Response;

public class InspectionAbortActivity extends VisitLoaderActivity {

	private static final String ABORT_INSPECTION_FRAGMENT_TAG = "AbortInspectionFragment";

	@Override
	public boolean handleAction(final int requestId, final int returnCode, final Object returnValue) {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Starts the actions screen without calling super or finish, so this activity is not
		// closed by back.
		final Intent intent = new Intent(this, InspectionActionsActivity.class);
		startActivity(intent);
	}

	@Override
	public Response fetchFromComm(final Object... parameters) {
		return null;
	}

	@Override
	public void submitToComm(final Object... parameters) {
		// Only the presence of an action code is checked; action 0 also needs a Long visit id at
		// index 1 and a Location at index 2, or the casts fail.
		if (parameters == null || parameters.length < 1) {
			throw new IllegalArgumentException("Incorrect parameters");
		}
		final int action = (Integer) parameters[0];

		if (action == 0) {
			presenter.submitInspection(presenter.cacheHelper.getInspectionByVisit((Long) parameters[1]),
					(Location) parameters[2]);
		}
	}

	@Override
	public void showMessage(final String message) {
		getSupportActionBar().setSubtitle(message);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentFragmentTag = ABORT_INSPECTION_FRAGMENT_TAG;
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// Looking the fragment up by tag reuses the one restored after recreation instead of
		// adding a second copy.
		final AbortInspectionFragment fragment = (AbortInspectionFragment) fragmentManager.findFragmentByTag(currentFragmentTag);
		AbortInspectionFragment newFragment = fragment;

		if (fragment == null) {
			newFragment = new AbortInspectionFragment();
		}

		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replacing into android.R.id.content makes the fragment fill the activity without a
		// layout of its own.
		fragmentTransaction.replace(android.R.id.content, newFragment, currentFragmentTag);
		fragmentTransaction.commit();
	}
}
