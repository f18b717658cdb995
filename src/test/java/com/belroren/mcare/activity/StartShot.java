/*
 * Draws screens to PNG files and prints their visible texts, following the real start path. The
 * launcher's chosen activity is built from its own intent. ALICE then signs in and loads, and
 * MainActivity is built from the intent that load started. NATIVE graphics mode lets View.draw
 * render real pixels into the Bitmap. The visit list is awaited before the second shot so the
 * picture shows rows.
 */
package com.belroren.mcare.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.issue.ui.VisitListFragment;
import app.issue.ui.VisitsFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Session;
import testsupport.StandIn;

/**
 * Starts the program (stand-in server, then the launcher StartActivity), opens the screen it
 * routes to (sign-in), signs in as the seeded ALICE, runs the first data load and ends on the visit
 * list: saves target/start-login.png and target/start.png and prints the visible texts.
 * Run: mvn -B test -Dtest=StartShot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShot {

    @Test
    public void shot() throws Exception {
        StandIn.fresh();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        // Loads the class named in the intent and narrows it to AppCompatActivity, so
        // buildActivity can create whichever screen the launcher picked. asSubclass throws
        // ClassCastException if the class is not one.
        Class<? extends AppCompatActivity> type = Class.forName(next.getComponent().getClassName())
                .asSubclass(AppCompatActivity.class);
        AppCompatActivity screen = Robolectric.buildActivity(type, next).setup().get();
        System.out.println("First screen: " + type.getSimpleName() + " (target/start-login.png)");
        save(screen, "target/start-login.png");

        Session.signInAndLoad("ALICE", "alice123");
        // Built from the intent the load started, so MainActivity receives that intent's extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        VisitsFragment visits = (VisitsFragment) main.getSupportFragmentManager().findFragmentByTag(VisitsFragment.TAG);
        Session.await(() -> {
            // Returns the first pager page only when its adapter has at least one row; null keeps
            // the wait going.
            VisitListFragment list = visits.pagerAdapter.getRegisteredFragment(0);
            return list != null && list.adapter != null && list.adapter.getCount() > 0 ? list : null;
        });
        System.out.println("Signed in as ALICE, first load done: " + main.getClass().getSimpleName() + " (target/start.png)");
        save(main, "target/start.png");
    }

    /**
     * Renders the whole decor view at its laid-out size into an ARGB_8888 bitmap and writes it as
     * a PNG, for which the quality of 100 is ignored. createBitmap throws if the view has zero
     * width or height.
     */
    private static void save(AppCompatActivity screen, String file) throws Exception {
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
    }

    /**
     * Walks the tree depth first, skipping a view that is not VISIBLE together with all its
     * children. It prints a TextInputLayout's hint in brackets, and for a TextView its text, or
     * its hint when the text is empty. Null or empty values print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof com.google.android.material.textfield.TextInputLayout) {
            System.out.println("  [" + ((com.google.android.material.textfield.TextInputLayout) view).getHint() + "]");
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        // TextInputLayout is also a ViewGroup, so its inner field is visited after its hint is
        // printed.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
