/*
 * Adapts the shared signature list to the task actions screen. The host is taken as a
 * TaskActionsActivity, choosing a signature opens SummaryAndSignActivity with FROM_TASK_ARG set,
 * and the view uses its own layout and sets loaderId to 1 before initList.
 */
package app.task.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseActivity;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.SummaryAndSignActivity;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;

public class SignatureListFragment extends app.issue.ui.SignatureListFragment {
	@Override
	public BaseActivity getHostActivity() {
		// Throws ClassCastException unless the fragment sits in a TaskActionsActivity.
		return (TaskActionsActivity)getActivity();
	}

	@Override
	public void onSignatureSelected() {
		Intent intent = new Intent(host, SummaryAndSignActivity.class);
		intent.putExtra("FROM_TASK_ARG", true);
		((BaseActivity)host).startActivity(intent);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View screen = inflater.inflate(R.layout.signature_list_fragment,
				container, false);
		loaderId = 1;
		initList(screen);
		return screen;
	}

}
