/*
 * Shows the application information screen. It inflates its layout and, when an action bar exists,
 * titles it with the information string and the app label as subtitle; its communication hooks do
 * nothing and return null or false, and the session is not tracked.
 */
package com.belroren.mcommons.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.resources.LayoutRes;
import app.resources.Strings;
import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.comm.session.CommunicationHelper;
import app.comm.session.Response;

public class ApplicationInfoActivity<T extends CommunicationHelper<?>, U extends AppConfig<?>> extends BaseActivity<T,U> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.mcm_application_info_activity);

        ActionBar actionBar = this.getSupportActionBar();

        // getSupportActionBar returns null when the activity has no action bar, so the titles are
        // set only when one exists.
        if (actionBar != null) {
            actionBar.setSubtitle(application.getAppLabel());
            actionBar.setTitle(Strings.information);

        }

    }


    @Override
    public Response fetchFromComm(Object... params) {
        return null;
    }

    @Override
    public void submitToComm(Object... params) {

    }

    @Override
    public boolean handleAction(int requestCode, int resultCode, Object extraData) {
        return false;
    }

    @Override
    public boolean isSessionTracked() {
        return false;
    }
}
