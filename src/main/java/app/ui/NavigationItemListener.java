/*
 * Adapts a Kotlin Function1 to BottomNavigationView's item-selected listener, so a lambda can
 * handle item taps.
 */
package app.ui;

import android.view.MenuItem;

import kotlin.jvm.functions.Function1;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class NavigationItemListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final Function1<MenuItem, Boolean> listener;


    public NavigationItemListener(Function1<MenuItem, Boolean> function) {
        listener = function;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem p0) {
        Object result = listener.invoke(p0);
        return ((Boolean) result).booleanValue();
    }
}
