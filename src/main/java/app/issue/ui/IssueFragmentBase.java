/*
 * Base for issue fragments: back requests do nothing, and handleAction leaves every dialog result
 * unhandled by returning false.
 */
package app.issue.ui;

import app.base.ui.ViewHostFragment;
import app.ui.BaseActivity;

public abstract class IssueFragmentBase extends ViewHostFragment<BaseActivity> implements BackRequestListener {
    @Override
    public void onBackRequested() {
    }

    @Override
    public boolean handleAction(int callbackParameter, int resultCode, Object dialogParameter) {
        return false;
    }
}
