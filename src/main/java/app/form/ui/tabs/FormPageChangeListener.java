package app.form.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import com.belroren.mcommons.mforms.ui.form.FormMainActivity;

public class FormPageChangeListener extends ViewPager.n {

	public final FormMainActivity activity;

	public FormPageChangeListener(FormMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void D(int state) {
		if (state == 1) {
			activity.addIssueButton.p();
		} else {
			activity.addIssueButton.i();
		}
	}
}
