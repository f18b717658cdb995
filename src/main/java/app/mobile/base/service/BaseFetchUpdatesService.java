package app.mobile.base.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Update service started by the alarm, the connectivity receiver and push messages. Each start
 * runs fetchUpdates once on the service's worker thread; starts queue up.
 */
public abstract class BaseFetchUpdatesService extends IntentService {

    public BaseFetchUpdatesService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetchUpdates();
    }

    public abstract void fetchUpdates();
}
