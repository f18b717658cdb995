package app.form.ui;

import app.base.ui.AppConfig;
import app.mobile.core.base.BaseActivity;
import app.comm.session.CommunicationHelper;
import app.comm.session.Response;

/**
 * Every hook is a no-op. No action is handled, and createResult always returns null.
 */
public class FormAdapter extends BaseActivity<CommunicationHelper<?>, AppConfig<?>> {

    @Override
    public boolean handleAction(int action, int viewId, Object target) {
        return false;
    }

    @Override
    public Response createResult(Object... results) {
        return null;
    }

    @Override
    public void onReset(Object... params) {

    }
}
