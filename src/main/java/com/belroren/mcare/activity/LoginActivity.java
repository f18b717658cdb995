/*
 * Login screen that ignores actions and submissions; once login completes, it prepares the
 * application session and then moves to the login-wait screen.
 */
package com.belroren.mcare.activity;

import app.sync.CommunicationHelper;
import app.base.ui.LoginPresenter;

import com.belroren.mcare.activity.login.LoginWaitActivity;
import com.belroren.mcare.application.McareApplication;

public class LoginActivity extends LoginPresenter<CommunicationHelper, McareApplication> {

    @Override
    public boolean handleAction(int action, int error, Object result) {
        return true;
    }

    @Override
    public void submitToComm(Object... params) {
    }

    @Override
    public void onLoginComplete() {
        application.prepareSession();
        navigateTo(LoginWaitActivity.class, true);
    }
}
