package app.form.ui;

import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.comm.session.CommunicationHelper;
import app.comm.session.Response;

/**
 * Every hook is a no-op. No action is handled, and fetchFromComm always returns null.
 */
public class FormAdapter extends BaseActivity<CommunicationHelper<?>, AppConfig<?>> {

    @Override
    public boolean handleAction(int action, int viewId, Object target) {
        return false;
    }

    @Override
    public Response fetchFromComm(Object... results) {
        return null;
    }

    @Override
    public void submitToComm(Object... params) {

    }
}
