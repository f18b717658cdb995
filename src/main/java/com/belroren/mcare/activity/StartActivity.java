package com.belroren.mcare.activity;

import app.core.care.data.sync.CommunicationHelper;
import app.core.commons.activity.BaseLaunchActivity;
import app.comm.session.Response;

import com.belroren.mcare.application.McareApplication;

public class StartActivity extends BaseLaunchActivity<CommunicationHelper, McareApplication> {

    /**
     * This launch screen handles no actions, submits nothing and builds no result. Every override
     * here is a no-op.
     */
    @Override
    public boolean handleAction(int action, int error, Object result) {
        return false;
    }

    @Override
    public void submitAction(Object... params) {
    }

    @Override
    public Response createResult(Object... params) {
        return null;
    }
}
