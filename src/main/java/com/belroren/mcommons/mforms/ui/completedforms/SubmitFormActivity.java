package com.belroren.mcommons.mforms.ui.completedforms;

import android.content.Context;
import android.content.Intent;

import app.forms.activity.BaseSubmitFormActivity;
import app.form.model.FormLink;

public final class SubmitFormActivity extends BaseSubmitFormActivity {

	/**
	 * Builds an intent for starting the submit activity
	 * @param context Caller context
	 * @param formId Form identifier
	 * @param formLink Form link object
	 * @param formCode Form code
	 * @param finalSectionSequence The final section's sequence number
	 */
	public static final Intent createIntent(Context context, String formId, FormLink formLink, String formCode, int finalSectionSequence) {
		// The intent always targets this final subclass, so the submit screen opened from here is
		// never BaseSubmitFormActivity itself.
		Intent intent = new Intent(context, SubmitFormActivity.class);
		intent.putExtra("form_id", formId);
		intent.putExtra("smf_code", formCode);
		intent.putExtra("form_link_key", formLink);
		intent.putExtra("final_section_sequence_key", finalSectionSequence);
		return intent;
	}

}
