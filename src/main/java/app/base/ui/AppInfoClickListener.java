/*
 * Opens the application info screen from the drawer's info button, starting it on the UI thread
 * through StartActivityRunnable without finishing the current activity.
 */
package app.base.ui;

import android.content.Intent;
import android.view.View;

import com.belroren.mcommons.activity.ApplicationInfoActivity;

class AppInfoClickListener implements View.OnClickListener {

    private final DrawerController controller;

    public AppInfoClickListener(DrawerController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(controller.activity, ApplicationInfoActivity.class);
        controller.activity.runOnUiThread(new StartActivityRunnable(controller, intent, false));
    }
}
