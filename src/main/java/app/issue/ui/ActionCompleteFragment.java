/*
 * Shows the end of a visit: a start time and validation warnings delivered as CompleteData, a
 * finish time read from the clock when views are bound, and a completed card with a submit button.
 * bindViews wires every view field, so it must run before showData or onSaveInstanceState use
 * them. onStart restarts the loader under loaderId, and onLoadFinished hands its data to showData.
 */
package app.issue.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forms.util.MobileFormsUtils;
import app.contacts.cards.WarningListAdapter;
import app.ui.BaseActivity;
import app.inspection.util.InspectionUtils;
import app.model.ValidationResult;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Shows the completion screen with start and finish times and validation warnings.
 */
public class ActionCompleteFragment extends IssueFragmentBase implements
    View.OnClickListener, LoaderManager.LoaderCallbacks<ActionCompleteFragment.CompleteData>,
    AdapterView.OnItemClickListener {

  /**
   * Used as a change-notification key: canHandle here and CreateSignatureFragment.closeScreen both
   * pass it to MobileFormsUtils.notifyContentChanged.
   */
  public static final Uri COMPLETE_ACTION_URI = Uri.parse(
      "content://com.belroren.mcare/CompleteActionLoader/");

  public int loaderId;

  public TextView startTimeView;
  public View completedCard;
  public View warningsContainer;
  public ArrayAdapter<ValidationResult.ValidationMessage> warningsAdapter;
  public FloatingActionButton submitButton;
  public McareApplication app;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.action_complete_fragment, container, false);
    bindViews(rootView);
    return rootView;
  }

  @Override
  public boolean canHandle(final int dialogId, final boolean accept) {
    // Only this dialog id posts a notification on COMPLETE_ACTION_URI; false is returned for this
    // id and every other.
    if (dialogId == -2147483645) {
      MobileFormsUtils.notifyContentChanged(getContext(), COMPLETE_ACTION_URI);
    }
    return false;
  }

  public BaseActivity getHostActivity() {
    return (BaseActivity) getActivity();
  }

  public void bindViews(final View rootView) {
    // app must be set first because the config lookup below reads it.
    app = getHostActivity().application;

    // The CCDISPLAYTIMES flag switches the whole times block between VISIBLE and GONE; the start
    // and finish fields are bound either way.
    if (app.getConfigBoolean("CCDISPLAYTIMES", null)) {
      MobileFormsUtils.requireView(rootView, R.id.times).setVisibility(View.VISIBLE);
    } else {
      MobileFormsUtils.requireView(rootView, R.id.times).setVisibility(View.GONE);
    }

    warningsAdapter = new WarningListAdapter(host);
    ListView warningsList = (ListView) MobileFormsUtils.requireView(rootView, R.id.warning_cards_view);
    warningsList.setAdapter(warningsAdapter);
    warningsList.setOnItemClickListener(this);
    startTimeView = (TextView) MobileFormsUtils.requireView(rootView, R.id.timeStart);
    warningsContainer = MobileFormsUtils.requireView(rootView, R.id.warnings);

    TextView finishTime = (TextView) MobileFormsUtils.requireView(rootView, R.id.timeFinish);
    // The finish time is the clock at view binding, so recreating the view, such as after
    // rotation, shows a new time.
    finishTime.setText(InspectionUtils.formatDisplayDate(System.currentTimeMillis()));

    completedCard = MobileFormsUtils.requireView(rootView, R.id.completed_card);

    submitButton = (FloatingActionButton) MobileFormsUtils.requireView(rootView, R.id.submit_button);
    submitButton.setOnClickListener(this);
  }

  @Override
  public void onClick(final View v) {
  }

  @Override
  public void onLoadFinished(
      final Loader<CompleteData> loader,
      final CompleteData data) {
    showData(data);
  }

  @Override
  public void onLoaderReset(final Loader<CompleteData> loader) {

  }

  /**
   * Expects data and data.cards to be non-null. When cards has errors, the completed card and
   * submit button are GONE; the warnings container shows unless the result is empty. For example,
   * a result with errors and two messages hides the card and button, shows the warnings and leaves
   * two rows in the list.
   */
  public void showData(final CompleteData data) {
    startTimeView.setText(data.startTime);
    ValidationResult cards = data.cards;
    boolean visitCompleted = cards.hasErrors();
    completedCard.setVisibility(visitCompleted ? View.GONE : View.VISIBLE);
    submitButton.setVisibility(visitCompleted ? View.GONE : View.VISIBLE);
    warningsContainer.setVisibility(cards.isEmpty() ? View.GONE : View.VISIBLE);
    // Clearing first makes each load replace the rows instead of appending to those of an earlier
    // load.
    warningsAdapter.clear();
    warningsAdapter.addAll(cards.getMessages());
  }

  @Override
  public Loader<CompleteData> onCreateLoader(final int id,
                                             final Bundle args) {
    return null;
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("START_TIME_TAG", startTimeView.getText().toString());
  }

  @Override
  public void onStart() {
    super.onStart();
    LoaderManager loaderManager = getLoaderManager();
    // restartLoader rather than initLoader discards any earlier load for this id, so every start
    // asks for fresh data.
    loaderManager.restartLoader(loaderId, null, this);
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                          final long id) {
  }

  /**
   * Immutable pair of the validation result and the preformatted start time text read by showData.
   */
  public static class CompleteData {

    public final ValidationResult cards;
    public final String startTime;

    public CompleteData(
        final ValidationResult cards,
        final String startTime) {
      this.cards = cards;
      this.startTime = startTime;
    }
  }
}
