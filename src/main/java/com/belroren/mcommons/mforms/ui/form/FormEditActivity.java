package com.belroren.mcommons.mforms.ui.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;

import app.forms.util.MobileFormsUtils;
import app.base.ui.AppConfig;
import app.comm.session.AbstractContextTask;
import app.comm.session.AppDatabase;
import app.comm.session.CommunicationHelper;
import app.forms.activity.FormActivity;
import app.forms.activity.FormSectionBase;
import app.forms.activity.BaseSubmitFormActivity;
import app.forms.data.CompletedFormsUri;
import app.forms.data.DocumentRef;
import app.forms.data.FormGateway;
import app.forms.data.FormRef;
import app.forms.data.MobileFormResolver;
import app.forms.data.MobileFormsHelper;
import app.form.model.CompletedForm;
import app.form.model.FormLink;
import app.logging.Logger;
import app.photo.ResizeOptions;
import app.res.StringIds;

import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.mforms.ui.completedforms.SubmitFormActivity;
import com.belroren.mcommons.model.User;

import java.util.Arrays;

/**
 * An edition wrapper for the user form activity.<br>
 *
 * A non draft form is edited on a TEMP_ copy of the completed form,
 * the original completed form is loaded into that copy when the activity starts.
 */
public class FormEditActivity extends FormActivity<CommunicationHelper<AppDatabase>, AppConfig<Session>> {

	/**
	 * These key strings are shared by createIntent and onCreate. If only one side changes,
	 * onCreate falls back to false or null for that value.
	 */
	private static final String READ_ONLY_KEY = "ready_only";
	private static final String DRAFT_KEY = "draft";

	private static final String FORM_CODE_KEY = "form_code";
	private static final String FORM_ID_KEY = "form_id";
	private static final String ORIGINAL_FORM_ID_KEY = "original_form_id";
	private static final String SUBMIT_FORM_INTENT_KEY = "submit_form_intent";
	private static final String EXTRA_FORM_LINKS_KEY = "extra_form_links";
	/**
	 * onActivityResult uses this code to recognise results coming back from the submit screen.
	 */
	private static final int SUBMIT_FORM_REQUEST_CODE = 1;

	public boolean readOnly;
	public boolean draft;
	public String formCode;
	public String formId;
	public String originalFormId;
	public Intent submitFormIntent;
	public boolean submitting;
	public FormLink[] formLinks;

	public FormGateway delegate;

	/**
	 * Saves the form and the extra form links, then updates the completed form for the current user.
	 */
	public static class FormSaveTask extends AbstractContextTask {
		public final String formId;
		public final String formCode;
		public final FormLink formLink;
		public final FormLink[] formLinks;

		/**
		 * Constructor for the {@link FormSaveTask}.
		 * @param formId - The completed form identifier
		 * @param formCode - The completed form code
		 * @param formLink - The completed form FormLink
		 * @param formLinks - The extra form links to save
		 */
		public FormSaveTask(String formId, String formCode, FormLink formLink, FormLink[] formLinks) {
			this.formId = formId;
			this.formCode = formCode;
			this.formLink = formLink;
			this.formLinks = formLinks;
		}

		@Override
		public void run(Context context) {
			MobileFormsHelper helper = MobileFormsHelper.getInstance(context.getApplicationContext());

			// The main link is requested first. Each extra link is then requested with the same
			// form id and form code.
			helper.requestForms(formId, formCode, formLink);

			/* the extra form links are handled the same way as the main one */
			for(FormLink fl : formLinks){
				helper.requestForms(formId, formCode, fl);
			}

			String uuid = formId;
			String formType = formCode;
			User operator = helper.user;
			// Without a user the forms are still requested, but the completed form is not updated
			// and no refresh broadcast is sent.
			if(null != operator) {
				int kco = operator.kco;
				String domain = operator.domain;
				helper.formService.createCompletedForm(domain, kco, uuid, formType, operator.id, operator.securityDetails);

				MobileFormsUtils.notifyContentChanged(helper.context, CompletedFormsUri.contentUri);
			} else {
				Logger.log("MobileFormsCHelper", "No user defined");
			}
		}
	}

	/**
	 * Creates the edition intent for a completed form.
	 *
	 * @see #createIntent(Context, boolean, String, FormLink, String, boolean,
	 * boolean, Intent, FormLink[])
	 */
	public static Intent createIntentFromCompletedForm(Context context, CompletedForm completedForm, FormLink formLink, boolean readOnly, Intent submitActivity) {
		// The form is a draft only when statusCode is null or empty. The completed form's sequence
		// is used as the form id, and no extra links are passed.
		return createIntent(context
				, false
				, completedForm.formCode
				, formLink
				, completedForm.sequence
				, readOnly
				, TextUtils.isEmpty((completedForm.statusCode))
				, submitActivity
				, new FormLink[]{}
				);
	}

	/**
	 * Creates the intent for the {@link FormEditActivity}
	 *
	 * @param context             Caller context
	 * @param internal            Internal flag passed to the form
	 * @param formCode            Completed form's code
	 * @param links               Form link. Completed form to be edited or the new completed form details
	 * @param formId              - Completed form's Id
	 * @param readOnly            Open the form read only
	 * @param draft               Is editable draft or finished
	 * @param submitFormActivity1 The intent to start for submitting a form
	 * @param extraLinks          Extra form links to be saved along the main form link
	 */
	public static Intent createIntent(Context context, boolean internal, String formCode, FormLink links, String formId, boolean readOnly, boolean draft, Intent submitFormActivity1, FormLink[] extraLinks) {
		AppConfig applicationContext = (AppConfig) context.getApplicationContext();
		int maxWidthProperty = applicationContext.getConfigInt("MFPHOTOMAXWIDTH", null);
		int maxHeightProperty = applicationContext.getConfigInt("MFPHOTOMAXHEIGHT", null);
		ResizeOptions ro = new ResizeOptions(maxWidthProperty, maxHeightProperty, false, false);

		/* a non draft form is edited on a TEMP_ copy, the original id is kept apart */
		String originalFormId = null;
		// For example, a non draft id "123" becomes "TEMP_123" and originalFormId is "123". Drafts
		// and new forms (no id) keep originalFormId null, so onCreate skips the load; a new form's
		// FormFragment gives it its own id.
		if (!draft && formId != null) {
			originalFormId = formId;
			formId = "TEMP_" + formId;
		}

		final Bundle bundle = new Bundle();
		// The short keys and the named constants hold the same values. onCreate in this class
		// reads only the constants.
		bundle.putString("code", formCode);
		bundle.putBoolean("internal", internal);
		bundle.putParcelable("fl", links);
		bundle.putBoolean("ro", readOnly);
		bundle.putString("id", formId);
		bundle.putParcelable("ppc", ro);
		bundle.putBoolean(READ_ONLY_KEY, readOnly);
		bundle.putBoolean(DRAFT_KEY, draft);
		bundle.putString(FORM_CODE_KEY, formCode);
		bundle.putString(FORM_ID_KEY, formId);
		bundle.putString(ORIGINAL_FORM_ID_KEY, originalFormId);
		bundle.putParcelable(SUBMIT_FORM_INTENT_KEY, submitFormActivity1);
		bundle.putParcelableArray(EXTRA_FORM_LINKS_KEY, extraLinks);

		Intent intent = new Intent(context, FormEditActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	public void finish() {
		// A non draft form does not close straight away. It goes through the edition confirmation
		// dialog instead.
		if(draft) {
			super.finish();
		} else {
			submitOrConfirm(false);
		}
	}

	@Override
	public boolean isSessionTracked() {
		return false;
	}

	/**
	 * On form saved.
	 */
	@Override
	public void onAnswerSaved(String completedForm, FormLink link, String sectionCode, String formDescription) {
		title = formDescription;
		applyTitles();
		// The task gets sectionCode as its form id and completedForm as its form code, together
		// with the extra links read in onCreate.
		sendMessage(new FormSaveTask(sectionCode, completedForm, link, formLinks));
	}


	/**
	 * Opens the submit screen for the completed form, or finishes when read only.
	 */
	@Override
	public void onAnswerRecorded(String completedForm, FormLink link, String sectionCode, int finalSectionSeq) {
		// This guard stops a second submit screen from opening while one is already pending.
		// onResume clears it again.
		if (submitting) {
			return;
		}
		submitting = true;

		if (readOnly) {
			finish();
		} else {
			// A submit intent supplied by the caller gets the form extras added in place.
			// Otherwise the default SubmitFormActivity intent is built.
			Intent intent = submitFormIntent;
			if (null == intent) {
				intent = SubmitFormActivity.createIntent(this, sectionCode, link, completedForm, finalSectionSeq);
			} else {
				BaseSubmitFormActivity.putFormExtras(intent, sectionCode, completedForm, link, finalSectionSeq);
			}

			startActivityForResult(intent, SUBMIT_FORM_REQUEST_CODE);
		}

	}

	@Override
	public boolean handleAction(int dialogCode, int idx, Object action) {
		/* -7 is the edition confirmation dialog */
		if(-7 == dialogCode && 1 == idx && "OK".equals(action)) {
			submitOrConfirm(true);
			return true;
		}

		return false;
	}

	@Override
	public DocumentRef findDocument(String dialogCode, String type, String sectionCode) {
		return delegate.findDocument(dialogCode, type, sectionCode);
	}

	@Override
	public FormRef getSession() {
		return delegate.getSession();
	}

	/**
	 * Drafts always close directly. When b is true, the finish command is sent and the activity
	 * closes. When b is false, the confirmation dialog is shown, and confirming it comes back here
	 * with true.
	 */
	public final void submitOrConfirm(boolean b) {
		if(draft) {
			super.finish();
		} else if (b) {
			/* completed form finish command */
			Object[] cmd = new Object[] { 49, formCode, formId };
			executeTask(this, cmd);
			finishActivity();
		} else {
			showDialogFor(this
					, -7
					, 1
					, getString(StringIds.mobile_forms_edition_completed_form_confirmation)
					, false
					, true
			);
		}
	}

	@Override
	public boolean isEnabled(String flag) {
		return delegate.isEnabled(flag);
	}

	@Override
	public FormSectionBase createRequest(FormLink formLink, String sectionCode, String fId, int sequence, String description) {
		return delegate.createRequest(formLink, sectionCode, fId, sequence, description);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(SUBMIT_FORM_REQUEST_CODE == requestCode) {
			// Only RESULT_OK closes the editor. Any other result leaves the form open, and
			// submitting is cleared in onResume.
			boolean success = Activity.RESULT_OK == resultCode;
			if(success) {
				finishActivity();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		readOnly = intent.getBooleanExtra(READ_ONLY_KEY, false);
		draft = intent.getBooleanExtra(DRAFT_KEY, false);
		formCode = intent.getStringExtra(FORM_CODE_KEY);
		formId = intent.getStringExtra(FORM_ID_KEY);
		originalFormId = intent.getStringExtra(ORIGINAL_FORM_ID_KEY);
		submitFormIntent = intent.getParcelableExtra(SUBMIT_FORM_INTENT_KEY);

		Parcelable[] extraLinksParcel = intent.getParcelableArrayExtra(EXTRA_FORM_LINKS_KEY);
		// The unparcelled extra comes back as a Parcelable[], and casting it straight to
		// FormLink[] fails at runtime. This copy builds a properly typed array.
		formLinks = Arrays.copyOf(extraLinksParcel, extraLinksParcel.length, FormLink[].class);

		delegate = new MobileFormResolver(this);

		// The original form is loaded only on a fresh start of a non draft form. When the activity
		// is recreated, the TEMP_ copy keeps its current edits.
		if(null == savedInstanceState && null != originalFormId) {
			/* 48 loads the original completed form into the TEMP_ copy */
			showLoading(this, false, null, 48, formCode, originalFormId, formId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled here. It goes through finish so that non draft forms
		// still get confirmation.
		if(android.R.id.home != item.getItemId()) {
			return super.onOptionsItemSelected(item);
		}

		finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from the submit screen allows submitting again.
		submitting = false;
	}
}
