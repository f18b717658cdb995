/*
 * Passes a tap on the drawer's logout button to the activity's logout confirmation instead of
 * logging out directly.
 */
package app.base.ui;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    
    private final DrawerController controller;

    public LogoutClickListener(DrawerController controller) {
        this.controller = controller;
    }
    
    @Override
    public void onClick(View view) {
        controller.activity.showLogoutConfirm();
    }
}
