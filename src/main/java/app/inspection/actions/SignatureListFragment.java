/*
 * Puts the shared signature list into the inspection actions screen, using a padded layout, loader
 * id 2, and opening SummaryAndSignActivity when a signature is chosen.
 */
package app.inspection.actions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.SummaryAndSignActivity;
import com.belroren.mcare.inspection.InspectionActionsActivity;


import app.ui.BaseActivity;

public class SignatureListFragment extends app.issue.ui.SignatureListFragment {

    @Override
    public BaseActivity getHostActivity() {
        // The cast requires an InspectionActionsActivity host and throws for any other activity.
        return (InspectionActionsActivity) getActivity();
    }

    @Override
    public void onSignatureSelected() {
        ((BaseActivity)host).startActivity(new Intent(host, SummaryAndSignActivity.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.signature_list_fragment_with_big_padding, container, false);
        loaderId = 2;
        initList(res);
        return res;
    }
}
