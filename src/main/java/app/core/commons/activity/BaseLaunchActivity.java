package app.core.commons.activity;

import android.content.Intent;
import android.os.Bundle;

import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.comm.session.CommunicationHelper;

import com.belroren.mcare.activity.LoginActivity;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcommons.controller.datahandling.Session;

/**
 * Launch screen: without an active session it opens the login, otherwise the screen the session
 * was last on (or the main screen), and finishes.
 */
public abstract class BaseLaunchActivity<H extends CommunicationHelper<?>, A extends AppConfig<?>> extends BaseActivity<H, A> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> target;
        Session session = application.session;
        if (!application.isSessionActive()) {
            target = LoginActivity.class;
        } else if (session.currentActivityClass != null && session.currentActivityClass != getClass()) {
            target = session.currentActivityClass;
        } else {
            target = MainActivity.class;
        }
        Intent intent = new Intent(this, target);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /** The launcher never becomes the session's current screen. */
    @Override
    public boolean isSessionTracked() {
        return false;
    }
}
