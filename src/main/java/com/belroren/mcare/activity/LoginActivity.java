package com.belroren.mcare.activity;

import app.core.care.data.sync.CommunicationHelper;
import app.core.commons.activity.BaseDataActivity;

import com.belroren.mcare.activity.login.LoginWaitActivity;
import com.belroren.mcare.application.McareApplication;

public class LoginActivity extends BaseDataActivity<CommunicationHelper, McareApplication> {

    @Override
    public boolean handleAction(int action, int error, Object result) {
        // Every action is reported as handled, and no work is done.
        return true;
    }

    @Override
    public void submitAction(Object... params) {
    }

    @Override
    public void onLoginComplete() {
        // The session is prepared before the wait screen opens.
        application.prepareSession();
        openActivity(LoginWaitActivity.class, true);
    }
}
