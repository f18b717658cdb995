/*
 * Opens the change-password screen from the drawer, starting it on the UI thread through
 * StartActivityRunnable while the current activity stays open.
 */
package app.base.ui;

import android.content.Intent;
import android.view.View;

import com.belroren.mcommons.activity.ChangePasswordActivity;

class ChangePasswordClickListener implements View.OnClickListener {

    private final DrawerController controller;
    
    public ChangePasswordClickListener(DrawerController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(controller.activity, ChangePasswordActivity.class);
        controller.activity.runOnUiThread(new StartActivityRunnable(controller, intent, false));
    }
}
