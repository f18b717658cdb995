/*
 * Launch screen typed with the shared communication helper and application, where handleAction
 * returns false, fetchFromComm returns null and submitToComm does nothing.
 */
package com.belroren.mcare.activity;

import app.sync.CommunicationHelper;
import app.core.commons.activity.BaseLaunchActivity;
import app.comm.session.Response;

import com.belroren.mcare.application.McareApplication;

public class StartActivity extends BaseLaunchActivity<CommunicationHelper, McareApplication> {

    @Override
    public boolean handleAction(int action, int error, Object result) {
        return false;
    }

    @Override
    public void submitToComm(Object... params) {
    }

    @Override
    public Response fetchFromComm(Object... params) {
        return null;
    }
}
