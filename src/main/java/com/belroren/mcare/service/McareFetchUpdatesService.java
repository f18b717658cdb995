/*
 * Runs a full sync through the application's communication helper whenever the session is active,
 * then tells the activity layer that new data was fetched.
 */
package com.belroren.mcare.service;

import android.os.Bundle;

import app.comm.session.Response;
import app.mobile.base.service.BaseFetchUpdatesService;
import app.base.ui.AppConfig;
import app.sync.CommunicationHelper;

import com.belroren.mcare.application.McareApplication;

public class McareFetchUpdatesService extends BaseFetchUpdatesService {

    public McareFetchUpdatesService() {
        super(McareFetchUpdatesService.class.getSimpleName());
    }

    @Override
    public void fetchUpdates() {
        McareApplication app = (McareApplication) getApplication();
        if (app.isSessionActive()) {
            Response response = ((CommunicationHelper) app.commHelper).syncAll();
            // The fetch command is posted only when hasExceptions() is false and the exceptions
            // field is non-null; otherwise the sync result is dropped without notice.
            if (!response.hasExceptions() && response.exceptions != null) {
                Bundle data = new Bundle(1);
                data.putInt("type", 0);
                app.postToActivity(AppConfig.COMMAND_FETCH, data, -1, null);
            }
        }
    }
}
