package app.forms.data;

import android.content.Context;

import app.comm.session.ContextTask;
import app.forms.util.MobileFormsUtils;

/**
 * Tells the observers of the completed forms list that its content changed.
 */
public final class RefreshFormsAction implements ContextTask {
    public static final RefreshFormsAction INSTANCE = new RefreshFormsAction();

    private RefreshFormsAction() {
    }

    @Override
    public void run(Context context) {
        MobileFormsUtils.notifyContentChanged(context, CompletedFormsUri.contentUri);
    }
}
