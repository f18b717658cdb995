/*
 * Shows the activity's add-issue button while the page at position 1, the tasks tab, is selected,
 * and hides it on every other page.
 */
package app.form.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import com.belroren.mcommons.mforms.ui.form.FormMainActivity;

public class FormPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	public final FormMainActivity activity;

	public FormPageChangeListener(FormMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		if (position == 1) {
			activity.addIssueButton.show();
		} else {
			activity.addIssueButton.hide();
		}
	}
}
