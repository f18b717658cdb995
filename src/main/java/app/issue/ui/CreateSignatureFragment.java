/*
 * Captures a signer's drawn signature, role and name for the current visit, or shows the session's
 * signature read-only when one exists. In editable mode it restores saved state and, while
 * contacts is empty, fetches contacts (function 1) or contacts plus whether a matching
 * questionnaire exists (function 4) through fetchFromComm. Task results return to handleAction as
 * dialog -2 with the function code as action. Saving runs saveToComm with function 0; on success a
 * found survey leads to a prompt, otherwise closeScreen notifies both list URIs and finishes the
 * host.
 */
package app.issue.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.ui.BaseActivity;
import app.ui.DataRefreshListener;
import app.inspection.util.InspectionUtils;

import app.comm.session.Response;
import app.comm.session.BaseDao;
import questionnaire.db.QuestionnaireProjection;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.model.Contact;
import com.belroren.mcare.model.Signature;
import com.belroren.mcommons.questionnaire.model.Questionnaire;
import com.belroren.mcommons.widget.DrawPreview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lets the user draw a signature, pick the signer's role and name, and save it.
 */
public class CreateSignatureFragment extends IssueFragmentBase implements
    AdapterView.OnItemSelectedListener, View.OnClickListener {

  /**
   * Position 0, or no selection, counts as no role chosen: saving needs a position of at least 1.
   */
  public static final int INDEX_ROLE_OPERATIVE = 1;
  private static final String SAVED_ROLE_TAG = "saved_role";
  private static final String SAVED_NAME_TAG = "saved_name";
  private static final String SIGNATURE_VIEW_TAG = "signaturePath";
  private static final String CONTACTS_TAG = "CONTACTS_ARG";
  private static final String SURVEY_EXIST_TAG = "SURVEY_EXIST_ARG";
  private static final String FROM_TASK = "FROM_TASK_ARG";

  public Spinner roleSpinner;
  public TextView nameView;
  public DrawPreview signatureView;
  public ArrayAdapter<String> roleAdapter;

  public boolean fromTask;
  public ArrayList<Contact> contacts = new ArrayList<Contact>();
  public String signaturePath;
  public boolean hasSignature;
  public McareApplication app;
  public DataRefreshListener listener;
  /**
   * Set from the function 4 result or the saved bundle; after a save it decides between the survey
   * prompt and closing.
   */
  public boolean surveyExists;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment must be created with an arguments bundle; a missing key yields false and the
    // plain contacts fetch.
    fromTask = getArguments().getBoolean(FROM_TASK);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater
        .inflate(R.layout.create_signature_fragment, container, false);

    app = ((BaseActivity) host).application;

    roleSpinner = (Spinner) MobileFormsUtils.requireView(rootView, R.id.role);
    roleAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item,
                                     getResources().getStringArray(R.array.contact_roles));
    roleAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    roleSpinner.setAdapter(roleAdapter);

    nameView = (TextView) MobileFormsUtils.requireView(rootView, R.id.name);

    signatureView = (DrawPreview) MobileFormsUtils.requireView(rootView, R.id.signature_view);
    signatureView.setOnClickListener(this);

    // A signature already held in the session switches the screen to read-only: its values are
    // shown, inputs are disabled and save is hidden.
    McareSession result = ((McareSession)app.session);
    Signature signature = result.signature;
    if (signature != null) {
      nameView.setText(signature.name);
      int pos = roleAdapter.getPosition(signature.mContactRole);
      roleSpinner.setSelection(pos);
      // The tag marks this programmatic selection so the onItemSelected callback it causes keeps
      // the shown name.
      roleSpinner.setTag(pos);

      roleSpinner.setEnabled(false);
      nameView.setEnabled(false);
      signatureView.setEnabled(false);
      host.setFinishOnTouchOutside(true);
      signaturePath = signature.path;
    } else {
      host.setFinishOnTouchOutside(false);
      if (savedInstanceState != null) {
        int pos = roleAdapter.getPosition(savedInstanceState.getString(SAVED_ROLE_TAG));
        roleSpinner.setSelection(pos);
        roleSpinner.setTag(pos);
        nameView.setText(savedInstanceState.getString(SAVED_NAME_TAG));
        signaturePath = savedInstanceState.getString(SIGNATURE_VIEW_TAG);
        contacts = savedInstanceState.getParcelableArrayList(CONTACTS_TAG);
        surveyExists = savedInstanceState.getBoolean(SURVEY_EXIST_TAG);
      }
      roleSpinner.setOnItemSelectedListener(this);
      // A restore with saved contacts skips the query; an empty list fetches again on each view
      // creation.
      if (contacts.isEmpty()) {
        long visitId = app.getCurrentVisitId();
        if (fromTask) {
          // After the leading flag, the arguments follow the order fetchFromComm reads for
          // function 4: visit id, kco and the survey code from the CCQSURVEY setting.
          fetchData(false, 4, visitId, app.getKco(), app.getConfigString("CCQSURVEY", null));
        } else {
          fetchData(false, 1, visitId);
        }
      }
    }

    showSignature();

    setHasOptionsMenu(true);
    return rootView;
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.signature_view) {
      // The dialog result arrives in handleAction under id -12, which stores it as the new path
      // and redraws.
      showDialog(-12, -1, signaturePath);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    boolean emptyMandatory = false;
    // Save validates in order: signature, then role, then a name not blank after trimming; the
    // first failure shows its error or opens the role list, and nothing is saved. For example, a
    // drawn signature with role position 0 only opens the spinner.
    switch (item.getItemId()) {
      case R.id.menu_save:
        if (!hasSignature) {
          showDialog(-7, -1,
                     getString(R.string.error_please_add_signature), true);
          break;
        }
        int roleSpinnerSelectedItemPosition = roleSpinner.getSelectedItemPosition();
        if (roleSpinnerSelectedItemPosition < INDEX_ROLE_OPERATIVE) {
          roleSpinner.requestFocus();
          roleSpinner.performClick();
          break;
        }
        String name = nameView.getText().toString();
        if (name.length() != 0 && !name.trim().isEmpty()) {
          emptyMandatory = true;
        } else {
          showDialog(-7, -1,
                     getString(R.string.error_signature_obtainer_name_shouldnt_be_empty), true);
        }
        break;
      default:
        return false;
    }

    if (emptyMandatory) {
      // Id -1L and the current time describe a new record; name and role text are read from the
      // views at save time.
      Signature signature = new Signature(-1L, app.getCurrentVisitId(), signaturePath,
                                          "png", "", new Date(), nameView.getText().toString(),
                                          roleSpinner.getSelectedItem().toString());

      // The leading 0 selects the save branch of saveToComm.
      Object[] params = new Object[]{0, signature};
      if (host != null) {
        host.executeTask(this, params);
      } else {
        logNotAttached("saveData");
      }
    }

    return true;
  }

  public final void showSignature() {
    if (signaturePath != null) {
      MobileFormsUtils.loadImage(host, signaturePath, signatureView);
      hasSignature = true;
    } else {
      signatureView.setImageResource(android.R.color.transparent);
      hasSignature = false;
    }
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.save, menu);
    // The spinner is enabled only in editable mode, so save is offered only when no session
    // signature is shown.
    if (roleSpinner.isEnabled()) {
      menu.findItem(R.id.menu_save).setVisible(true);
    } else {
      menu.findItem(R.id.menu_save).setVisible(false);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The role is stored as text and mapped back with getPosition on restore.
    savedInstanceState.putString(SAVED_ROLE_TAG, roleAdapter.getItem(roleSpinner.getSelectedItemPosition()));
    savedInstanceState.putString(SAVED_NAME_TAG, nameView.getText().toString());
    savedInstanceState.putString(SIGNATURE_VIEW_TAG, signaturePath);
    savedInstanceState.putParcelableArrayList(CONTACTS_TAG, contacts);
    savedInstanceState.putBoolean(SURVEY_EXIST_TAG, surveyExists);
  }

  /**
   * True in editable mode when any input exists: a signature, a chosen role or any name text. For
   * example, no signature, role position 0 and an empty name give false, and back closes without
   * asking.
   */
  public boolean isSaveAllowed() {
    int roleSelected = roleSpinner.getSelectedItemPosition();
    String name = nameView.getText().toString();
    return roleSpinner.isEnabled() && (hasSignature ||
                                       (roleSelected >= INDEX_ROLE_OPERATIVE) || name.length() > 0);
  }

  @Override
  public void onBackRequested() {
    if (isSaveAllowed()) {
      showDialog(-7, 2, getString(R.string.discard_confirmation), false, true);
    } else {
      closeScreen();
    }
  }

  @Override
  public Response fetchFromComm(final Object... params) {
    VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
    Object res = null;
    try {
      int func = (Integer)params[0];
      if (func == 1) {
        long visitId = (Long) params[1];
        List<Contact> contacts = db.getContacts(visitId);
        res = new Response(contacts);
      } else if (func == 4) {
        long visitId = (Long)params[1];
        int kco = (Integer)params[2];
        String hqdCode = (String)params[3];
        SQLiteDatabase database = db.getDatabase();
        Cursor cursor = null;
        Questionnaire questionnaire = null;
        try {
          cursor = database.query("Questionnaires", QuestionnaireProjection.QUESTIONNAIRE_COLUMNS,
                                  "Questionnaires.kco=? AND Questionnaires.hqd_code=?",
                                  new String[]{String.valueOf(kco), hqdCode}, null, null, null);
          // Only whether a first row exists matters; the questionnaire is built just to mark the
          // survey as found.
          if (cursor.moveToFirst()) {
            questionnaire = new Questionnaire(cursor);
          }
        } finally {
          BaseDao.closeCursor(cursor);
        }
        boolean surveyFound = questionnaire != null;
        res = new Response(new ContactsState(db.getContacts(visitId), surveyFound));
      }
    } catch (ClassCastException e) {
      e.printStackTrace();
    }
    if (res != null) return (Response)res;
    return super.fetchFromComm(params);
  }

  @Override
  public Response saveToComm(final Object... params)
  {
    VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
    Object res = null;
    try {
      // Function 0 saves the signature, and the Response wraps what saveSignature returns.
      if ((Integer)params[0] == 0) {
        Signature signature = (Signature)params[1];
        res = new Response(db.saveSignature(signature));
      }
    } catch (ClassCastException c) {
      c.printStackTrace();
    }
    if (res != null) return (Response)res;
    else return super.saveToComm(params);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    BaseActivity.hideKeyboard(host);

    // The tag is cleared before comparing, so only the first callback after a programmatic
    // selection is skipped: tag 2 set on restore makes onItemSelected(2) return early, and the
    // next user pick proceeds.
    Object skipTag = roleSpinner.getTag();
    roleSpinner.setTag(null);
    if (skipTag != null && (Integer)skipTag == position) {
      return;
    }

    String roleSelectedString = (String) parent.getItemAtPosition(position);
    String prevName = "";

    // The loop does not stop at a match, so the last contact whose role description equals the
    // chosen text supplies the name.
    for (final Contact contact : contacts) {
      if (roleSelectedString.equals(InspectionUtils.getRoleDescription(getActivity(), contact.mRole))) {
        prevName = contact.mFullName;
      }
    }

    // default name for cc operative and inspector
    if (prevName.length() == 0 && (roleSelectedString.equals(getContext().getResources().getString(R.string.cc_operative_description)) ||
        roleSelectedString.equals(getContext().getResources().getString(R.string.inspector_description)))) {
      prevName = app.getCurrentUser().getDisplayName();
    }
    // With no match and no default, an empty string clears any earlier name.
    nameView.setText(prevName);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The activity must implement DataRefreshListener; it is notified when the survey prompt is
    // accepted.
    listener = (DataRefreshListener) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public boolean handleAction(int dialogId, int action, Object data) {
    // Both -7 prompts compare data with "OK", so data must be non-null. Action 2 is the discard
    // prompt; action 3 is the survey prompt, where OK calls onDataChanged and any other answer
    // closes the screen.
    if (dialogId == -7) {
      boolean ok = data.equals("OK");
      if (action == 2) {
        if (ok) {
          closeScreen();
        }
        return true;
      } else if (action == 3) {
        if (ok) {
          listener.onDataChanged();
        } else {
          closeScreen();
        }
        return true;
      }
      return false;
    } else if (dialogId == -2) {
      if (action == 0) {
        if (data != null && data instanceof Signature) {
          if (surveyExists) {
            app.setSignature((Signature)data);
            showDialog(-7, 3,
                       getString(R.string.proposal_to_answer_survey_message), false, true);
          } else {
            closeScreen();
          }
        }
        return true;
      } else if (action == 1) {
        if (data != null && data instanceof ArrayList) {
          contacts = (ArrayList)data;
        }
        return true;
      } else if (action == 4) {
        if (data != null && data instanceof ContactsState) {
          ContactsState state = (ContactsState)data;
          contacts = (ArrayList)state.contacts;
          surveyExists = state.surveyExists;
        }
        return true;
      }
    } else if (dialogId != -12) {
      return false;
    }

    // the drawn signature, and any other result of dialog -2, updates the signature path
    signaturePath = (String)data;
    showSignature();

    return true;
  }

  /**
   * Posts change notifications on the completion and signature-list URIs, hides the keyboard, then
   * finishes the host activity.
   */
  public void closeScreen() {
    MobileFormsUtils.notifyContentChanged(getContext(), ActionCompleteFragment.COMPLETE_ACTION_URI);
    MobileFormsUtils.notifyContentChanged(getContext(), SignatureListFragment.SIGNATURES_URI);
    BaseActivity.hideKeyboard(host);
    host.finish();
  }

  /**
   * Result of function 4: the visit's contacts and whether a matching questionnaire exists,
   * unpacked in handleAction.
   */
  public static class ContactsState {

    public final List<Contact> contacts;
    public final boolean surveyExists;

    public ContactsState(List<Contact> contacts, boolean surveyExists) {
      this.contacts = contacts;
      this.surveyExists = surveyExists;
    }
  }

}
