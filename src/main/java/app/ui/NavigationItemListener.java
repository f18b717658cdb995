package app.ui;

import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class NavigationItemListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final g.e.a.a_2 listener;


    public NavigationItemListener(g.e.a.a_2 function) {
        listener = function;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem p0) {
        g.e.b.d_2.d(p0, "p0");

        Object result = listener.b(p0);
        g.e.b.d_2.c(result, "invoke(...)");
        // The function must return a Boolean, otherwise the cast throws. True shows the item as
        // selected.
        return ((Boolean) result).booleanValue();
    }
}
