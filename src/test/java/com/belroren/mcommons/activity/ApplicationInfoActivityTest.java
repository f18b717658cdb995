/*
 * Drives the application info screen and the navigation drawer under Robolectric, with a session
 * signed in against the server returned by StandIn.fresh(). The first test reads the user, domain
 * and version labels and matches the pending-submissions label to the submit buffer's count. It
 * then waits for the configuration list to fill and empties the buffer from the menu that a
 * debuggable application offers. The second test clicks the drawer's info and change-password
 * entries and reads which activity each click started.
 */
package com.belroren.mcommons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.m1x.submit.WebServiceConsumer;
import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.Session;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoActivityTest {

    @Test
    public void infoScreenShowsTheSignedInUserAndPendingSubmissions() {
        // A debug build: the info menu (clear the submit buffer) is offered.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        Session.logsWritten(); // the sign-in's log reports are in the buffer before it is counted
        ApplicationInfoActivity<?, ?> screen = Robolectric.buildActivity(ApplicationInfoActivity.class).setup().get();
        // Runs queued main-looper work so the labels filled after setup hold their text before
        // they are read.
        Ui.idle();
        // Starts from the root view so text() can reach every label of the screen's layout from
        // one handle.
        View info = screen.findViewById(R.id.info_user).getRootView();
        assertEquals("ALICE", text(info, R.id.info_user));
        assertEquals("LOCAL", text(info, R.id.info_domain));
        // The manifest's versionName.
        assertEquals("1.0", text(info, R.id.info_version));
        // The sign-in's user-activity report waits in the submit buffer (which lives as long as the JVM).
        long pending = WebServiceConsumer.getPendingRequestCount();
        // Without this the equality below would also pass with an empty buffer and would prove
        // nothing about the label.
        assertTrue(pending > 0);
        assertEquals(String.valueOf(pending), text(info, R.id.info_pending_submissions));
        RecyclerView configs = info.findViewById(R.id.info_configuration_recyclerview);
        // The configuration list fills later than setup, so await polls until the adapter has at
        // least one row; the lambda yields null before that.
        Session.await(() -> configs.getAdapter().getItemCount() > 0 ? true : null);

        // Waits for log reports again so none lands in the buffer after it is cleared, which would
        // break the zero count below.
        Session.logsWritten();
        // The clear-buffer item is offered only because the application was marked debuggable at
        // the start; clickMenuItem reports whether the click was handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.mcm_menu_clear_buffer));
        assertEquals(0, WebServiceConsumer.getPendingRequestCount());
    }

    @Test
    public void drawerOpensTheInfoAndChangePasswordScreens() {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // Drops activities started during setup, so the next started activity is the one the
        // drawer click opens.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.mcm_drawer_info).performClick();
        Ui.idle();
        // getNextStartedActivity consumes the entry, so the read after the second click sees only
        // the change-password intent.
        assertEquals(ApplicationInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.mcm_change_password).performClick();
        Ui.idle();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the TextView with that id under root; a missing view or a view of another type fails
     * with an exception instead of returning text.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
