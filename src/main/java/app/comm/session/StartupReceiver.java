package app.comm.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.forms.util.MobileFormsUtils;

/**
 * Applies the app restrictions when a broadcast is received.
 */
final public class StartupReceiver extends BroadcastReceiver {
    public StartupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so any broadcast delivered here applies the restrictions.
        MobileFormsUtils.applyProfileRestrictions(context);
    }
}
