/*
 * Drives the navigation drawer of a BaseActivity. setup must run first: it inflates the drawer
 * layout, wires the toolbar, toggle, list adapter and footer buttons, and creates the items list.
 * That list is kept index-aligned with the adapter's rows. Tapping a row opens its entry either as
 * a content fragment or as a separate activity. A back-stack listener switches between top-level
 * mode, where the drawer is usable, and submenu mode, where the drawer is locked and the toolbar
 * button pops the back stack; saveState and restoreState carry the selection and mode flags across
 * recreation.
 */
package app.base.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.base.R;
import com.app.base.adapter.DrawerListAdapter;
import com.app.base.adapter.DrawerListRow;
import app.logging.Logger;
import app.support.AppUtilsKt;
import com.belroren.mcommons.model.User;
import com.belroren.mcommons.widget.CustomToolbar;
import com.belroren.mcommons.widget.NavigationDrawer;

import java.util.ArrayList;

public class DrawerController {

    /**
     * Index in items of the shown fragment entry, or -1 for none; it is saved across recreation
     * and highlighted in the adapter.
     */
    private int selectedPos = -1;
    /**
     * Preferred tag for the first selection; while it is null, findSelectedPosition picks the
     * first fragment entry.
     */
    private String selectedTag;
    
    /**
     * Top-level back-stack depth; with 0, a single back-stack entry is enough to enter submenu
     * mode.
     */
    private final int baseBackStackCount;
    private final boolean showInfo;
    private final BackStackListener backStackListener = new BackStackListener();
    
    /**
     * True while in submenu mode.
     */
    private boolean disabled;
    final boolean enabled;
    boolean doubleBackPressed;
    
    /**
     * Kept so that a new toggle animation can cancel one that is still running.
     */
    ValueAnimator animator;
    BaseActivity<?,?> activity;

    private ArrayList<DrawerItem> items;

    NavigationDrawer drawerLayout;
    CustomToolbar    toolbar;
    ViewGroup        drawerContainer;
    RecyclerView     drawerList;
    
    public ActionBarDrawerToggle drawerToggle;
    ActionBar             actionBar;
    DrawerListAdapter     adapter;

    public DrawerController(BaseActivity<?,?> activity, boolean showInfo) {
        this.activity = activity;
        this.showInfo = showInfo;
        this.baseBackStackCount = 0;
        this.enabled = true;
        this.selectedTag = null;
    }

    /**
     * Appends the entry, or replaces the one with the same tag at its index (DrawerItem equality
     * is by tag). Rows and items change together so their indices stay aligned. Example: a new
     * item whose tag matches index 1 of three removes row 1 and inserts the new row at 1, leaving
     * three.
     */
    public void addItem(DrawerItem item) {
        AppUtilsKt.checkNotNull(item);
        int pos = items.indexOf(item);
        if (pos > -1) {
            // Replace
            adapter.rows.remove(pos);
            adapter.notifyItemRangeRemoved(pos, 1);
            items.remove(pos);

            DrawerListRow row = new DrawerListRow(item.title, item.icon, item.checked);
            adapter.rows.add(pos, row);
            adapter.notifyItemRangeInserted(pos, 1);
            items.add(pos, item);
        }
        else {
            // Add
            DrawerListRow row = new DrawerListRow(item.title, item.icon, item.checked);
            pos = adapter.rows.size();
            adapter.rows.add(row);
            adapter.notifyItemRangeInserted(pos, 1);
            items.add(item);
        }
    }

    /**
     * Drives drawerToggle.onDrawerSlide over 400 ms. Disabling runs the offset from 0 to 1, toward
     * the arrow; enabling runs it from 1 to 0, back to the drawer icon.
     */
    private void animateToggle(boolean enable) {
        if (animator != null) {
            animator.cancel();
        }

        if (!enable) {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        }
        else {
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float movement = (Float) animation.getAnimatedValue();
                drawerToggle.onDrawerSlide(drawerLayout, movement);
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Empties the drawer. If an entry is selected, it resets the selection to -1 and removes the
     * fragment registered under that entry's tag, so the discarded entry's content is not left on
     * screen.
     */
    public void clearItems() {
        if (selectedPos != -1 && !items.isEmpty()) {
            final DrawerItem entry = items.remove(selectedPos);
            selectedPos = -1;
            adapter.setSelected(-1);

            final String entryTag = entry.tag;
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment current = fm.findFragmentByTag(entryTag);
            if (current != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(current);
                trans.commit();
            }
        }
        adapter.rows.clear();
        adapter.notifyDataSetChanged();
        items.clear();
    }
    
    /**
     * Picks the fragment entry to select; activity entries are never chosen. With no preferred tag
     * it returns the first fragment entry; otherwise it returns the fragment entry with that tag,
     * or -1. Example: [activity, fragment A, fragment B] gives 1 with no tag and 2 with B's tag.
     */
    private int findSelectedPosition() {
        boolean hasSelectedFragment = selectedTag != null;
        int size = items.size();
        int firstFragmentPosition = -1;

        for (int i = 0; i < size; i++) {
            DrawerItem current = items.get(i);
            if (current.fragment) {
                if (firstFragmentPosition == -1) {
                    if (!hasSelectedFragment) {
                        return i;
                    }
                    else {
                        firstFragmentPosition = i;
                    }
                }
                if (selectedTag.equals(current.tag)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The toggle is added as a drawer listener so that sliding the drawer animates its icon. The
     * info button appears only when showInfo is set. The change-password button appears only for a
     * session user with password rules and a non-empty password.
     */
    public void setup(Bundle savedInstanceState) {
        activity.setContentView(R.layout.mcm_drawer_activity);
        drawerLayout    = (NavigationDrawer) activity.findViewById(R.id.drawer_layout);
        toolbar         = (CustomToolbar)    activity.findViewById(R.id.mcm_activity_toolbar);
        drawerContainer = (ViewGroup)        activity.findViewById(R.id.mcm_drawer);
        drawerList      = (RecyclerView)     activity.findViewById(R.id.mcm_drawer_list);

        TextView footer = (TextView)activity.findViewById(R.id.mcm_drawer_footer);

        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        ActionBar ab = activity.getSupportActionBar();

        items = new ArrayList<DrawerItem>();
        adapter = new DrawerListAdapter(activity, new DrawerItemSelectListener(), enabled);
        drawerList.setAdapter(adapter);

        drawerToggle = new DrawerToggle(this, activity, drawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        drawerList.setHasFixedSize(true);
        drawerList.setLayoutManager(new LinearLayoutManager(activity));

        View logoutButton = activity.findViewById(R.id.mcm_drawer_logout);
        LogoutClickListener logoutListener = new LogoutClickListener(this);
        logoutButton.setOnClickListener(logoutListener);

        if (showInfo) {
            // App Info
            View infoButton = activity.findViewById(R.id.mcm_drawer_info);
            infoButton.setVisibility(View.VISIBLE);
            AppInfoClickListener infoListener = new AppInfoClickListener(this);
            infoButton.setOnClickListener(infoListener);
        }

        // The application object must be an AppConfig, or this cast throws.
        User user = ((AppConfig<?>) activity.getApplication()).getSessionUser();
        if (user != null && user.userPasswordRules != null && !TextUtils.isEmpty(user.password)) {
            // Change Password
            View changePasswordButton = activity.findViewById(R.id.mcm_change_password);
            changePasswordButton.setVisibility(View.VISIBLE);
            ChangePasswordClickListener changePasswordListener = new ChangePasswordClickListener(this);
            changePasswordButton.setOnClickListener(changePasswordListener);
        }

        AppConfig config = (AppConfig) activity.getApplication();
        TextView usernameText = (TextView) activity.findViewById(R.id.mcm_drawer_username);
        if (user != null) {
            usernameText.setText(user.getDisplayName());
        }
        TextView appnameText = (TextView) activity.findViewById(R.id.mcm_drawer_appname);
        appnameText.setText(config.getAppLabel());
        footer.setText(config.getFooter());

        FragmentManager fm = activity.getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        if (savedInstanceState != null) {
            // re-applying the arrow drawable also syncs the toggle state
            drawerToggle.setDrawerArrowDrawable(drawerToggle.getDrawerArrowDrawable());
        }
    }

    /**
     * With saved state it reloads the selection and flags; without it, it opens the entry
     * findSelectedPosition picks, if any. A restored disabled flag is cleared and re-applied
     * through setNavigationMode(true), because that method acts only on a change and the new views
     * must be locked again.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedPos      = savedInstanceState.getInt("DAD:SELECTED_POS_KEY", -1);
            disabled         = savedInstanceState.getBoolean("DAD:DISABLE_KEY");
            doubleBackPressed = savedInstanceState.getBoolean("DAD:DOUBLE_BACK_TO_EXIT_PRESSED_KEY");
        }
        else {
            if (!items.isEmpty()) {
                int position = findSelectedPosition();
                if (position != -1) {
                    openItem(position);
                }
            }
        }

        if (disabled) {
            disabled = false;
            setNavigationMode(true);
        }
        else {
            updateActionBar();
            drawerToggle.syncState();
        }
    }

    /**
     * These keys must match the ones read in restoreState, or the value is lost on recreation.
     */
    public void saveState(Bundle outState) {
        outState.putInt("DAD:SELECTED_POS_KEY", selectedPos);
        outState.putBoolean("DAD:DISABLE_KEY", disabled);
        outState.putBoolean("DAD:DOUBLE_BACK_TO_EXIT_PRESSED_KEY", doubleBackPressed);
    }

    /**
     * Posting to the main looper delays the fresh-start restore until the current task ends, so
     * items added later in that task are present when the first entry is picked.
     */
    public void restoreStateLater() {
        Handler action = new Handler(Looper.getMainLooper());
        action.post(new Runnable() {
            @Override
            public void run() {
                restoreState(null);
            }
        });
    }

    /**
     * Acts only when the requested mode differs from the current one. Submenu mode locks the
     * drawer closed and makes the toolbar button pop the back stack. Leaving it unlocks the
     * drawer, drops that listener and refreshes the title.
     */
    public void setNavigationMode(boolean isSubmenu) {
        if (disabled != isSubmenu) {
            if (isSubmenu) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                animateToggle(false);
                toolbar.setPreferentialNavigationListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        fm.popBackStack();
                    }
                });
                disabled = true;
            }
            else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                animateToggle(true);
                toolbar.setPreferentialNavigationListener(null);
                disabled = false;
                updateActionBar();
            }
        }
    }

    /**
     * A fragment entry reuses the fragment already registered under its tag, or creates one from
     * className and arguments. It then replaces the content under that tag and selects the row. An
     * activity entry only launches, and the selection does not change.
     */
    public void openItem(int position) {
        DrawerItem entry = items.get(position);
        if (entry.fragment) {
            Fragment fragment;
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment current = fm.findFragmentByTag(entry.tag);
            if (current == null) {
                fragment = Fragment.instantiate(activity, entry.className, entry.arguments);
            }
            else {
                fragment = current;
            }

            // Clearing the whole back stack first returns to top level, so no earlier submenu
            // screen stays above the new content.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(R.id.mcm_activity_content, fragment, entry.tag);
            trans.commit();

            drawerLayout.closeDrawer(drawerContainer, true);
            selectedPos = position;
            updateActionBar();
        }
        else {
            try {
                Class<?> target = activity.getClassLoader().loadClass(entry.className);
                if (!Activity.class.isAssignableFrom(target)) {
                    throw new IllegalArgumentException("Class '" + entry.className + "' is not a valid activity");
                }

                Intent intent = new Intent(activity, target);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if (entry.arguments != null) {
                    intent.putExtras(entry.arguments);
                }

                final boolean finish = entry.finishOnLaunch;
                activity.runOnUiThread(new StartActivityRunnable(this, intent, finish));
                drawerLayout.closeDrawer(drawerContainer, true);
            }
            catch (ClassNotFoundException e) {
                // An unknown class name shows up as an unchecked exception when the row is tapped.
                throw new RuntimeException("Invalid target activity class");
            }
        }
    }

    /**
     * Shows the selected entry's subtitle as the title and its description as the subtitle, or
     * blanks both, and highlights that row. It is skipped in submenu mode or when selectedPos is
     * past the end. Example: with three items, selectedPos 3 fails 3 <= 2, so nothing changes.
     */
    public void updateActionBar() {
        if (!disabled && selectedPos <= items.size() - 1) {                
            if (selectedPos == -1 && items.size() > 0) {
                selectedPos = findSelectedPosition();
            }

            if (selectedPos != -1) {
                DrawerItem entry = items.get(selectedPos);
                actionBar.setTitle(entry.subtitle);
                actionBar.setSubtitle(entry.description);
            }
            else {
                actionBar.setTitle("");
                actionBar.setSubtitle("");
            }

            adapter.setSelected(selectedPos);
        }
    }
    
    /**
     * A count above baseBackStackCount enters submenu mode, and dropping back to it leaves submenu
     * mode.
     */
    public class BackStackListener implements FragmentManager.OnBackStackChangedListener {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = activity.getSupportFragmentManager();
            int backStackCount = fm.getBackStackEntryCount();
            Logger.trace();
            setNavigationMode(backStackCount > baseBackStackCount);
        }
    }
    
    /**
     * The adapter must report the tapped position as an Integer, or the cast throws.
     */
    public class DrawerItemSelectListener implements app.ui.list.ItemSelectListener {
        @Override
        public void onItemSelected(Object selectedItem) {
            final int pos = (int) (Integer) selectedItem;
            openItem(pos);
        }
    }
}
