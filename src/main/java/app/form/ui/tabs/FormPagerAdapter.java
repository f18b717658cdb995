/*
 * Supplies a ViewPager with up to two pages for one completed form: a details preview and a tasks
 * list. The constructor keeps the form, link, status flags and intents. getCount decides whether
 * the second page exists at all, and getItem hands the stored values to whichever fragment is
 * built for a position.
 */
package app.form.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.base.ui.AppConfig;
import app.form.model.CompletedForm;
import app.form.model.FormLink;
import app.forms.binding.IssuesFragment;
import app.res.StringIds;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FormPagerAdapter extends FragmentPagerAdapter {
	public final Context context;
	public final CompletedForm completedForm;
	public final FormLink formLink;
	public final boolean finalStatus;
	public final Intent submitIntent;
	public final Intent addEditIntent;
	public final boolean readOnly;

	public FormPagerAdapter(Context context, FragmentManager fragmentManager, CompletedForm completedForm, FormLink formLink,
			boolean finalStatus, Intent submitIntent, Intent addEditIntent, boolean readOnly) {
		super(fragmentManager);
		this.context = context;
		this.completedForm = completedForm;
		this.formLink = formLink;
		this.finalStatus = finalStatus;
		this.submitIntent = submitIntent;
		this.addEditIntent = addEditIntent;
		this.readOnly = readOnly;
	}

	@Override
	public int getCount() {
		// The tasks tab is dropped when the MFHIDETASKTAB config flag is set or the form has no
		// status code. For example, an empty statusCode gives a count of 1, so only the details
		// page appears.
		boolean hideTasks = ((AppConfig) context.getApplicationContext()).getConfigBoolean("MFHIDETASKTAB", null);
		return (TextUtils.isEmpty(completedForm.statusCode) || hideTasks) ? 1 : 2;

	}

	@Override
	public CharSequence getPageTitle(int position) {

		switch (position) {
		case 0:
			return context.getString(StringIds.mobile_forms_details);
		case 1:
			return context.getString(StringIds.mobile_forms_tasks);
		default:
			return null;
		}
	}

	@Override
	public Fragment getItem(int position) {

		switch (position) {
		case 0:
			return FormPreviewFragment.newInstance(completedForm, formLink, finalStatus, submitIntent, readOnly);
		case 1: {
			// The values go through the fragment's arguments Bundle so the IssuesFragment still
			// has them if the framework re-creates it.
			Bundle bundle = new Bundle();
			bundle.putParcelable("completed_form_key", completedForm);
			bundle.putParcelable("form_link_key", formLink);
			bundle.putParcelable("add_edit_issue_intent_key", addEditIntent);
			Fragment fragment = new IssuesFragment();
			fragment.setArguments(bundle);
			return fragment;
		}
		default:
			return null;
		}
	}

}
