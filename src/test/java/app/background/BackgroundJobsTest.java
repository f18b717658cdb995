/*
 * Robolectric tests that start from a fresh StandInServer and a signed-in, loaded session, then
 * run the app's background paths by hand. They fire the scheduled alarm's pending intent and run
 * the service it starts, run the buffer-flush job directly, deliver a cloud message, and feed a
 * simulated GPS fix. Network state changes through the connectivity shadow. network(true) also
 * sends the connectivity broadcast and drains the main looper, which is the step after which the
 * tests expect queued submissions on the server; connectivity() changes the state without telling
 * the app. submitTask and visit go through the visit database and communication helper for the
 * signed-in user.
 */
package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.base.ui.AppConfig;
import app.base.ui.LoginFragment;
import app.m1x.submit.WebServiceConsumer;
import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Visit;
import com.belroren.mcare.service.McareFetchUpdatesService;
import com.belroren.mcommons.activity.AuthenticationActivity;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.service.CloudMessagingListenerService;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** The background jobs of a signed-in, loaded session: alarm sync, submit buffer, push, location. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Replaced before every test, so tasks and forced failures set on it stay within one test.
     */
    private StandInServer server;
    private McareApplication app;

    @Before
    public void signIn() {
        server = StandIn.fresh();
        // Cleared before sign-in, so the pending-request counts checked below start from this
        // test's own requests.
        WebServiceConsumer.clearPendingRequests(); // what an earlier test of this JVM left queued
        Session.signInAndLoad("ALICE", "alice123");
        app = (McareApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void alarmBroadcastRunsSyncThatBringsNewVisit() {
        JsonObject task = new JsonObject();
        task.addProperty("kco", 1);
        task.addProperty("hta_ref", "T1009");
        task.addProperty("hta_person", "ALICE");
        task.addProperty("plot", "J100/01/P001");
        task.addProperty("hta_stadate", java.time.LocalDate.now().toString());
        task.addProperty("hta_statime", "1500");
        server.addTask(task);
        // Clears the services started during sign-in, so the next started service read in fire is
        // the one the alarm starts.
        shadowOf(app).clearStartedServices();
        // In the background, as BaseActivity.onPause leaves it. The sync helper is a process-wide
        // singleton: in this JVM it may hold an earlier test's application, which it tells.
        AppConfig<?> helperApp = ((CommunicationHelper) app.commHelper).appContext;
        helperApp.setVisible(false);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Exactly one alarm is expected after sign-in; its PendingIntent is sent and the service
        // it starts is captured.
        assertEquals(1, scheduled.size());
        Intent service = fire(scheduled.get(0).operation);
        assertEquals(McareFetchUpdatesService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its results can be checked
        // straight after.
        Robolectric.buildIntentService(McareFetchUpdatesService.class, service).create().handleIntent();

        assertNotNull(visit("T1009"));
        // The notification is read from the helper's own application, since the singleton posts
        // through that one; it uses id 1 and a null tag.
        Notification shown = shadowOf((NotificationManager) helperApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(null, 1);
        assertEquals(app.getString(R.string.visit_notification_updates_title),
                shadowOf(shown).getContentTitle().toString());
    }

    @Test
    public void deferredSubmitMadeOfflineIsSentWhenTheNetworkReturnsAndStaysQueuedOnServerError() throws Exception {
        // Offline first, so the submit is queued rather than sent; queued is the count before it.
        network(false);
        long queued = Session.pendingRequests();
        submitTask("T1001", null);
        assertEquals(queued + 1, Session.pendingRequests());
        JobRequest flush = JobManager.instance().getAllJobRequestsForTag("com.belroren.comms.M1xBufferFlushJob").iterator().next();
        // Runs the flush job once directly; while offline it must ask to be rescheduled and leave
        // the queue as it was.
        assertEquals(Job.Result.RESCHEDULE, new JobProxy.Common(app, new JobCat("test"), flush.getJobId()).executeJobRequest(flush, null));
        assertEquals(queued + 1, Session.pendingRequests());

        // The next SubmitTask call gets HTTP 500, so after reconnecting nothing is recorded as
        // submitted and the task stays queued.
        server.failNextHttp("SubmitTask", 500);
        network(true);
        assertTrue(server.submitted("SubmitTask").isEmpty());
        long left = Session.pendingRequests(); // the task
        // The range lets other requests queued earlier go out while the failed task is still
        // pending.
        assertTrue(left > 0 && left <= queued + 1);

        // A second broadcast retries the queue without a forced error and empties it.
        network(true);
        assertEquals(0, Session.pendingRequests());
        assertEquals("T1001", server.submitted("SubmitTask").get(0).get("hta_ref").getAsString());
    }

    @Test
    public void requestsQueuedUnderAnEarlierSessionDoNotHoldBackTheLaterOnes() {
        // Both requests are queued offline under the first session.
        network(false);
        ((CommunicationHelper) app.commHelper).submitUserActivity("Update", null);
        submitTask("T1001", null);
        // The app starts again with its saved session and the password is asked again: a new session.
        app = Session.freshProcess();
        // Online without a broadcast, so nothing tells the app to flush its queue before the login
        // finishes.
        connectivity(true);
        AuthenticationActivity<?, ?> auth = Robolectric.buildActivity(AuthenticationActivity.class,
                new Intent(app, AuthenticationActivity.class)).setup().get();
        LoginFragment form = (LoginFragment) auth.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        form.passwordField.setText("alice123");
        form.loginButton.performClick();
        // Waits until the authentication activity is finishing after the login click.
        Session.await(() -> auth.isFinishing() ? true : null);
        submitTask("T1002", null);

        network(true);
        // Refused under the new session (its operation keeps its own credentials), the user
        // activity is dropped; the task of the earlier session goes with the current credentials.
        assertEquals(0, Session.pendingRequests());
        List<JsonObject> tasks = server.submitted("SubmitTask");
        assertEquals(2, tasks.size());
        assertEquals("T1002", tasks.get(1).get("hta_ref").getAsString());
        // No user activity recorded on the server may carry the "Update" action queued under the
        // earlier session.
        for (JsonObject activity : server.submitted("SubmitMobileUserActivity")) {
            assertTrue(activity.toString(), !activity.toString().contains("\"Update\""));
        }
    }

    @Test
    public void pushMessageWithReportNameDownloadsIt() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("type", "GetReportFile");
        data.put("fileName", "Handover-pack.pdf");
        data.put("smk_seq", "77");
        // The data names a report file; the service is created and the message is delivered to it
        // directly.
        Robolectric.buildService(CloudMessagingListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(downloads).getRequestCount() > 0);
        DownloadManager.Request request = null;
        // Download ids are probed from 0 upward; the loop stops at the first id the shadow returns
        // a request for.
        for (long id = 0; request == null; id++) {
            request = shadowOf(downloads).getRequest(id);
        }
        // Opens the requested URI and checks that the body starts with the PDF signature "%PDF".
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
        // The destination keeps the pushed file name under a reports directory.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/reports/Handover-pack.pdf"));
    }

    @Test
    public void locationUpdateIsStoredAndSentWithTheNextSubmit() {
        // The permission and an enabled GPS provider are set before updates start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The static cache is cleared so no location left by an earlier test can answer the later
        // read.
        LocationService.bestLocation = null;
        LocationService.startLocationUpdates(app);
        // Clears earlier starts, so the service started by the simulated fix is the next one read.
        shadowOf(app).clearStartedServices();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2053);
        fix.setLongitude(0.1218);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // Idling the main looper delivers the fix to whatever listener the app registered.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(LocationService.class, update).create().handleIntent();
        // Cleared again so getBestLocation has to find the fix somewhere other than this field.
        LocationService.bestLocation = null;
        Location stored = LocationService.getBestLocation(app);
        assertEquals(52.2053, stored.getLatitude(), 1e-9);

        submitTask("T1001", stored);
        // The session was never made offline here; the broadcast from network(true) comes before
        // the server is checked for the submitted task.
        network(true);
        JsonObject sent = server.submitted("SubmitTask").get(0);
        assertEquals(52.2053, sent.get("hta_latcomp").getAsDouble(), 1e-9);
        assertEquals(0.1218, sent.get("hta_longcomp").getAsDouble(), 1e-9);
    }

    private Intent fire(android.app.PendingIntent operation) {
        try {
            // A cancelled PendingIntent fails the test instead of leaking a checked exception.
            operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Idling lets whatever the pending intent triggers run before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Sets the active network, telling the app nothing. */
    private void connectivity(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network info that is available either way; only the two states follow connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private Visit visit(String reference) {
        // Finds the visit by its reference for the user signed in during setup.
        return VisitDatabase.getOrCreateInstance(app).getVisitByReference(1, "ALICE", 2, reference);
    }

    /** What TaskActionsActivity's send command (39029) does for the visit. */
    private void submitTask(String reference, Location location) {
        VisitDatabase database = VisitDatabase.getOrCreateInstance(app);
        long visitId = visit(reference).mId;
        CustomerCareTask task = database.getCustomerCareTaskByVisit(visitId);
        // Issues are loaded separately and attached to the task before it is submitted.
        task.taskInspectionIssues = database.getTaskInspectionIssuesForVisit(visitId);
        ((CommunicationHelper) app.commHelper).submitTask(task, location);
    }

    /** Sets the active network and, when it is back, tells the app as the platform does. */
    private void network(boolean connected) {
        connectivity(connected);
        // The broadcast goes out only when reconnecting; going offline changes the state without
        // telling the app.
        if (connected) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
