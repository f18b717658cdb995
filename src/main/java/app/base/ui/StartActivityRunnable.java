/*
 * Starts the given intent from the controller's activity and, when finish is set, finishes that
 * activity afterwards. The drawer listeners and DrawerController.openItem post it through
 * runOnUiThread.
 */
package app.base.ui;

import android.app.Activity;
import android.content.Intent;

class StartActivityRunnable implements Runnable {

    private final DrawerController controller;
    private final Intent           intent;
    private final boolean          finish;

    public StartActivityRunnable(DrawerController controller, Intent intent, boolean finish) {
        this.controller = controller;
        this.intent     = intent;
        this.finish     = finish;
    }

    @Override
    public void run() {
        DrawerController controller = this.controller;
        Intent intent = this.intent;
        boolean finish = this.finish;

        Activity activity = controller.activity;

        activity.startActivity(intent);
        // finish runs after startActivity, so the new screen is launched before the current one
        // closes.
        if (finish) {
            activity.finish();
        }
    }
}
