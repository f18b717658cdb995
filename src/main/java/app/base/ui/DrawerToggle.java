/*
 * Extends the standard drawer toggle so that the soft keyboard is hidden when the drawer starts to
 * move from its closed position. When the drawer enters the settling state while still closed,
 * MobileFormsUtils hides the keyboard for the drawer container.
 */
package app.base.ui;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.forms.util.MobileFormsUtils;

public class DrawerToggle extends ActionBarDrawerToggle {

    private final DrawerController controller;
    
    public DrawerToggle(DrawerController controller, Activity host, DrawerLayout drawerLayout,
            Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(host, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.controller = controller;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        switch (newState) {
            case DrawerLayout.STATE_SETTLING:
                // Skipped when the drawer already counts as open, for example when it begins to
                // close.
                if (!controller.drawerLayout.isDrawerOpen(controller.drawerContainer)) {
                    // Settling while the drawer is still closed
                    MobileFormsUtils.hideKeyboard(controller.activity, controller.drawerContainer, true);
                }
                break;
            }
        }
}
